/*
 * Base for sortable, tag-filtered card lists of user content. The sort choice and the chosen tag
 * names live in two fields that survive recreation through the saved state, and on a first start a
 * "tag" extra seeds the filter. After onCreate, onPostCreate runs the first needsSort; later menu
 * choices call setSort or open the tag dialog, whose buttons call needsFilter. needsSort
 * dispatches to one of the three abstract sort callbacks, and needsFilter resolves the stored
 * names to existing tags before handing them to onFilterByTags.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Card list of one kind of user content (bookmarks, highlights, notes) with a sort menu and a
 * tag filter. Subclasses fill the adapter in the sort callbacks and narrow it in onFilterByTags.
 */
public abstract class UserContentCardListActivity extends CardListActivity
{
    /**
     * Values kept in _sort and in the saved state under "sort"; separate from the menu item ids
     * below.
     */
    protected static final int SORT_BY_POSITION = 0;
    protected static final int SORT_NEWEST_FIRST = 1;
    protected static final int SORT_OLDEST_FIRST = 2;

    /**
     * Menu item ids start at 1; onOptionsItemSelected maps three of them onto the sort values
     * above.
     */
    private static final int MENU_SORT_BY_POSITION = 1;
    private static final int MENU_SORT_NEWEST_FIRST = 2;
    private static final int MENU_SORT_OLDEST_FIRST = 3;
    private static final int MENU_FILTER_BY_TAGS = 4;

    /**
     * Starts at newest first, which needsSort also falls back to for any value it does not know.
     */
    private int _sort = SORT_NEWEST_FIRST;
    /**
     * Names of the tags the list is filtered by; empty shows everything.
     */
    private ArrayList<String> _filterTagNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // A missing key falls back to newest first, and a missing name list leaves the empty
            // filter in place.
            _sort = savedInstanceState.getInt("sort", SORT_NEWEST_FIRST);
            ArrayList<String> names = savedInstanceState.getStringArrayList("filterTags");
            if (names != null)
                _filterTagNames = names;
        }
        // TagsActivity opens the list of one tag's content by its name.
        else if (getIntent().hasExtra("tag"))
            _filterTagNames.add(getIntent().getStringExtra("tag"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Subclasses set their adapter in onCreate, so the first fill runs once that is done.
        if (!isFinishing() && getAdapter() != null)
            needsSort();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys match the ones read back in onCreate.
        outState.putInt("sort", _sort);
        outState.putStringArrayList("filterTags", _filterTagNames);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The filter item comes first, then the three sorts, all added in code.
        menu.add(Menu.NONE, MENU_FILTER_BY_TAGS, Menu.NONE, R.string.user_content_filter_by_tags);
        menu.add(Menu.NONE, MENU_SORT_BY_POSITION, Menu.NONE, R.string.user_content_sort_by_position);
        menu.add(Menu.NONE, MENU_SORT_NEWEST_FIRST, Menu.NONE, R.string.user_content_sort_newest_first);
        menu.add(Menu.NONE, MENU_SORT_OLDEST_FIRST, Menu.NONE, R.string.user_content_sort_oldest_first);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_SORT_BY_POSITION:
                setSort(SORT_BY_POSITION);
                return true;
            case MENU_SORT_NEWEST_FIRST:
                setSort(SORT_NEWEST_FIRST);
                return true;
            case MENU_SORT_OLDEST_FIRST:
                setSort(SORT_OLDEST_FIRST);
                return true;
            case MENU_FILTER_BY_TAGS:
                showTagFilter();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setSort(int sort)
    {
        _sort = sort;
        // Only re-sorts; needsFilter is not called from here.
        needsSort();
    }

    /**
     * Refills the adapter in the chosen order.
     */
    protected void needsSort()
    {
        // Any value other than by position or oldest first, including unknown ones, sorts newest
        // first.
        switch (_sort)
        {
            case SORT_BY_POSITION:
                onSortByPosition();
                break;
            case SORT_OLDEST_FIRST:
                onSortByOldestFirst();
                break;
            default:
                onSortByNewestFirst();
                break;
        }
    }

    /**
     * Narrows the adapter to the content carrying any of the chosen tags.
     */
    protected void needsFilter()
    {
        onFilterByTags(getFilterTags());
    }

    /**
     * The chosen tags that still exist; a tag deleted meanwhile drops out of the filter.
     */
    private List<Tag> getFilterTags()
    {
        List<Tag> tags = new ArrayList<>();
        UserContentManager manager = Managers.get(UserContentManager.class);

        // Looks each stored name up again, so names A and B with B deleted since give only A.
        for (String name : _filterTagNames)
        {
            Tag tag = manager.getTag(name);
            if (tag != null)
                tags.add(tag);
        }

        return tags;
    }

    private void showTagFilter()
    {
        // Dialog rows follow the manager's tag order; checked marks the tags already in the
        // filter.
        List<Tag> allTags = Managers.get(UserContentManager.class).getTags();
        final String[] names = new String[allTags.size()];
        final boolean[] checked = new boolean[allTags.size()];

        for (int i = 0; i < allTags.size(); i++)
        {
            names[i] = allTags.get(i).name;
            checked[i] = _filterTagNames.contains(names[i]);
        }

        // With no tags at all, a message dialog appears in place of an empty checklist.
        if (names.length == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.user_content_filter_by_tags)
                    .setMessage(R.string.user_content_no_tags_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.user_content_filter_by_tags)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                {
                    // OK builds a new name list from the checked flags; Cancel keeps the old
                    // filter, since the clicks only changed the local array.
                    _filterTagNames = new ArrayList<>();
                    for (int i = 0; i < names.length; i++)
                    {
                        if (checked[i])
                            _filterTagNames.add(names[i]);
                    }
                    needsFilter();
                })
                .setNeutralButton(R.string.user_content_show_all, (dialog, which) ->
                {
                    // Show all clears the filter, so needsFilter passes an empty tag list.
                    _filterTagNames = new ArrayList<>();
                    needsFilter();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Receives the tags that still exist; an empty list means no filter.
     */
    protected abstract void onFilterByTags(List<Tag> tags);

    protected abstract void onSortByPosition();

    protected abstract void onSortByNewestFirst();

    protected abstract void onSortByOldestFirst();
}
