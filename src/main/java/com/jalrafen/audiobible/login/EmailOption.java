/*
 * Turns JSON into EmailOption value objects: getEmailOptionsFromJSONArray walks the array and
 * passes each element to getEmailOptionFromJSONObject, which copies fields through org.json opt
 * getters, so missing keys become empty strings or false.
 */
package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An email option of the application info.
 */
public final class EmailOption {

	public String id;
	public String option;
	public String description;
	public String type;
	public boolean dirty = false; // dirty means it was changed by the user
	public boolean enabled;
	public boolean defaultSetting;

	@Override
	public String toString() {
		return description;
	}


	public static EmailOption getEmailOptionFromJSONObject(JSONObject jsonObject) {
		if (jsonObject != null) {
			EmailOption option = new EmailOption();
			option.id = jsonObject.optString("id");
			option.option = jsonObject.optString("option");
			option.description = jsonObject.optString("description");
			option.enabled = jsonObject.optBoolean("enabled");
			option.type = jsonObject.optString("type");
			option.defaultSetting = jsonObject.optBoolean("defaultSetting");
			return option;
		}
		return null;
	}

	public static List<EmailOption> getEmailOptionsFromJSONArray(JSONArray jsonArray) {
		if (jsonArray != null) {
			int size = jsonArray.length();
			List<EmailOption> list = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				// optJSONObject gives null for an element that is not an object, and that null is
				// skipped, so an array of [object, 5, object] yields a list of two.
				EmailOption option = EmailOption.getEmailOptionFromJSONObject(jsonArray.optJSONObject(i));
				if (option != null) {
					list.add(option);
				}
			}
			return list;
		}
		// A null array gives null rather than an empty list, so callers must check for it.
		return null;
	}
}
