/*
 * Shows a JSON related-material list file as a ListView, choosing a sectioned or a flat layout
 * from the first entry of its "items" array. If that first entry has a non-empty "items" array of
 * its own, every top-level entry is treated as a named section; otherwise the top-level entries
 * form one untitled section. Each kept item becomes a ContentItemInfo whose file path is resolved
 * against the list file's directory. Tapping a row passes that file and its title to the inherited
 * push.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment is used to display the items of a related material list file
 *
 */
public class RelatedMaterialListFragment extends RelatedMaterialFragment implements AdapterView.OnItemClickListener {

    /*
     * Data
     */

    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialListFragment.class);

    /*
     * Fragment Overrides
     */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.list_view);

        Bundle args = getArguments();

        if (args != null) {
            // Without arguments, neither the click listener nor an adapter is set.
            listView.setOnItemClickListener(this);
            // The adapter may be null when the file cannot be read or yields no usable layout.
            listView.setAdapter(createAdapter(args.getString(ARGS_CONTENT_FILE)));
        }

        listView.setFastScrollAlwaysVisible(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows hold the ContentItemInfo objects created by the adapter builders below.
        ContentItemInfo item = (ContentItemInfo)parent.getItemAtPosition(position);

        if (item.file != null) {
            push(item.file, item.title);
        }
    }

    /*
     * Private Methods
     */

    private ListAdapter createAdapter(@Nullable String contentFile) {
        ListAdapter result = null;

        if (contentFile != null) {
            try {
                /*
                 * Attempt to read in list file as JSON format. If this fails, no further processing will occur.
                 */

                String contentData = FileUtils.read(contentFile);
                JSONArray itemsArray = new JSONObject(contentData).optJSONArray("items");

                String parentDir = FileUtils.getParentDir(contentFile);
                
                // A missing or empty "items" array produces no adapter.
                if (itemsArray != null && itemsArray.length() > 0) {
                    // Only the first entry decides the format; if it is not an object, no adapter
                    // is built at all.
                    JSONObject sampleObj = itemsArray.optJSONObject(0);

                    if (sampleObj != null) {
                        JSONArray sampleItemsArray = sampleObj.optJSONArray("items");

                        // For example, {"items":[{"name":"A","items":[{"name":"x","file":"y"}]}]}
                        // is sectioned, while {"items":[{"name":"x","file":"y"}]} is flat.
                        if (sampleItemsArray != null && sampleItemsArray.length() > 0) {
                            /*
                             * The items in the list are sections that have items. Generate a sectioned list adapter.
                             */

                            result = createSectionedListAdapter(itemsArray, parentDir);
                        } else {
                            /*
                             * The items in the list are root-level items and not under a section. Generate a single-section list adapter.
                             */
                            
                            result = createSingleListAdapter(itemsArray, parentDir);
                        }
                    }
                }
            } catch (Exception ex) {
                // Read or JSON errors are logged and leave the result null.
                _logger.error("Failed to read '" + contentFile + "'.", ex);
            }
        }

        return result;
    }

    /**
     * Keeps each top-level entry that has both a non-empty name and a non-empty file; because
     * optString yields an empty string for a missing key, an entry without "file" is dropped.
     */
    private ListAdapter createSingleListAdapter(@NonNull JSONArray itemsArray, @NonNull String parentDir) {
        SectionedListAdapter result = new SectionedListAdapter(getActivity());

        ArrayList<ContentItemInfo> items = new ArrayList<>();

        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject itemObj = itemsArray.optJSONObject(i);

            if (itemObj != null) {
                String name = itemObj.optString("name");
                String file = itemObj.optString("file");

                if (name != null && !name.isEmpty() && file != null && !file.isEmpty()) {
                    items.add(new ContentItemInfo(name, FileUtils.combine(parentDir, file)));
                }
            }
        }

        /*
         * Only add the section if it has items; otherwise the adapter is returned empty.
         */

        if (items.size() != 0) {
            // The single section has no title.
            result.addSection(null, items);
        }

        return result;
    }

    /**
     * Treats each top-level object as a section titled by its "name" (empty if absent), keeping
     * only sub-entries with a non-empty name and file. A section that ends up with no items is not
     * added.
     */
    private ListAdapter createSectionedListAdapter(@NonNull JSONArray itemsArray, @NonNull String parentDir) {
        SectionedListAdapter result = new SectionedListAdapter(getActivity());

        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject itemObj = itemsArray.optJSONObject(i);

            if (itemObj != null) {
                ArrayList<ContentItemInfo> items = new ArrayList<>();

                String sectionName = itemObj.optString("name");

                JSONArray sectionItemsArray = itemObj.optJSONArray("items");

                if (sectionItemsArray != null && sectionItemsArray.length() > 0) {
                    for (int j = 0; j < sectionItemsArray.length(); j++) {
                        JSONObject sectionItemObj = sectionItemsArray.optJSONObject(j);

                        if (sectionItemObj != null) {
                            String name = sectionItemObj.optString("name");
                            String file = sectionItemObj.optString("file");

                            if (name != null && !name.isEmpty() && file != null && !file.isEmpty()) {
                                items.add(new ContentItemInfo(name, FileUtils.combine(parentDir, file)));
                            }
                        }
                    }
                }

                /*
                 * Only create the section if it has items to display.
                 */

                if (items.size() != 0) {
                    result.addSection(sectionName, items);
                }
            }
        }

        return result;
    }

    /*
     * Inner Types
     */

    private static class ContentItemInfo extends SectionedListAdapter.ItemInfo {
        /**
         * The resolved path that onItemClick passes to push, stored beside the title given to the
         * base item.
         */
        public String file;

        public ContentItemInfo(String title, String file) {
            super(title, null, -1, -1L);
            this.file = file;
        }
    }
}
