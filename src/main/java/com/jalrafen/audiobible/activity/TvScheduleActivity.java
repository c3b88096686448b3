/*
 * Shows the TV program schedule for a category passed in the launching intent. The schedule feed
 * at the category's URL is parsed asynchronously; fresh results are grouped by broadcast date and
 * handed to the schedule view, which calls back with the selected item so the details panel can be
 * filled. The loading indicator stays up until the parser reports completion or an error. An empty
 * result or an error shows a message whose click closes the screen. The pending parser is kept in
 * a field so onDestroy can cancel it, and it is cleared once it reports back.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.widget.TvProgramScheduleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TvScheduleActivity extends TvActivity implements Parser.ParserListener,
        TvProgramScheduleView.OnScheduleItemSelectedListener {

    /**
     * Intent extra key; onCreate reads the value as a CategoryItem and uses its name and URL with
     * no null check.
     */
    public static final String SCHEDULE_CATEGORY = "scheduleCategory";

    private ProgressBar _loadingIndicator;
    private View _mainContainer;
    private TextView _detailsTitleTextView;
    private TextView _detailsSubTitleTextView;
    private TextView _detailsBodyTextView;
    private TvProgramScheduleView _programScheduleView;
    /**
     * Set while a parse is pending and nulled by either callback, so onDestroy only cancels a
     * parse that has not reported yet.
     */
    private Parser _parser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_schedule);

        _loadingIndicator = findViewById(R.id.tv_program_schedule_loading_indicator);
        _mainContainer = findViewById(R.id.tv_program_schedule_main_content);
        _detailsTitleTextView = findViewById(R.id.tv_schedule_details_title_text_view);
        _detailsSubTitleTextView = findViewById(R.id.tv_schedule_details_subtitle_text_view);
        _detailsBodyTextView = findViewById(R.id.tv_schedule_details_body_text_view);

        _programScheduleView = findViewById(R.id.tv_program_schedule_view);
        // The schedule view is limited to three days.
        _programScheduleView.setDaysToShow(3);
        _programScheduleView.setOnScheduleItemSelectedListener(this);

        Intent intent = getIntent();
        CategoryItem categoryItem = intent.getParcelableExtra(SCHEDULE_CATEGORY);
        // The analytics screen name includes the category name.
        setGAScreenName(String.format("Schedule: %s", categoryItem.getName()));
        _parser = ParserFactory.create(FeedType.SCHEDULE);
        _parser.parse(categoryItem.getURL(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached) {
        // Cached results are ignored and only a non-cached result updates the UI, so the loading
        // indicator stays visible until then. Results arriving while the activity is finishing are
        // dropped too.
        if (!cached && !isFinishing()) {
            _parser = null;
            _loadingIndicator.setVisibility(View.GONE);
            if (items.size() > 0) {
                _mainContainer.setVisibility(View.VISIBLE);
                groupItems(items);
            } else {
                showErrorMsg();
            }
        }
    }

    @Override
    public void onError(Parser parser, String error) {
        // The parser reference and indicator are cleared even while finishing; only the error
        // message is skipped then.
        _parser = null;
        _loadingIndicator.setVisibility(View.GONE);
        if (!isFinishing()) {
            showErrorMsg();
        }
    }

    @Override
    public void onScheduleItemSelected(ScheduleItem scheduleItem) {
        updateDetails(scheduleItem);
    }

    private void updateDetails(ScheduleItem scheduleItem) {
        _detailsTitleTextView.setText(scheduleItem.getName());
        _detailsSubTitleTextView.setText(scheduleItem.getEpisodeName());
        String detailsText = "";
        detailsText += TimeUtils.millisToTimeString(scheduleItem.getStartTime()) + "\n";
        // The duration line is added only for a positive length, so a zero length leaves just the
        // start time, a blank line and the summary.
        if (scheduleItem.getLength() > 0) {
            detailsText += TimeUtils.millisToLongDurationString(scheduleItem.getLength()) + "\n";
        }
        if (!TextUtils.isEmpty(detailsText)) {
            detailsText += "\n";
        }
        // A missing summary falls back to a fixed placeholder.
        if (scheduleItem.getEpisodeSummary() != null) {
            detailsText += scheduleItem.getEpisodeSummary();
        } else {
            detailsText += "(No Description)";
        }
        _detailsBodyTextView.setText(detailsText);
        AnalyticsTracker.Tracker().sendEventWithCategory("schedule", "details", scheduleItem.getName(), 0L);
    }

    private void groupItems(ArrayList<FeedItem> items) {
        // Gather date range of schedule and items by day
        ArrayList<Long> schedDateList = new ArrayList<>();
        // Collect items for each day of the schedule; a new day also gets the last item of the
        // previous day if its first item has a non-zero start time
        HashMap<Long, List<ScheduleItem>> scheduleItemsByDay = new HashMap<>();
        // Carries the last item of one day over to the next day's list.
        ScheduleItem prevScheduleItem = null;
        for (FeedItem item : items) {
            if (item instanceof ScheduleItem) {
                ScheduleItem scheduleItem = (ScheduleItem) item;
                long broadcastDate = scheduleItem.getBroadcastDate();
                // The list keeps dates in first-seen feed order, which is the order passed to the
                // schedule view.
                if (!schedDateList.contains(broadcastDate)) {
                    schedDateList.add(broadcastDate);
                }
                List<ScheduleItem> scheduleItemList = scheduleItemsByDay.get(broadcastDate);
                if (scheduleItemList == null) {
                    scheduleItemList = new ArrayList<>();
                    scheduleItemsByDay.put(broadcastDate, scheduleItemList);
                    // Example: A (day 1, start 0), B (day 1, non-zero start), C (day 2, non-zero
                    // start) gives day 2 the list [B, C], because C does not start at zero. If C
                    // started at zero, day 2 would hold only [C].
                    if (scheduleItem.getStartTime() != 0 && prevScheduleItem != null) {
                        scheduleItemList.add(prevScheduleItem);
                    }
                }
                scheduleItemList.add(scheduleItem);
                prevScheduleItem = scheduleItem;
            }
        }

        // If the first day in the schedule only has one program, remove the day from the schedule.
        long firstSchedDate = schedDateList.get(0);
        // Assumes at least one ScheduleItem was seen; otherwise get(0) above throws. A first day
        // holding a single program is removed from both the map and the date list.
        if (scheduleItemsByDay.get(firstSchedDate).size() == 1) {
            scheduleItemsByDay.remove(firstSchedDate);
            // The long argument boxes to Long, so this removes the date value itself rather than
            // an index.
            schedDateList.remove(firstSchedDate);
        }
        _programScheduleView.setScheduleItems(schedDateList, scheduleItemsByDay);
    }

    private void showErrorMsg() {
        // Clicking the message finishes the activity, returning to the previous screen.
        showErrorMsg(getString(R.string.tv_schedule_error),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismiss this screen
                        finish();
                    }
                });

    }
}
