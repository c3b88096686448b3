/*
 * Shows store resources as a grid of cards with title, type, artwork and price, chosen by a
 * category string from the fragment arguments. "all" lists every resource, and is also used when
 * the argument is missing or empty; "position" lists the resources for a Bible position; any other
 * value is looked up as a category name. The same branch sets the activity title. Optional flags
 * then drop resources that are not owned or not related to the position. The
 * ResourceActivityHelper's load callback rebuilds the list, while refresh and audio callbacks only
 * rebind the existing cards, and tapping a card opens that resource's details screen.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceStoreCategoryItemsFragment extends Fragment implements IResourceUpdater {
    /**
     * Argument keys read in onViewCreated. The title and message keys drive the activity title and
     * an optional dialog.
     */
    public static final String ARGS_RESOURCE_CATEGORY = "resourceCategory";
    public static final String ARGS_SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";
    public static final String ARGS_RELATED_POSITION = "relatedPosition";
    public static final String ARGS_SHOW_OWNED_CONTENT_ONLY = "showOwnedContentOnly";
    public static final String ARGS_HIDE_PRICES = "hidePricesAndRegisterSelection";
    public static final String ARGS_TITLE = "title";
    public static final String ARGS_MSG = "message";

    private RecyclerView _recyclerView;
    /**
     * Set to "all" when the argument is absent or empty. load compares it case-insensitively with
     * "all" and "position".
     */
    private String _resourceCategory;
    private BiblePosition _relatedPosition;
    /**
     * Forced off unless a non-empty related position was given, so isRelated only runs when a
     * position exists.
     */
    private boolean _showRelatedContentOnly;
    private boolean _showOwnedContentOnly;
    private ResourceActivityHelper _helper;
    private Logger _logger;
    private String _title;

    /**
     * Created on first use from the runtime class, so subclasses log under their own class name.
     */
    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(getClass());
        }
        return _logger;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_store_category_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment kept across view recreation still holds the previous helper, so that helper
        // is stopped before a new one is made.
        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getContext());

        _recyclerView = getView().findViewById(R.id.resource_category_items_recycler_view);
        // The column count comes from an integer resource, so it can differ between device
        // configurations.
        _recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.card_column_count)));

        // The arguments bundle is used without a null check, so the fragment must be created with
        // arguments.
        Bundle args = getArguments();
        _resourceCategory = args.getString(ARGS_RESOURCE_CATEGORY);
        if (_resourceCategory == null || _resourceCategory.length() == 0) {
            _resourceCategory = "all";
        }

        _showRelatedContentOnly = args.getBoolean(ARGS_SHOW_RELATED_CONTENT_ONLY, false);
        _relatedPosition = args.getParcelable(ARGS_RELATED_POSITION);
        // With no usable position the related-only filter is turned off rather than applied.
        if (_relatedPosition == null || _relatedPosition.isEmpty()) {
            _showRelatedContentOnly = false;
        }

        _showOwnedContentOnly = args.getBoolean(ARGS_SHOW_OWNED_CONTENT_ONLY, false);

        args.getBoolean(ARGS_HIDE_PRICES, false);

        // May be null; load then falls back to a default title chosen by the category branch.
        _title = args.getString(ARGS_TITLE);
        String message = args.getString(ARGS_MSG);
        // A non-empty message is shown in a dialog each time the view is created. A null or empty
        // message shows nothing.
        if (message != null && message.length() > 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle(_title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
        }

        load();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The helper is started each time the fragment becomes visible, and stopped only in
        // onDestroy.
        if (_helper != null) {
            _helper.start();
        }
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

        // Rebinds every card on resume so prices and ownership come from BillingManager's current
        // state. The resource list itself is not reloaded.
        onRefresh();
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error) {
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
    }

    @Override
    public void onRefresh() {
        refreshItems();
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID) {
        refreshItems();
    }

    @Override
    public void onAudioServiceConnected() {
    }

    /**
     * Does nothing before load has set an adapter, for example when the resource manager returned
     * null.
     */
    private void refreshItems() {
        if (_recyclerView.getAdapter() != null) {
            _recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onLoad() {
        load();
    }

    private void load() {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        ExternalResource[] resources;
        // This branch also covers a missing category, because onViewCreated turns an absent or
        // empty value into "all".
        if (_resourceCategory.equalsIgnoreCase("all")) {
            resources = resourceManager.getAllResources();
            getActivity().setTitle(_title != null ? _title : getString(R.string.related_content_string));
        }
        else if (_resourceCategory.equalsIgnoreCase("position")) {
            resources = resourceManager.getResourcesForPosition(_relatedPosition);
            // Title order: the title argument first, then the position's formal name, then an
            // empty string when there is no position.
            getActivity().setTitle(_title != null ? _title : (_relatedPosition != null ? _relatedPosition.toFormalName() : ""));
        }
        else {
            resources = resourceManager.getResourcesForCategory(_resourceCategory);
            getActivity().setTitle(_title != null ? _title : _resourceCategory);
        }

        // A null result leaves any earlier adapter in place.
        if (resources != null) {
            List<ExternalResource> selectedResources = new ArrayList<>();
            for (ExternalResource resource : resources) {
                // Every enabled filter must pass: with both flags set, a resource must be owned
                // and related. With both flags off, every resource is kept.
                if ((_showOwnedContentOnly && !isPurchased(resource))
                        || (_showRelatedContentOnly && !isRelated(resource))) {
                    continue;
                }

                selectedResources.add(resource);
            }

            ResourceCategoryItemAdapter adapter = new ResourceCategoryItemAdapter(getContext(), selectedResources);
            adapter.setOnResourceClickListener(this::showResource);
            _recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Ownership is true when BillingManager reports the product owned, or when the resource is
     * free and its content is downloaded. A free, downloaded, non-purchasable resource passes the
     * early check and returns true even with no product.
     */
    private boolean isPurchased(ExternalResource resource) {
        BillingManager billingManager = Managers.get(BillingManager.class);

        boolean isDownloaded = resource.getContent() != null && resource.getContent().isDownloaded();
        // A resource that cannot be bought counts only if it is free and downloaded; any other
        // such resource returns false before the billing lookup.
        if (!resource.isPurchaseable() && (!resource.isFree() || !isDownloaded)) {
            return false;
        }

        Product item = billingManager.getItem(resource);
        return (item != null && item.isOwned()) || (resource.isFree() && isDownloaded);
    }

    private boolean isRelated(ExternalResource resource) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        // The position's list is fetched again for each resource checked, and contains relies on
        // ExternalResource's equals.
        List<ExternalResource> resources = resourceManager.getResourceListForPosition(_relatedPosition);
        return resources.contains(resource);
    }

    private void showResource(ExternalResource resource) {
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.getId());
        startActivity(intent);
    }

    /**
     * Lets the static adapter report clicks without a field pointing at the fragment; load
     * supplies showResource as a method reference.
     */
    private interface OnResourceClickListener {
        void onResourceClick(ExternalResource resource);
    }

    private static class ResourceCategoryItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView typeTextView;
        public TextView priceTextView;
        public FSImageView imageView;

        public ResourceCategoryItemViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = itemView.findViewById(R.id.resource_item_type_text_view);
            priceTextView = itemView.findViewById(R.id.resource_item_price_text_view);
        }
    }

    /**
     * Static, so it reaches BillingManager through Managers and the fragment only through the
     * click listener.
     */
    private static class ResourceCategoryItemAdapter extends RecyclerView.Adapter<ResourceCategoryItemViewHolder> {
        private final Context _context;
        private final LayoutInflater _inflater;
        private final List<ExternalResource> _resources;
        private OnResourceClickListener _resourceClickListener;

        public ResourceCategoryItemAdapter(Context context, List<ExternalResource> resources) {
            _context = context;
            _inflater = LayoutInflater.from(context);
            _resources = resources;
        }

        public void setOnResourceClickListener(OnResourceClickListener listener) {
            _resourceClickListener = listener;
        }

        @NonNull
        @Override
        public ResourceCategoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.resource_item_large_layout, parent, false);
            ResourceCategoryItemViewHolder holder = new ResourceCategoryItemViewHolder(view);
            // Attached once per created holder. It reads the resource from the tag, which every
            // bind updates, so recycled cards open the resource they currently show.
            holder.itemView.setOnClickListener(itemView -> {
                // Clicks before a listener is set are ignored.
                if (_resourceClickListener != null) {
                    ExternalResource resource = (ExternalResource)itemView.getTag();
                    _resourceClickListener.onResourceClick(resource);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceCategoryItemViewHolder holder, int position) {
            BillingManager billingManager = Managers.get(BillingManager.class);

            ExternalResource resource = _resources.get(position);
            Product item = billingManager.getItem(resource);

            holder.titleTextView.setText(resource.getName());
            holder.typeTextView.setText(resource.getResourceType());
            // Artwork is optional; without it no URL is set on the image view.
            if (resource.getArtwork() != null) {
                holder.imageView.setImageURL(resource.getArtwork().getDownloadLink());
            }
            holder.itemView.setTag(resource);

            // Free resources show the free label. Paid ones show the billing price only while a
            // product is known and not owned. Owned resources, or those with no product, show no
            // price.
            if (resource.isFree()) {
                holder.priceTextView.setText(_context.getString(R.string.free));
            }
            else if (item != null && !item.isOwned()) {
                holder.priceTextView.setText(item.getPurchasePrice());
            }
            else {
                holder.priceTextView.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return _resources != null ? _resources.size() : 0;
        }
    }
}
