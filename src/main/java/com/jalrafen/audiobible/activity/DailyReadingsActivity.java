/*
 * Fetches the daily readings feed each time the screen starts, shows the sections of the first
 * item's playlist as a grid of cards, and opens MainActivity on the section the user picks.
 * onStart starts the parse and onPause cancels it, so a request is tied to the visible screen and
 * coming back to the screen fetches again. The parser callback stores the playlist in _readings,
 * and loadReadings binds it to DailyReadingsAdapter. That adapter shows the sections in reverse
 * order, binds each card through DailyReadingCardViewHolder, and reports each click with the
 * section's own list index, which becomes the section number in the launch intent.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Activity for displaying the Daily Readings. Also requests load of the daily readings from the service
 * and populates the screen with the readings.
 */
public class DailyReadingsActivity extends CardListActivity {
    /**
     * Created on the first onStart and reused after that; cancelled in onPause and again before
     * each new parse.
     */
    private Parser _parser;
    /**
     * Playlist from the latest completed parse; its sections back the cards and its UUID
     * identifies the playlist sent to MainActivity.
     */
    private Playlist _readings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFab(false);
        setTitle(R.string.daily_readings_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A parser kept from an earlier start is cancelled before it is reused for the new
        // request.
        if (_parser != null) {
            _parser.cancel();
        }
        else {
            _parser = ParserFactory.create(FeedType.DAILY_READINGS);
        }
        _parser.parse("", new Parser.ParserListener() {
            @Override
            public void onCompletion(Parser parser, final ArrayList<FeedItem> items, boolean isFromCache) {
                // An empty result leaves the screen as it was; otherwise only the first feed item
                // is used, and it must be a DailyReadingsItem or the cast throws.
                if (items.size() > 0) {
                    DailyReadingsItem item = (DailyReadingsItem) items.get(0);
                    _readings = item.getPlaylist();
                    loadReadings();
                }
            }

            @Override
            public void onError(Parser parser, String errorMessage) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.Tracker().setScreenName("Daily Readings");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_parser != null)
            _parser.cancel();
        AnalyticsTracker.Tracker().setScreenName(null);
    }

    private void loadReadings() {
        DailyReadingsAdapter adapter;
        if (_readings != null) {
            // Each load builds a fresh adapter from the current sections.
            adapter = new DailyReadingsAdapter(this);
            adapter.setItems(_readings.getSections());
            // The view id is ignored, so tapping the card or its go button opens the same thing;
            // position is the section's index in the playlist, not its place on screen, and
            // playback starts at that section's first item (index 0).
            adapter.setOnItemClickListener((id, position, item) -> {
                Intent intent = new Intent(DailyReadingsActivity.this, MainActivity.class);
                intent.setAction("newPlaylist");
                intent.putExtra("playlistUUID", _readings.getUUID());
                intent.putExtra("playlistSection", position);
                intent.putExtra("playlistSectionItem", 0);
                startActivity(intent);
            });
        }
        else {
            adapter = null;
        }

        setAdapter(adapter);

        // Scrolls so the middle of the reversed list sits 20 dp from the start edge; e.g. 7
        // sections give 7 / 2 - 1 = 2, and adapter position 2 shows section 7 - 2 - 1 = 4.
        int midPoint = (_readings.getSectionCount() / 2) - 1;
        GridLayoutManager gridLayoutManager = (GridLayoutManager) getLayoutManager();
        gridLayoutManager.scrollToPositionWithOffset(midPoint, PixelUtils.fromDip(20));
    }

    /**
     * RecyclerView.Adapter for displaying the Daily Readings in a CardView.
     */
    private static class DailyReadingsAdapter extends AnimatedRecyclerViewAdapter<PlaylistSection, DailyReadingCardViewHolder>
            implements View.OnClickListener {
        /**
         * Receives every card and go-button click; while null, clicks are dropped.
         */
        private OnItemClickListener _itemClickListener;
        private final LayoutInflater _inflater;

        public DailyReadingsAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        public interface OnItemClickListener {
            void onItemClick(int viewId, int position, PlaylistSection item);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public DailyReadingCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = _inflater.inflate(R.layout.card_daily_reading, parent, false);
            DailyReadingCardViewHolder holder = new DailyReadingCardViewHolder(v);

            // The adapter itself handles clicks on both the card and its go button; onClick tells
            // them apart only by view id.
            holder.itemView.setOnClickListener(this);
            holder.goButton.setOnClickListener(this);

            return holder;
        }

        @Override
        public void onBindViewHolder(DailyReadingCardViewHolder holder, int position) {
            // Items are shown in reverse order
            position = getItemCount() - position - 1;
            // With 5 sections, screen position 0 binds section 4 and screen position 4 binds
            // section 0.
            PlaylistSection item = getItem(position);
            holder.setTag(item);

            // The name holds title and description separated by a newline, or failing that by
            // "<br/>"; e.g. "Morning" and "Psalm 23" separated by a newline give that title and
            // that description.
            String[] parts = item.getName().split("\\n");
            if (parts.length != 2) {
                parts = item.getName().split("<br/>");
            }
            holder.titleTextView.setText(parts[0]);
            // A split that does not give exactly two parts shows only the first part as the title;
            // the description is cleared so a recycled card does not keep the previous section's
            // text.
            if (parts.length == 2) {
                holder.descriptionTextView.setText(parts[1]);
            }
            else {
                holder.descriptionTextView.setText(null);
            }

            holder.setTag(item);
        }

        @Override
        public void onClick(View v) {
            // The tag set in onBindViewHolder carries the section, so the clicked view alone
            // identifies it.
            notifyClick(v.getId(), (PlaylistSection) v.getTag());
        }

        private void notifyClick(int id, PlaylistSection item) {
            if (_itemClickListener != null) {
                // indexOf maps the section back to its index in the item list, which undoes the
                // reversed display order.
                _itemClickListener.onItemClick(id, indexOf(item), item);
            }
        }
    }

    /**
     * RecyclerView.ViewHolder for displaying the Daily Reading item in Grid style.
     */
    private static class DailyReadingCardViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button goButton;

        public DailyReadingCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.daily_reading_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.daily_reading_card_description_text_view);
            goButton = itemView.findViewById(R.id.daily_reading_card_go_button);
        }

        public void setTag(Object tag) {
            // The same section is tagged on the card and on each child view, so whichever of them
            // dispatches a click carries it.
            itemView.setTag(tag);
            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            goButton.setTag(tag);
        }
    }
}
