/*
 * Shows sermons as a card list, filtered by the category and package id from the fragment
 * arguments, and lets the user download, open or delete each one. A sermon counts as downloaded
 * when UserContentManager holds a playlist under the sermon's uuid. Row binding and both click
 * handlers each look this up again, so they always follow the current state. Opening a playlist
 * starts MainActivity at the saved section and item, then finishes the host activity, which must
 * be a SermonsActivity for downloads to work.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SermonsListFragment extends CardListFragment {
    /**
     * Argument key for the category filter; the package id is read from the literal key
     * "PACKAGE_ID", which has no constant.
     */
    public static final String SERMON_CATEGORY = "sermonCategory";

    private String _category;
    private String _packageId;

    private final Logger _logger = LoggerFactory.getLogger(this.getClass());

    public SermonsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both fields stay null when no arguments are given, and load then asks for sermons
            // with a null package id.
            _category = arguments.getString(SERMON_CATEGORY);
            _packageId = arguments.getString("PACKAGE_ID");
        }
    }

    //region Fragment Lifecycle

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view gets a freshly built adapter, because load creates one on every call.
        load();
    }

    //endregion

    private void load() {
        SermonAdapter adapter = new SermonAdapter(getActivity());
        // Download and delete buttons share this handler, which ignores which button was pressed
        // and acts on whether the playlist exists. Deleting calls load again so every row rebinds
        // its buttons.
        adapter.setOnItemActionClickListener((id, index, sermon) -> {
            UserContentManager manager = Managers.get(UserContentManager.class);
            Playlist playlist = manager.getPlaylist(sermon.uuid);

            // A playlist here means the sermon is downloaded, so the action is a delete; otherwise
            // it is a download with no follow-up navigation.
            if (playlist != null) {
                // Delete
                manager.removePlaylist(playlist, false);

                // Reload list
                load();
            } else {
                // Download
                downloadSermon(sermon, false);
            }
        });

        // Fired by both the card body and the view button; a sermon that is not yet downloaded is
        // fetched first and then opened.
        adapter.setOnItemDetailsClickListener((id, index, sermon) -> {
            UserContentManager manager = Managers.get(UserContentManager.class);
            Playlist playlist = manager.getPlaylist(sermon.uuid);

            if (playlist != null) {
                // View
                loadPlaylist(playlist);
            } else {
                // Download, then view
                downloadSermon(sermon, true);
            }
        });

        SermonsManager manager = Managers.get(SermonsManager.class);

        // A null or empty category skips category filtering. For example, a category of "" uses
        // the one-argument getSermons with only the package id.
        if (!TextUtils.isEmpty(_category)) {
            adapter.setItems(manager.getSermons(_category, _packageId));
        } else {
            adapter.setItems(manager.getSermons(_packageId));
        }

        // Each call replaces the previous adapter, which is how delete and download results show
        // up in the list.
        setAdapter(adapter);
    }

    private void downloadSermon(SermonsManager.Sermon sermon, final boolean bLoadAfterDownload) {
        SermonsManager manager = SermonsManager.manager();

        // The cast requires the host to be a SermonsActivity.
        final SermonsActivity activity = (SermonsActivity)getActivity();
        // The waiting indicator is stopped in both callbacks, so it clears on success and on
        // failure.
        activity.showWaiting(getString(R.string.sermon_downloading_file_msg));

        manager.downloadSermon(sermon, new ManagerHelper.CallbackUIWithResult<SermonsManager.Sermon>() {
            @Override
            public void onSuccess(final SermonsManager.Sermon result) {
                activity.stopWaiting();

                // Opening after download looks the playlist up by the result's uuid. loadPlaylist
                // dereferences it, so the download must have created that playlist.
                if (bLoadAfterDownload) {
                    UserContentManager manager = Managers.get(UserContentManager.class);
                    Playlist playlist = manager.getPlaylist(result.uuid);
                    loadPlaylist(playlist);
                } else {
                    load();
                }
            }

            @Override
            public void onError(final int nErrorCode, final String error) {
                // On failure only the indicator is dismissed; the list is left as it was.
                activity.stopWaiting();
            }
        });
    }

    private void loadPlaylist(Playlist playlist) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("newPlaylist");
        intent.putExtra("playlistUUID", playlist.getUUID());

        // Saved positions live under keys built from the playlist uuid, so uuid "abc" reads
        // "abc_section" and "abc_item".
        int nSavedSection = UserSettings.getInt(playlist.getUUID() + "_section");
        int nSavedSectionItem = UserSettings.getInt(playlist.getUUID() + "_item");
        intent.putExtra("playlistSection", nSavedSection);
        intent.putExtra("playlistSectionItem", nSavedSectionItem);

        startActivity(intent);
        // Finishing the host removes the sermon screen from the back stack once MainActivity is
        // started.
        getActivity().finish();

        AnalyticsTracker.Tracker().sendEventWithCategory("sermon", "load", playlist.getName(), 0L);
    }

    //region Adapter

    private static class SermonAdapter extends AnimatedRecyclerViewAdapter<SermonsManager.Sermon, SermonViewHolder> {
        /**
         * Inflater built once from the adapter's context and reused for every card.
         */
        private final LayoutInflater _inflater;

        /**
         * id is the clicked view's id, and index is the sermon's position as found by the base
         * adapter's indexOf.
         */
        public interface OnItemClickListener {
            void onItemClick(int id, int index, SermonsManager.Sermon sermon);
        }

        private OnItemClickListener _itemActionClickListener;
        private OnItemClickListener _itemDetailsClickListener;

        public SermonAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemActionClickListener(OnItemClickListener listener) {
            _itemActionClickListener = listener;
        }

        public void setOnItemDetailsClickListener(OnItemClickListener listener) {
            _itemDetailsClickListener = listener;
        }

        @Override
        public SermonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = _inflater.inflate(R.layout.card_sermon_item, parent, false);

            // Listeners are attached once per holder, not per bind. They read the sermon from the
            // clicked view's tag, which onBindViewHolder refreshes, so a recycled holder reports
            // its current row.
            SermonViewHolder viewHolder = new SermonViewHolder(itemView);

            // Action Clicks
            View.OnClickListener actionListener = view -> {
                if (_itemActionClickListener != null) {
                    SermonsManager.Sermon tag = (SermonsManager.Sermon)view.getTag();
                    _itemActionClickListener.onItemClick(view.getId(), indexOf(tag), tag);
                }
            };
            viewHolder.downloadButton.setOnClickListener(actionListener);
            viewHolder.deleteButton.setOnClickListener(actionListener);

            // Details Clicks
            View.OnClickListener detailsListener = view -> {
                if (_itemDetailsClickListener != null) {
                    SermonsManager.Sermon sermon = (SermonsManager.Sermon)view.getTag();
                    _itemDetailsClickListener.onItemClick(view.getId(), indexOf(sermon), sermon);
                }
            };
            viewHolder.itemView.setOnClickListener(detailsListener);
            viewHolder.viewButton.setOnClickListener(detailsListener);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SermonViewHolder holder, int position) {
            SermonsManager.Sermon sermon = getItem(position);

            holder.titleTextView.setText(sermon.title);
            holder.descriptionView.setText(sermon.description);
            holder.dateTextView.setText(sermon.date);

            UserContentManager manager = Managers.get(UserContentManager.class);
            // Downloaded sermons show view and delete; others show only download.
            Playlist playlist = manager.getPlaylist(sermon.uuid);

            if (playlist != null) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.viewButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.viewButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }

            // Every view gets the tag, so whichever view was clicked carries its sermon to the
            // listener.
            holder.setTag(sermon);
        }
    }

    private static class SermonViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionView;
        public Button downloadButton;
        public Button viewButton;
        public Button deleteButton;
        public TextView dateTextView;

        public SermonViewHolder(View item) {
            super(item);

            titleTextView = (TextView)item.findViewById(R.id.sermon_card_title_text_view);
            descriptionView = (TextView)item.findViewById(R.id.sermon_card_description_text_view);
            downloadButton = (Button)item.findViewById(R.id.sermon_card_download_button);
            viewButton = (Button)item.findViewById(R.id.sermon_card_view_button);
            deleteButton = (Button)item.findViewById(R.id.sermon_card_delete_button);
            dateTextView = (TextView)item.findViewById(R.id.sermon_card_date);
        }

        /**
         * Sets the same tag on the card root and on each child view.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            downloadButton.setTag(tag);
            viewButton.setTag(tag);
            deleteButton.setTag(tag);
            titleTextView.setTag(tag);
            descriptionView.setTag(tag);
            dateTextView.setTag(tag);
        }
    }

    //endregion
}
