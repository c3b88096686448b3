/*
 * Shows resources from ResourceManager as TV browse rows: a "My Purchases" row of free or owned
 * items, then one row per resource category. Every row is limited to Audio, Video and Series
 * resources. loadResources rebuilds the whole adapter and runs on view creation, onLoad and
 * onRefresh. It does nothing until the manager is initialized and holds at least one resource, and
 * until then the wait indicator stays up. Selecting a resource opens its details screen by id.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvResourceDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

public class TvResourcesFragment extends TvFragment implements IResourceUpdater, OnItemViewClickedListener {

    private ResourceActivityHelper _helper;
    private TvBrowseFragment _browseFragment;
    private View _headerFocusView;

    public TvResourcesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = loadContentView(R.layout.activity_tv_browse, inflater, container);

        // The helper must exist before loading, and the browse fragment must exist before
        // loadResources sets an adapter.
        initialize();
        setBrowseFragment();
        showWaitIndicator(null, false);
        loadResources();

        return v;
    }

    /**
     * Returns this for chaining; it must be called before onCreateView, which reads the view.
     */
    public TvResourcesFragment setHeaderFocusView(View focusView) {
        _headerFocusView = focusView;
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _helper.stop();
        _helper = null;
    }

    @Override
    public void onLoad() {
        loadResources();
    }

    @Override
    public void onRefresh() {
        // A refresh rebuilds every row from the manager's current resources and ownership.
        loadResources();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

        if (item instanceof ExternalResource) {
            ExternalResource resource = (ExternalResource) item;
            Intent i = new Intent(getActivity(), TvResourceDetailsActivity.class);
            i.putExtra("id", resource.getId());
            startActivity(i);
        }
    }

    private void initialize() {

        // A helper from an earlier onCreateView is stopped first; the new one is started here and
        // stopped in onDestroy.
        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getActivity());
        _helper.start();
    }

    private void setBrowseFragment() {
        _browseFragment = new TvBrowseFragment();
        _browseFragment.setDefaultFocusView(_headerFocusView);
        _browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color));
        setAdapter(new ArrayObjectAdapter(new ListRowPresenter()));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, _browseFragment)
                .commit();
    }

    protected void setAdapter(ObjectAdapter adapter) {
        // Does nothing until setBrowseFragment has run; this fragment is set again as the click
        // listener each time.
        if (_browseFragment != null) {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        }
    }

    private void loadResources() {

        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        // Returns early, leaving the wait indicator shown, while the manager is not initialized,
        // the activity is finishing or no resources exist; a later onLoad or onRefresh tries
        // again.
        if (!resourceManager.isInitialized() || getActivity().isFinishing() || resourceManager.getAllResources().length <= 0)
            return;

        hideWaitIndicator();

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        BillingManager billingManager = Managers.get(BillingManager.class);
        ArrayObjectAdapter purchasesRowAdapter = new ArrayObjectAdapter(new TvItemPresenter(2, false));

        // My Purchases row
        for (ExternalResource resource : resourceManager.getAllResources()) {
            // A resource is listed here when its type is usable and it is free or owned, so it can
            // also appear in its category row.
            if (isUsableType(resource) && (resource.isFree() || billingManager.isOwned(resource))) {
                purchasesRowAdapter.add(resource);
            }
        }

        if (purchasesRowAdapter.size() > 0) {
            HeaderItem headerItem = new HeaderItem(getString(R.string.my_purchases_title));
            rowsAdapter.add(new ListRow(headerItem, purchasesRowAdapter));
        }

        // Category rows
        Category[] categories = resourceManager.getResourceCategories();
        for(Category category : categories) {
            ArrayObjectAdapter categoryRowAdapter = new ArrayObjectAdapter(new TvItemPresenter(2, false));

            for (ExternalResource resource : resourceManager.getResourcesForCategory(category)) {
                if (isUsableType(resource))
                    categoryRowAdapter.add(resource);
            }

            // Categories with no usable resources get no row, rather than a header with no items.
            if (categoryRowAdapter.size() > 0) {
                HeaderItem headerItem = new HeaderItem(category.getName());
                rowsAdapter.add(new ListRow(headerItem, categoryRowAdapter));
            }
        }

        setAdapter(rowsAdapter);
    }

    private boolean isUsableType(ExternalResource resource) {
        // Exact, case-sensitive type matches; resources of any other type are hidden from every
        // row.
        return resource.getResourceType().equals("Audio") ||
                resource.getResourceType().equals("Video") ||
                resource.getResourceType().equals("Series");
    }

    @Override
    public void onAudioServiceConnected() {

    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
        // Not required
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nErrorCode, String errorMsg) {
        // Not required
    }

    @Override
    public void onAudioCommand(String audioFeed, String audioId, String audioTitle, String bibleBook) {
        // Not required
    }
}
