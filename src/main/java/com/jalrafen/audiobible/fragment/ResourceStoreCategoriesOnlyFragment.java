/*
 * Shows the resource store's categories as a vertical list with one titled section per category
 * type, in the order the resource manager gives. Each time the view is created, it replaces any
 * earlier ResourceActivityHelper, asks the billing manager to refresh prices, and builds a
 * sectioned adapter from the manager's categories grouped by type. The helper's onLoad callback
 * rebuilds that adapter while the host activity is alive. Tapping a banner opens one item's
 * details when the category is a series alias, or otherwise the list of items in that category.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;
import java.util.Map;

/**
 * Serves as the IResourceUpdater for its own helper. Only onLoad acts on a callback; the other
 * callbacks have empty bodies.
 */
public class ResourceStoreCategoriesOnlyFragment extends Fragment implements IResourceUpdater {
    /**
     * A new helper is made each time the view is created, with this fragment as its callback
     * target. It is stopped and cleared in onDestroy.
     */
    private ResourceActivityHelper _helper;
    private RecyclerView _categoriesRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_store_categories, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment kept across view recreation still holds the previous helper. Stopping it
        // before making a new one leaves only one helper calling back into this fragment.
        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getContext());

        // Starts a price refresh each time the view is created. The false flag is passed to
        // BillingManager unchanged.
        Managers.get(BillingManager.class).refreshPrices(false);

        _categoriesRecyclerView = view.findViewById(R.id.resource_categories_recycler_view);
        _categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Fills the list at once from the categories the resource manager holds now; onLoad
        // rebuilds it later.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_helper != null) {
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error) {
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
    }

    @Override
    public void onLoad() {
        // The helper can call back after the activity is gone or finishing. Loading then would
        // touch views being torn down, so the call is skipped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            load();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID) {
    }

    @Override
    public void onAudioServiceConnected() {
    }

    /**
     * Each call builds a new adapter instead of changing the old one, so the sections always match
     * the current grouping. For example, display order {A, B}, with A holding two categories and B
     * one, gives header A, two banners, header B, one banner.
     */
    private void load() {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        Map<String, List<Category>> categoriesGroupedByType = resourceManager.getResourceCategoriesGroupedByType();
        String[] categoryTypeDisplayOrder = resourceManager.getResourceCategoryTypeDisplayOrder(categoriesGroupedByType);

        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        // Sections follow the display-order array. A type that is in the map but not in that array
        // gets no section.
        for (String type : categoryTypeDisplayOrder) {
            List<Category> categories = categoriesGroupedByType.get(type);
            adapter.addSection(new CategorySection(type, categories.toArray(new Category[0])));
        }
        _categoriesRecyclerView.setAdapter(adapter);
    }

    /**
     * Passes the category by name under the resourceCategory extra. This is the same string the
     * items fragment uses as ARGS_RESOURCE_CATEGORY.
     */
    private void showCategory(Category category) {
        Intent intent = new Intent(getContext(), ResourceStoreCategoryItemsActivity.class);
        intent.putExtra("resourceCategory", category.getName());
        startActivity(intent);
    }

    /**
     * Opens the details screen with the sku as the resourceID extra, the same key the items
     * fragment uses for a resource id.
     */
    private void showSeries(String sku) {
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", sku);
        startActivity(intent);
    }

    /**
     * Holds the banner image and caption views of one category row.
     */
    private static class CategoryBannerViewHolder extends RecyclerView.ViewHolder {
        public FSImageView imageView;
        public TextView textView;
        public Category _category;

        public CategoryBannerViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.resource_category_banner_image_view);
            textView = itemView.findViewById(R.id.resource_category_banner_text_view);
        }
    }

    /**
     * Non-static because it needs the fragment's resources to paint the header in the app bar
     * color, so it can only be built while the fragment is attached.
     */
    private class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView _sectionTitle;
        public CategoryHeaderViewHolder(View header) {
            super(header);
            header.setBackgroundColor(getResources().getColor(R.color.app_bar_color));
            _sectionTitle = header.findViewById(R.id.categorySectionTitle);
        }
    }

    /**
     * One section per category type: a header showing the type, then one banner per category in
     * array order.
     */
    class CategorySection extends StatelessSection {
        private final String _title;
        private final Category[] _categories;

        public CategorySection(String title, Category[] categories) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.resource_category_banner_layout)
                    .headerResourceId(R.layout.resource_category_header)
                    .build());
            _title = title;
            _categories = categories;
        }

        @Override
        public int getContentItemsTotal() {
            return _categories.length;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new CategoryBannerViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int i) {
            CategoryBannerViewHolder itemHolder = (CategoryBannerViewHolder)holder;

            // A listener is set on every bind and reads the category from the view's tag at click
            // time. A recycled view therefore always acts on the category it was bound to last.
            itemHolder.itemView.setOnClickListener(view -> {
                // The tag is still null between setting the listener and the end of the first
                // bind, so the instanceof check also skips a click with no category yet.
                if (view.getTag() instanceof Category) {
                    Category category = (Category)view.getTag();
                    if (category.isSeriesAlias()) {
                        showSeries(category.getSerialAliasSku());
                    }
                    else {
                        showCategory(category);
                    }
                }
            });

            Category category = _categories[i];
            itemHolder._category = category;

            // Clears the previous banner before a recycled view is given the new URL.
            itemHolder.imageView.setImageDrawable(null);
            itemHolder.imageView.setImageURL(category.getBannerURL());

            String name;
            // A non-empty type is appended in parentheses. For example, name Gospels with type
            // Study shows "Gospels (Study)"; a null or empty type shows the name alone.
            if (category.getType() != null && !category.getType().isEmpty()) {
                name = String.format("%s (%s)", category.getName(), category.getType());
            }
            else {
                name = category.getName();
            }
            itemHolder.textView.setText(name);

            // The click listener reads this tag, so it has to be set again on every bind.
            itemHolder.itemView.setTag(category);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new CategoryHeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            CategoryHeaderViewHolder headerHolder = (CategoryHeaderViewHolder)holder;
            headerHolder._sectionTitle.setText(_title);
        }
    }
}
