/*
 * Leanback screen that shows one resource category, named by an intent extra, as a five-column
 * grid and opens the details screen for the clicked resource by its id. A category equal, ignoring
 * case, to the "my purchases" title string is built differently: from all resources, keeping those
 * that are free and downloaded or owned through billing. Without the extra nothing is loaded and
 * the title stays unset.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.ExternalResource;

public class TvResourceCategoryActivity extends TvBrowseActivity
{
    /**
     * The extra holds the category name, which also becomes the screen title.
     */
    public static final String RESOURCE_CATEGORY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFragmentClass(VerticalGridSupportFragment.class);

        if(getIntent().hasExtra(RESOURCE_CATEGORY))
        {
            String category = getIntent().getStringExtra(RESOURCE_CATEGORY);
            setTitle(category);
            setGridColumnCount(5);
            load(category);
        }
    }

    @Override
    protected void onItemClicked(Object item)
    {
        // The cast holds because load fills the adapter only with ExternalResource items.
        ExternalResource resource = (ExternalResource) item;
        Intent intent = new Intent(this, TvResourceDetailsActivity.class);
        intent.putExtra("id", resource.getId());
        startActivity(intent);
    }

    private void load(String category)
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        BillingManager billingManager = Managers.get(BillingManager.class);
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new TvItemPresenter(2, false));
        if (category.equalsIgnoreCase(getString(R.string.my_purchases_title)))
        {
            for (ExternalResource resource : resourceManager.getAllResources())
            {
                // && binds before ||, so this reads (free and downloaded) or owned; a free
                // resource that is not downloaded and not owned is left out.
                if (resource.isFree() && resource.getContent().isDownloaded() || billingManager.isOwned(resource))
                {
                    adapter.add(resource);
                }
            }
        }
        else
        {
            for (ExternalResource resource : resourceManager.getResourcesForCategory(category))
            {
                adapter.add(resource);
            }
        }
        setAdapter(adapter);
    }
}
