/*
 * Draws a TV-style program grid with three parts: a header row of hour labels, a left column of
 * day labels, and one row per visible day. In each day row, every program is a cell whose width
 * weight is its on-screen duration in milliseconds. setup builds the fixed skeleton once.
 * setScheduleItems, setDaysToShow, setHoursToShow and each scroll call update, which rebuilds both
 * header strips and every grid row from _dayOffset and _hourOffset, then moves focus. The view
 * listens to each program cell: focus changes record the cell and report its item, and D-pad
 * presses on an edge cell shift the day or hour window by one instead of moving focus.
 */
package com.jalrafen.audiobible.widget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Special view for displaying a table of scheduled programs.
 */
public class TvProgramScheduleView extends LinearLayout implements View.OnKeyListener, View.OnFocusChangeListener
{
    private static final int DEFAULT_NUM_VISIBLE_DAYS = 4;
    private static final int DEFAULT_NUM_HOURS_VISIBLE = 3;
    /**
     * Milliseconds per hour; item times and hour offsets are compared in this unit, so hour 20 is
     * 72,000,000.
     */
    private static final int MS_IN_HOUR = 1000 * 60 * 60;

    /**
     * NONE stands for a rebuild without scrolling, after which focus goes to the first cell of the
     * first row rather than to a cell near the old one.
     */
    private enum ScrollDirection
    {
        LEFT, RIGHT, UP, DOWN, NONE
    }

    // Hold the currently visible schedule date items and their associated schedule items.
    private ArrayList<Long> _days;
    /**
     * Keyed by the same values held in _days; a day with no entry yields an empty row.
     */
    private HashMap<Long, List<ScheduleItem>> _items;

    // Information about the contents of the table.
    private int _dayOffset;
    /**
     * _dayOffset indexes _days at the top visible row; _hourOffset is the first visible hour,
     * which shouldScroll keeps between 0 and 24 minus _hoursVisible while scrolling.
     */
    private int _daysVisible;
    private int _hourOffset;
    private int _hoursVisible;
    /**
     * _hoursVisible in milliseconds, used as each row's weight sum so that cells weighted in
     * milliseconds share the row proportionally.
     */
    private int _hoursAsMsVisible;

    // Layout components and metadata.
    private LinearLayout _hourHeaders;
    private LinearLayout _dayHeaders;
    private LinearLayout _contents;
    /**
     * Last cell that gained focus; it is not cleared on focus loss, so after a rebuild it still
     * refers to a removed view whose tag describes its old position.
     */
    private View _focusedScheduleItemView;

    private OnScheduleItemSelectedListener _scheduleItemSelectedListener;

    public TvProgramScheduleView(Context context)
    {
        this(context, null);
    }

    public TvProgramScheduleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TvProgramScheduleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Builds the fixed headers and containers once; later updates only replace their children.
        setup();
    }

    public void setScheduleItems(List<Long> days, Map<Long, List<ScheduleItem>> items)
    {
        // Copies are taken so later changes to the caller's list or map do not alter the grid
        // until this is called again.
        _days = new ArrayList<Long>(days);
        _items = new HashMap<Long, List<ScheduleItem>>(items);
        // Starts at today's row, clamped so a full window fits where possible: with 7 days, 4
        // visible and today at index 5, min(5, 3) gives 3; with only 2 days, 2 - 4 is negative and
        // max gives 0.
        _dayOffset = Math.max(0, Math.min(getCurrentDayOffset(), _days.size() - _daysVisible));

        update();
    }

    public void setOnScheduleItemSelectedListener(OnScheduleItemSelectedListener listener)
    {
        _scheduleItemSelectedListener = listener;
    }

    public void setDaysToShow(int days)
    {
        _daysVisible = days;
        // A weight sum equal to the day count gives each day header, weighted 1, an equal share of
        // the column height.
        _dayHeaders.setWeightSum(days);

        update();
    }

    public void setHoursToShow(int hours)
    {
        _hoursVisible = hours;
        // Cached in milliseconds because grid rows use it both as their weight sum and to find the
        // window end.
        _hoursAsMsVisible = hours * MS_IN_HOUR;
        _hourHeaders.setWeightSum(hours);

        update();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key-down events can scroll; key-up returns false and is left to default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
        {
            return false;
        }

        // Each branch scrolls only when the focused cell sits at the matching edge and there is
        // more to show; otherwise false lets the framework move focus between cells as usual,
        // while true consumes the press.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && shouldScroll(ScrollDirection.LEFT))
        {
            performScroll(ScrollDirection.LEFT);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && shouldScroll(ScrollDirection.RIGHT))
        {
            performScroll(ScrollDirection.RIGHT);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && shouldScroll(ScrollDirection.UP))
        {
            performScroll(ScrollDirection.UP);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && shouldScroll(ScrollDirection.DOWN))
        {
            performScroll(ScrollDirection.DOWN);
        }
        else
        {
            return false;
        }

        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Placeholder cells carry no ItemInfo tag and are ignored here.
        if (!(v.getTag() instanceof ItemInfo))
        {
            return;
        }

        if (hasFocus)
        {
            // Remembered so the next key press can check its edge flags and the next rebuild can
            // pick a nearby cell.
            _focusedScheduleItemView = v;

            if (_focusedScheduleItemView.getTag() instanceof ItemInfo)
            {
                ItemInfo itemInfo = (ItemInfo)_focusedScheduleItemView.getTag();

                // With no listener set, the focus is only recorded.
                if (itemInfo.item != null && _scheduleItemSelectedListener != null)
                {
                    _scheduleItemSelectedListener.onScheduleItemSelected(itemInfo.item);
                }
            }
        }
    }

    private boolean shouldScroll(ScrollDirection scrollDirection)
    {
        boolean shouldScroll = false;

        // With nothing focused yet, no scroll is allowed and key presses fall through to normal
        // focus movement.
        if (_focusedScheduleItemView != null)
        {
            ItemInfo itemInfo = (ItemInfo)_focusedScheduleItemView.getTag();

            switch (scrollDirection)
            {
                case LEFT:
                    shouldScroll = itemInfo.firstShowOfDay && _hourOffset > 0;
                    break;
                case RIGHT:
                    // The window may not run past midnight: with 3 visible hours the largest
                    // offset reached by scrolling is 21, showing 21:00 to 24:00.
                    shouldScroll = itemInfo.lastShowOfDay && _hourOffset < 24 - _hoursVisible;
                    break;
                case UP:
                    shouldScroll = itemInfo.inFirstVisibleDay && _dayOffset > 0;
                    break;
                case DOWN:
                    // Stops once the last day sits in the bottom visible row, e.g. offset 3 with 7
                    // days and 4 visible.
                    shouldScroll = itemInfo.inLastVisibleDay && _dayOffset < _days.size() - _daysVisible;
                    break;
            }
        }

        return shouldScroll;
    }

    private void performScroll(ScrollDirection scrollDirection)
    {
        // shouldScroll has already checked the bound, so the offset moves by one without clamping.
        switch (scrollDirection)
        {
            case LEFT:
                _hourOffset--;
                break;
            case RIGHT:
                _hourOffset++;
                break;
            case UP:
                _dayOffset--;
                break;
            case DOWN:
                _dayOffset++;
                break;
            default:
                break;
        }

        // The direction is passed on so the rebuild can refocus a cell near the one that had
        // focus.
        update(scrollDirection);
    }

    private void update()
    {
        update(ScrollDirection.NONE);
    }

    private void update(ScrollDirection scrollDirection)
    {
        // Nothing is built until setScheduleItems has been called, so the setters invoked from
        // setup do no grid work.
        if (_days == null || _items == null)
        {
            return;
        }

        // Each step removes and recreates all its views, so even a one-step scroll rebuilds the
        // whole grid.
        updateTimeHeadings();
        updateDayHeadings();
        updateGrid();

        // Must run after updateGrid because it looks up the freshly built rows.
        selectAppropriateCell(scrollDirection);
    }

    private void updateTimeHeadings()
    {
        _hourHeaders.removeAllViews();

        // One header per visible hour, labelled from hour index times MS_IN_HOUR; width 0 with
        // weight 1 against the sum set in setHoursToShow gives equal columns.
        for (int i = _hourOffset; i < _hourOffset + _hoursVisible; i++)
        {
            TextView header = new TextView(getContext());
            header.setBackgroundResource(R.drawable.tv_schedule_time_header_background);
            header.setPadding((int) getDimension(R.dimen.tv_schedule_header_padding), 0, 0, 0);
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_title_font_size));
            header.setText(TimeUtils.millisToTimeString(i * MS_IN_HOUR));
            header.setTextColor(getResources().getColor(R.color.toolbar_title_color));
            header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            header.setLayoutParams(generateLayoutParams(0, MATCH_PARENT, 1));

            _hourHeaders.addView(header);
        }
    }

    private void updateDayHeadings()
    {
        _dayHeaders.removeAllViews();

        // Bounded by the list size, so fewer remaining days than _daysVisible yields fewer headers
        // rather than an index error.
        for (int i = _dayOffset; i < Math.min(_days.size(), _dayOffset + _daysVisible); i++)
        {
            TextView header = new TextView(getContext());
            header.setPadding((int) getDimension(R.dimen.tv_schedule_header_padding), 0, 0, 0);
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_title_font_size));
            header.setText(formatHeaderDate(_days.get(i)));
            header.setTextColor(getResources().getColor(R.color.toolbar_title_color));
            header.setGravity(Gravity.CENTER);
            header.setBackgroundResource(R.drawable.tv_schedule_day_header_background);
            header.setLayoutParams(generateLayoutParams(MATCH_PARENT, 0, 1));

            _dayHeaders.addView(header);
        }
    }

    private void updateGrid()
    {
        _contents.removeAllViews();

        // Visible window in milliseconds from the start of the day: offset 20 with 3 hours gives
        // 72,000,000 to 82,800,000.
        long currentHourStartMs = _hourOffset * MS_IN_HOUR;
        long currentHourEndMs = currentHourStartMs + _hoursAsMsVisible;

        for (int i = _dayOffset; i < Math.min(_days.size(), _dayOffset + _daysVisible); i++)
        {
            // Create a row for the current day.
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // A cell weighted with its visible duration takes that fraction of the width, so one
            // hour of a three-hour window fills a third.
            row.setWeightSum(_hoursAsMsVisible);
            row.setLayoutParams(generateLayoutParams(MATCH_PARENT, 0, 1));

            long currentDay = _days.get(i);
            List<ScheduleItem> items = _items.get(currentDay);

            // Tracks the last cell placed in this row so it can be flagged as the day's last show
            // after the loop.
            ItemInfo lastItemInfo = null;

            if (items != null)
            {
                for (int j = 0; j < items.size(); j++)
                {
                    ScheduleItem item = items.get(j);
                    long itemStart = item.getStartTime();
                    long itemEnd = item.getEndTime();

                    // If the first item ends after a full day, treat it as running from the start of this day.
                    if (j == 0 && itemEnd > 1000L * 60 * 60 * 24)
                    {
                        // For example, 23:00 to 25:00 (end 90,000,000) becomes 0 to 3,600,000.
                        // Only the local copies change; the cell and its tag keep the unadjusted
                        // item.
                        itemStart = 0;
                        itemEnd -= 1000L * 60 * 60 * 24;
                    }

                    // If the current time of the scheduled item falls in the range of offsets, add it.
                    if (itemStart < currentHourEndMs && itemEnd > currentHourStartMs)
                    {
                        // Any overlap with the window qualifies: with 20:00 to 23:00 visible, an
                        // item from 19:30 to 21:00 passes because it starts before 23:00 and ends
                        // after 20:00.
                        View scheduleItemView = createScheduleItemView(items.get(j));
                        scheduleItemView.setOnKeyListener(this);
                        scheduleItemView.setOnFocusChangeListener(this);

                        lastItemInfo = new ItemInfo();
                        lastItemInfo.item = items.get(j);
                        // Row index relative to the top visible day, used after a rebuild to find
                        // the same row among _contents' children.
                        lastItemInfo.visibleRowIndex = i - _dayOffset;
                        // Index in the day's full list, not the child position in the row, which
                        // placeholders and skipped items shift.
                        lastItemInfo.visibleColumnIndex = j;
                        // Tested before the placeholder and this cell are added, so only the first
                        // item placed in the row gets true.
                        lastItemInfo.firstShowOfDay = row.getChildCount() == 0;
                        lastItemInfo.inFirstVisibleDay = (i == _dayOffset);
                        // When fewer days remain than _daysVisible, no row meets this test.
                        lastItemInfo.inLastVisibleDay = (i == _dayOffset + _daysVisible - 1);

                        scheduleItemView.setTag(lastItemInfo);

                        // Weight the view by its duration within the visible time range.
                        itemStart = itemStart < currentHourStartMs ? currentHourStartMs : itemStart;
                        // Clamping to the window makes 19:30 to 21:00 weigh 3,600,000 when 20:00
                        // is the left edge; a duration of at most a day fits the int cast.
                        itemEnd = itemEnd > currentHourEndMs ? currentHourEndMs : itemEnd;

                        scheduleItemView.setLayoutParams(generateLayoutParams(0, MATCH_PARENT, (int) (itemEnd - itemStart)));

                        if (row.getChildCount() == 0)
                        {
                            // This is the first cell to be added to the row. If it starts after the beginning of the
                            // row, insert a placeholder in place of the missing content.
                            if (itemStart > currentHourStartMs)
                            {
                                View placeholder = createScheduleItemView(null);
                                // Weighted by the gap, e.g. a first item at 21:00 in a 20:00
                                // window gets a 3,600,000 placeholder, pushing it one hour right.
                                // Only the gap before the first cell is filled; later cells follow
                                // one another directly.
                                placeholder.setLayoutParams(generateLayoutParams(0, MATCH_PARENT, (int) (itemStart - currentHourStartMs)));

                                row.addView(placeholder);
                            }
                        }

                        row.addView(scheduleItemView);
                    }
                }
            }

            if (lastItemInfo != null)
            {
                // Set after the loop because the last item is known only once every item has been
                // checked; the object is already attached as the view's tag.
                lastItemInfo.lastShowOfDay = true;
            }

            _contents.addView(row);
        }
    }

    private void selectAppropriateCell(ScrollDirection scrollDirection)
    {
        // With no previously focused cell there is no reference item, so the first cell is chosen.
        if (_focusedScheduleItemView == null)
        {
            scrollDirection = ScrollDirection.NONE;
        }

        View newCellToFocus = null;

        if (scrollDirection == ScrollDirection.NONE)
        {
            // Focus the first item in the first row.
            ViewGroup firstRow = (ViewGroup)_contents.getChildAt(0);
            // A day with no visible items yields an empty row and no focus change.
            newCellToFocus = firstRow == null ? null : firstRow.getChildAt(0);
        }
        else
        {
            // The tag still holds the old cell's row index and item even though the rebuild
            // removed that view.
            ItemInfo currentItemInfo = (ItemInfo)_focusedScheduleItemView.getTag();

            if (scrollDirection == ScrollDirection.LEFT)
            {
                // A horizontal scroll keeps the same days, so the old row index finds the rebuilt
                // row.
                ViewGroup currentRow = (ViewGroup)_contents.getChildAt(currentItemInfo.visibleRowIndex);
                newCellToFocus = findNearestCellBefore(currentItemInfo.item, currentRow);
            }
            else if (scrollDirection == ScrollDirection.RIGHT)
            {
                ViewGroup currentRow = (ViewGroup)_contents.getChildAt(currentItemInfo.visibleRowIndex);
                newCellToFocus = findNearestCellAfter(currentItemInfo.item, currentRow);
            }
            else if (scrollDirection == ScrollDirection.UP)
            {
                // Scrolling up happens only from the top row, so focus moves into the day that
                // just came into view.
                ViewGroup nextRow = (ViewGroup)_contents.getChildAt(0);
                newCellToFocus = findNearestCell(currentItemInfo.item, nextRow);
            }
            else if (scrollDirection == ScrollDirection.DOWN)
            {
                // Likewise, scrolling down focuses the new bottom row, taken as index _daysVisible
                // - 1.
                ViewGroup nextRow = (ViewGroup)_contents.getChildAt(_daysVisible - 1);
                newCellToFocus = findNearestCell(currentItemInfo.item, nextRow);
            }
        }

        if (newCellToFocus != null)
        {
            // Gaining focus triggers onFocusChange, which updates _focusedScheduleItemView and
            // notifies the listener.
            newCellToFocus.requestFocus();
        }
    }

    private View findNearestCellBefore(ScheduleItem item, ViewGroup parent)
    {
        View bestMatch = null;

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View candidate = parent.getChildAt(i);

            // Placeholder cells carry no item.
            if (!(candidate.getTag() instanceof ItemInfo))
            {
                continue;
            }

            ScheduleItem candidateItem = ((ItemInfo)candidate.getTag()).item;

            // Cells sit in list order, so the last one starting earlier is the closest before: for
            // cells at 19:00, 20:00 and 21:00 and an item at 21:00, 20:00 wins.
            if (candidateItem.getStartTime() < item.getStartTime())
            {
                bestMatch = candidate;
            }
        }

        if (bestMatch == null)
        {
            // When no earlier cell exists, the first child is used, which may be a placeholder.
            bestMatch = parent.getChildAt(0);
        }

        return bestMatch;
    }

    private View findNearestCellAfter(ScheduleItem item, ViewGroup parent)
    {
        View bestMatch = null;

        // Scans from the end and stops at the first cell not starting later, leaving the earliest
        // later cell: for 19:00, 20:00 and 21:00 against 19:00, it keeps 21:00, then 20:00, and
        // stops at 19:00.
        for (int i = parent.getChildCount() - 1; i >= 0; i--)
        {
            View candidate = parent.getChildAt(i);

            // Placeholder cells carry no item.
            if (!(candidate.getTag() instanceof ItemInfo))
            {
                continue;
            }

            ScheduleItem candidateItem = ((ItemInfo)candidate.getTag()).item;

            if (candidateItem.getStartTime() > item.getStartTime())
            {
                bestMatch = candidate;
            }
            else
            {
                break;
            }
        }

        if (bestMatch == null)
        {
            // When nothing starts later, the last child is used; an empty row yields null, since
            // getChildAt(-1) returns null.
            bestMatch = parent.getChildAt(parent.getChildCount() - 1);
        }

        return bestMatch;
    }

    private View findNearestCell(ScheduleItem item, ViewGroup parent)
    {
        View bestMatch = null;
        long matchDifference = Long.MAX_VALUE;

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View candidate = parent.getChildAt(i);

            // Placeholder cells carry no item.
            if (!(candidate.getTag() instanceof ItemInfo))
            {
                continue;
            }

            ScheduleItem candidateItem = ((ItemInfo)candidate.getTag()).item;

            // Start times are compared as times of day, so an item at 20:00 matches the cell in
            // the new row whose start is closest to 20:00.
            long difference = Math.abs(candidateItem.getStartTime() - item.getStartTime());

            // The strict comparison keeps the earlier cell on ties: with 19:30 and 20:30 against
            // 20:00, 19:30 wins.
            if (difference < matchDifference)
            {
                bestMatch = candidate;
                matchDifference = difference;
            }
        }

        if (bestMatch == null)
        {
            bestMatch = parent.getChildAt(0);
        }

        return bestMatch;
    }

    /**
     * Create a view for the given item.
     */
    private View createScheduleItemView(ScheduleItem item)
    {
        int padding = (int) getDimension(R.dimen.tv_schedule_item_padding);

        LinearLayout view = new LinearLayout(getContext());
        view.setBackgroundResource(R.drawable.tv_schedule_button_background_states);
        view.setOrientation(VERTICAL);
        view.setPadding(padding, padding, padding, padding);

        // A null item yields an empty, non-focusable cell with the same background, used as a
        // placeholder.
        if (item != null)
        {
            view.setFocusable(true);
            view.setFocusable(true);

            TextView titleText = new TextView(getContext());
            // Height 0 with weight 1 gives the title all the height left after the time line,
            // which wraps its content.
            titleText.setLayoutParams(generateLayoutParams(MATCH_PARENT, 0, 1));
            titleText.setText(item.getName());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_title_font_size));
            titleText.setLines(2);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleText.setTextColor(Color.WHITE);
            titleText.setGravity(Gravity.TOP);

            view.addView(titleText);

            TextView timeText = new TextView(getContext());
            timeText.setLayoutParams(generateLayoutParams(MATCH_PARENT, WRAP_CONTENT, 0));
            // Shows the item's own start and end, not the clamped or midnight-adjusted values used
            // for its width.
            timeText.setText(TimeUtils.millisToTimeString(item.getStartTime()) + " - " + TimeUtils.millisToTimeString(item.getEndTime()));
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_time_font_size));
            timeText.setLines(1);
            timeText.setEllipsize(TextUtils.TruncateAt.END);

            view.addView(timeText);
        }

        return view;
    }

    private LinearLayout.LayoutParams generateLayoutParams(int width, int height, int weight)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Grid cells pass durations in milliseconds as this int weight; a whole day is 86,400,000.
        params.weight = weight;
        return params;
    }

    private void setup()
    {
        // In a layout editor preview, no children are built and the resource lookups below are
        // skipped.
        if (isInEditMode())
        {
            return;
        }

        int headerBackgroundColor = getResources().getColor(R.color.app_bar_color);

        setOrientation(VERTICAL);

        // The header row holds a fixed corner cell above the day column, followed by the hour headings.
        LinearLayout header = new LinearLayout(getContext());
        // Fixed-height header with weight 0, so the content row below takes the remaining height.
        header.setLayoutParams(generateLayoutParams(MATCH_PARENT, (int) getDimension(R.dimen.tv_schedule_time_header_height), 0));
        header.setOrientation(HORIZONTAL);
        addView(header);

        // Create the empty cell in the upper left corner.
        View cornerCell = new View(getContext());
        // Same width as the day header column, so the hour headings line up above the grid
        // columns.
        cornerCell.setLayoutParams(generateLayoutParams((int) getDimension(R.dimen.tv_schedule_day_header_width), MATCH_PARENT, 0));
        cornerCell.setBackgroundColor(headerBackgroundColor);
        header.addView(cornerCell);

        // Create the row hosting the hour headings.
        _hourHeaders = new LinearLayout(getContext());
        LinearLayout.LayoutParams timeHeaderLayoutParams = generateLayoutParams(MATCH_PARENT, MATCH_PARENT, 0);
        _hourHeaders.setLayoutParams(timeHeaderLayoutParams);
        _hourHeaders.setBackgroundColor(headerBackgroundColor);
        _hourHeaders.setOrientation(HORIZONTAL);
        header.addView(_hourHeaders);

        // This row will host the day headers and the gridded schedule items.
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(generateLayoutParams(MATCH_PARENT, MATCH_PARENT, 0));
        contentLayout.setOrientation(HORIZONTAL);
        addView(contentLayout);

        // The day headers will be a column of weighted elements on the left side with fixed width.
        _dayHeaders = new LinearLayout(getContext());
        LinearLayout.LayoutParams dayHeaderLayoutParams = generateLayoutParams((int) getDimension(R.dimen.tv_schedule_day_header_width), MATCH_PARENT, 0);
        _dayHeaders.setLayoutParams(dayHeaderLayoutParams);
        _dayHeaders.setBackgroundColor(headerBackgroundColor);
        _dayHeaders.setOrientation(VERTICAL);
        contentLayout.addView(_dayHeaders);

        _contents = new LinearLayout(getContext());
        LinearLayout.LayoutParams gridLayoutParams = generateLayoutParams(MATCH_PARENT, MATCH_PARENT, 0);
        _contents.setLayoutParams(gridLayoutParams);
        _contents.setBackgroundColor(Color.DKGRAY);
        _contents.setOrientation(VERTICAL);
        _contents.setWeightSum(_daysVisible);
        contentLayout.addView(_contents);

        // Both setters call update, which returns early because no items are set yet, but they
        // still set the weight sums on the header strips.
        setDaysToShow(DEFAULT_NUM_VISIBLE_DAYS);
        setHoursToShow(DEFAULT_NUM_HOURS_VISIBLE);

        // Opens at the current local hour, 0 to 23.
        _hourOffset = getCurrentHour();
    }

    private int getCurrentDayOffset()
    {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        // By default, use the first day in the list.
        int dayOffset = 0;

        for (int i = 0; i < _days.size(); i++)
        {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(_days.get(i));

            // Only the day of month is compared, so the first entry sharing today's day number
            // wins; with no match, row 0 is used.
            if (day.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH))
            {
                dayOffset = i;
                break;
            }
        }

        return dayOffset;
    }

    private int getCurrentHour()
    {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    private float getDimension(int dimensionId)
    {
        return getResources().getDimension(dimensionId);
    }

    /**
     * Return a string formatted day.
     */
    private String formatHeaderDate(long timeInMillis)
    {
        Date date = new Date(timeInMillis);
        // Gives the locale's order of day, month and year; only 'd' and 'M' are used, so the year
        // is left out.
        char[] dateFormat = DateFormat.getDateFormatOrder(getContext());

        StringBuilder builder = new StringBuilder();
        // Full weekday name on the first line, with the date below it.
        builder.append("EEEE\n");

        for (char c : dateFormat)
        {
            if (c == 'd')
            {
                builder.append("dd/");
            }
            else if (c == 'M')
            {
                builder.append("MM/");
            }
        }

        // Drops the trailing slash: for order d, M, y the pattern becomes EEEE\ndd/MM, a two-digit
        // day and month beneath the weekday.
        builder.deleteCharAt(builder.length() - 1);

        return new SimpleDateFormat(builder.toString(), Locale.getDefault()).format(date);
    }

    public interface OnScheduleItemSelectedListener
    {
        /**
         * Called each time a program cell gains focus, including focus set by a rebuild after
         * scrolling.
         */
        public void onScheduleItemSelected(ScheduleItem item);
    }

    /**
     * Maintains navigation information about an item's position relative to the visible components of the grid.
     */
    private static class ItemInfo
    {
        public ScheduleItem item;
        public int visibleRowIndex;
        public int visibleColumnIndex;
        /**
         * The four flags are read by shouldScroll so that scrolling happens only from the matching
         * edge of the visible grid.
         */
        public boolean firstShowOfDay;
        public boolean lastShowOfDay;
        public boolean inFirstVisibleDay;
        public boolean inLastVisibleDay;
    }
}
