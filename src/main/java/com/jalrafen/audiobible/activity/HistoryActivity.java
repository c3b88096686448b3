/*
 * Lists the user's verse history as cards and, when one is tapped, reopens that place in
 * MainActivity. onCreate fills a HistoryAdapter with the entries from HistoryManager and attaches
 * a click listener. The adapter's view holders render each entry against the current Bible. A tap
 * on a card goes from the card view through onClick and notifyClick back to that listener, which
 * builds either a playlist intent or a plain-position intent.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

public class HistoryActivity extends CardListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have called finish; setup is skipped then so no list is
        // built for a closing screen.
        if (!isFinishing()) {
            setTitle(R.string.history_activity_title);
            showFab(false);

            setGAScreenName("Verse History");

            setEmptyListText(getString(R.string.history_empty_title), getString(R.string.history_empty_message));

            HistoryAdapter adapter = new HistoryAdapter(this);
            // Entries are read once here; the list does not reload them while the screen stays
            // open.
            adapter.setItems(Managers.get(HistoryManager.class).getEntries());
            adapter.setOnItemClickListener((viewId, position, entry) -> {

                Intent newIntent = new Intent(HistoryActivity.this, MainActivity.class);
                // Playlist entries pass the playlist UUID, the section and the verse within that
                // section so MainActivity can reopen the playlist; every other entry passes only
                // its Bible position.
                if (entry.isPlaylistEntry()) {
                    newIntent.setAction("newPlaylist");
                    newIntent.putExtra("playlistUUID", entry.playlist);
                    newIntent.putExtra("playlistSection", entry.playlistSection);
                    newIntent.putExtra("playlistSectionItem", entry.playlistVerse);
                }
                else {
                    newIntent.setAction("newPosition");
                    newIntent.putExtra("positionStart", entry.position);
                }

                startActivity(newIntent);

            });
            setAdapter(adapter);
            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        }
    }

    /**
     * Caches the three text views of a card_history item so binding doesn't search the layout
     * again.
     */
    private static class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        public TextView descriptionTextView;
        public TextView playlistNameTextView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.history_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.history_card_description_text_view);
            playlistNameTextView = itemView.findViewById(R.id.history_card_playlist_name_text_view);
        }
    }

    /**
     * Inflates history cards, binds them to HistoryEntry items and turns item-view clicks into
     * OnItemClickListener calls carrying the view id, the index and the entry.
     */
    private static class HistoryAdapter extends AnimatedRecyclerViewAdapter<HistoryEntry, HistoryViewHolder> implements View.OnClickListener {

        public interface OnItemClickListener {
            void onItemClick(int id, int itemIndex, HistoryEntry entry);
        }

        private final LayoutInflater _inflater;
        private OnItemClickListener _itemClickListener;

        public HistoryAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = _inflater.inflate(R.layout.card_history, parent, false);

            HistoryViewHolder viewHolder = new HistoryViewHolder(itemView);
            // The adapter itself is the one listener for all cards; the row is found later from
            // the view's tag.
            viewHolder.itemView.setOnClickListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            // The Bible is fetched on every bind, so titles and verse text follow whichever Bible
            // is current when the row is drawn.
            Bible bible = Managers.get(Library.class).getCurrentBible();
            HistoryEntry entry = getItem(position);

            holder.titleTextView.setText(bible.getPositionTitle(entry.position, Bible.PositionTitleFormat.FULL));
            holder.descriptionTextView.setText(bible.getVerse(entry.position).getPlainText());
            // The name is null for non-playlist entries and for playlist UUIDs that
            // UserContentManager doesn't return; setText(null) leaves the TextView empty.
            Playlist playlist = entry.isPlaylistEntry() ? Managers.get(UserContentManager.class).getPlaylist(entry.playlist) : null;
            holder.playlistNameTextView.setText(playlist != null ? playlist.getName() : null);

            // Stores the bound position so onClick can map the clicked view back to its entry.
            holder.itemView.setTag(position);
        }

        @Override
        public void onClick(View view) {
            // The tag is the Integer set in onBindViewHolder, and the id is that of the card's
            // root view.
            notifyClick(view.getId(), (Integer) view.getTag());
        }

        private void notifyClick(int id, int position) {
            // Clicks that arrive before a listener is set are dropped.
            if (_itemClickListener != null) {
                HistoryEntry entry = getItem(position);
                _itemClickListener.onItemClick(id, position, entry);
            }
        }
    }

}
