/*
 * Lets the user pick a book, a chapter or a verse of the current Bible from a grid or a list, or a
 * chapter or verse range, and hands the choice to FastPickerActivity through push. The arguments
 * set the level and the start and end positions. populateGrid builds a flat list of header strings
 * and items for that level, and the nested adapter renders it, tracking the selection as indices
 * into its non-header items. A single tap goes through _itemClickListener to select, which turns
 * an item index back into a BiblePosition and corrects for a book intro cell. Range mode instead
 * collects taps in the adapter until performSelect reads the first and last selected items.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows one picker level; it listens to its own tabs to switch between grid and list
 * display.
 */
public class FastPickerFragment extends Fragment implements TabLayout.OnTabSelectedListener
{
    /**
     * Argument keys read in onCreate; the positions are BiblePosition parcelables and the level is
     * one of the LEVEL_ constants.
     */
    public final static String LEVEL = "level";
    public final static String POSITION_START = "positionStart";
    public final static String POSITION_END = "positionEnd";
    public final static String ALLOW_CHAPTER_RANGE_SELECTION = "allowChapterRangeSelection";

    /**
     * Picker levels; LEVEL_VERSES is also the level handed on whenever a selection is made
     * immediately.
     */
    public final static int LEVEL_BOOKS = 0;
    public final static int LEVEL_CHAPTERS = 1;
    public final static int LEVEL_VERSES = 2;

    /**
     * Display modes, whose values double as tab indices and as the value stored under
     * "fastPickerDisplayMode".
     */
    private final static int GRID_MODE_GRID = 0;
    private final static int GRID_MODE_LIST = 1;

    /**
     * Start and end of the current selection; a component of -1 means that part is not chosen, and
     * a null end means a single position.
     */
    private BiblePosition _startPosition;
    private BiblePosition _endPosition;
    private int _level;
    private int _gridMode;

    private boolean _allowChapterRangeSelection;

    /**
     * Created in populateGrid, so it stays null when there is no current Bible; most uses check
     * for that.
     */
    private FastPickerGridAdapter _adapter;
    private RecyclerView _grid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments, the level stays LEVEL_BOOKS and _startPosition stays null.
        Bundle args = getArguments();
        if (args != null)
        {
            _level = args.getInt(LEVEL, LEVEL_BOOKS);

            _startPosition = args.getParcelable(POSITION_START);
            _endPosition = args.getParcelable(POSITION_END);

            _allowChapterRangeSelection = args.getBoolean(ALLOW_CHAPTER_RANGE_SELECTION);

            // A missing start becomes all -1, so later code can read its fields without a null
            // check.
            if (_startPosition == null)
                _startPosition = new BiblePosition(-1, -1, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_fast_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        TabLayout tabs = view.findViewById(R.id.tabs);
        // Only the book level offers the grid/list tabs; other levels keep the default _gridMode,
        // which is grid.
        if (_level == LEVEL_BOOKS)
        {
            _gridMode = UserSettings.getInt("fastPickerDisplayMode", GRID_MODE_GRID);
            // The tab is selected before the listener is added, so restoring the saved mode does
            // not write it back or rebuild the layout.
            tabs.selectTab(tabs.getTabAt(_gridMode));

            tabs.addOnTabSelectedListener(this);
        }
        else
        {
            tabs.setVisibility(View.GONE);
        }

        _grid = view.findViewById(R.id.fast_picker_grid);
        populateGrid();

        // The layout is set after populateGrid because it uses _adapter and passes it to the span
        // lookup; with no current Bible it is still null.
        updateGridLayout();

        // The range switch appears at the verse level always, and at the chapter level only when
        // the caller allowed chapter ranges.
        if (_level == LEVEL_VERSES || (_level == LEVEL_CHAPTERS && _allowChapterRangeSelection))
        {
            View rangeSwitchContainer = view.findViewById(R.id.fast_picker_range_switch_container);
            if (rangeSwitchContainer != null)
            {
                rangeSwitchContainer.setVisibility(View.VISIBLE);

                SwitchCompat rangeSwitch = rangeSwitchContainer.findViewById(R.id.fast_picker_range_switch);
                if (rangeSwitch != null)
                {
                    // The switch starts on when an end position exists and differs from the start,
                    // matching a range chosen earlier.
                    rangeSwitch.setChecked(_endPosition != null &&
                                           !_endPosition.equals(_startPosition));
                    if (_adapter != null)
                        _adapter.setAllowMultiSelect(rangeSwitch.isChecked());

                    rangeSwitch.setOnCheckedChangeListener((view1, checked) ->
                    {
                        if (_adapter != null)
                        {
                            _adapter.setAllowMultiSelect(checked);

                            // Any toggle clears the selection; setSelected(-1) also redraws the
                            // cells.
                            _adapter.setSelected(-1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // The tab position maps straight to GRID_MODE_GRID or GRID_MODE_LIST; the choice is saved
        // and the layout manager is replaced.
        _gridMode = tab.getPosition();
        UserSettings.setInt("fastPickerDisplayMode", _gridMode);

        updateGridLayout();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    /**
     * Commits the current state on demand, always with immediately set, so the level passed to
     * push is LEVEL_VERSES.
     */
    public void performSelect()
    {
        if (_level == LEVEL_BOOKS)
        {
            select(_startPosition.book, true);
        }
        else if (_level == LEVEL_CHAPTERS && !_adapter.getAllowMultiSelect())
        {
            // The stored chapter is moved up by one when the book has an intro, to match the item
            // index that select later moves back down.
            int chapterItem = _startPosition.chapter;
            if (chapterItem >= 0 && Library.manager().getCurrentBible().getBook(_startPosition).hasIntro())
                chapterItem++;
            select(chapterItem, true);
        }
        else if ((_level == LEVEL_VERSES) || (_level == LEVEL_CHAPTERS && _adapter.getAllowMultiSelect()))
        {
            // In range mode the adapter's first and last selected item indices are sent as start
            // and end.
            if (_adapter != null)
                select(_adapter.getFirstSelected(), _adapter.getLastSelected(), true);
        }
    }

    private void updateGridLayout()
    {
        if (_gridMode == GRID_MODE_GRID)
        {
            int columnCount;
            // TV uses a fixed 13 columns; other devices read the column count from resources.
            if (DeviceUtils.isTv())
            {
                columnCount = 13;
            }
            else
            {
                columnCount =
                        getResources().getInteger(R.integer.fast_picker_column_count);
            }
            GridLayoutManager layout =
                    new GridLayoutManager(getActivity(), columnCount);

            // The lookup makes header cells span every column.
            layout.setSpanSizeLookup(new FastPickerSpanSizeLookup(_adapter, columnCount));

            // Grid cells show short book names and list rows show full names; setUseFullName only
            // stores the flag, which cells read when next bound.
            if (_adapter != null)
                _adapter.setUseFullName(false);

            _grid.setLayoutManager(layout);
        }
        else // if (_gridMode == GRID_MODE_LIST)
        {
            if (_adapter != null)
                _adapter.setUseFullName(true);

            _grid.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        }
    }

    /**
     * Builds the flat list for the current level from header strings followed by items, then
     * creates the adapter and sets its first selection.
     */
    private void populateGrid()
    {
        /// populate the grid
        Bible current = Managers.get(Library.class).getCurrentBible();
        if (current != null)
        {
            // Strings in this list become full-width header cells; every other object is a
            // selectable item, and selection indices count only those items.
            List<Object> displayList = new ArrayList<>();

            int selectedStart = -1;
            int selectedEnd = -1;
            if (_level == LEVEL_BOOKS)
            {
                // Each testament present adds its name as a header followed by its books;
                // _startPosition.book is used directly as an item index, which counts books across
                // both testaments in this order, with headers left out.
                if (current.getOldTestament() != null)
                {
                    displayList.add(current.getOldTestament().getName());
                    displayList.addAll(current.getOldTestament().getBooks());
                }

                if (current.getNewTestament() != null)
                {
                    displayList.add(current.getNewTestament().getName());
                    displayList.addAll(current.getNewTestament().getBooks());
                }

                selectedStart = _startPosition.book;
                selectedEnd = selectedStart;
            }
            else if (_level == LEVEL_CHAPTERS)
            {
                Book book = current.getBook(_startPosition);
                displayList.add(getString(R.string.fast_picker_chapters));
                // An intro, when present, becomes item 0 and pushes every chapter one item later.
                if (book.hasIntro())
                {
                    displayList.add(book.getBookIntro());
                }
                displayList.addAll(book.getChapters());

                selectedStart = _startPosition.chapter;
                // Example: with an intro, chapter index 2 becomes item 3, while -1 (no chapter)
                // stays -1.
                if (book.hasIntro() && selectedStart >= 0)
                    selectedStart++;
                selectedEnd = selectedStart;
            }
            else if (_level == LEVEL_VERSES)
            {
                Chapter chapter = current.getChapter(_startPosition);
                // Skipped verses are hidden but stay in the adapter's item list, so verse indices
                // still equal item indices.
                List<Verse> verses = chapter.getVerses();
                displayList.add(getString(R.string.fast_picker_verses));
                displayList.addAll(verses);

                selectedStart = _startPosition.verse;
                // Without an end position the selection is just the start verse.
                if (_endPosition != null)
                {
                    selectedEnd = _endPosition.verse;
                }
                else
                {
                    selectedEnd = selectedStart;
                }
            }

            _adapter = new FastPickerGridAdapter(getActivity(), current.getLanguage(), displayList, _itemClickListener);
            _adapter.setSelected(selectedStart, selectedEnd);
            // Only the verse level starts in range mode here; the switch in onViewCreated may set
            // the mode again afterwards, including at the chapter level.
            _adapter.setAllowMultiSelect(_level == LEVEL_VERSES &&
                                         _endPosition != null && !_endPosition.equals(_startPosition));

            _grid.setAdapter(_adapter);
        }
    }

    /**
     * Overloads: a missing end is -1, meaning a single item, and a missing immediately flag is
     * false.
     */
    private void select(int position)
    {
        select(position, false);
    }

    private void select(int position, boolean immediately)
    {
        select(position, -1, immediately);
    }

    private void select(int positionStart, int positionEnd)
    {
        select(positionStart, positionEnd, false);
    }

    /**
     * Turns adapter item indices back into Bible positions and pushes them to FastPickerActivity;
     * in any other host activity it does nothing.
     */
    private void select(int positionStart, int positionEnd, boolean immediately)
    {
        if (getActivity() instanceof FastPickerActivity)
        {
            // Works on a copy, so _startPosition itself is left unchanged.
            BiblePosition selectedStartPosition = _startPosition.copy();

            Book book = Library.manager().getCurrentBible().getBook(selectedStartPosition);

            // With an intro, item 0 opens the intro page instead of a position, and other indices
            // move down by one to become chapter indices; for example, with items intro, ch, ch,
            // ch, tapping item 2 gives chapter index 1.
            if (_level == LEVEL_CHAPTERS && book.hasIntro())
            {
                if (positionStart == 0)
                {
                    ((FastPickerActivity)getActivity()).push(book, book.getBookIntro());
                    return;
                }
                positionStart--;
                if (positionEnd != -1)
                    positionEnd--;
            }

            // The end starts as a copy of the stored end, or of the start when there is no end.
            BiblePosition selectedEndPosition = (_endPosition == null ? _startPosition : _endPosition).copy();

            int nextLevel = immediately ? LEVEL_VERSES : _level;

            // A different book resets the lower levels: when browsing, chapter and verse become -1
            // and a negative index is clamped to 0; when immediate, chapter and verse become 0.
            // Picking the same book leaves both copied positions as they are.
            if (_level == LEVEL_BOOKS &&
                positionStart != selectedStartPosition.book)
            {
                selectedStartPosition.book = !immediately ? Math.max(positionStart, 0) : positionStart;
                selectedStartPosition.chapter = immediately ? 0 : -1;
                selectedStartPosition.verse = !immediately ? -1 : 0;

                selectedEndPosition = null;
            }
            else if (_level == LEVEL_CHAPTERS &&
                     (_adapter.getAllowMultiSelect() ||
                      (selectedStartPosition.chapter != -1 && positionStart == selectedStartPosition.chapter))) // compare only if we have a chapter represented in the start position
            {
                // In range mode both chapters are written with verse -1; a single tap on the
                // chapter already in the start position leaves the copied positions unchanged.
                if (_adapter.getAllowMultiSelect())
                {
                    selectedStartPosition.chapter = positionStart;
                    selectedStartPosition.verse = -1;

                    selectedEndPosition.chapter = positionEnd;
                    selectedEndPosition.verse = -1;
                }
            }
            else if (_level == LEVEL_CHAPTERS)
            {
                // a single chapter is selected when not checking for a range
                selectedStartPosition.chapter = !immediately ? Math.max(positionStart, 0) : positionStart;
                selectedStartPosition.verse = !immediately ? -1 : 0;

                // The end is dropped, so a newly chosen single chapter never keeps an old range.
                selectedEndPosition = null;
            }
            else if (_level == LEVEL_VERSES)
            {
                // Browsing clamps the verse to 0 or more; performSelect can pass -1 when nothing
                // is selected, and that value is kept as is.
                selectedStartPosition.verse = !immediately ? Math.max(positionStart, 0) : positionStart;

                // A range end is clamped the same way; no end means a single verse.
                if (positionEnd != -1)
                    selectedEndPosition.verse = Math.max(positionEnd, 0);
                else
                    selectedEndPosition = null;
            }

            ((FastPickerActivity)getActivity()).push(selectedStartPosition, selectedEndPosition, nextLevel, _allowChapterRangeSelection);
        }
    }

    /**
     * A tap in single-select mode marks that item, redraws, and selects it without immediately, so
     * the fragment's own level is passed on.
     */
    private final FastPickerGridAdapter.OnFastPickerItemClickListener _itemClickListener =
            (sender, position) ->
            {
                sender.setSelected(position);
                sender.notifyDataSetChanged();

                select(position);
            };

    /**
     * Adapter over the display list, which it keeps in three forms: all objects, the visible ones
     * and the selectable items.
     */
    private static class FastPickerGridAdapter extends RecyclerView.Adapter<FastPickerItemViewHolder>
    {
        public static final int CELL_TYPE_HEADER = 0;
        public static final int CELL_TYPE_ITEM = 1;

        public interface OnFastPickerItemClickListener
        {
            void onFastPickerItemClick(FastPickerGridAdapter sender, int position);
        }

        private final OnFastPickerItemClickListener _listener;

        private final Context _context;

        /**
         * _visibleObjects drives adapter positions and view types; _items, with headers removed
         * but skipped verses kept, gives the indices used for selection.
         */
        private final ArrayList<?> _allObjects;
        private final ArrayList<Object> _visibleObjects;
        private final ArrayList<Object> _items;

        private final String _bibleLanguage;

        /**
         * Inclusive range of item indices; -1 means nothing is selected, and equal values mean a
         * single item.
         */
        private int _selectedStart;
        private int _selectedEnd;

        private boolean _allowMultiSelect;

        private boolean _useFullName;

        public FastPickerGridAdapter(Context context,
                                     String bibleLanguage,
                                     List<?> objects,
                                     OnFastPickerItemClickListener listener)
        {
            _context = context;

            _bibleLanguage = bibleLanguage;

            _allObjects = new ArrayList<>(objects);

            _visibleObjects = new ArrayList<>();
            _items = new ArrayList<>();
            // Example: header, verse 1, skipped verse 2, verse 3 gives three visible entries and
            // three items, with verse 3 at item index 2.
            for (Object o : _allObjects)
            {
                if (!(o instanceof Verse) || !((Verse)o).getSkipped())
                    _visibleObjects.add(o);

                if (!(o instanceof String))
                    _items.add(o);
            }

            _listener = listener;

            setSelected(-1);
        }

        public void setUseFullName(boolean useFullName)
        {
            _useFullName = useFullName;
        }

        public void setSelected(int selectedIndex)
        {
            setSelected(selectedIndex, selectedIndex);
        }

        /**
         * Every change redraws all cells, since any cell may enter or leave the range.
         */
        public void setSelected(int selectedStart, int selectedEnd)
        {
            _selectedStart = selectedStart;
            _selectedEnd = selectedEnd;

            notifyDataSetChanged();
        }

        public int getFirstSelected()
        {
            return _selectedStart;
        }

        public int getLastSelected()
        {
            return _selectedEnd;
        }

        public void setAllowMultiSelect(boolean allowMultiSelect)
        {
            _allowMultiSelect = allowMultiSelect;

            // Leaving range mode collapses the range to its start.
            if (!_allowMultiSelect)
                setSelected(_selectedStart);
        }

        public boolean getAllowMultiSelect()
        {
            return _allowMultiSelect;
        }

        @Override
        public int getItemCount()
        {
            return _visibleObjects.size();
        }

        @Override
        public int getItemViewType(int index)
        {
            // Any String entry is a header; everything else is an item cell.
            return _visibleObjects.get(index) instanceof String ? CELL_TYPE_HEADER : CELL_TYPE_ITEM;
        }

        @Override
        @NonNull
        public FastPickerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = createCell(parent, viewType);

            return new FastPickerItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FastPickerItemViewHolder holder, int position)
        {
            final int cellType = getItemViewType(position);

            boolean requestFocus = false;

            // Holders are recycled, so the selected state is cleared before each bind.
            holder.itemView.setSelected(false);

            if (cellType == CELL_TYPE_HEADER)
            {
                holder.textView.setText((String)_visibleObjects.get(position));
                holder.textView.setContentDescription((String)_visibleObjects.get(position));
            }
            else
            {
                // Lookup view for data population
                Object obj = _visibleObjects.get(position);
                // indexOf finds the item by equality, giving its selection index rather than its
                // position in the visible list.
                int itemIndex = _items.indexOf(obj);
                holder.itemView.setTag(obj);
                if (obj instanceof Book)
                {
                    Book book = (Book)obj;
                    holder.textView.setText(_useFullName ? book.getName() : book.getShortName());
                    holder.textView.setContentDescription(book.getName());

                    holder.backgroundView.setBackgroundColor(book.getColor());
                }
                else if (obj instanceof BookIntro)
                {
                    BookIntro intro = (BookIntro)obj;
                    holder.textView.setText(R.string.introduction);

                    holder.backgroundView.setBackgroundColor(intro.getBook().getColor());

                    holder.textView.setContentDescription(_context.getString(R.string.introduction));
                }
                else
                {
                    // chapter and verse cells use the default background
                    holder.backgroundView.setBackgroundResource(R.color.default_background_color);
                    holder.itemView.setVisibility(View.VISIBLE);

                    if (obj instanceof Chapter)
                    {
                        Chapter chapter = (Chapter)obj;
                        // Example for the spoken number: with an intro, the first chapter is item
                        // 1 and is read as 1; without one, it is item 0 and gets 0 + 1.
                        holder.textView.setText(LanguageUtils.translateNumber(chapter.getChapterNumber(), _bibleLanguage));
                        // The spoken chapter number comes from the item index plus 1, less one when an
                        // intro precedes the chapters, not from the chapter's own number.
                        holder.textView.setContentDescription(String.format(_context.getString(R.string.chapter_number_format_string), Integer.toString(itemIndex + (_items.get(0) instanceof BookIntro ? 0 : 1))));
                    }
                    else if (obj instanceof Verse)
                    {
                        Verse verse = (Verse)obj;
                        holder.textView.setText(verse.getLabel());
                        holder.textView.setContentDescription(String.format(_context.getString(R.string.verse_number_format_string), verse.getLabel()));
                    }
                }

                // set the selected item
                if (itemIndex >= _selectedStart && itemIndex <= _selectedEnd)
                {
                    holder.itemView.setSelected(true);

                    // Only the first cell of the range asks for focus.
                    requestFocus = itemIndex == _selectedStart;
                }
                else if (itemIndex == 0 && _selectedStart < 0 && DeviceUtils.isTv())
                {
                    // On TV with nothing selected, item 0 asks for focus instead.
                    requestFocus = true;
                }

                if (requestFocus)
                {
                    // Focus is requested in a posted runnable, so it runs after the current bind
                    // has finished.
                    holder.itemView.post(() ->
                    {
                        holder.itemView.requestFocus();
                    });
                }
            }
        }

        private View createCell(ViewGroup parent, int viewType)
        {
            View view;
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (viewType)
            {
                case CELL_TYPE_HEADER:
                {
                    // Headers get no click listener, so they cannot be selected.
                    view = inflater.inflate(R.layout.fast_picker_header, parent, false);

                    break;
                }
                default:
                {
                    view = inflater.inflate(R.layout.fast_picker_cell, parent, false);

                    // The click finds the item through the view's tag set in onBindViewHolder,
                    // because the holder may since have been rebound to another item.
                    view.setOnClickListener((cellView) ->
                    {
                        int index = _items.indexOf(cellView.getTag());

                        // Single mode reports the tap to the listener; range mode only changes the
                        // adapter's selection, which performSelect reads later.
                        if (!_allowMultiSelect)
                            notifyClick(index);
                        else
                        {
                            // if we don't have a selection, or we already have a range,
                            // then start a new selection with this item
                            if ((_selectedStart == -1 ||
                                 _selectedEnd == -1 ||
                                 _selectedStart != _selectedEnd))
                            {
                                setSelected(index);
                            }
                            else // a single item is selected, so extend it to a range
                            {
                                // Example: with item 5 selected, tapping 2 gives the range 2..5
                                // and tapping 8 gives 5..8; a further tap starts again with a
                                // single item.
                                if (_selectedStart < index)
                                    setSelected(_selectedStart, index);
                                else
                                    setSelected(index, _selectedStart);
                            }
                        }
                    });

                    break;
                }
            }

            return view;
        }

        private void notifyClick(int position)
        {
            if (_listener != null)
            {
                _listener.onFastPickerItemClick(this, position);
            }
        }
    }

    /**
     * Holds the two views looked up in every cell layout; a layout without one of the ids leaves
     * that field null.
     */
    private static class FastPickerItemViewHolder extends RecyclerView.ViewHolder
    {
        public final View backgroundView;
        public final TextView textView;

        public FastPickerItemViewHolder(@NonNull View itemView)
        {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.fast_picker_cell_background);
            textView = itemView.findViewById(R.id.fast_picker_cell_contents);
        }
    }

    /**
     * Gives header cells the full row and every other cell one column; it is only installed for
     * the grid layout.
     */
    private static class FastPickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        private final FastPickerGridAdapter _adapter;
        private final int _maxSpan;

        public FastPickerSpanSizeLookup(FastPickerGridAdapter adapter, int maxSpan)
        {
            _adapter = adapter;
            _maxSpan = maxSpan;
        }
        @Override
        public int getSpanSize(int position)
        {
            // Header cells should be colspan'd for their full width
            return _adapter.getItemViewType(position) == FastPickerGridAdapter.CELL_TYPE_HEADER ? _maxSpan : 1;
        }
    }
}
