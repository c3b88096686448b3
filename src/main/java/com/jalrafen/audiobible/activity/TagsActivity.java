/*
 * Shows the user's tags as expandable cards, each counting the playlists, bookmarks, highlights
 * and user notes that carry the tag. From a card the user can open those lists, rename the tag, or
 * delete it with undo. TagsAdapter loads the tags from UserContentManager and sends every card
 * button to one shared click handler. That handler forwards the button id, the tag's current index
 * and the tag to the listener set in onCreate. Deletion removes the card at once but calls the
 * manager's removeTag only after the snackbar reports that undo was not pressed. A
 * contentTagsUpdated local broadcast redraws the cards; it is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

public class TagsActivity extends CardListActivity
{
    /**
     * Redraws every card on each contentTagsUpdated broadcast, so onBindViewHolder recomputes the
     * counts. The adapter's tag list itself is not reloaded here.
     */
    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the base onCreate has already finished the activity, no adapter is built. The
        // receiver is still registered below, which matches the unconditional unregister in
        // onDestroy.
        if (!isFinishing())
        {
            setTitle(R.string.tags_title);
            setEmptyListText(getString(R.string.tags_empty_title), getString(R.string.tags_empty_message));

            TagsAdapter adapter = new TagsAdapter(this);

            // Dispatches on the clicked button's id. Each id matches a button wired in
            // TagViewHolder.setOnClickListener, and any other id does nothing.
            adapter.setOnItemClickListener((viewId, index, tag) ->
            {
                if (viewId == R.id.tag_card_playlists_button)
                    showPlaylists(tag);
                else if (viewId == R.id.tag_card_bookmarks_button)
                    showBookmarks(tag);
                else if (viewId == R.id.tag_card_highlights_button)
                    showHighlights(tag);
                else if (viewId == R.id.tag_card_user_notes_button)
                    showUserNotes(tag);
                else if (viewId == R.id.tag_card_delete_button)
                    delete(tag, index);
                else if (viewId == R.id.tag_card_rename_button)
                    rename(tag, index);
            });

            setAdapter(adapter);

            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver,
                new IntentFilter("contentTagsUpdated"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
    }

    /**
     * index is the position passed by the listener, used to put the tag back in the same place if
     * undo is pressed.
     */
    private void delete(final Tag tag, final int index)
    {
        final TagsAdapter adapter = (TagsAdapter)getAdapter();

        adapter.removeItem(tag);

        Snackbar.show(getRecyclerView(), getString(R.string.tag_removed_message),
                getString(R.string.undo), undoPushed ->
                {
                    // The callback's flag separates undo from a plain dismissal. Only a dismissal
                    // without undo removes the tag through the manager; until then the tag is gone
                    // from the list alone.
                    if (undoPushed)
                        adapter.insertItem(tag, index);
                    else
                        Managers.get(UserContentManager.class).removeTag(tag, false);
                });
    }

    /**
     * Opens an edit dialog prefilled with the current name. The positive button gets its listener
     * after show(), so a rejected name can keep the dialog open; a listener passed through the
     * builder would close the dialog on every click.
     */
    private void rename(final Tag tag, final int index)
    {
        View view = View.inflate(this, R.layout.dialog_edit_text, null);
        final EditText text = view.findViewById(R.id.edit_text);

        text.setText(tag.name);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.create_tag_prompt))
                .setView(view)
                .setPositiveButton(getString(R.string.save), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .show();

        // Clearing these window flags and forcing the soft input visible lets the EditText take
        // focus with the keyboard shown as soon as the dialog appears.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
        {
            UserContentManager manager = Managers.get(UserContentManager.class);
            // Empty or whitespace-only input is ignored and leaves the dialog open with no error.
            // A name that tagExists reports gets an error message. Any other name renames the same
            // Tag object in place and saves it through setTag.
            String tagName = text.getText().toString().trim();

            if (!TextUtils.isEmpty(tagName))
            {
                if (!manager.tagExists(tagName))
                {
                    tag.name = tagName;

                    manager.setTag(tag);

                    dialog.dismiss();

                    // Redraws the list so the card shows the new name now held by the same Tag
                    // object.
                    getAdapter().notifyDataSetChanged();
                }
                else
                    text.setError(getString(R.string.tag_create_prompt_error));
            }
        });
    }

    /**
     * Each show method opens a list screen filtered by this tag's name, passed in the "tag" extra.
     */
    private void showPlaylists(final Tag tag)
    {
        Intent intent = new Intent(this, PlaylistsActivity.class);

        intent.putExtra("tag", tag.name);

        startActivity(intent);
    }

    private void showBookmarks(final Tag tag)
    {
        Intent intent = new Intent(this, BookmarksActivity.class);

        intent.putExtra("tag", tag.name);

        startActivity(intent);
    }

    private void showHighlights(final Tag tag)
    {
        Intent intent = new Intent(this, HighlightsActivity.class);

        intent.putExtra("tag", tag.name);

        startActivity(intent);
    }

    private void showUserNotes(final Tag tag)
    {
        Intent intent = new Intent(this, UserNotesActivity.class);

        intent.putExtra("tag", tag.name);

        startActivity(intent);
    }

    /**
     * Tags are loaded once, in the constructor. The adapter is also the click listener for the six
     * action buttons on every card.
     */
    private static class TagsAdapter extends AnimatedRecyclerViewAdapter<Tag, TagViewHolder>
            implements View.OnClickListener
    {
        public interface OnItemClickListener
        {
            void onItemClick(final int viewId, final int index, final Tag tag);
        }

        private final LayoutInflater _inflater;
        private OnItemClickListener _listener;
        private final UserContentManager _manager;

        /**
         * Position of the one card whose extra content is open, or -1 when none is open.
         */
        private int _expandedIndex = -1;

        public TagsAdapter(final Context context)
        {
            super(context);

            _inflater = LayoutInflater.from(context);
            _manager = Managers.get(UserContentManager.class);

            setItems(_manager.getTags());
        }

        public void setOnItemClickListener(final OnItemClickListener listener)
        {
            _listener = listener;
        }

        @Override
        public TagViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            View itemView = _inflater.inflate(R.layout.card_tag, parent, false);
            TagViewHolder holder = new TagViewHolder(itemView);

            holder.setOnClickListener(this);

            // New holders start collapsed; onBindViewHolder then sets the state for the bound
            // position.
            holder.expandedContent.setVisibility(View.GONE);

            holder.expandButton.setOnClickListener(v ->
            {
                if (holder.expandedContent.getVisibility() == View.GONE)
                {
                    holder.expandedContent.setVisibility(View.VISIBLE);
                    holder.expandButton.setRotation(180.0f);

                    // Asks for the previously open card to be rebound. When onBindViewHolder runs
                    // for it, _expandedIndex no longer matches its position, so it is drawn
                    // collapsed and at most one card stays open.
                    if (_expandedIndex >= 0)
                        notifyItemChanged(_expandedIndex);

                    // Reads the Integer position stored on the card view in onBindViewHolder. For
                    // example, expanding card 2 while card 0 is open rebinds card 0 and records 2.
                    _expandedIndex = (Integer)holder.itemView.getTag();
                }
                else
                {
                    holder.expandedContent.setVisibility(View.GONE);
                    holder.expandButton.setRotation(0.0f);

                    _expandedIndex = -1;
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(final TagViewHolder holder, final int position)
        {
            Tag tag = getItem(position);

            holder.titleTextView.setText(tag.name);

            // Counts are queried from the manager on every bind, one list per content type.
            holder.playlistsCountTextView.setText(Integer.toString(_manager.getPlaylists(tag).size()));
            holder.bookmarksCountTextView.setText(Integer.toString(_manager.getBookmarks(tag).size()));
            holder.highlightsCountTextView.setText(Integer.toString(_manager.getHighlights(tag).size()));
            holder.userNotesCountTextView.setText(Integer.toString(_manager.getUserNotes(tag).size()));

            // Visibility is set again on every bind because a recycled holder may still show
            // another card's state.
            holder.expandedContent.setVisibility((_expandedIndex == position) ? View.VISIBLE : View.GONE);

            // Each button carries the bound tag so the shared click handler knows its card; the
            // card view itself carries the bound position for the expand button.
            holder.setTag(tag);
            // This must come after holder.setTag, which also writes the item view's tag. The
            // overwrite leaves the card holding the Integer position that the expand handler
            // casts.
            holder.itemView.setTag(position);
        }

        /**
         * All six action buttons arrive here. The Tag stored on the clicked button identifies its
         * card.
         */
        @Override
        public void onClick(final View v)
        {
            if (_listener != null)
            {
                Tag tag = (Tag)v.getTag();

                // Passes the tag's current index from indexOf, not a position stored on the
                // view.
                _listener.onItemClick(v.getId(), indexOf(tag), tag);
            }
        }
    }

    /**
     * Holds the views of one tag card, looked up once when the card is inflated.
     */
    private static class TagViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleTextView;

        public View playlistsButton;
        public TextView playlistsCountTextView;

        public View bookmarksButton;
        public TextView bookmarksCountTextView;

        public View highlightsButton;
        public TextView highlightsCountTextView;

        public View userNotesButton;
        public TextView userNotesCountTextView;

        public View renameButton;
        public View deleteButton;

        public View expandButton;
        public View expandedContent;

        public TagViewHolder(final View itemView)
        {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.tag_card_title_text_view);

            playlistsButton = itemView.findViewById(R.id.tag_card_playlists_button);
            playlistsCountTextView = itemView.findViewById(R.id.tag_card_playlists_count_text_view);

            bookmarksButton = itemView.findViewById(R.id.tag_card_bookmarks_button);
            bookmarksCountTextView = itemView.findViewById(R.id.tag_card_bookmarks_count_text_view);

            highlightsButton = itemView.findViewById(R.id.tag_card_highlights_button);
            highlightsCountTextView = itemView.findViewById(R.id.tag_card_highlights_count_text_view);

            userNotesButton = itemView.findViewById(R.id.tag_card_user_notes_button);
            userNotesCountTextView = itemView.findViewById(R.id.tag_card_user_notes_count_text_view);

            renameButton = itemView.findViewById(R.id.tag_card_rename_button);
            deleteButton = itemView.findViewById(R.id.tag_card_delete_button);

            expandButton = itemView.findViewById(R.id.tag_card_expand_button);
            expandedContent = itemView.findViewById(R.id.tag_card_expanded_content);
        }

        /**
         * Wires the six action buttons but not the expand button, which onCreateViewHolder handles
         * separately.
         */
        public void setOnClickListener(final View.OnClickListener listener)
        {
            playlistsButton.setOnClickListener(listener);
            bookmarksButton.setOnClickListener(listener);
            highlightsButton.setOnClickListener(listener);
            userNotesButton.setOnClickListener(listener);
            renameButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
        }

        /**
         * Stores the value on the card view and on all six buttons, so any of them can report its
         * card.
         */
        public void setTag(final Object tag)
        {
            itemView.setTag(tag);
            playlistsButton.setTag(tag);
            bookmarksButton.setTag(tag);
            highlightsButton.setTag(tag);
            userNotesButton.setTag(tag);
            renameButton.setTag(tag);
            deleteButton.setTag(tag);
        }
    }
}
