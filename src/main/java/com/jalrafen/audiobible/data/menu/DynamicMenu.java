/*
 * Builds a menu description from JSON text: layout style, background image, gradient colors,
 * sections, quick actions, banners, social links, a banner background color and a recommended
 * Bible id. All parsing happens in the constructor through load. A malformed root throws
 * JSONException, while missing keys leave fields unset or at defaults. When a parent menu is
 * given, its actions marked required go ahead of this menu's own sections and quick actions;
 * banners and socials are not merged. Present lists are returned as read-only views, but absent
 * ones differ: getSections returns an empty list, and the other list getters return null.
 */
package com.jalrafen.audiobible.data.menu;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMenu
{
	public enum LayoutStyle {
		DEFAULT,
		LARGE,
		WIDE;

		/**
		 * Matching is case-sensitive, so "Large" or an empty string from a missing key both fall
		 * through to DEFAULT.
		 */
		static LayoutStyle fromString(String style) {
			LayoutStyle layoutStyle;
			switch (style) {
				case "large":
					layoutStyle = LayoutStyle.LARGE;
					break;
				case "wide":
					layoutStyle = LayoutStyle.WIDE;
					break;
				case "default":
				default:
					layoutStyle = LayoutStyle.DEFAULT;
			}

			return layoutStyle;
		}
	}

	private final static String LAYOUT_KEY = "layout";
	private final static String BANNERS_KEY = "banners";
	private final static String SOCIALS_KEY = "socials";
	private final static String BANNERS_BACKGROUND_COLOR_KEY = "bannersBackgroundColor";
	private final static String RECOMMENDED_BIBLE_ID_KEY = "recommended_bible_id";
	private final static String BACKGROUND_COLORS_KEY = "colors";
	private final static String BACKGROUND_IMAGE_KEY = "background";
	private final static String QUICK_ACTIONS_KEY = "quickactions";
	private final static String SECTIONS_KEY = "sections";
	private final static String IS_BACKGROUND_LIGHT = "isBackgroundLight";

	private LayoutStyle _layoutStyle;
	/**
	 * After load this always holds at least two colors, because a single parsed color is doubled
	 * and an absent or empty one falls back to a doubled app color.
	 */
	private int[] _colors;
	private boolean _isBackgroundLight;
	private String _background;
	private ArrayList<DynamicMenuSection> _sections;
	private ArrayList<DynamicMenuAction> _quickActions;
	private ArrayList<DynamicMenuAction> _banners;
	private ArrayList<DynamicMenuAction> _socials;
	/**
	 * Stays 0 (fully transparent) when the key is missing or the value cannot be parsed.
	 */
	private int _bannersBackgroundColor;
	private String _recommendedBibleId;

	public DynamicMenu(String json) throws JSONException {
		this(json, null);
	}

	public DynamicMenu(String json, DynamicMenu parent) throws JSONException {
		load(json, parent);
	}

	public LayoutStyle getLayoutStyle() {
		return _layoutStyle;
	}

	public List<DynamicMenuSection> getSections() {
		// Unlike the other list getters, this returns an empty list rather than null, so callers
		// can loop over it directly.
		return (_sections != null) ? Collections.unmodifiableList(_sections) : Collections.emptyList();
	}

	public List<DynamicMenuAction> getQuickActions() {
		return (_quickActions != null) ? Collections.unmodifiableList(_quickActions) : null;
	}

	public boolean hasQuickActions() {
		return _quickActions != null && _quickActions.size() > 0;
	}

	public List<DynamicMenuAction> getBanners() {
		return (_banners != null) ? Collections.unmodifiableList(_banners) : null;
	}

	public List<DynamicMenuAction> getSocials() {
		return (_socials != null) ? Collections.unmodifiableList(_socials) : null;
	}

	public int getBannersBackgroundColor() {
		return _bannersBackgroundColor;
	}

	public boolean isBackgroundLight() {
		return _isBackgroundLight;
	}

	public GradientDrawable getColors() {
		// A new drawable is built on each call, with the gradient running from the top-left to the
		// bottom-right corner.
		return new GradientDrawable(GradientDrawable.Orientation.TL_BR, _colors);
	}

	public String getBackgroundUrl() {
		return _background;
	}

	public String getRecommendedBibleId() {
		return _recommendedBibleId;
	}

	private void load(String json, DynamicMenu parent) throws JSONException
	{
		JSONObject rootObj = new JSONObject(json);

		String layoutStr = rootObj.optString(LAYOUT_KEY);
		_layoutStyle = LayoutStyle.fromString(layoutStr);

		String backgroundStr = rootObj.optString(BACKGROUND_IMAGE_KEY);
		if (!TextUtils.isEmpty(backgroundStr)) {
			if (backgroundStr.toLowerCase().startsWith("http://") || backgroundStr.toLowerCase().startsWith("https://")) {
				_background = backgroundStr;
			} else {
				_background = "resource://" + backgroundStr;
			}
		} else {
			_background = null;
		}

		JSONArray colorsArray = rootObj.optJSONArray(BACKGROUND_COLORS_KEY);
		if (colorsArray != null && colorsArray.length() > 0) {
			_colors = parseColors(colorsArray);
		}
		// The fallback repeats the same color at both gradient stops, which produces a solid fill.
		if (_colors == null || _colors.length == 0) {
			_colors = new int[2];
			_colors[0] = BibleApplication.getContext().getResources().getColor(R.color.app_background_color);
			_colors[1] = _colors[0];
		}

		// optBoolean gives false when the key is absent.
		_isBackgroundLight = rootObj.optBoolean(IS_BACKGROUND_LIGHT);

		JSONArray sectionArray = rootObj.optJSONArray(SECTIONS_KEY);
		if (sectionArray != null && sectionArray.length() > 0) {
			_sections = parseSections(sectionArray);
		}

		JSONArray quickActionsArray = rootObj.optJSONArray(QUICK_ACTIONS_KEY);
		if (quickActionsArray != null && quickActionsArray.length() > 0) {
			_quickActions = parseActions(quickActionsArray);
		}

		JSONArray bannersArray = rootObj.optJSONArray(BANNERS_KEY);
		if (bannersArray != null && bannersArray.length() > 0) {
			_banners = parseActions(bannersArray);
		}

		JSONArray socialsArray = rootObj.optJSONArray(SOCIALS_KEY);
		if (socialsArray != null && socialsArray.length() > 0) {
			_socials = parseActions(socialsArray);
		}

		String bannersBackgroundColorStr = rootObj.optString(BANNERS_BACKGROUND_COLOR_KEY);
		if (!TextUtils.isEmpty(bannersBackgroundColorStr)) {
			_bannersBackgroundColor = parseColor(bannersBackgroundColorStr);
		}

		String recommendedBibleIdStr = rootObj.optString(RECOMMENDED_BIBLE_ID_KEY);
		if (!TextUtils.isEmpty(recommendedBibleIdStr)) {
			_recommendedBibleId = recommendedBibleIdStr;
		}

		// The merge runs after this menu's own lists are parsed, so the parent's required items
		// can be put in front of them.
		if (parent != null) {
			_sections = mergeSections(_sections, parent);
			_quickActions = mergeQuickActions(_quickActions, parent);
		}
	}

	private ArrayList<DynamicMenuSection> mergeSections(ArrayList<DynamicMenuSection> sections, DynamicMenu parent)
	{
		// For each parent section, only the buttons marked required are kept, under that section's
		// title, and sections with none are dropped. For example, parent sections A with x
		// (required) and y, and B with z, plus own section C, give [A with x, C]. With no required
		// buttons, the own list comes back unchanged, which may be null.
		ArrayList<DynamicMenuSection> requiredSections = new ArrayList<>();
		// getSections returns the parent's already-merged list, so required actions it inherited
		// are passed on here too.
		List<DynamicMenuSection> parentSections = parent.getSections();
		for (DynamicMenuSection parentSection : parentSections) {
			ArrayList<DynamicMenuAction> requiredActions = new ArrayList<>();
			List<DynamicMenuAction> parentActions = parentSection.getButtons();
			for (DynamicMenuAction parentAction : parentActions) {
				if (parentAction.getRequired()) {
					requiredActions.add(parentAction);
				}
			}
			if (requiredActions.size() > 0) {
				requiredSections.add(new DynamicMenuSection(parentSection.getTitle(), requiredActions));
			}
		}
		if (requiredSections.size() > 0) {
			ArrayList<DynamicMenuSection> combinedSections = new ArrayList<>(requiredSections);
			if (sections != null) {
				combinedSections.addAll(sections);
			}
			sections = combinedSections;
		}

		return sections;
	}

	private ArrayList<DynamicMenuAction> mergeQuickActions(ArrayList<DynamicMenuAction> quickActions, DynamicMenu parent)
	{
		// hasQuickActions is false for a null or empty list, so in that case the child's quick
		// actions come back unchanged.
		if (parent.hasQuickActions()) {
			ArrayList<DynamicMenuAction> requiredActions = new ArrayList<>();
			List<DynamicMenuAction> parentActions = parent.getQuickActions();
			for (DynamicMenuAction parentAction : parentActions) {
				if (parentAction.getRequired()) {
					requiredActions.add(parentAction);
				}
			}
			if (requiredActions.size() > 0) {
				ArrayList<DynamicMenuAction> combinedActions = new ArrayList<>(requiredActions);
				if (quickActions != null) {
					combinedActions.addAll(quickActions);
				}
				quickActions = combinedActions;
			}
		}

		return quickActions;
	}

	private ArrayList<DynamicMenuSection> parseSections(JSONArray sectionsArray)
	{
		ArrayList<DynamicMenuSection> sections = new ArrayList<>();
		for (int i = 0; i < sectionsArray.length(); i++) {
			JSONObject sectionObj = sectionsArray.optJSONObject(i);
			DynamicMenuSection section = new DynamicMenuSection(sectionObj);
			sections.add(section);
		}

		return sections;
	}

	private ArrayList<DynamicMenuAction> parseActions(JSONArray actionsArray)
	{
		ArrayList<DynamicMenuAction> actions = new ArrayList<>();
		for (int i = 0; i < actionsArray.length(); i++) {
			JSONObject actionObj = actionsArray.optJSONObject(i);
			DynamicMenuAction action = new DynamicMenuAction(actionObj);
			actions.add(action);
		}

		return actions;
	}

	private int[] parseColors(JSONArray colorsArray)
	{
		// The result keeps one slot per JSON entry, and any entry that cannot be parsed leaves a 0
		// in its slot.
		int[] colors = new int[colorsArray.length()];
		for (int i = 0; i < colorsArray.length(); i++) {
			try {
				// A non-string entry throws ClassCastException at the cast; the empty catch
				// swallows it, leaving that color at 0.
				colors[i] = parseColor((String)colorsArray.get(i));
			} catch (Exception e) {}
		}

		// A single color is doubled, so the gradient gets two stops of the same color.
		if (colors.length == 1) {
			int[] tmpColors = new int[2];
			tmpColors[0] = colors[0];
			tmpColors[1] = tmpColors[0];
			colors = tmpColors;
		}

		return colors;
	}

	private int parseColor(String str)
	{
		// Only the form "r,g,b" is accepted, with spaces trimmed; for example, "255, 128, 0" gives
		// Color.rgb(255, 128, 0). Anything else returns 0.
		int color = 0;
		try {
			String[] parts = str.split(",");
			if (parts.length == 3) {
				int red = Integer.parseInt(parts[0].trim());
				int green = Integer.parseInt(parts[1].trim());
				int blue = Integer.parseInt(parts[2].trim());
				color = Color.rgb(red, green, blue);
			}
		} catch (Exception e) {}

		return color;
	}
}
