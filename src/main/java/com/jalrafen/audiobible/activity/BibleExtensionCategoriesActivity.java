/*
 * Picks which bible extensions to show and either forwards them straight to
 * BibleExtensionsListActivity or shows a category picker. With a non-empty position and
 * ALL_EXTENSIONS false, it forwards that position's extensions and finishes itself. Otherwise it
 * loads all extensions, groups them under their semicolon-separated tags in _extensionMap, and
 * lists an optional current-position row, an "all" row and one row per tag; tapping a row forwards
 * the matching extensions. When neither a position row nor any tag row exists, it forwards
 * everything and finishes instead of showing a picker.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleExtensionCategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    public static final String TITLE = "title";
    public static final String BIBLE_POSITION = "biblePosition";
    public static final String ALL_EXTENSIONS = "allExtensions";

    /**
     * onItemClick compares the clicked row id with these two ids; tag rows are built with id -1
     * and are matched by title instead.
     */
    private static final int ALL_ITEMS_ID = 99;
    private static final int CURRENT_BIBLE_POSITION_ID = 100;

    ListView _listView;
    /**
     * TreeMap keeps tag keys in sorted string order, so category rows appear in that order; each
     * list keeps extensions in the order of _extensions.
     */
    Map<String, List<BibleExtension>> _extensionMap = new TreeMap<String, List<BibleExtension>>();

    private BiblePosition _biblePosition;
    private BibleExtension[] _extensions;
    private Logger _logger;

    protected Logger getLogger()
    {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(this.getClass());
        }
        return _logger;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the activity is already finishing after super.onCreate.
        if (!isFinishing())
        {
            setContentView(R.layout.activity_bible_extension_list);

            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();

            setTitle(intent.getStringExtra(TITLE));
            _biblePosition = intent.getParcelableExtra(BIBLE_POSITION);

            boolean showingAllExtensions = intent.getBooleanExtra(ALL_EXTENSIONS, false);

            _listView = findViewById(R.id.extension_list_view);
            _listView.setOnItemClickListener(this);

            // Direct path: this activity forwards and finishes without showing a list; when the
            // position has no extensions, displayList does nothing and the user simply returns.
            if (!showingAllExtensions && (_biblePosition != null) && !_biblePosition.isEmpty())
            {
                _extensions = BibleExtensionManager.manager().getExtensionsForPosition(_biblePosition);

                String title = _biblePosition.toFormalName();

                displayList(_extensions, title);
                finish();
                return;
            }
            else
            {
                _extensions = BibleExtensionManager.manager().getAllExtensions();
                SectionedListAdapter adapter = createAdapter();
                // A null adapter means the picker would hold only the "all" row.
                if (adapter != null) {
                    _listView.setAdapter(adapter);
                }
                else
                {
                    String title =
                            (_biblePosition != null) ? _biblePosition.toFormalName() : getString(R.string.related_content_string);
                    displayList(_extensions, title);
                    finish();
                }
            }
        }
    }

    private void MapExtension(BibleExtension ext, String tag)
    {
        // Blank tags are skipped, e.g. "Prayer;;Psalms" yields an empty middle piece that adds
        // nothing.
        if (tag == null || tag.trim().length() == 0) return;

        if (!_extensionMap.containsKey(tag))
            _extensionMap.put(tag, new ArrayList<BibleExtension>());

        List<BibleExtension>extensionList = _extensionMap.get(tag);
        // Cannot fail here, since the key was put just above when missing.
        Objects.requireNonNull(extensionList);
        extensionList.add(ext);
    }

    private SectionedListAdapter createAdapter()
    {
        SectionedListAdapter adapter = new SectionedListAdapter(this);
        List<SectionedListAdapter.ItemInfo> list = new ArrayList<>();

        if ((_biblePosition != null) && !_biblePosition.isEmpty())
        {
            String text = _biblePosition.toFormalName();
            list.add(new SectionedListAdapter.ItemInfo(text, null, -1, CURRENT_BIBLE_POSITION_ID));
        }
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.all), null, -1, ALL_ITEMS_ID));

        for (BibleExtension ex : _extensions)
        {
            if( ex.get_Tags() != null )
            {
                // "Prayer; Psalms" becomes "Prayer" and "Psalms" after trimming, and the extension
                // is added under each; a tag repeated in one string adds the extension twice to
                // that list.
                String splits[] = ex.get_Tags().split(";");
                for (String tag : splits)
                    MapExtension(ex, tag.trim());
            }
        }

        for( String key : _extensionMap.keySet() )
        {
            list.add(new SectionedListAdapter.ItemInfo(key, null, -1, -1));
        }

        adapter.addSection(getString(R.string.categories_string), list);

        // The "all" row is always present, so size 1 means no position row and no tags, e.g.
        // nothing tagged and no position gives null.
        if (list.size() > 1)
        {
            return adapter;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        BibleExtension[] extensions = null;
        String title = getString(R.string.related_content_string);

        if (id == ALL_ITEMS_ID)
        {
            title = getIntent().getStringExtra(TITLE);
            extensions = _extensions;
        }
        else if (id == CURRENT_BIBLE_POSITION_ID)
        {
            extensions = BibleExtensionManager.manager().getExtensionsForPosition(_biblePosition);
            // _biblePosition is non-null here because this row is only added when the position is
            // set and non-empty.
            title = _biblePosition.toFormalName();
        }
        else
        {
            ListAdapter adapter = _listView.getAdapter();
            SectionedListAdapter.ItemInfo item = (SectionedListAdapter.ItemInfo) adapter.getItem(position);
            // A row whose title is not a tag key leaves extensions null, and displayList then does
            // nothing.
            if( item != null && _extensionMap.containsKey(item.title))
            {
                extensions = _extensionMap.get( item.title ).toArray(new BibleExtension[0]);
                title = item.title;
            }
        }

        displayList(extensions, title);
    }

    private void displayList(BibleExtension[] extensions, String title) {
        // Null or empty input starts no activity.
        if ((extensions == null) || (extensions.length <= 0)) {
            return;
        }
        Intent intent = new Intent(this, BibleExtensionsListActivity.class);
        intent.putExtra(BibleExtensionsListActivity.TITLE, title);

        // Copied into an ArrayList because putParcelableArrayListExtra takes an ArrayList.
        ArrayList extensionsIntent = new ArrayList(Arrays.asList(extensions));
        intent.putParcelableArrayListExtra(BibleExtensionsListActivity.EXTENSIONS, extensionsIntent);
        startActivity(intent);
    }
}
