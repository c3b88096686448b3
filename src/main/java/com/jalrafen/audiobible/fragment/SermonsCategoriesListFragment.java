/*
 * Lists the sermon categories of one package: an "all" row first, then each category name from
 * SermonsManager. The package id is read from the PACKAGE_ID argument in onCreate. It is used both
 * to fetch the categories and to pass on to the next screen. Picking a row pushes a
 * SermonsListFragment onto the hosting SermonsActivity, filtered to that category unless the first
 * row was picked.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SermonsCategoriesListFragment extends ListFragment {
    /**
     * Null when the fragment was created without arguments, and then passed on as null.
     */
    private String _packageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            _packageId = extras.getString("PACKAGE_ID");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListAdapter adapter = createAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Every row is a map built in createAdapter, so this cast matches the adapter's items.
        HashMap<String, String> item = (HashMap<String, String>)getListView().getItemAtPosition(position);
        SermonsActivity sermonsActivity = (SermonsActivity)getActivity();

        SermonsListFragment listFragment = new SermonsListFragment();

        String category = item.get("Category");
        Bundle args = new Bundle();
        // Row 0 is the all row, whose label is not a real category name, so no sermonCategory is
        // passed for it.
        if (position != 0) {
            args.putString("sermonCategory", category);
        }
        args.putString("PACKAGE_ID", _packageId);
        listFragment.setArguments(args);

        // An empty category name still gets a visible title by falling back to the all label.
        if (TextUtils.isEmpty(category)) {
            category = getString(R.string.all);
        }
        // The host activity must be a SermonsActivity, or this cast throws.
        sermonsActivity.push(listFragment, category);
    }

    private ListAdapter createAdapter() {
        SermonsManager sermonsManager = Managers.get(SermonsManager.class);

        Category[] categories = sermonsManager.getCategories(_packageId);

        List<HashMap<String, String>> items = new ArrayList<>();

        // The all row is added first so its index is 0, which onListItemClick relies on.
        HashMap<String, String> item = new HashMap<>();
        item.put("Category", getString(R.string.all));
        items.add(item);

        for (Category category : categories) {
            item = new HashMap<>();
            item.put("Category", category.getName());
            items.add(item);
        }

        // Each map's Category value fills text1 of the platform's single-line list item.
        SimpleAdapter adapter = new SimpleAdapter(
                getContext(),
                items,
                android.R.layout.simple_list_item_1,
                new String[] { "Category" },
                new int[] { android.R.id.text1 });
        return adapter;
    }
}
