/*
 * Lets the user pick one color for a single user setting, whose key arrives in the
 * COLOR_PROPERTY_KEY intent extra. A two-way map ties each offered button id to its color: the
 * stored color selects a button, and a checked button yields a color. Each new choice is applied
 * to the BookView preview through the setter that matches the key. The color is written to
 * UserSettings only when the activity is destroyed and the value differs from the one it started
 * with.
 */
package com.jalrafen.audiobible.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.google.common.collect.HashBiMap;

public class ColorPickerActivity extends SettingsPreviewActivity implements SingleCheckedGroup.OnCheckedChangeListener
{
    public static final String COLOR_PROPERTY_KEY = "colorProperty";
    private BookView _bookView;
    private SingleCheckedGroup _colorGroup;
    /**
     * Maps button ids to colors in both directions. HashBiMap.put rejects a color already mapped
     * to a different button, so the colors offered on one screen must be distinct.
     */
    private HashBiMap<Integer, Integer> _colorMap;
    private int _color;
    /**
     * The value read at start; save compares against it so an unchanged color is not rewritten.
     */
    private int _originalColor;
    private String _key;

    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_color_picker);
        setDisplayHomeAsUpEnabled(true);

        _bookView = (BookView)findViewById(R.id.settings_preview_book_view);
        _colorGroup = (SingleCheckedGroup)findViewById(R.id.color_picker_button_group);
        _colorGroup.setOnCheckedChangeListener(this);

        setInitialValues();
        setTitle();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // There is no confirm step: whatever color is checked when the activity is destroyed is
        // the one saved.
        save();
    }

    @Override
    public void onCheckedChanged(SingleCheckedGroup group, int checkedID)
    {
        int newColor = getCorrespondingColor(checkedID);

        // Checking the color already in use does nothing, so the preview is only redrawn on a real
        // change.
        if(_color != newColor)
        {
            _color = newColor;
            updateSample();
        }
    }

    private void setInitialValues()
    {
        Resources resources = getResources();
        _colorMap = HashBiMap.create();
        // _key is used with equalsIgnoreCase below, so the launching intent must supply this
        // extra.
        _key = getIntent().getStringExtra(COLOR_PROPERTY_KEY);
        _color = _originalColor = UserSettings.getInt(_key);

        // The alternative palette applies only to the text background key with the app setting on.
        // Every other case gets the standard palette, and each branch hides the other palette's
        // container.
        if(_key.equalsIgnoreCase("textBackgroundColor") && AppSettings.getBoolean("useChineseBackgroundColors"))
        {
            _colorMap.put(R.id.color_picker_color_button_cn_blue, resources.getColor(R.color.cn_blue_color));
            _colorMap.put(R.id.color_picker_color_button_cn_cream, resources.getColor(R.color.cn_cream_color));
            _colorMap.put(R.id.color_picker_color_button_cn_gray, resources.getColor(R.color.cn_gray_color));
            _colorMap.put(R.id.color_picker_color_button_cn_green, resources.getColor(R.color.cn_green_color));

            findViewById(R.id.color_picker_standard_color_container).setVisibility(View.GONE);
        }
        else
        {
            _colorMap.put(R.id.color_picker_color_button_black, resources.getColor(R.color.black_color));
            _colorMap.put(R.id.color_picker_color_button_blue, resources.getColor(R.color.blue_color));
            _colorMap.put(R.id.color_picker_color_button_blue_sky, resources.getColor(R.color.blue_sky_color));
            _colorMap.put(R.id.color_picker_color_button_gray, resources.getColor(R.color.gray_color));
            _colorMap.put(R.id.color_picker_color_button_gray_dark, resources.getColor(R.color.gray_dark_color));
            _colorMap.put(R.id.color_picker_color_button_green, resources.getColor(R.color.green_color));
            _colorMap.put(R.id.color_picker_color_button_green_light, resources.getColor(R.color.green_light_color));
            _colorMap.put(R.id.color_picker_color_button_khaki, resources.getColor(R.color.khaki_color));
            _colorMap.put(R.id.color_picker_color_button_red, resources.getColor(R.color.red_color));
            _colorMap.put(R.id.color_picker_color_button_salmon, resources.getColor(R.color.salmon_dark_color));
            _colorMap.put(R.id.color_picker_color_button_white, resources.getColor(R.color.white_color));
            _colorMap.put(R.id.color_picker_color_button_yellow, resources.getColor(R.color.yellow_color));

            findViewById(R.id.color_picker_chinese_standalone_color_container).setVisibility(View.GONE);
        }

        // A stored color not offered on this screen falls back to the black button when that
        // button is offered; otherwise no button is checked.
        int buttonID = getCorrespondingButtonID(_color);
        if(_colorMap.containsKey(buttonID))
            _colorGroup.check(buttonID);
    }

    private void setTitle()
    {
        if(_key != null)
        {
            // Keys other than these four leave the title unchanged.
            switch (_key)
            {
                case "textColor":
                    setTitle(R.string.user_settings_text_category_text_color);
                    break;
                case "textBackgroundColor":
                    setTitle(R.string.user_settings_text_category_text_background_color);
                    break;
                case "currentVerseTextColor":
                    setTitle(R.string.user_settings_text_category_current_verse_color);
                    break;
                case "currentVerseIndicatorColor":
                    setTitle(R.string.user_settings_text_category_current_verse_indicator_color);
                    break;
            }
        }
    }

    private void updateSample()
    {
        if(_key != null)
        {
            // Keys other than these four leave the preview unchanged.
            switch (_key)
            {
                case "textColor":
                    _bookView.setTextColor(_color);
                    break;
                case "textBackgroundColor":
                    _bookView.setBackgroundColor(_color);
                    break;
                case "currentVerseTextColor":
                    _bookView.setSelectedVerseTextColor(_color);
                    break;
                case "currentVerseIndicatorColor":
                    _bookView.setSelectedVerseIndicatorColor(_color);
                    break;
            }
        }
    }

    private void save()
    {
        // Writes only on a change, so opening and closing the picker leaves the setting untouched.
        if(_key != null && _color != _originalColor)
            UserSettings.setInt(_key, _color);
    }

    private int getCorrespondingButtonID(int color)
    {
        // Colors not in the map give the black button id. setInitialValues only checks it when
        // that id is in the map, which is never the case for the alternative background palette.
        return _colorMap.containsValue(color) ? _colorMap.inverse().get(color) : R.id.color_picker_color_button_black;
    }

    private int getCorrespondingColor(int id)
    {
        // Unknown ids give 0xff000000, which is opaque black as an ARGB color int.
        return _colorMap.containsKey(id) ? _colorMap.get(id) : 0xff000000;
    }
}
