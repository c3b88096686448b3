/*
 * Groups menu actions under an optional title. A section is built either from a JSON object whose
 * "buttons" array holds one object per action, or from a title and a list that is copied into a
 * new ArrayList.
 */
package com.jalrafen.audiobible.data.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicMenuSection {
    private static final String TITLE_KEY = "title";
    private static final String BUTTONS_KEY = "buttons";
    private String _title;
    private ArrayList<DynamicMenuAction> _buttons;

    public DynamicMenuSection(JSONObject object) {
        load(object);
    }

    public DynamicMenuSection(String title, List<DynamicMenuAction> buttons) {
        _title = title;
        // Copying the list means later changes to the caller's list do not affect the section; a
        // null list throws here.
        _buttons = new ArrayList<>(buttons);
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Returns null when the JSON had no "buttons" array or an empty one; otherwise callers get a
     * read-only view.
     */
    public List<DynamicMenuAction> getButtons() { return (_buttons != null ? Collections.unmodifiableList(_buttons) : null); }

    private void load(JSONObject object) {
        _title = object.has(TITLE_KEY) ? object.optString(TITLE_KEY) : null ;
        JSONArray buttons = object.optJSONArray(BUTTONS_KEY);
        if(buttons != null && buttons.length() > 0) {
            _buttons = new ArrayList<>();
            for(int i = 0; i < buttons.length(); i++) {
                // Each array entry is passed to the JSON constructor in order, so button order
                // follows the array.
                DynamicMenuAction button = new DynamicMenuAction(buttons.optJSONObject(i));
                _buttons.add(button);
            }

        }
    }

}
