/*
 * Shows the sections of one playlist, looked up by the UUID argument, as a divided card list. Each
 * section's completed flag can be toggled with a checkbox, and tapping a section that is visible
 * to the user opens MainActivity at that section. When the view is built, the completed flag of
 * every section is recorded. When the view is destroyed, the current flags are compared with that
 * record, and the playlist is passed back to UserContentManager.addPlaylist only if at least one
 * flag differs.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used to display the sections within a Playlist
 *
 */
public class PlaylistsSectionsFragment extends CardListFragment {
    
    /*
     * Constants
     */
    
    public static final String ARGS_PLAYLIST_UUID = "playlistUUID";

    /*
     * Data
     */
    
    private Playlist _playlist;
    
    /**
     * Completed flags in section order, filled by saveCompletedStates so wasPlaylistModified can
     * compare them index by index; it is assigned only when _playlist is found, and is read only
     * when _playlist is non-null.
     */
    private ArrayList<Boolean> _originalCompletedStates;
    
    /*
     * Fragment Overrides
     */
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // A missing argument bundle, a missing UUID or an unknown playlist leaves _playlist null
        // and sets no adapter, so onDestroyView then saves nothing.
        Bundle args = getArguments();

        if (args != null) {
            String playlistUUID = args.getString(ARGS_PLAYLIST_UUID);

            if (playlistUUID != null) {
                UserContentManager ucm = Managers.get(UserContentManager.class);

                _playlist = ucm.getPlaylist(playlistUUID);

                if (_playlist != null) {
                    // The snapshot is taken before the list is shown, so it holds the stored flags
                    // rather than any the user toggles later.
                    saveCompletedStates();

                    PlaylistSectionsAdapter adapter = new PlaylistSectionsAdapter(getActivity());

                    adapter.addItems(_playlist.getSections());
                    // Disabled (not visible) sections ignore taps; for the rest, index is the
                    // section's position in the adapter.
                    adapter.setOnItemClickListener((id, index, section) -> {
                        if (section.isVisibleToUser()) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);

                            // The action and extras ask MainActivity to play this playlist from
                            // the tapped section, starting at its first item (item index 0).
                            intent.setAction("newPlaylist");
                            intent.putExtra("playlistUUID", playlistUUID);
                            intent.putExtra("playlistSection", index);
                            intent.putExtra("playlistSectionItem", 0);

                            startActivity(intent);
                        }
                    });

                    setAdapter(adapter);

                    /*
                     * Add a divider between the items
                     */
                    
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                            requireContext(), DividerItemDecoration.VERTICAL);

                    // Adds a vertical divider between cards.
                    getRecyclerView().addItemDecoration(dividerItemDecoration);
                }
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Saves only when a completed flag changed, so closing the list without toggling anything
        // writes nothing.
        if (wasPlaylistModified()) {
            Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false);
        }
    }
    
    /*
     * Private Methods
     */
    
    private void saveCompletedStates() {
        // Builds a new list on each call; if the playlist has no section list, it stays empty.
        _originalCompletedStates = new ArrayList<>();
        
        List<PlaylistSection> sections = _playlist.getSections();
        
        if (sections != null) {
            for (PlaylistSection section : sections) {
                _originalCompletedStates.add(section.getCompleted());
            }
        }
    }
    
    /**
     * Returns true at the first index where a section's flag differs from the snapshot. For
     * example, a snapshot of [false, true] against current flags [false, false] differs at index
     * 1, so the result is true. Null sections are skipped.
     */
    private boolean wasPlaylistModified() {
        boolean result = false;
        
        if (_playlist != null) {
            for (int i = 0; i < _playlist.getSectionCount(); i++) {
                PlaylistSection section = _playlist.getSection(i);
                
                if ((section != null) && (section.getCompleted() != _originalCompletedStates.get(i))) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /*
     * Inner Types
     */
    
    private static class PlaylistSectionCardViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView indexTextView;
        public TextView completedTextView;
        public CheckBox completedCheckBox;

        /**
         * Looks up the card's child views by their IDs in the inflated section card.
         */
        public PlaylistSectionCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.playlist_section_card_title_text_view);
            indexTextView = itemView.findViewById(R.id.playlist_section_card_index_text_view);
            completedTextView = itemView.findViewById(R.id.playlist_section_card_completed_text_view);
            completedCheckBox = itemView.findViewById(R.id.playlist_section_card_completed_check_box_view);
        }

        /**
         * The tag carries the bound PlaylistSection, so the adapter's shared click handler can
         * tell which card was tapped.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }
    
    /**
     * Binds each PlaylistSection to a card and reports card taps to the listener as the clicked
     * view's id, the section's adapter index and the section.
     */
    private static class PlaylistSectionsAdapter extends AnimatedRecyclerViewAdapter<PlaylistSection, PlaylistSectionCardViewHolder> implements View.OnClickListener {

        /*
         * Interface
         */

        public interface OnItemClickListener {
            void onItemClick(int id, int index, PlaylistSection section);
        }

        /*
         * Data
         */

        private final LayoutInflater _inflater;
        /**
         * While null, card taps are ignored.
         */
        private OnItemClickListener _itemClickListener;

        /*
         * Constructor
         */

        public PlaylistSectionsAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
        }

        /*
         * Public Methods
         */

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        /*
         * AnimatedRecyclerViewAdapter Overrides
         */

        @NonNull
        @Override
        public PlaylistSectionCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_playlist_section, parent, false);

            PlaylistSectionCardViewHolder result = new PlaylistSectionCardViewHolder(view);
            // The adapter itself is the click listener for every card; the section is recovered
            // from the view's tag.
            result.setOnClickListener(this);

            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistSectionCardViewHolder holder, int position) {
            PlaylistSection item = getItem(position);

            holder.setTag(item);

            // Sections not visible to the user are drawn with disabled text and a disabled
            // checkbox.
            boolean visibleToUser = item.isVisibleToUser();

            holder.titleTextView.setText(item.getName());
            holder.titleTextView.setEnabled(visibleToUser);

            // Labels are one-based (position 0 shows "1"), but the label is made INVISIBLE, so it
            // keeps its space in the layout without being seen.
            holder.indexTextView.setText(Integer.toString(position + 1));
            holder.indexTextView.setEnabled(visibleToUser);
            holder.indexTextView.setVisibility(View.INVISIBLE);

            // The old listener is removed first, so that setChecked on a recycled holder does not
            // write the new value into the item that holder showed before.
            holder.completedCheckBox.setOnCheckedChangeListener(null);
            holder.completedCheckBox.setChecked(item.getCompleted());
            // The listener captures this item, so a toggle changes the completed flag of the
            // section now bound to the card.
            holder.completedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.setCompleted(isChecked);
            });

            holder.completedCheckBox.setEnabled(visibleToUser);
            holder.completedTextView.setEnabled(visibleToUser);
        }

        /*
         * Event Handlers
         */

        @Override
        public void onClick(View v) {
            // v is the card's itemView, whose tag was set to its section in onBindViewHolder.
            notifyClick(v.getId(), (PlaylistSection)v.getTag());
        }

        /*
         * Private Methods
         */

        private void notifyClick(int viewId, PlaylistSection section) {
            if (_itemClickListener != null) {
                _itemClickListener.onItemClick(viewId, indexOf(section), section);
            }
        }
    }
}
