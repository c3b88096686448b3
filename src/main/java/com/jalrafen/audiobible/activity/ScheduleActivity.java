/*
 * Loads the schedule feed from the intent through a schedule parser and lists its items split by
 * broadcast day. The parser reports back through onCompletion, first with a cached result and
 * later with a fresh one, and each call replaces the adapter; onError shows its text only when
 * nothing has been shown yet. The parser field stays set while a result may still come, so
 * onDestroy can cancel it. Tapping a program collects the other items with the same name and opens
 * the details screen with them as day-and-time strings.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a broadcast schedule feed (extras "scheduleFeed", "scheduleFeedName") as a list grouped
 * by broadcast day. A program opens its details with its other airings.
 */
public class ScheduleActivity extends BaseActivity implements Parser.ParserListener
{
    private RecyclerView _recyclerView;
    private ProgressBar _loadingIndicator;
    private TextView _emptyTextView;
    /**
     * Set while a parse may still report back; cleared after the final result or an error, so
     * onDestroy cancels only a parse still running.
     */
    private Parser _parser;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_schedule);
            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            String name = intent.getStringExtra("scheduleFeedName");
            setTitle(name);
            // The feed name goes into the analytics screen name; a missing name is formatted as
            // the text "null".
            setGAScreenName(String.format("Schedule: %s", name));

            _recyclerView = findViewById(R.id.schedule_recycler_view);
            _recyclerView.setLayoutManager(new LinearLayoutManager(this));
            _loadingIndicator = findViewById(R.id.schedule_loading_indicator);
            _emptyTextView = findViewById(R.id.schedule_empty_text_view);

            _parser = ParserFactory.create(FeedType.SCHEDULE);
            // Results arrive later through this activity's onCompletion or onError callbacks.
            _parser.parse(intent.getStringExtra("scheduleFeed"), this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (_parser != null)
            _parser.cancel();
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached)
    {
        // A result arriving while the activity is closing is dropped and the views are left
        // untouched.
        if (isFinishing())
            return;

        // A cached copy is shown at once; the fresh one replaces it when it arrives.
        if (!cached)
            _parser = null;

        // Only ScheduleItem entries are kept; other feed item kinds are skipped, so a feed holding
        // only other kinds shows the empty text.
        List<ScheduleItem> scheduleItems = new ArrayList<>();
        for (FeedItem item : items)
        {
            if (item instanceof ScheduleItem)
                scheduleItems.add((ScheduleItem)item);
        }

        _loadingIndicator.setVisibility(View.GONE);
        _emptyTextView.setVisibility(scheduleItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Each result, cached or fresh, gets a new adapter, so the fresh list wholly replaces the
        // cached one.
        _recyclerView.setAdapter(new ScheduleAdapter(this, scheduleItems));
    }

    @Override
    public void onError(Parser parser, String message)
    {
        // Cleared before the finishing check, so onDestroy has no parse left to cancel after an
        // error.
        _parser = null;

        if (isFinishing())
            return;

        _loadingIndicator.setVisibility(View.GONE);
        // If a cached list is already on screen it stays and the error stays hidden; only a screen
        // with no list gets the error text.
        if (_recyclerView.getAdapter() == null)
        {
            _emptyTextView.setText(R.string.schedule_load_error);
            _emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showDetails(ScheduleItem item, List<ScheduleItem> allItems)
    {
        // The other airings of the same program, as day and time.
        ArrayList<String> otherTimes = new ArrayList<>();
        for (ScheduleItem other : allItems)
        {
            // Identity, not equality, keeps the tapped item out of its own list: three airings of
            // one name give the tapped one two other times. An item whose name is null matches
            // nothing and gets none.
            if (other != item && other.getName() != null && other.getName().equals(item.getName()))
                otherTimes.add(formatDay(other.getBroadcastDate()) + " " + TimeUtils.millisToTimeString(other.getStartTime()));
        }

        Intent intent = new Intent(this, ScheduleItemDetailsActivity.class);
        intent.putExtra(ScheduleItemDetailsActivity.SCHEDULE_DETAILS_ITEM, item);
        // Passed as a String array extra, which is empty when the program airs only once.
        intent.putExtra(ScheduleItemDetailsActivity.SCHEDULE_DETAILS_ITEM_ADDITION_TIMES, otherTimes.toArray(new String[0]));
        startActivity(intent);
    }

    private String formatDay(long broadcastDate)
    {
        // Uses the device's long date format and locale, so only the date part of the value is
        // shown, not the time of day.
        return android.text.format.DateFormat.getLongDateFormat(this).format(new Date(broadcastDate));
    }

    /**
     * Rows are the schedule items in feed order, with a day header before the first item of each
     * broadcast day.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final int TYPE_DAY = 0;
        private static final int TYPE_ITEM = 1;

        private final LayoutInflater _inflater;
        private final List<ScheduleItem> _items;
        /**
         * Mixed rows: a Long is a day header holding the broadcast date, a ScheduleItem is a
         * program row; getItemViewType tells them apart by their type.
         */
        private final List<Object> _rows = new ArrayList<>();

        ScheduleAdapter(Context context, List<ScheduleItem> items)
        {
            _inflater = LayoutInflater.from(context);
            _items = items;

            // One pass in feed order adds a header whenever the date differs from the previous
            // item's, so dates A, A, B, A give headers A, B and then A again. The null check makes
            // the first item always start a header.
            Long day = null;
            for (ScheduleItem item : items)
            {
                if (day == null || day != item.getBroadcastDate())
                {
                    day = item.getBroadcastDate();
                    _rows.add(day);
                }
                _rows.add(item);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return (_rows.get(position) instanceof Long) ? TYPE_DAY : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            if (viewType == TYPE_DAY)
                return new DayViewHolder(_inflater.inflate(R.layout.schedule_day_header, parent, false));

            return new ItemViewHolder(_inflater.inflate(R.layout.schedule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            Object row = _rows.get(position);

            // The holder type decides the branch; it always matches the row, because
            // onCreateViewHolder builds holders from getItemViewType at the same position.
            if (holder instanceof DayViewHolder)
            {
                ((DayViewHolder)holder).dayTextView.setText(formatDay((Long)row));
            }
            else
            {
                final ScheduleItem item = (ScheduleItem)row;
                ItemViewHolder itemHolder = (ItemViewHolder)holder;
                itemHolder.timeTextView.setText(TimeUtils.millisToTimeString(item.getStartTime()));
                itemHolder.titleTextView.setText(item.getName());
                itemHolder.episodeTextView.setText(item.getEpisodeName());
                // The click passes the plain item list, not the rows, so header rows never take
                // part in matching other airings.
                itemHolder.itemView.setOnClickListener(v -> showDetails(item, _items));
            }
        }

        @Override
        public int getItemCount()
        {
            return _rows.size();
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder
    {
        final TextView dayTextView;

        DayViewHolder(View itemView)
        {
            super(itemView);
            dayTextView = itemView.findViewById(R.id.schedule_day_text_view);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        final TextView timeTextView;
        final TextView titleTextView;
        final TextView episodeTextView;

        ItemViewHolder(View itemView)
        {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.schedule_item_time_text_view);
            titleTextView = itemView.findViewById(R.id.schedule_item_title_text_view);
            episodeTextView = itemView.findViewById(R.id.schedule_item_episode_text_view);
        }
    }
}
