package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.TimeUtils;

/**
 * Shows one schedule item passed in the intent, plus a list of other airing times for it as
 * preformatted strings.
 */
public class ScheduleItemDetailsActivity extends BaseActivity {
	public static final String SCHEDULE_DETAILS_ITEM			= "scheduleDetailsItem";
	public static final String SCHEDULE_DETAILS_ITEM_ADDITION_TIMES	= "scheduleDetailsItemAdditionTimes";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_item_details);
		setDisplayHomeAsUpEnabled(true);
		
		// Set the title of this page.
		//
		setTitle(R.string.schedule_item_details_activity_title);
		
		// Ensure we have what we need to continue.
		//
		ScheduleItem item = getIntent().getParcelableExtra(SCHEDULE_DETAILS_ITEM);
		// Without an item extra the screen keeps only its title; no fields are filled and nothing
		// is tracked.
		if (item != null) {
			// Show the details of the item.
			//
			setSubTitle(item.getName());
			populateFields(item);
			// A missing times extra is allowed and shows the no additional airings message
			// instead.
			populateAdditionalTimes(getIntent().getStringArrayExtra(SCHEDULE_DETAILS_ITEM_ADDITION_TIMES));
			
			// Track this page in GA.
			//
			setGAScreenName(String.format("Schedule Details: %s", item.getName()));
			AnalyticsTracker.Tracker().sendEventWithCategory("schedule", "details", item.getName(), 0);
		}
	}
	
	/**
	 * Populates the field controls in the UI.
	 * 
	 * @param item		the item with the details being displayed.
	 */
	private void populateFields(ScheduleItem item) {
		TextView title;
		
		// Show title.
		//
		title = (TextView)findViewById(R.id.schedule_details_show_title);
		title.setText(item.getName());
		
		// Episode title.
		//
		title = (TextView)findViewById(R.id.schedule_details_episode_title);
		title.setText(item.getEpisodeName());

		// Start time.
		//
		title = (TextView)findViewById(R.id.schedule_details_start_time);
		title.setText(formatTime(item.getStartTime()));
		
		// Length.
		//
		title = (TextView)findViewById(R.id.schedule_details_length);
		title.setText(formatLength(item.getLength()));
		
		// Episode description.
		//
		title = (TextView)findViewById(R.id.schedule_details_episode_summary);
		title.setText(item.getEpisodeSummary());
		
		// Show description.
		//
		title = (TextView)findViewById(R.id.schedule_details_show_summary);
		title.setText(item.getShowSummary());
	}
	
	/**
	 * Populates the additional times for a broadcast.
	 * 
	 * @param formattedTimes		string array containing the formatted times to display.
	 */
	private void populateAdditionalTimes(String[] formattedTimes) {
		// Null and empty arrays are treated the same, so exactly one label is always added.
		if (formattedTimes == null || formattedTimes.length == 0) {
			addTimeLabel(getString(R.string.schedule_item_details_no_additional_airings));
			return;
		}
		
		for (String time : formattedTimes)
			addTimeLabel(time);
	}
	
	/**
	 * Adds a time label to the additional times container.
	 * 
	 * @param time				the formatted time label.
	 */
	private void addTimeLabel(String time) {
		// Labels are appended in array order, so the caller decides the display order. If the
		// layout has no container, the time is dropped.
		LinearLayout container = (LinearLayout)findViewById(R.id.schedule_details_additional_times_container);
		if (container != null) {
			final int textSizeSP = 16;
			TextView timeText = new TextView(this);
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
			timeText.setText(time);
			
			// We need to resolve a color resource to use depending on the
			// current theme for the App.
			TypedValue resolvedAttr = new TypedValue();
			// The theme attribute is resolved to a resource ID so the label follows the current
			// theme's primary text color instead of a fixed color.
			this.getTheme().resolveAttribute(android.R.attr.textColorPrimary, resolvedAttr, true);
			timeText.setTextColor(ContextCompat.getColor(this, resolvedAttr.resourceId));
			
			// Add the time to the end of the container.
			//
			container.addView(timeText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * Formats the time parameter.
	 * 
	 * @param timestamp		the timestamp for the start time of an item.
	 * 
	 * @return		string representation of the time.
	 */
	private String formatTime(long timestamp) {
		return TimeUtils.millisToTimeString(timestamp);
	}

	/**
	 * Formats the length of an item.
	 *
	 * @param duration			the length of an item in milliseconds.
	 *
	 * @return			a formatted string.
	 */
	private String formatLength(long duration) {
		return TimeUtils.millisToLongDurationString(duration);
	}
}
