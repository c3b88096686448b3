/*
 * Shows every stored highlight as a card in a list whose sort and tag-filter hooks come from
 * UserContentCardListActivity. HighlightsAdapter binds each Highlight's colour, title and verse
 * text, and tags each clickable view with its item. It reports clicks by view id to a listener
 * that onCreate routes to delete, edit or jump. Edit opens HighlightPickerActivity for one
 * position and remembers the card index so onActivityResult can reload that card from
 * UserContentManager. Delete hides the card at once and removes the highlight from the manager
 * only when the snackbar ends without undo.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighlightsActivity extends UserContentCardListActivity {

    /**
     * Adapter index of the card sent to the picker, or -1 when no edit is pending.
     */
    private int _editedHighlightIndex = -1;
    /**
     * True while needsSort is running, so the nested needsFilter call goes to the base filter
     * instead of starting another sort.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isFinishing()) {

            setTitle(R.string.highlights);
            showFab(false);

            setEmptyListText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message));

            HighlightsAdapter adapter = new HighlightsAdapter(this);
            // Delete and edit buttons are told apart by view id; any other tagged view, such as
            // the card itself, jumps to the verse.
            adapter.setOnItemClickListener((viewId, position, item) -> {
                if (viewId == R.id.highlight_card_delete_button) {
                    delete(item, position);
                } else if (viewId == R.id.highlight_card_edit_button) {
                    edit(item, position);
                } else {
                    jump(item);
                }
            });
            setAdapter(adapter);
            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 refreshes the card, and the pending index is cleared after every
        // result so a later result cannot refresh a stale card.
        if (_editedHighlightIndex != -1 && resultCode == 1) {
            refreshHighlight(_editedHighlightIndex);
        }
        _editedHighlightIndex = -1;
    }

    /**
     * A filter request first goes through needsSort, because the sort hooks reload the full list
     * into the adapter while onFilterByTags only narrows what the adapter already holds.
     */
    @Override
    protected void needsFilter() {
        if (!_sortFilterProcessStarted) {
            needsSort();
        } else {
            super.needsFilter();
        }
    }

    /**
     * Marks the process started, sorts through the base class, then calls needsFilter, which now
     * sees the flag and runs the base filter, then clears the flag. Either entry point therefore
     * ends as one sort followed by one filter.
     */
    @Override
    protected void needsSort() {
        if (!_sortFilterProcessStarted) {
            _sortFilterProcessStarted = true;
        }
        super.needsSort();
        needsFilter();
        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tags) {
        // An empty tag list leaves the current items as they are. Otherwise a highlight is kept if
        // it carries any one of the tags, and the break stops it being added once per matching
        // tag.
        if (tags.size() > 0) {
            HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
            ArrayList<Highlight> filteredHighlights = new ArrayList<>();
            Highlight noteToAdd;
            UserContentManager userContentManager = Managers.get(UserContentManager.class);
            List<Tag> highlightTags;
            for (Highlight highlight : adapter.getItems()) {
                highlightTags = userContentManager.getUserContentTags(highlight);
                for (Tag tag : tags) {
                    if (highlightTags.contains(tag)) {
                        noteToAdd = highlight;
                        filteredHighlights.add(noteToAdd);
                        break;
                    }
                }
            }

            adapter.setItems(filteredHighlights);
        }
    }

    @Override
    protected void onSortByPosition() {
        HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
        List<Highlight> highlights = Managers.get(UserContentManager.class).getHighlights();
        // Orders by Bible position using before and after; equal positions compare as 0 and keep
        // the manager's order, since Collections.sort is stable.
        Collections.sort(highlights, (h1, h2) -> {
            int result;
            if (h1.position.before(h2.position)) {
                result = -1;
            } else if (h1.position.after(h2.position)) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        });
        adapter.setItems(highlights);
    }

    /**
     * Both date orders take the list straight from the manager, so the order comes from which
     * getHighlights overload is called.
     */
    @Override
    protected void onSortByNewestFirst() {
        ((HighlightsAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights());
    }

    @Override
    protected void onSortByOldestFirst() {
        ((HighlightsAdapter)getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights(0));
    }

    private void jump(Highlight item) {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction("newPosition");
        i.putExtra("positionStart", item.position);
        startActivity(i);
    }

    private void delete(Highlight item, int index) {
        Library lib = Managers.get(Library.class);
        Bible bible = lib.getCurrentBible();
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
        // The card goes at once, but the stored highlight is removed only when the snackbar
        // callback reports no undo; undo puts the same object back at its old index.
        adapter.removeItem(item);
        Snackbar.show(getRecyclerView(), getString(R.string.highlight_removed_message_format, bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL)), getString(R.string.undo), (undo) -> {
            if (undo) {
                adapter.insertItem(item, index);
            } else {
                userContentManager.removeHighlight(item);
            }
        });
    }

    private void edit(Highlight item, int index) {
        // Remembered so onActivityResult knows which card to refresh; the picker gets a
        // one-element positions list, so saving there touches only this highlight.
        _editedHighlightIndex = index;
        ArrayList<BiblePosition> positions = new ArrayList<>();
        positions.add(item.position);
        Intent i = new Intent(this, HighlightPickerActivity.class);
        i.putParcelableArrayListExtra(HighlightPickerActivity.POSITIONS, positions);
        startActivityForResult(i, 0);
    }

    private void refreshHighlight(int index) {
        HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
        Highlight oldHighlight = adapter.getItem(index);
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        // The highlight is looked up again by its old position; if the manager has none there, the
        // card is removed, otherwise the card's object is swapped for the fresh one.
        Highlight newHighlight = userContentManager.getHighlight(oldHighlight.position);
        if (newHighlight == null) {
            adapter.removeItem(oldHighlight);
        } else {
            adapter.replaceItem(oldHighlight, newHighlight);
        }
    }

    private static class HighlightCardViewHolder extends RecyclerView.ViewHolder {
        public View colorIndicator;
        public TextView titleTextView;
        public TextView descriptionTextView;
        public Button editButton;
        public Button deleteButton;
        public View expandButton;
        public View expandedContent;

        public HighlightCardViewHolder(View itemView) {
            super(itemView);
            colorIndicator = itemView.findViewById(R.id.highlight_card_color_indicator);
            titleTextView = (TextView)itemView.findViewById(R.id.highlight_card_title_text_view);
            descriptionTextView = (TextView)itemView.findViewById(R.id.highlight_card_description_text_view);
            editButton = (Button)itemView.findViewById(R.id.highlight_card_edit_button);
            deleteButton = (Button)itemView.findViewById(R.id.highlight_card_delete_button);
            expandButton = itemView.findViewById(R.id.highlight_card_expand_button);
            expandedContent = itemView.findViewById(R.id.highlight_card_expanded_content);
        }

        /**
         * Each clickable view carries the Highlight so onClick can recover the item from
         * v.getTag(); the expand button is not tagged, and its listener reads the tag from
         * itemView instead.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }

    private static class HighlightsAdapter extends AnimatedRecyclerViewAdapter<Highlight, HighlightCardViewHolder> implements View.OnClickListener {

        public interface OnItemClickListener {
            void onItemClick(int viewId, int index, Highlight item);
        }

        private final Resources _resources;
        private final LayoutInflater _inflater;
        private final Bible _bible;
        private OnItemClickListener _itemClickListener;
        /**
         * Index of the single expanded card, or -1 when none is expanded; onBindViewHolder uses it
         * so recycled views show the right state.
         */
        private int _expandedIndex = -1;

        public HighlightsAdapter(@NonNull Context context) {
            super(context);
            this._resources = context.getResources();
            this._inflater = LayoutInflater.from(context);
            this._bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @NonNull
        @Override
        public HighlightCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_highlight, parent, false);
            HighlightCardViewHolder viewHolder = new HighlightCardViewHolder(view);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.deleteButton.setOnClickListener(this);
            viewHolder.editButton.setOnClickListener(this);
            viewHolder.expandedContent.setVisibility(View.GONE);
            // Expanding a card collapses the previously expanded one. notifyItemChanged schedules
            // a rebind of the old index, and by the time that rebind runs _expandedIndex already
            // points at the new card, so the old one is bound as GONE.
            viewHolder.expandButton.setOnClickListener(v -> {
                if (viewHolder.expandedContent.getVisibility() == View.GONE) {
                    viewHolder.expandedContent.setVisibility(View.VISIBLE);
                    viewHolder.expandButton.setRotation(180f);
                    if (_expandedIndex >= 0) {
                        notifyItemChanged(_expandedIndex);
                    }
                    _expandedIndex = getItemPosition((Highlight)viewHolder.itemView.getTag());
                } else {
                    viewHolder.expandedContent.setVisibility(View.GONE);
                    viewHolder.expandButton.setRotation(0f);
                    _expandedIndex = -1;
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull HighlightCardViewHolder holder, int position) {
            Highlight highlight = getItem(position);
            holder.setTag(highlight);
            int color = _resources.getColor(Highlight.getHighlightColorResID(highlight.color));
            holder.colorIndicator.setBackgroundColor(color);
            String title = _bible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL);
            holder.titleTextView.setText(title);
            Verse verse = _bible.getVerse(highlight.position);
            if (verse != null) {
                holder.descriptionTextView.setText(verse.getPlainText());
            }
            // Visibility is set on every bind because holders are reused across items.
            holder.expandedContent.setVisibility(_expandedIndex == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // The index passed on comes from getItemPosition for the tagged item, not from the
            // holder's position.
            notifyClick(v.getId(), (Highlight)v.getTag());
        }

        private void notifyClick(int viewId, Highlight item) {
            // Clicks are dropped until a listener has been set.
            if (_itemClickListener != null) {
                _itemClickListener.onItemClick(viewId, getItemPosition(item), item);
            }
        }
    }
}
