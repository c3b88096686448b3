/*
 * Builds a resource store screen as a vertical list of category rows, each holding a horizontal
 * strip of up to ten resources, optionally topped by one randomly picked featured resource.
 * Fragment arguments are read in onViewCreated, and load() then picks a category set: every store
 * category, or only those used by resources tied to the current Bible position, optionally
 * narrowed to ones with purchased items. CategoriesAdapter resolves each row's resources through
 * ResourceManager, and the row's own adapter filters them again with the same purchase and
 * relation rules. Clicking a row's more button or a resource opens the matching store activity
 * with the fragment's filter flags.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ResourceStoreCategoriesFragment extends Fragment implements IResourceUpdater {
    public static final String ARGS_POSITION = "position";
    public static final String ARGS_SHOW_PURCHASES_ONLY = "showPurchasesOnly";
    public static final String ARGS_SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";

    /**
     * Sentinel id for the row listing resources tied to _currentPosition; negative so it can never
     * clash with the 0-based ids given to store categories.
     */
    private final int CATEGORY_POSITION_ID = -1;
    /**
     * Sentinel id for the row listing every resource, checked in hasPurchasedResources,
     * bindCategoryViewHolder and showCategory.
     */
    private final int CATEGORY_ALL_ID = -2;

    /**
     * Rebuilt on every onViewCreated and stopped in onDestroy, so at most one helper is live per
     * fragment.
     */
    private ResourceActivityHelper _helper;
    private boolean _showPurchasesOnly;
    private boolean _showRelatedContentOnly;
    private RecyclerView _categoriesRecyclerView;
    /**
     * May stay null when no arguments were given; getAllCategories checks for that before adding
     * the position row.
     */
    private BiblePosition _currentPosition;

    public ResourceStoreCategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_store_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view can be recreated while the fragment instance lives on, so an earlier helper is
        // stopped before it is replaced.
        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getContext());

        // Refresh prices
        BillingManager manager = Managers.get(BillingManager.class);
        manager.refreshPrices(false);

        // Arguments must be read before load(), because both category builders and the header
        // choice depend on these three fields.
        Bundle args = getArguments();
        if (args != null) {
            _currentPosition = args.getParcelable(ARGS_POSITION);
            _showPurchasesOnly = args.getBoolean(ARGS_SHOW_PURCHASES_ONLY, false);
            _showRelatedContentOnly = args.getBoolean(ARGS_SHOW_RELATED_CONTENT_ONLY, false);
        }

        // The outer list is vertical; each category row later sets its own horizontal layout
        // manager.
        _categoriesRecyclerView = (RecyclerView) view.findViewById(R.id.resource_categories_recycler_view);

        RecyclerView.LayoutManager manager2 = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _categoriesRecyclerView.setLayoutManager(manager2);

        // Builds the adapter straight away from whatever data the managers hold at this point.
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAudioServiceConnected() {
    }

    @Override
    public void onLoad() {
        // Rebuilds the whole list when called, but only while the hosting activity is still alive,
        // so no views are touched on a finishing activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            load();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error) {
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID) {

    }

    /**
     * Creates a fresh adapter each time rather than updating the old one, so onLoad fully replaces
     * the rows, the listeners and the random header.
     */
    private void load() {
        ArrayList<DisplayCategory> categories;
        if (_showRelatedContentOnly) {
            categories = getRelatedCategories();
        } else {
            categories = getAllCategories();
        }

        CategoriesAdapter adapter = new CategoriesAdapter(getContext(), categories, _showPurchasesOnly, _showRelatedContentOnly);
        adapter.setOnCategoryClickListener(this::showCategory);
        adapter.setOnResourceClickListener(this::showResource);

        // The featured header appears only in the unfiltered store view; with either filter on,
        // the list holds category rows only.
        if (!_showPurchasesOnly && !_showRelatedContentOnly) {
            ExternalResource headerResource = getRandomResource();
            if (headerResource != null) {
                adapter.setHeaderResource(headerResource);
            }
        }

        _categoriesRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns null when ResourceManager is unavailable or has no resources; load() then shows no
     * header.
     */
    private ExternalResource getRandomResource() {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        if (resourceManager != null) {
            ExternalResource[] resources = resourceManager.getAllResources();
            if (resources.length > 0) {
                Random random = new Random();
                // nextInt(length) gives an index in 0..length-1, e.g. 0 to 4 for five resources.
                int index = random.nextInt(resources.length);
                return resources[index];
            }
        }

        return null;
    }

    /**
     * Gathers the distinct, alphabetically sorted category names of all resources linked to
     * _currentPosition and wraps each as a DisplayCategory that carries the position.
     */
    private ArrayList<DisplayCategory> getRelatedCategories() {
        ResourceManager manager = Managers.get(ResourceManager.class);
        // The SortedList is used only for ordering and lookup and is never bound to a view, so its
        // change callbacks are left empty.
        SortedList<String> categoryList = new SortedList<String>(String.class, new SortedList.BatchedCallback<String>(new SortedList.Callback<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Plain String order is case-sensitive, so uppercase names sort before lowercase
                // ones.
                return o1.compareTo(o2);
            }

            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(String oldItem, String newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(String item1, String item2) {
                // Identity and content are the same thing for plain strings, which lets indexOf
                // find an existing name.
                return areContentsTheSame(item1, item2);
            }
        }));

        ExternalResource[] relatedResources = manager.getResourcesForPosition(_currentPosition);
        for (ExternalResource resource : relatedResources) {
            List<String> categories = resource.getCategories();
            for (String category : categories) {
                // Null or empty names are skipped and indexOf keeps duplicates out; e.g. resources
                // tagged [Maps, Commentary] and [Commentary] give Commentary, Maps.
                if (category != null && category.length() > 0 && categoryList.indexOf(category) == -1) {
                    categoryList.add(category);
                }
            }
        }

        ArrayList<DisplayCategory> categories = new ArrayList<>();
        for (int i = 0; i < categoryList.size(); i++) {
            // Here the id is the sorted index, not a sentinel, so showCategory passes the title
            // and bindCategoryViewHolder looks the category up by name.
            DisplayCategory c = new DisplayCategory(categoryList.get(i), i, _currentPosition);

            // In purchases-only mode a category is kept only if at least one owned resource in it
            // is also related to the position.
            if (!_showPurchasesOnly || hasPurchasedResources(c, true)) {
                categories.add(c);
            }
        }

        return categories;
    }

    /**
     * Builds the unfiltered store list: an optional row for the current position, then the All
     * row, then every store category in ResourceManager order.
     */
    private ArrayList<DisplayCategory> getAllCategories() {
        // Load categories
        BibleExtensionManager bibleManager = BibleExtensionManager.manager();
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        ArrayList<DisplayCategory> categories = new ArrayList<>();
        if (resourceManager != null) {
            // The position row is left out in purchases-only mode and also when the position is
            // null, empty or has no extension content.
            if (!_showPurchasesOnly && _currentPosition != null && !_currentPosition.isEmpty() && bibleManager.isContentAvailableForPosition(_currentPosition)) {
                categories.add(new DisplayCategory(_currentPosition.toFormalName(), CATEGORY_POSITION_ID, _currentPosition));
            }

            DisplayCategory allCategory = new DisplayCategory(getString(R.string.all), CATEGORY_ALL_ID);
            if (!_showPurchasesOnly || hasPurchasedResources(allCategory, false)) {
                categories.add(allCategory);
            }

            if (resourceManager.getResourceCategories() != null && resourceManager.getResourceCategories().length > 0) {
                int id = 0;

                for (Category c : resourceManager.getResourceCategories()) {
                    // id++ runs before the purchase filter, so ids follow each category's index in
                    // getResourceCategories, and skipped categories leave gaps, e.g. 0, 2, 3.
                    DisplayCategory category = new DisplayCategory(c.getName(), id++);

                    if (!_showPurchasesOnly || hasPurchasedResources(category, false)) {
                        categories.add(category);
                    }
                }
            }
        }

        return categories;
    }

    /**
     * Redraws the current rows without rebuilding the category list.
     */
    private void refresh() {
        if (_categoriesRecyclerView.getAdapter() != null) {
            _categoriesRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Stops at the first resource that counts as purchased and, when checkRelated is set, is also
     * linked to the category's Bible position; false when the manager or the list is missing.
     */
    private boolean hasPurchasedResources(DisplayCategory category, boolean checkRelated) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        if (resourceManager != null) {
            ExternalResource[] resources;
            // Any id other than the All sentinel is looked up by title, which suits the store and
            // related categories passed in here.
            if (category.getId() == CATEGORY_ALL_ID) {
                resources = resourceManager.getAllResources();
            } else {
                resources = resourceManager.getResourcesForCategory(category.getTitle());
            }

            if (resources != null) {
                for (ExternalResource resource : resources) {
                    if (isPurchased(resource)) {
                        if (!checkRelated || isRelated(resource, category.getBiblePosition())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A resource counts as owned when it is free and already downloaded, or its purchase SKU
     * product is owned, or its rental SKU product is owned or rented.
     */
    private boolean isPurchased(ExternalResource resource) {
        BillingManager manager = Managers.get(BillingManager.class);
        boolean purchased = false;

        // A resource with no content object counts as not downloaded.
        final boolean isDownloaded = resource.getContent() != null && resource.getContent().isDownloaded();

        if (resource.isPurchaseable() || (resource.isFree() && isDownloaded)) {
            Product item = manager.getItem(resource.getPurchaseSku());
            // && binds tighter than ||, so this reads (item != null && owned) || (free &&
            // downloaded); a free downloaded resource passes even when the SKU gives no product.
            if (item != null && item.isOwned() || (resource.isFree() && isDownloaded)) {
                purchased = true;
            }
        }

        // The rental check runs only when the purchase check failed, e.g. a non-free rentable item
        // whose rental product is rented but not owned still counts.
        if (!purchased && resource.isRentable()) {
            Product item = manager.getItem(resource.getRentalSku());
            if (item != null && (item.isOwned() || item.isRented()) || (resource.isFree() && isDownloaded)) {
                purchased = true;
            }
        }

        return purchased;
    }

    private boolean isRelated(ExternalResource resource, BiblePosition position) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        List<ExternalResource> resources = resourceManager.getResourceListForPosition(position);
        // Relies on ExternalResource equality to find the resource in the position's list.
        return resources.contains(resource);
    }

    /**
     * The ResourceStoreCategoryItemsActivity gets "position" or "all" for the two sentinel rows
     * and the category title otherwise, along with both filter flags and the current position.
     */
    private void showCategory(DisplayCategory category) {
        Intent intent = new Intent(getContext(), ResourceStoreCategoryItemsActivity.class);

        String title = "position";
        if (category.getId() == CATEGORY_ALL_ID) {
            title = "all";
        } else if (category.getId() != CATEGORY_POSITION_ID) {
            title = category.getTitle();
        }

        intent.putExtra("resourceCategory", title);
        intent.putExtra("showRelatedContentOnly", _showRelatedContentOnly);
        intent.putExtra("showOwnedContentOnly", _showPurchasesOnly);
        intent.putExtra("relatedPosition", _currentPosition);

        startActivity(intent);
    }

    private void showResource(ExternalResource resource) {
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        // Only the id is passed; the details activity looks the resource up itself.
        intent.putExtra("resourceID", resource.getId());
        startActivity(intent);
    }

    /**
     * Maps list positions to rows: with a header resource, position 0 is the header and position p
     * shows category p - 1; without one, position p shows category p.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Category rows use view type 1 (see getItemViewType), so only the header uses 0.
         */
        private final int VIEW_TYPE_HEADER = 0;
        private final Context _context;
        private final LayoutInflater _inflater;
        private final List<ResourceStoreCategoriesFragment.DisplayCategory> _categories;
        private OnCategoryClickListener _categoryClickListener;
        private OnResourceClickListener _resourceClickListener;
        private ExternalResource _headerResource;
        private final boolean _showPurchasedOnly;
        private final boolean _showRelatedContentOnly;

        public CategoriesAdapter(Context context, List<ResourceStoreCategoriesFragment.DisplayCategory> categories, boolean showPurchasedOnly, boolean showRelatedContentOnly) {
            _context = context;
            _inflater = LayoutInflater.from(context);
            // The list is kept by reference, and the more-button tags index into it directly.
            _categories = categories;
            _showPurchasedOnly = showPurchasedOnly;
            _showRelatedContentOnly = showRelatedContentOnly;
        }

        public void setOnCategoryClickListener(OnCategoryClickListener listener) {
            _categoryClickListener = listener;
        }

        public void setOnResourceClickListener(OnResourceClickListener listener) {
            _resourceClickListener = listener;
        }

        public void setHeaderResource(ExternalResource resource) {
            _headerResource = resource;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEADER) {
                return createHeaderViewHolder(parent);
            } else {
                return createCategoryViewHolder(parent);
            }
        }

        private HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
            View view = _inflater.inflate(R.layout.resource_feature_item_layout, parent, false);
            final HeaderViewHolder headerViewHolder = new HeaderViewHolder(view);
            // Reads _headerResource when clicked rather than capturing it, so a later
            // setHeaderResource call is picked up.
            headerViewHolder.itemView.setOnClickListener((View v) -> {
                if (_headerResource != null && _resourceClickListener != null) {
                    _resourceClickListener.onResourceClick(_headerResource);
                }
            });

            return headerViewHolder;
        }

        private CategoryViewHolder createCategoryViewHolder(ViewGroup parent) {
            View view = _inflater.inflate(R.layout.resource_category_layout, parent, false);
            final CategoryViewHolder categoryViewHolder = new CategoryViewHolder(view);

            categoryViewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(_context, LinearLayoutManager.HORIZONTAL, false));
            categoryViewHolder.moreButton.setOnClickListener((View v) -> {
                if (_categoryClickListener != null) {
                    // The tag already holds the category index with the header offset removed, set
                    // in bindCategoryViewHolder, so no adjustment is needed here.
                    int position = (int) v.getTag();
                    _categoryClickListener.onCategoryClick(_categories.get(position));
                }
            });

            return categoryViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                bindHeaderViewHolder((HeaderViewHolder) holder);
            } else if (holder instanceof CategoryViewHolder) {
                bindCategoryViewHolder((CategoryViewHolder) holder, position);
            }
        }

        /**
         * Called only for position 0 when a header exists, so _headerResource is non-null here.
         */
        private void bindHeaderViewHolder(HeaderViewHolder holder) {
            BillingManager billing = Managers.get(BillingManager.class);
            Product product = billing.getItem(_headerResource);

            holder.titleTextView.setText(_headerResource.getName());
            holder.typeTextView.setText(_headerResource.getResourceType());
            if (_headerResource.getArtwork() != null) {
                holder.imageView.setImageURL(_headerResource.getArtwork().getDownloadLink());
            }

            // Free resources show the free label, unowned paid products show their price, and
            // owned or unknown products get blank text.
            if (_headerResource.isFree()) {
                holder.priceTextView.setText(_context.getString(R.string.free));
            } else if (product != null && !product.isOwned()) {
                holder.priceTextView.setText(product.getPurchasePrice());
            } else {
                holder.priceTextView.setText(null);
            }
        }

        private void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
            // Converts the adapter position to a category index; e.g. with a header, position 3
            // shows category 2.
            int index = position;
            if (_headerResource != null) {
                index--;
            }

            ExternalResource[] items;
            ResourceManager resourceManager = Managers.get(ResourceManager.class);

            ResourceStoreCategoriesFragment.DisplayCategory category = _categories.get(index);

            if (category.getId() == CATEGORY_ALL_ID) {
                items = resourceManager.getAllResources();
            } else if (category.getId() == CATEGORY_POSITION_ID) {
                items = resourceManager.getResourcesForPosition(category.getBiblePosition());
            } else {
                items = resourceManager.getResourcesForCategory(category.getTitle());
            }
            // Runs the filters again per row, because the category's source list can still hold
            // unowned or unrelated items.
            items = filterResources(items, category);

            holder.titleTextView.setText(category.getTitle());
            // Stores the header-adjusted index so the more-button click can fetch the category
            // without knowing about the header.
            holder.moreButton.setTag(Integer.valueOf(index));
            // A new inner adapter per bind, so a recycled row never keeps the previous category's
            // items.
            ResourceItemsAdapter adapter = new ResourceItemsAdapter(_context, items);
            adapter.setOnResourceClickListener(_resourceClickListener);
            holder.recyclerView.setAdapter(adapter);
        }

        // Keeps at most 10 resources matching the purchased/related filters
        private ExternalResource[] filterResources(ExternalResource[] resources, DisplayCategory category) {
            ArrayList<ExternalResource> filtered = new ArrayList<>();

            for (ExternalResource resource : resources) {
                // A resource is dropped if it fails either active filter; e.g. 25 resources of
                // which 12 are owned yields only the first 10 owned ones in source order.
                if (_showPurchasedOnly && !isPurchased(resource)) { continue; };
                if (_showRelatedContentOnly && !isRelated(resource, category.getBiblePosition())) { continue; };
                filtered.add(resource);

                // Checked after each add, so the strip holds at most ten items.
                if (filtered.size() == 10) { break;}
            }

            return filtered.toArray(new ExternalResource[0]);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is every category row; type 0 only for position 0 when a header resource is
            // set.
            if (position != 0 || _headerResource == null) {
                return 1;
            } else {
                return VIEW_TYPE_HEADER;
            }
        }

        @Override
        public int getItemCount() {
            // The header adds one row; e.g. a header plus 3 categories gives 4 items.
            int count = 0;
            if (_headerResource != null) {
                count = 1;
            }
            return count + (_categories != null ? _categories.size() : 0);
        }
    }

    /**
     * Backs a single category's horizontal strip and is fed the array from filterResources.
     */
    private static class ResourceItemsAdapter extends RecyclerView.Adapter<ResourceItemViewHolder> {
        private final LayoutInflater _inflater;
        private final ExternalResource[] _resources;
        private OnResourceClickListener _resourceClickListener;

        public ResourceItemsAdapter(Context context, ExternalResource[] resources) {
            _inflater = LayoutInflater.from(context);
            _resources = resources;
        }

        public void setOnResourceClickListener(OnResourceClickListener listener) {
            _resourceClickListener = listener;
        }

        @Override
        public ResourceItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.resource_item_small_layout, parent, false);
            ResourceItemViewHolder holder = new ResourceItemViewHolder(view);
            // The click handler is created once per holder and reads the resource from the view
            // tag, which onBindViewHolder updates, so recycled views report the right item.
            holder.itemView.setOnClickListener((View v) -> {
                if (_resourceClickListener != null && v.getTag() instanceof ExternalResource) {
                    _resourceClickListener.onResourceClick((ExternalResource) v.getTag());
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ResourceItemViewHolder holder, int position) {
            ExternalResource resource = _resources[position];

            holder.itemView.setTag(resource);
            holder.titleTextView.setText(resource.getName());

            // Artwork is loaded only from a web URL; otherwise the image is cleared so a recycled
            // view does not keep an earlier picture.
            if (resource.getArtwork() != null && NetworkUtils.isWebUrl(resource.getArtwork().getDownloadLink())) {
                holder.imageView.setImageURL(resource.getArtwork().getDownloadLink());
            } else {
                holder.imageView.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return _resources != null ? _resources.length : 0;
        }
    }

    private static class ResourceItemViewHolder extends RecyclerView.ViewHolder {
        public FSImageView imageView;
        public TextView titleTextView;
        public TextView typeTextView;

        public ResourceItemViewHolder(View itemView) {
            super(itemView);

            imageView = (FSImageView) itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = (TextView) itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = (TextView) itemView.findViewById(R.id.resource_item_type_text_view);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public FSImageView imageView;
        public TextView titleTextView;
        public TextView typeTextView;
        public TextView priceTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            imageView = (FSImageView) itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = (TextView) itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = (TextView) itemView.findViewById(R.id.resource_item_type_text_view);
            priceTextView = (TextView) itemView.findViewById(R.id.resource_item_price_text_view);
        }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public Button moreButton;
        public RecyclerView recyclerView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.resource_category_title_text_view);
            moreButton = (Button) itemView.findViewById(R.id.resource_category_more_button);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.resource_category_recycler_view);
        }
    }

    /**
     * Holds a row's display title, its id (a store index, a sorted index, or one of the two
     * negative sentinels) and, for position and related rows, the Bible position.
     */
    private static class DisplayCategory {
        private final String _title;
        private final int _id;
        private final BiblePosition _biblePosition;

        public DisplayCategory(String title, int id) {
            // Without a position, isRelated gets null when this category is checked for related
            // content.
            this(title, id, null);
        }

        public DisplayCategory(String title, int id, BiblePosition biblePosition) {
            _title = title;
            _id = id;
            _biblePosition = biblePosition;
        }

        public String getTitle() {
            return _title;
        }

        public int getId() {
            return _id;
        }

        public BiblePosition getBiblePosition() {
            return _biblePosition;
        }
    }

    /**
     * Implemented by showCategory through a method reference in load().
     */
    private interface OnCategoryClickListener {
        void onCategoryClick(ResourceStoreCategoriesFragment.DisplayCategory category);
    }

    /**
     * Implemented by showResource and shared by the header and every category row's item adapter.
     */
    private interface OnResourceClickListener {
        void onResourceClick(ExternalResource resource);
    }
}
