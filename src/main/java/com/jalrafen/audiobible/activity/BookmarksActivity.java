/*
 * Lists the user's bookmarks as expandable cards and sends each card tap to jumping to, editing or
 * deleting a bookmark. The adapter holds the shown list. Sorting replaces that list from
 * UserContentManager, and tag filtering then narrows it in place, so a filter always runs on a
 * freshly sorted list. Deleting removes the card at once, but the stored bookmark is only removed
 * when the undo snackbar reports no undo. Editing records the card index and launches the editor;
 * on a successful result, only that one bookmark is reloaded from the manager.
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
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksActivity extends UserContentCardListActivity
{
    /**
     * Adapter index of the card sent to the editor, or -1 when no edit is pending;
     * onActivityResult reads it and then resets it.
     */
    private int _editedBookmarkIndex = -1;
    /**
     * True while needsSort runs, so needsFilter can tell whether it was reached from a sort or
     * must start one itself.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);

        if(!isFinishing())
        {
            setTitle(R.string.bookmarks);
            showFab(false);
            setEmptyListText(getString(R.string.bookmarks_empty_title), getString(R.string.bookmarks_empty_message));

            BookmarksAdapter adapter = new BookmarksAdapter(this);
            // The card body has neither button id, so a tap anywhere else on the card jumps to the
            // bookmark.
            adapter.setOnItemClickListener((id, position, bookmark) ->
            {
                if(id == R.id.bookmark_card_delete_button)
                    delete(bookmark, position);
                else if(id == R.id.bookmark_card_edit_button)
                    edit(bookmark, position);
                else
                    jump(bookmark);
            });
            setAdapter(adapter);

			getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // the editor reports a saved bookmark with result code 1
        if(_editedBookmarkIndex != -1 && resultCode == 1)
            refreshBookmark(_editedBookmarkIndex);

        // Cleared for every result, including cancel, so a later result cannot refresh a stale
        // index.
        _editedBookmarkIndex = -1;
    }

    @Override
    protected void needsFilter()
    {
        // On its own, filtering first re-sorts, because onFilterByTags narrows the adapter's
        // current items and would otherwise filter an already filtered list. Example: outside a
        // sort this calls needsSort, which sets the flag and calls back here, and this time the
        // call reaches super.needsFilter.
        if(!_sortFilterProcessStarted)
            needsSort();
        else
            super.needsFilter();
    }

    @Override
    protected void needsSort()
    {
        // The flag is set before super.needsSort and cleared after needsFilter, so the two run as
        // one step: the sort reloads the full list and the filter then narrows it.
        if (!_sortFilterProcessStarted)
            _sortFilterProcessStarted = true;

        super.needsSort();
        needsFilter();

        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tags)
    {
        // An empty tag list leaves the sorted list untouched rather than emptying it.
        if(tags.size() > 0)
        {
            BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
            List<Bookmark> bookmarks = new ArrayList<>();
            UserContentManager contentManager = Managers.get(UserContentManager.class);

            // A bookmark is kept when it carries at least one selected tag; the break stops it
            // from being added twice when several tags match.
            for(Bookmark bookmark : adapter.getItems())
            {
                List<Tag> bookmarkTags = contentManager.getUserContentTags(bookmark);

                for(Tag tag : tags)
                {
                    if(bookmarkTags.contains(tag))
                    {
                        bookmarks.add(bookmark);
                        break;
                    }
                }
            }

            adapter.setItems(bookmarks);
        }
    }

    @Override
    protected void onSortByPosition()
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        List<Bookmark> bookmarks = Managers.get(UserContentManager.class).getBookmarks();

        // Orders by Bible position through before/after. Equal positions compare as 0 and keep the
        // manager's order, because Collections.sort is stable.
        Collections.sort(bookmarks, (lhs, rhs) ->
        {
            if(lhs.position.before(rhs.position))
                return -1;
            else if(lhs.position.after(rhs.position))
                return 1;
            else
                return 0;
        });
        adapter.setItems(bookmarks);
    }

    /**
     * Shows the list exactly as getBookmarks() returns it, with no sorting of its own.
     */
    @Override
    protected void onSortByNewestFirst()
    {
        ((BookmarksAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getBookmarks());
    }

    /**
     * Shows the list exactly as getBookmarks(0) returns it; any ordering comes from what the
     * manager does with that argument.
     */
    @Override
    protected void onSortByOldestFirst()
    {
        ((BookmarksAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getBookmarks(0));
    }

    private void jump(Bookmark bookmark)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("newPosition");
        intent.putExtra("positionStart", bookmark.position);
        startActivity(intent);
    }

    private void delete(Bookmark bookmark, final int bookmarkIndex)
    {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        final UserContentManager contentManager = Managers.get(UserContentManager.class);
        final BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        // Only the card is removed here. The stored bookmark stays until the snackbar callback
        // runs, so undo just puts the card back at its old index.
        adapter.removeItem(bookmark);

        Snackbar.show(getRecyclerView(), getString(R.string.bookmark_removed_message_format, bible.getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL)),
                getString(R.string.undo), isUndo ->
                {
                    // On undo the same bookmark object returns to bookmarkIndex; otherwise it is
                    // removed from UserContentManager.
                    if(isUndo)
                        adapter.insertItem(bookmark, bookmarkIndex);
                    else
                        contentManager.removeBookmark(bookmark);
                });
    }

    private void edit(final Bookmark bookmark, int bookmarkIndex)
    {
        // Remembered so onActivityResult knows which card to reload once the editor returns.
        _editedBookmarkIndex = bookmarkIndex;
        Intent intent = new Intent(this, BookmarkEditorActivity.class);
        intent.putExtra("position", bookmark.position);
        startActivityForResult(intent, 0);
    }

    private void refreshBookmark(int bookmarkIndex)
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        // The old item's position is the lookup key, so the edited bookmark is fetched by that
        // position and swapped in for the old object.
        Bookmark oldBookmark = adapter.getItem(bookmarkIndex);
        adapter.replaceItem(oldBookmark, Managers.get(UserContentManager.class).getBookmark(oldBookmark.position));
    }

    /**
     * Acts as its own click listener for the card, delete and edit views. It reports each click
     * through OnItemClickListener, with the bookmark read from the clicked view's tag.
     */
    private static class BookmarksAdapter extends AnimatedRecyclerViewAdapter<Bookmark, BookmarkCardViewHolder> implements View.OnClickListener
    {
        public interface OnItemClickListener
        {
            /**
             * id is the clicked view's id, and position is the bookmark's adapter index at click
             * time.
             */
            void onItemClick(int id, int position, Bookmark bookmark);
        }

        private final LayoutInflater _inflater;
        private final Bible _bible;
        private OnItemClickListener _itemClickListener;
        /**
         * Adapter position of the single card whose extra content is shown, or -1 when every card
         * is collapsed.
         */
        private int _expandedIndex = -1;


        public BookmarksAdapter(Context context)
        {
            super(context);
            _inflater = LayoutInflater.from(context);
            // Captured once, so titles use whichever Bible was current when the adapter was built.
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener)
        {
            _itemClickListener = itemClickListener;
        }

        @Override
        public BookmarkCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View cardView = _inflater.inflate(R.layout.card_bookmark, parent, false);
            final BookmarkCardViewHolder holder = new BookmarkCardViewHolder(cardView);

            holder.itemView.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);

            holder.expandedContent.setVisibility(View.GONE);
            // Expanding one card collapses the previous one. notifyItemChanged only schedules a
            // rebind, and by the time it runs _expandedIndex already names the new card, so
            // onBindViewHolder hides the old card's content.
            holder.expandButton.setOnClickListener(v ->
            {
                if(holder.expandedContent.getVisibility() == View.GONE)
                {
                    holder.expandedContent.setVisibility(View.VISIBLE);
                    holder.expandButton.setRotation(180);
                    if(_expandedIndex >= 0)
                        notifyItemChanged(_expandedIndex);
                    // The expand button carries no tag, so the bookmark is read from the item
                    // view's tag, which onBindViewHolder sets.
                    _expandedIndex = getItemPosition((Bookmark)holder.itemView.getTag());
                }
                else
                {
                    holder.expandedContent.setVisibility(View.GONE);
                    holder.expandButton.setRotation(0);
                    _expandedIndex = -1;
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(BookmarkCardViewHolder holder, int position)
        {
            Bookmark bookmark = getItem(position);

            // Every clicked view gets the bookmark as its tag; onClick depends on this to find the
            // item.
            holder.setTag(bookmark);
            holder.titleTextView.setText(_bible.getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL));
            holder.descriptionTextView.setText(bookmark.text);
            // Recycled holders may still show a previous card's state, so visibility is reset from
            // _expandedIndex on every bind.
            holder.expandedContent.setVisibility((_expandedIndex == position) ? View.VISIBLE : View.GONE);
        }


    // click event handlers
        @Override
        public void onClick(View view)
        {
            // The tag is the bookmark stored by setTag, and this listener is only attached to
            // views that setTag covers.
            notifyClick(view.getId(), (Bookmark)view.getTag());
        }

        private void notifyClick(int id, Bookmark bookmark)
        {
            if(_itemClickListener != null)
                _itemClickListener.onItemClick(id, getItemPosition(bookmark), bookmark);
        }
    }

    private static class BookmarkCardViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button deleteButton;
        public Button editButton;
        public View expandButton;
        public View expandedContent;

        public BookmarkCardViewHolder(View itemView)
        {
            super(itemView);

            titleTextView = (TextView)itemView.findViewById(R.id.bookmark_card_title_text_view);
            descriptionTextView = (TextView)itemView.findViewById(R.id.bookmark_card_description_text_view);
            editButton = (Button)itemView.findViewById(R.id.bookmark_card_edit_button);
            deleteButton = (Button)itemView.findViewById(R.id.bookmark_card_delete_button);
            expandButton = itemView.findViewById(R.id.bookmark_card_expand_button);
            expandedContent = itemView.findViewById(R.id.bookmark_card_expanded_content);
        }

        /**
         * Gives the item view, both text views and both buttons the same bookmark, so a click on
         * any of them resolves to it.
         */
        public void setTag(Object tag)
        {
            itemView.setTag(tag);
            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }
}
