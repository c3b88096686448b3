/*
 * Shows a list of bible extensions received as a parcelable ArrayList under EXTENSIONS, sorted by
 * BibleExtension's natural order, each row with image, title, description and linked bible
 * locations. Tapping a row gives the extension to ResourceManager when it handles it, otherwise to
 * BibleExtensionManager. Without the extra the activity finishes at once.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleExtensionsListActivity extends BaseActivity {

    public static final String TITLE = "title";
    public static final String BIBLE_POSITION = "biblePosition";
    public static final String EXTENSIONS = "bibleExtensions";

    ListView _listView;

    private Logger _logger;

    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(this.getClass());
        }
        return _logger;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_bible_extension_list);

            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();

            setTitle(intent.getStringExtra(TITLE));

            _listView = findViewById(R.id.extension_list_view);

            // Null only when the extra is absent; an empty list still shows an empty screen.
            List arr = intent.getParcelableArrayListExtra(EXTENSIONS);

            if (arr != null) {
                BibleExtension[] extensions = (BibleExtension[]) arr.toArray(new BibleExtension[0]);
                // Sorting uses BibleExtension's own compareTo ordering.
                Arrays.sort(extensions);
                _listView.setAdapter(new BibleExtensionAdapter(this, extensions));
            }
            else {
                finish();
            }

        }
    }

    /**
     * Row ids are array positions, and getItem returns the extension at that index.
     */
    private static class BibleExtensionAdapter extends BaseAdapter {

        Context _context;
        BibleExtension[] _extensions;

        public BibleExtensionAdapter(Context context, BibleExtension[] extensions) {
            _context = context;
            _extensions = extensions;
        }

        @Override
        public int getCount() {
            return _extensions.length;
        }

        @Override
        public Object getItem(int position) {
            return _extensions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Views are recycled, so each field below must be set for every row, or an old row's
            // value would show.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bible_extension_list_item, parent, false);
            }
            else {
                view = convertView;
            }

            BibleExtension ext = _extensions[position];

            FSImageView imageView = view.findViewById(R.id.bible_extension_image_view);
            imageView.setImageURL(ext.get_imageUrl());

            TextView textView = view.findViewById(R.id.bible_extensions_title);
            textView.setText(ext.get_title());

            textView = view.findViewById(R.id.bible_extensions_description);
            textView.setText(ext.get_description());

            textView = view.findViewById(R.id.bible_extensions_bible_links);
            // When locations are null the links text is cleared, so a recycled row does not keep the
            // previous row's text.
            if (ext.get_bibleLocations() != null) {
                // e.g. "John 3:16;Psalm 23:;Romans 8" becomes "John 3:16, Psalm 23:, Romans 8"
                // after the first replace, then "John 3:16, Psalm 23, Romans 8" after ":," turns
                // into ",".
                textView.setText(ext.get_bibleLocations().replace(";", ", ").replace(":,",","));
            }
            else {
                textView.setText("");
            }

            // The tag holds this row's extension, so the listener reads the item the view
            // currently shows rather than a captured position.
            view.setTag(_extensions[position]);
            view.setOnClickListener(view1 -> {
                BibleExtension extension = (BibleExtension) view1.getTag();
                if (extension != null) {
                    // ResourceManager gets first claim, using the item id; all others go to
                    // BibleExtensionManager by extension id.
                    if (ResourceManager.manager().handlesBibleExtension(extension)) {
                        ResourceManager.manager().handleResourceClicked(extension.get_itemID(), _context);
                    }
                    else {
                        BibleExtensionManager.manager().handleExtensionClicked(extension.get_id(), _context);
                    }
                }
            });

            return view;
        }
    }
}
