package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.FastPickerFragment;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

/**
 * Picks a Bible position level by level (book, chapter, verse) with one FastPickerFragment per
 * level, and returns the choice as "positionStart" / "positionEnd" with RESULT_OK.
 */
public class FastPickerActivity extends BaseFragmentActivity
{
    private static final int MENU_SELECT = 1;

    private boolean _isTv;
    /**
     * True while the Select action runs, so the positions it pushes end the picker.
     */
    private boolean _selecting;

    /**
     * Marks the TV variant; must be called before onCreate.
     */
    protected void setIsTv()
    {
        _isTv = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Nothing is set up if the activity is already finishing after super.onCreate.
        if (!isFinishing())
        {
            setContentView(R.layout.activity_fast_picker);
            // TV remotes have a back key, so no up arrow is shown there.
            setDisplayHomeAsUpEnabled(!_isTv);
            setTitle(R.string.fast_picker_activity_title);

            // On restore the pushed levels come back with the saved state, so only a first start
            // pushes the book level.
            if (savedInstanceState == null)
            {
                Intent intent = getIntent();
                BiblePosition start = intent.getParcelableExtra(FastPickerFragment.POSITION_START);
                BiblePosition end = intent.getParcelableExtra(FastPickerFragment.POSITION_END);
                boolean allowChapterRange = intent.getBooleanExtra(FastPickerFragment.ALLOW_CHAPTER_RANGE_SELECTION, false);

                pushLevel(start, end, FastPickerFragment.LEVEL_BOOKS, allowChapterRange, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, MENU_SELECT, Menu.NONE, R.string.fast_picker_select);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_SELECT)
        {
            performSelect();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // TV remotes reach the select action through the menu key.
        if (_isTv && keyCode == KeyEvent.KEYCODE_MENU)
        {
            performSelect();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Commits the selection of the level on top.
     */
    private void performSelect()
    {
        FastPickerFragment top = getTopPicker();
        if (top != null)
        {
            // The finally block clears the flag even if the select throws. If it stayed set, every
            // later tap would end the picker.
            _selecting = true;
            try
            {
                top.performSelect();
            }
            finally
            {
                _selecting = false;
            }
        }
    }

    private FastPickerFragment getTopPicker()
    {
        List<Fragment> fragments = getFragments();

        // The last picker added is the top level.
        for (int i = fragments.size() - 1; i >= 0; i--)
        {
            if (fragments.get(i) instanceof FastPickerFragment)
                return (FastPickerFragment)fragments.get(i);
        }

        return null;
    }

    /**
     * Called by a picker level with the positions chosen so far and the level that chose them.
     * The Select action ends the picker with them. A tap on a book opens its chapters and a tap
     * on a chapter its verses; a tap on a verse ends the picker. While a level's range switch is
     * on, taps only mark the range and Select ends the picker.
     */
    public void push(BiblePosition start, BiblePosition end, int level, boolean allowChapterRangeSelection)
    {
        // The order matters. A book tap always opens chapters, even while a range is marked. The
        // range check comes before the chapter check, so chapter taps only mark the range. While
        // _selecting is set, any level ends the picker.
        if (!_selecting && level == FastPickerFragment.LEVEL_BOOKS)
        {
            // The end position is dropped when moving one level deeper.
            pushLevel(start, null, FastPickerFragment.LEVEL_CHAPTERS, allowChapterRangeSelection, true);
        }
        else if (!_selecting && isRangeSelectionOn())
        {
            // The range is being marked; Select commits it.
        }
        else if (!_selecting && level == FastPickerFragment.LEVEL_CHAPTERS)
        {
            pushLevel(start, null, FastPickerFragment.LEVEL_VERSES, allowChapterRangeSelection, true);
        }
        else
        {
            Intent result = new Intent();
            result.putExtra(FastPickerFragment.POSITION_START, start);
            // POSITION_END is put only when there is an end.
            if (end != null)
                result.putExtra(FastPickerFragment.POSITION_END, end);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private boolean isRangeSelectionOn()
    {
        FastPickerFragment top = getTopPicker();
        View view = (top != null ? top.getView() : null);
        if (view != null)
        {
            View container = view.findViewById(R.id.fast_picker_range_switch_container);
            SwitchCompat rangeSwitch = view.findViewById(R.id.fast_picker_range_switch);
            // The switch counts only while its container is shown.
            return container != null && container.getVisibility() == View.VISIBLE &&
                   rangeSwitch != null && rangeSwitch.isChecked();
        }
        return false;
    }

    /**
     * Shows a book introduction picked from the chapter level.
     */
    public void push(Book book, BookIntro intro)
    {
        if (intro != null)
        {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.TITLE, book.getName());
            intent.putExtra(WebActivity.URL, "file://" + intro.getIntroTextFilename());
            intent.putExtra(WebActivity.HIDE_NAV_BAR, true);
            startActivity(intent);
        }
    }

    private void pushLevel(BiblePosition start, BiblePosition end, int level, boolean allowChapterRange, boolean animated)
    {
        Bundle args = new Bundle();
        args.putInt(FastPickerFragment.LEVEL, level);
        args.putParcelable(FastPickerFragment.POSITION_START, start);
        args.putParcelable(FastPickerFragment.POSITION_END, end);
        args.putBoolean(FastPickerFragment.ALLOW_CHAPTER_RANGE_SELECTION, allowChapterRange);

        FastPickerFragment fragment = new FastPickerFragment();
        fragment.setArguments(args);

        push(fragment, getLevelTitle(start, level), animated);
    }

    /**
     * The subtitle of a level names what has been picked so far: nothing for books, the book for
     * chapters, book and chapter for verses.
     */
    private String getLevelTitle(BiblePosition start, int level)
    {
        Bible bible = Managers.get(Library.class).getCurrentBible();

        // The books level and a missing Bible or position give an empty subtitle.
        if (bible == null || start == null || level == FastPickerFragment.LEVEL_BOOKS)
            return "";

        Book book = bible.getBook(start);
        if (book == null)
            return "";

        // Chapters are zero-based: chapter 2 shows as "Name 3". A negative chapter gives the book
        // name only.
        if (level == FastPickerFragment.LEVEL_VERSES && start.chapter >= 0)
            return book.getName() + " " + (start.chapter + 1);

        return book.getName();
    }
}
