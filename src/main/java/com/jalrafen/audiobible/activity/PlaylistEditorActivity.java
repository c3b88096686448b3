package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.DynamicListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An activity for creating or editing playlists.
 */
public class PlaylistEditorActivity extends UserContentEditorActivity
{
    /**
     * Intent extra key holding the UUID of an existing playlist to edit; without it the editor
     * starts a new, empty playlist.
     */
    public static final String PLAYLIST_UUID = "playlistUUID";

    /**
     * Request code matched in onActivityResult() to tell the fast picker's result from any other
     * activity result.
     */
    private final static int REQUEST_FAST_PICKER = 1000; // arbitrary value.

    private Playlist _playlist;

    /**
     * All the controls that have to do with adding an entry to a section are indirectly
     * a part of the list view.
     * Thus, when the Add Entry button is clicked, we need to keep track of which section the user
     * clicked so we can know which section to add the entry to afterwards.  See onActivityResult().
     */
    private PlaylistSection _playlistSectionToUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The base class may already have called finish() during its own setup; skip building the
        // UI so no views are touched on a finishing activity.
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_playlist_editor);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.playlist_editor_activity_title);

        if (getIntent().hasExtra(PLAYLIST_UUID))
        {
            String playlistUUID = getIntent().getStringExtra(PLAYLIST_UUID);
            UserContentManager ucm = Managers.get(UserContentManager.class);
            // If no playlist has this UUID, the editor starts a new, empty playlist instead.
            _playlist = ucm.getPlaylist(playlistUUID);
            if (_playlist == null)
            {
                _playlist = new Playlist();
            }
        }
        else
        {
            _playlist = new Playlist();
        }

        Button addSectionButton = (Button)findViewById(R.id.playlist_editor_add_section_button);
        if (addSectionButton != null)
        {
            addSectionButton.setOnClickListener(v -> onAddSectionClicked());
        }

        setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or an unrelated request adds nothing, but the pending section is
        // still cleared below either way.
        if (requestCode == REQUEST_FAST_PICKER && resultCode == RESULT_OK)
        {
            BiblePosition start = data.getParcelableExtra("positionStart");
            BiblePosition end = data.getParcelableExtra("positionEnd");

            DynamicListView listView = (DynamicListView)findViewById(R.id.playlist_editor_list_view);
            Adapter adapter = (Adapter)listView.getAdapter();
            // createEntry() returns null when the picker supplied no start position, and then
            // nothing is added.
            PlaylistSectionEntry entry = createEntry(start, end);
            if (entry != null && _playlistSectionToUpdate != null)
            {
                adapter.addEntry(entry, _playlistSectionToUpdate);
            }
        }

        // Cleared on every result so a later result can't add an entry to a section picked by an
        // earlier, abandoned click.
        _playlistSectionToUpdate = null;
    }

    @Override
    protected boolean hasContentChanges()
    {
        /**
         * This method gets called when the user navigates away from the activity so we can prompt
         * them for whether to save the new changes. Editing text boxes makes the activity lose focus,
         * which means when we get here, we have to check the values directly from the UI rather than the
         * class members.
         */

        EditText et = (EditText)findViewById(R.id.playlist_editor_title_edit_text);
        // A playlist with no name compares as "", which matches an empty EditText, so a new
        // untitled playlist with no typed title counts as unchanged.
        String oldTitle = (_playlist.getName() != null ? _playlist.getName() : "");

        if (!oldTitle.equals(et.getText().toString()))
        {
            return true;
        }

        et = (EditText)findViewById(R.id.playlist_editor_description_edit_text);
        String oldDesc = (_playlist.getDescription() != null ? _playlist.getDescription() : "");

        if (!oldDesc.equals(et.getText().toString()))
        {
            return true;
        }

        DynamicListView listView = (DynamicListView)findViewById(R.id.playlist_editor_list_view);
        Adapter adapter = (Adapter)listView.getAdapter();
        List<PlaylistSection> newSections = adapter.getSectionList();
        List<PlaylistSection> oldSections = _playlist.getSections();

        // A null section list on the playlist is treated like an empty one; any size mismatch
        // counts as a change without comparing contents.
        if ((oldSections == null && newSections.size() > 0) ||
                (oldSections != null && oldSections.size() != newSections.size()))
        {
            return true;
        }

        // Sizes are equal here, so indexing both lists by i stays in range.
        if (oldSections != null)
        {
            for (int i = 0; i < newSections.size(); i++)
            {
                PlaylistSection newSection = newSections.get(i);
                PlaylistSection oldSection = oldSections.get(i);

                if (!newSection.getName().equals(oldSection.getName()))
                {
                    return true;
                }

                // Entries are compared by position and text only, so reordering two entries with
                // the same text is not seen as a change.
                if (newSection.getEntryCount() != oldSection.getEntryCount())
                {
                    return true;
                }

                for (int j = 0; j < newSection.getEntryCount(); j++)
                {
                    PlaylistSectionEntry newEntry = newSection.getEntry(j);
                    PlaylistSectionEntry oldEntry = oldSection.getEntry(j);

                    if (!newEntry.getText().equals(oldEntry.getText()))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected boolean saveContentChanges()
    {
        return save();
    }

    /**
     * Adds a new section to the list of sections.
     */
    private void onAddSectionClicked()
    {
        // The section is only added to the adapter; _playlist keeps its old sections until save()
        // replaces them.
        PlaylistSection newSection = new PlaylistSection(_playlist);

        String sectionName = getString(R.string.playlist_editor_new_section);
        newSection.setName(sectionName);

        DynamicListView listView = (DynamicListView)findViewById(R.id.playlist_editor_list_view);
        Adapter adapter = (Adapter)listView.getAdapter();
        // addSection() appends at the end, so the new section header is always the last list item.
        adapter.addSection(newSection);

        /**
         * Scroll to the new section we just added (or at least as much of it is visible).
         */
        listView.smoothScrollToPosition(adapter.getCount() - 1);
    }

    private void showEmptyText(boolean show)
    {
        // The empty-text container and the list view are never shown together.
        findViewById(R.id.playlist_editor_empty_list_text_container).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.playlist_editor_list_view).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private static class EntryViewHolder
    {
        TextView titleTextView;
        ImageButton deleteButton;

        public EntryViewHolder(View root)
        {
            titleTextView = (TextView)root.findViewById(R.id.playlist_editor_list_item_text_view);
            deleteButton = (ImageButton)root.findViewById(R.id.playlist_editor_list_item_delete_button);
        }
    }

    private static class SectionViewHolder
    {
        TextView titleTextView;
        TextView emptyTextView;
        Button deleteButton;
        Button renameButton;
        Button addButton;

        public SectionViewHolder(View root)
        {
            titleTextView = (TextView)root.findViewById(R.id.playlist_editor_section_header_title_text_view);
            deleteButton = (Button)root.findViewById(R.id.playlist_editor_section_header_delete_button);
            renameButton = (Button)root.findViewById(R.id.playlist_editor_section_header_rename_button);
            addButton = (Button)root.findViewById(R.id.playlist_editor_section_header_add_button);
            emptyTextView = (TextView)root.findViewById(R.id.playlist_editor_section_header_empty_text_view);
        }
    }

    /**
     * Flat list mixing section headers and entries, where every entry belongs to the nearest
     * section above it. Row order alone defines ownership, so a change to the order changes which
     * section owns each entry.
     */
    private static class Adapter extends BaseAdapter
    {
        public interface OnAddEntryClickListener
        {
            void onAddEntry(PlaylistSection section);
        }

        public static final int ITEM_TYPE_SECTION = 0;
        public static final int ITEM_TYPE_ENTRY = 1;

        private final Context _context;
        private final LayoutInflater _inflater;

        /**
         * This is the same list object that setup() passes to DynamicListView.setItems(), so a
         * drag reorder by the list view and an add or remove made here change one shared list.
         */
        private List<Object> _items;
        /**
         * Keys are the item objects themselves, so the ids follow an item when it is moved and
         * survive reordering; equal items would share one key.
         */
        private HashMap<Object, Integer> _itemIds;
        /**
         * Only ever grows, so a deleted item's id is never handed out again.
         */
        private int _nextAvailableId = 0;
        private OnAddEntryClickListener _addListener;

        public Adapter(Context context, List<Object> objects)
        {
            super();

            _context = context;
            _inflater = LayoutInflater.from(context);

            prepare(objects);
        }

        public void setOnAddEntryClickListener(OnAddEntryClickListener listener)
        {
            _addListener = listener;
        }

        /**
         * Adds a section to the playlist.
         */
        public void addSection(PlaylistSection section)
        {
            _items.add(section);

            // The id is taken and then incremented: with ids 0..4 in use, the new section gets 5
            // and the next item gets 6.
            int newId = _nextAvailableId++;
            _itemIds.put(section, newId);
            notifyDataSetChanged();
        }

        /**
         * Adds an entry to the provided section in the list.
         */
        public void addEntry(PlaylistSectionEntry entry, PlaylistSection section)
        {
            // Scans to the row just past the last entry of the target section: either the next
            // section header or the end of the list. For [S0, E, S1, E, E, S2] with S1 as target
            // this stops at 5. If the section is not found at all, sectionPos ends at
            // _items.size() and the entry is appended.
            int sectionPos = 0;
            boolean foundSection = false;
            for (Object item : _items)
            {
                if (section.equals(item))
                {
                    foundSection = true;
                }
                else if (foundSection && item instanceof PlaylistSection)
                {
                    break;
                }

                sectionPos++;
            }

            /**
             * Add the entry in the correct location in the list
             * (the next available spot after the rest of the entries
             *  in this section).
             */
            _items.add(sectionPos, entry);

            int newId = _nextAvailableId++;
            _itemIds.put(entry, newId);
            notifyDataSetChanged();
        }

        /**
         * Since the list is a blend of sections and entries, and the
         * sections own the entries, we use this method to gather up
         * all the sections and their respective entries into a List
         * of just these sections.
         *
         * The list can then be saved to the playlist directly.
         */
        public List<PlaylistSection> getSectionList()
        {
            // Sections are copied with their entries cleared and then refilled from the row order,
            // so the result reflects drag reordering, not the sections' own entry lists.
            List<PlaylistSection> sections = new ArrayList<PlaylistSection>();

            PlaylistSection section = null;

            for (Object o : _items)
            {
                if (o instanceof PlaylistSection)
                {
                    section = (PlaylistSection)o;
                    section = section.copy();
                    section.setEntries(null);
                    sections.add(section);
                }
                else if (o instanceof PlaylistSectionEntry && section != null)
                {
                    section.addEntry((PlaylistSectionEntry)o);
                }
            }

            return sections;
        }

        @Override
        public boolean hasStableIds()
        {
            // When a stable ID is returned in getItemId() for an item in the adapter,
            // it makes it possible for the list view to move the item as needed, as
            // the user moves items around.

            return true;
        }

        @Override
        public int getCount()
        {
            return _items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            Object o = _items.get(position);
            // Every item must have been registered in _itemIds; an unregistered item would unbox
            // null and throw.
            return _itemIds.get(o);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            int type = getItemViewType(position);
            v = createView(v, parent, type);

            if (type == ITEM_TYPE_SECTION)
            {
                final SectionViewHolder holder = (SectionViewHolder)v.getTag();
                final PlaylistSection section = (PlaylistSection)getItem(position);

                // Is this section empty (nothing added to it yet)?
                boolean isLastSection = (position == getCount() - 1 ||
                        getItemViewType(position + 1) == ITEM_TYPE_SECTION);

                holder.titleTextView.setText(section.getName());
                holder.emptyTextView.setVisibility(isLastSection ? View.VISIBLE : View.INVISIBLE);

                // Captures the row position at bind time; the header is removed, and then the
                // entries that slide into the same index are removed until the next header or the
                // end of the list.
                holder.deleteButton.setOnClickListener(delButtonView ->
                {
                    // Since entry items always exist under sections in the list, when deleting
                    // a section, we remove the section item, along with all of its entries.

                    do
                    {
                        final Object item = getItem(position);
                        _items.remove(item);
                        _itemIds.remove(item);
                    }
                    while (position < getCount() && getItemViewType(position) != ITEM_TYPE_SECTION);

                    notifyDataSetChanged();
                });

                holder.renameButton.setOnClickListener(renameButtonView ->
                {
                    View view = View.inflate(_context, R.layout.dialog_edit_text, null);
                    final EditText et = (EditText)view.findViewById(R.id.edit_text);
                    et.setText(section.getName());

                    AlertDialog dialog = new AlertDialog.Builder(_context)
                            .setTitle(R.string.playlist_editor_section_name_prompt_title)
                            .setView(view)
                            .setPositiveButton(R.string.ok, (dialog1, which) ->
                            {
                                section.setName(et.getText().toString());
                                notifyDataSetChanged();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                    // Dialogs with a custom view block the soft keyboard by default; clearing
                    // these flags and forcing the input state shows it for the name field.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                });

                holder.addButton.setOnClickListener(addButtonView ->
                {
                    if (_addListener != null)
                    {
                        _addListener.onAddEntry(section);
                    }
                });
            }
            else
            {
                final EntryViewHolder holder = (EntryViewHolder)v.getTag();
                final PlaylistSectionEntry entry = (PlaylistSectionEntry)getItem(position);

                // The stored text uses the book's standard abbreviation; for display it is swapped
                // for the full name. If the book can't be resolved, the recycled row keeps
                // whatever text it had before.
                BiblePosition bp = VerseUtils.getPosition(entry.getText());
                Library library = Managers.get(Library.class);
                Book book = library.getCurrentBible().getBook(bp);

                if (book != null)
                {
                    String bookName = book.getName();
                    String abbrevName = book.getStandardName();

                    String displayName = entry.getText().replace(abbrevName, bookName);
                    holder.titleTextView.setText(displayName);
                }

                holder.deleteButton.setOnClickListener(delButtonView ->
                {
                    // Removed by identity of the captured entry, not by position, so a stale
                    // position after a reorder does not matter here.
                    _items.remove(entry);
                    _itemIds.remove(entry);
                    notifyDataSetChanged();
                });
            }

            return v;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The items consist of two types: sections and entries.

            final Object item = _items.get(position);
            // Anything other than a section is treated as an entry row.
            return (item instanceof PlaylistSection) ? ITEM_TYPE_SECTION : ITEM_TYPE_ENTRY;
        }

        private void prepare(List<Object> objects)
        {
            _items = objects;
            _itemIds = new HashMap<>();

            for (Object o : objects)
            {
                int id = _nextAvailableId++;
                _itemIds.put(o, id);
            }
        }

        private View createView(View v, ViewGroup parent, int type)
        {
            // The view id is used as a tag for the inflated type, so a recycled view of the other
            // type is re-inflated and not reused with the wrong holder.
            if (v == null || v.getId() != type)
            {
                if (type == ITEM_TYPE_SECTION)
                {
                    v = _inflater.inflate(R.layout.playlist_editor_list_section_header, parent, false);
                    v.setTag(new SectionViewHolder(v));
                }
                else
                {
                    v = _inflater.inflate(R.layout.playlist_editor_list_item, parent, false);
                    v.setTag(new EntryViewHolder(v));
                }

                v.setId(type);
            }

            return v;
        }
    }

    /**
     * Returns a new playlist section entry representing the specified starting
     * and ending book/chapter/verse location. The title will be the standard
     * (abbreviated) name for the book in the reference. 
     */
    private PlaylistSectionEntry createEntry(BiblePosition startPos, BiblePosition endPos)
    {
        if (startPos == null)
        {
            return null;
        }

        // HACK: double-check that we got a valid book.

        if (startPos.book < 0)
        {
            // A negative book index is treated as the first book so that getBook() resolves to a
            // book.
            startPos.book = 0;
        }

        Library library = Managers.get(Library.class);
        Book bk = library.getCurrentBible().getBook(startPos);

        String standardName = bk.getStandardName();
        String entryText = standardName;

        // Positions are zero-based and the text is one-based. A start at chapter 2, verse 4 and an
        // end in the same chapter at verse 9 gives "<abbr> 3:5-10". Chapter 2 with no verse and an
        // end chapter of 4 gives "<abbr> 3-5".
        if (startPos.chapter >= 0)
        {
            entryText += (" " + (startPos.chapter + 1));

            if (startPos.verse >= 0)
            {
                entryText += (":" + (startPos.verse + 1));

                // A verse range that crosses into another chapter keeps only the start verse.
                if (endPos != null && endPos.inSameChapter(startPos))
                {
                    entryText += ("-" + (endPos.verse + 1));
                }
            }
            else
            {
                if (endPos != null && endPos.chapter > -1)
                {
                    entryText += ("-" + (endPos.chapter + 1));
                }
            }
        }

        PlaylistSectionEntry entry = new PlaylistSectionEntry();
        entry.setText(entryText);
        return entry;
    }

    private void setup()
    {
        List<Object> items = new ArrayList<Object>();

        if (_playlist != null)
        {
            // Set the name.

            EditText et = (EditText)findViewById(R.id.playlist_editor_title_edit_text);
            if (et != null)
            {
                et.setText(_playlist.getName());
            }

            // Set the description.

            et = (EditText)findViewById(R.id.playlist_editor_description_edit_text);

            if (et != null)
            {
                et.setText(_playlist.getDescription());
            }

            // The copies let the adapter's edits stay local until save() writes them back into
            // _playlist.
            if (_playlist != null && _playlist.getSectionCount() > 0 && _playlist.getSections() != null)
            {
                // Iterate through the sections and entries in our playlist and add them
                // to the list view.  The items list is unique to this activity and can
                // be modified locally without any effect on the playlist.
                //
                // We make copies of each section and entry because the View.Tag holds a pointer
                // to the section and we don't want to modify the originals.

                for (PlaylistSection section : _playlist.getSections())
                {
                    PlaylistSection theSection = section.copy();

                    items.add(theSection);
                    items.addAll(theSection.getEntries());
                }
            }

            // Both calls run only when a playlist exists.
            setTagsEnabled(true);
            setUserContent(_playlist);
        }

        // If the list is empty, show text saying the list is empty.

        showEmptyText(items.size() == 0);

        // Set up the list view.

        DynamicListView listView = (DynamicListView)findViewById(R.id.playlist_editor_list_view);
        final Adapter adapter = new Adapter(this, items);
        adapter.setOnAddEntryClickListener(section ->
        {
            _playlistSectionToUpdate = section;
            Intent intent = new Intent(PlaylistEditorActivity.this, FastPickerActivity.class);
            intent.setAction("actionAddPosition");
            intent.putExtra("allowChapterRangeSelection", true);
            startActivityForResult(intent, REQUEST_FAST_PICKER);
        });
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // Keeps the empty-list text in sync after each add or delete.
                showEmptyText(adapter.getCount() == 0);
            }
        });

        listView.setAdapter(adapter);
        // The same list instance as the adapter's, so both views of the data stay consistent
        // during drags.
        listView.setItems(items);
    }

    private boolean save()
    {
        // Make sure we have a name.

        EditText nameEditText = (EditText)findViewById(R.id.playlist_editor_title_edit_text);
        String name = nameEditText.getText().toString();

        // Only a truly empty name is rejected; a name made only of spaces passes.
        if (name.length() == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(R.string.playlist_editor_error_no_name)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }

        EditText descriptionEditText = (EditText)findViewById(R.id.playlist_editor_description_edit_text);
        String description = descriptionEditText.getText().toString();

        DynamicListView listView = (DynamicListView)findViewById(R.id.playlist_editor_list_view);
        Adapter adapter = (Adapter)listView.getAdapter();
        List<PlaylistSection> sections = adapter.getSectionList();

        if (sections.size() == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(R.string.playlist_editor_error_no_sections)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }

        for (PlaylistSection section : sections)
        {
            // Every section must have at least one entry before the playlist can be saved.
            if (section.getEntryCount() == 0)
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_string)
                        .setMessage(R.string.playlist_editor_error_empty_section)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return false;
            }
        }

        // _playlist is only changed after every check has passed, so a rejected save leaves it
        // untouched.
        _playlist.setName(name);
        _playlist.setDescription(description);
        _playlist.setSections(sections);
        _playlist.setDateModified(new Date());

        UserContentManager ucm = Managers.get(UserContentManager.class);

        if (!ucm.addPlaylist(_playlist, true, false))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(getString(R.string.playlist_editor_save_failed))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }

        return true;
    }
}
