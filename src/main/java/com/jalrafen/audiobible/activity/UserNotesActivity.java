/*
 * Lists the user's notes as expandable cards that can be sorted, filtered by tag, edited, deleted
 * with undo, or opened at their Bible position. The activity loads fresh lists from
 * UserContentManager into a nested UserNotesAdapter, and the view holder tags every clickable view
 * with its note so clicks can find it. Card clicks go back to the activity through the adapter's
 * listener interface. An edit stores the row index until the editor returns, and a delete keeps
 * the stored note until the snackbar settles.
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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserNotesActivity extends UserContentCardListActivity
{
    /**
     * True only while needsSort is running; needsFilter reads it to decide whether to sort first
     * or to filter.
     */
    private boolean _sortFilterProcessStarted;
    /**
     * Row of the note handed to the editor, or -1 when no edit is pending; onActivityResult reads
     * it and then resets it.
     */
    private int _editedNoteIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, so the rest of the setup is
        // skipped then.
        if (isFinishing()) { return; }

        setTitle(R.string.user_notes_title);

        showFab(false);
        setEmptyListText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message));

        UserNotesAdapter adapter = new UserNotesAdapter(this);
        // The id says which view was clicked: the delete or edit button, or otherwise the card
        // itself, which jumps to the note's position.
        adapter.setOnItemClickListener((id, index, userNote) ->
        {
            if (id == R.id.user_note_card_delete_button)
            {
                delete(userNote, index);
            }
            else if (id == R.id.user_note_card_edit_button)
            {
                edit(userNote, index);
            }
            else
            {
                jump(userNote);
            }
        });
        setAdapter(adapter);

        RecyclerView recyclerView = getRecyclerView();
        DividerItemDecoration decor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; any result code of 1 that arrives while an edit is
        // pending refreshes that row.
        if (_editedNoteIndex != -1 && resultCode == 1)
        {
            refreshNote(_editedNoteIndex);
        }
        _editedNoteIndex = -1;
    }

    /**
     * Filtering narrows whatever the adapter already holds, so an outside request always runs a
     * sort first to reload the full list. Trace: needsFilter calls needsSort, which sets the flag,
     * runs super.needsSort and then needsFilter again; this time the flag is set, so
     * super.needsFilter runs.
     */
    @Override
    protected void needsFilter()
    {
        if (!_sortFilterProcessStarted)
        {
            needsSort();
        }
        else
        {
            super.needsFilter();
        }
    }

    @Override
    protected void needsSort()
    {
        if (!_sortFilterProcessStarted)
        {
            _sortFilterProcessStarted = true;
        }

        super.needsSort();
        needsFilter();

        // Cleared after the nested needsFilter call, so the next outside request again starts with
        // a fresh sort.
        _sortFilterProcessStarted = false;
    }

    /**
     * An empty tag list leaves the items unchanged. Otherwise a note is kept if any one of its
     * tags is in the filter: with filter {A, B}, a note tagged {B} stays and one tagged {C} is
     * dropped.
     */
    @Override
    protected void onFilterByTags(List<Tag> filterTags)
    {
        if (filterTags.size() > 0)
        {
            UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
            List<UserNote> filteredItems = new ArrayList<>();
            UserContentManager userContentManager = Managers.get(UserContentManager.class);

            for (UserNote userNote : adapter.getItems())
            {
                List<Tag> tags = userContentManager.getUserContentTags(userNote);
                for (Tag filterTag : filterTags)
                {
                    if (tags.contains(filterTag))
                    {
                        filteredItems.add(userNote);
                        break;
                    }
                }
            }
            adapter.setItems(filteredItems);
        }
    }

    @Override
    protected void onSortByPosition()
    {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        List<UserNote> userNotes = userContentManager.getUserNotes();

        // The order comes only from position.before and position.after; notes at the same position
        // compare as 0 and keep their relative order, because Collections.sort is stable.
        Collections.sort(userNotes, (o1, o2) ->
        {
            if (o1.position.before(o2.position))
            {
                return -1;
            }
            if (o1.position.after(o2.position))
            {
                return 1;
            }
            return 0;
        });

        adapter.setItems(userNotes);
    }

    @Override
    protected void onSortByNewestFirst()
    {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        adapter.setItems(userContentManager.getUserNotes());
    }

    @Override
    protected void onSortByOldestFirst()
    {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        // Same source as newest first, but through the overload that takes 0; the adapter shows
        // the list in the order the manager returns it.
        adapter.setItems(userContentManager.getUserNotes(0));
    }

    private void edit(UserNote userNote, int index)
    {
        _editedNoteIndex = index;

        Intent intent = new Intent(this, UserNoteEditorActivity.class);
        intent.putExtra("position", userNote.position);
        // The index stays in _editedNoteIndex until onActivityResult, so only one edit can be
        // tracked at a time.
        startActivityForResult(intent, 0);
    }

    private void jump(UserNote userNote)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("newPosition");
        intent.putExtra("positionStart", userNote.position);
        startActivity(intent);
    }

    /**
     * Only the adapter row is removed at once. When the snackbar callback gets true, the note goes
     * back at its old index; otherwise it is removed from UserContentManager. The stored note
     * therefore survives until the snackbar resolves.
     */
    private void delete(final UserNote deletedUserNote, int index)
    {
        final Bible bible = Managers.get(Library.class).getCurrentBible();
        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        final UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        adapter.removeItem(index);

        String message = getString(R.string.user_note_removed_message_format, bible.getPositionTitle(deletedUserNote.position, Bible.PositionTitleFormat.FULL));
        Snackbar.show(getRecyclerView(), message, getString(R.string.undo), (option) ->
        {
            if (option)
            {
                adapter.insertItem(deletedUserNote, index);
            }
            else
            {
                userContentManager.removeUserNote(deletedUserNote);
            }
        });
    }

    private void refreshNote(int index)
    {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserNote userNote = adapter.getItem(index);
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        // The note is read again by its position, since the editor is given only the position and
        // not the note object.
        UserNote updatedUserNote = userContentManager.getUserNote(userNote.position);
        adapter.replaceItem(userNote, updatedUserNote);
    }

    private static class UserNotesAdapter extends AnimatedRecyclerViewAdapter<UserNote, UserNoteCardViewHolder> implements View.OnClickListener
    {
        public interface OnItemClickListener
        {
            void onItemClick(int id, int index, UserNote userNote);
        }

        private final Bible _bible;
        private UserNotesAdapter.OnItemClickListener _itemClickListener;
        private final LayoutInflater _inflater;
        /**
         * Adapter index of the one card whose extra content is shown, or -1 if none.
         */
        private int _expandedIndex = -1;

        public UserNotesAdapter(Context context)
        {
            super(context);

            _inflater = LayoutInflater.from(context);
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener)
        {
            _itemClickListener = itemClickListener;
        }

        @Override
        public UserNoteCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View rootView = _inflater.inflate(R.layout.card_user_note, parent, false);
            UserNoteCardViewHolder viewHolder = new UserNoteCardViewHolder(rootView);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.deleteButton.setOnClickListener(this);
            viewHolder.editButton.setOnClickListener(this);

            viewHolder.expandedContent.setVisibility(View.GONE);
            // Only one card is expanded at a time. Expanding a card asks the previously expanded
            // row to rebind, and onBindViewHolder hides its content because its index no longer
            // matches.
            viewHolder.expandButton.setOnClickListener((View button) ->
            {
                if (viewHolder.expandedContent.getVisibility() == View.GONE)
                {
                    viewHolder.expandedContent.setVisibility(View.VISIBLE);
                    viewHolder.expandButton.setRotation(180);

                    if (_expandedIndex >= 0)
                    {
                        notifyItemChanged(_expandedIndex);
                    }
                    // The index comes from the note in the item view's tag, not from the holder,
                    // so it stays correct after rows are inserted or removed.
                    _expandedIndex = getItemPosition((UserNote)viewHolder.itemView.getTag());
                }
                else
                {
                    viewHolder.expandedContent.setVisibility(View.GONE);
                    viewHolder.expandButton.setRotation(0);
                    _expandedIndex = -1;
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(UserNoteCardViewHolder viewHolder, int position)
        {
            UserNote userNote = getItem(position);
            viewHolder.setTag(userNote);

            viewHolder.titleTextView.setText(_bible.getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL));
            viewHolder.descriptionTextView.setText(userNote.text);

            // Recycled holders may carry the visibility of another row, so it is reset on every
            // bind.
            int visibility = position == _expandedIndex ? View.VISIBLE : View.GONE;
            viewHolder.expandedContent.setVisibility(visibility);
        }

        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            UserNote userNote = (UserNote)view.getTag();
            // The tag set in setTag gives the note for the card and both buttons, which share this
            // listener.
            notifyClick(id, userNote);
        }

        private void notifyClick(int id, UserNote userNote)
        {
            if (_itemClickListener != null)
            {
                // The index is looked up when the click happens, so delete and edit get the note's
                // current row even after earlier removals.
                _itemClickListener.onItemClick(id, getItemPosition(userNote), userNote);
            }
        }
    }

    private static class UserNoteCardViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button editButton;
        public Button deleteButton;
        public View expandButton;
        public View expandedContent;

        public UserNoteCardViewHolder(View itemView)
        {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.user_note_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.user_note_card_description_text_view);
            editButton = itemView.findViewById(R.id.user_note_card_edit_button);
            deleteButton = itemView.findViewById(R.id.user_note_card_delete_button);
            expandButton = itemView.findViewById(R.id.user_note_card_expand_button);
            expandedContent = itemView.findViewById(R.id.user_note_card_expanded_content);
        }

        /**
         * Every view that shares the adapter's click listener is tagged with the same note. The
         * expand button is not tagged and reads the item view's tag instead.
         */
        public void setTag(Object tag)
        {
            this.itemView.setTag(tag);
            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }
}
