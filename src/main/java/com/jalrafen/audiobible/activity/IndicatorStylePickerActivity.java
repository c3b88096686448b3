/*
 * Lets the user pick how the current verse is marked, previews the choice in a BookView and stores
 * it when the screen is destroyed. Styles are kept as ints 0 to 3 for none, highlight, underline
 * and bold. onCheckedChanged maps radio buttons to these values and setInitialValues maps them
 * back.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;

public class IndicatorStylePickerActivity extends SettingsPreviewActivity implements RadioGroup.OnCheckedChangeListener {

	private BookView _bookView;
	private RadioGroup _styleGroup;

	private int _style;
	/**
	 * Value read at start and compared in save so an unchanged choice isn't written back.
	 */
	private int _originalStyle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_indicator_style_picker);
		setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.current_verse_indicator_style_title);
		
		_bookView = (BookView)findViewById(R.id.settings_preview_book_view);
		_styleGroup = (RadioGroup)findViewById(R.id.indicator_style_picker_style_group);
		// The listener is attached before setInitialValues, so checking the stored button there
		// also runs onCheckedChanged and updates the preview.
		_styleGroup.setOnCheckedChangeListener(this);

		setInitialValues();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		save();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.indicator_style_picker_none_button) {
			_style = 0;
		}
		else if (checkedId == R.id.indicator_style_picker_highlight_button) {
			_style = 1;
		}
		else if (checkedId == R.id.indicator_style_picker_underline_button) {
			_style = 2;
		}
		else if (checkedId == R.id.indicator_style_picker_bold_button) {
			_style = 3;
		}
		
		// Runs for any checked id; an id outside the four buttons keeps the previous style.
		updateSampleStyle();
	}

	private void setInitialValues() {

		_style = UserSettings.getInt("currentVerseIndicatorStyle");
		_originalStyle = _style;
		
		// A stored value outside 0 to 3 checks no button and leaves the preview unchanged.
		if (_style == 0) {
			_styleGroup.check(R.id.indicator_style_picker_none_button);
		}
		else if (_style == 1) {
			_styleGroup.check(R.id.indicator_style_picker_highlight_button);
		}
		else if (_style == 2) {
			_styleGroup.check(R.id.indicator_style_picker_underline_button);
		}
		else if (_style == 3) {
			_styleGroup.check(R.id.indicator_style_picker_bold_button);
		}
		
	}
	
	private void save() {
		// Writes only on a change, so closing without a new choice leaves the setting untouched.
		if (_style != _originalStyle) {
			UserSettings.setInt("currentVerseIndicatorStyle", _style);
		}
	}

	private void updateSampleStyle() {
		_bookView.setSelectedVerseIndicatorStyle(_style);
	}
	
}
