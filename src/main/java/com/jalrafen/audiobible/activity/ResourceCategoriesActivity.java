/*
 * Shows a store screen of resource categories with a featured purchasable item in the list header.
 * Opening the screen builds the header and adapter, then fills the header from billing and
 * resource data. The header is filled either from the featured-items setting or from a random
 * resource in the catalogue. Resuming the screen retries the header until something is shown.
 * Tapping a row opens ResourceListActivity with a filter for all items, the current Bible position
 * or one category name. The resource helper drives reloads and refreshes through the
 * IResourceUpdater callbacks.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.audiobible.widget.SectionedListAdapter;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceCategoriesActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, IResourceUpdater {

    /**
     * Intent extra keys: TITLE sets the screen title, and BIBLE_POSITION carries an optional
     * parcelable BiblePosition.
     */
    public static final String TITLE           = "title";
    public static final String BIBLE_POSITION  = "biblePosition";

    /**
     * Row ids for the two special rows; category rows use -1, so onItemClick can tell these rows
     * apart by id alone.
     */
    private static final int ALL_ITEMS_ID         = 99;
    private static final int CURRENT_BIBLE_POSITION_ID       = 100;

    /**
     * Created in onCreate and stopped and released in onDestroy, so it lives only while the
     * activity does.
     */
    private ResourceActivityHelper  _helper;

    private Logger              _logger;
    /**
     * Creates the logger on first use, keyed to the runtime class, so subclasses log under their
     * own name.
     */
    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(getClass());
        }
        return _logger;
    }

    private SectionedListAdapter    _adapter;
    /**
     * Stays false while no product could be found, so that onResume tries the header again.
     */
    private boolean                 _bFeaturedItemDisplayed;
    /**
     * May be null when the launching intent has no position; createAdapter then leaves out the
     * position row.
     */
    private BiblePosition           _biblePosition;

    ///////////////////////////////////////////////////////////////////////
    // Activity override methods

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class may already have ended the activity, and in that case no views or helper
        // are set up.
        if (isFinishing())
            return;

        setContentView(R.layout.activity_resource_categories);
        setDisplayHomeAsUpEnabled(true);

        final BillingManager billingManager = Managers.get(BillingManager.class);
        billingManager.refreshPrices(false);

        final Intent intent = getIntent();
        setTitle(intent.getStringExtra(TITLE));
        // Read before load(), because createAdapter decides from this value whether to add the
        // position row.
        _biblePosition = intent.getParcelableExtra(BIBLE_POSITION);
        _helper = new ResourceActivityHelper(this, this);
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_helper != null) {
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshItems();
    }


    ///////////////////////////////////////////////////////////////////////
    // IResourceUpdater methods

    @Override
    public void onResourceDownloaded (ExternalResource resource) {}

    @Override
    public void onResourceDownloadError(ExternalResource resource, int responseCode, String responseMessage) {}

    @Override
    public void onAudioServiceConnected() {
    }

    @Override
    public void onAudioCommand(String command, String packageName, String categoryName, String resourceID) {
    }


    ///////////////////////////////////////////////////////////////////////
    // private methods

    private void refreshItems() {
        if (_adapter != null)
            _adapter.notifyDataSetChanged();

        if (!_bFeaturedItemDisplayed)
            updateFeaturedItem();
    }

    /**
     * Can run more than once, from onCreate and again from onLoad, so the header is only inflated
     * when the list has none yet. The adapter is rebuilt each time.
     */
    private void load() {
        final ListView listView = findViewById(R.id.categories_list_view);
        if (listView != null) {
            if (listView.getHeaderViewsCount() == 0) {
                final LayoutInflater    inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The header holds the featured-item views that updateFeaturedItem later finds
                // through listView.findViewById.
                View header = inflater.inflate(R.layout.resource_categories_header, listView, false);
                listView.addHeaderView(header);
            }
            listView.setOnItemClickListener(this);
            _adapter = createAdapter();
            listView.setAdapter(_adapter);
        }

        updateFeaturedItem();
    }

    /**
     * Picks a product in two stages and fills the header with it. First it takes the first id in
     * the featuredItemsArray setting whose store item is not owned and has a non-empty price; in
     * that case no resource is known. Otherwise it samples resources at random.
     */
    private void updateFeaturedItem() {
        final String[] rgFeatures = AppSettings.getStringArray("featuredItemsArray");
        ExternalResource resource = null;
        final BillingManager billingManager = Managers.get(BillingManager.class);
        Product product = null;
        String id = null;

        // first featured store item that is not owned and has a price
        for (final String feature : rgFeatures) {
            final String storeId = billingManager.getStoreId(feature);
            final Product item = billingManager.getItem(storeId);
            if (item != null && !item.isOwned() && item.getPurchasePrice().length() > 0) {
                id = storeId;
                break;
            }
        }

        // The winning store id is looked up again here, so a featured product always leaves
        // resource null.
        if (id != null) {
            product = billingManager.getItem(id);
        }
        else {
            final ResourceManager resourceManager = Managers.get(ResourceManager.class);
            ExternalResource[] resources = resourceManager.getAllResources();
            if (resources.length > 0) {
                // Seeded from the clock, so each call can show a different item. Indices are drawn
                // with replacement, so over the resources.length tries some resources may be tried
                // twice and others never.
                final Random random = new Random(System.currentTimeMillis());
                int index = random.nextInt(resources.length);
                for (int i = 0; i < resources.length; i++, index = random.nextInt(resources.length)) {
                    if (index < resources.length) {
                        resource = resources[index];
                        product = billingManager.getItem(resource);
                        // A resource qualifies only if its product is unowned, priced and has a
                        // non-empty purchase SKU; otherwise product is reset so the loop keeps
                        // looking.
                        if (product != null
                                && !product.isOwned()
                                && product.getPurchasePrice().length() > 0
                                && product.getPurchaseSku() != null
                                && !product.getPurchaseSku().isEmpty())
                            break;
                        else
                            product = null;
                    }
                }

                // With no qualifying resource, the first resource is used whatever its ownership
                // or price; its product may still be null. With an empty catalogue, product stays
                // null.
                if (product == null) {
                    resource = resources[0];
                    product = billingManager.getItem(resource);
                }
            }
        }

        final ListView listView = findViewById(R.id.categories_list_view);
        // Nothing to show, so the flag stays false and the next onResume calls this method again.
        if (product == null) {
            _bFeaturedItemDisplayed = false;
        }
        else {
            listView.setVisibility(View.VISIBLE);
            _bFeaturedItemDisplayed = true;

            FSImageView featuredImage = listView.findViewById(R.id.featured_resource_image_view);
            // Only a resource has artwork. A non-web artwork link gets a solid color drawable, and
            // a featured product without a resource gets the app icon.
            if (resource != null) {
                if (NetworkUtils.isWebUrl(resource.getArtwork().getDownloadLink()))
                    featuredImage.setImageURL(resource.getArtwork().getDownloadLink());
                else
                    featuredImage.setImageDrawable(new ColorDrawable(0xFFFF6666));
            }
            else {
                featuredImage.setImageResource(R.drawable.ic_app);
            }
            TextView title = listView.findViewById(R.id.featured_resource_title_text_view);
            title.setText(product.getName());
            TextView description = listView.findViewById(R.id.featured_resource_description_text_view);
            description.setText(product.getDescription());
            final TextView author = listView.findViewById(R.id.featured_resource_author_text_view);
            author.setText((resource != null) ? resource.getAuthor() : "");
            TextView price = listView.findViewById(R.id.featured_resource_price_view);
            price.setText(product.getPurchasePrice());

            Button button = listView.findViewById(R.id.featured_resource_action_button);
            // The product rides on the button tag, and the listener reads it back to request the
            // purchase by its SKU. For a free or owned item the button is removed with GONE.
            if (!product.isFree() && !product.isOwned()) {
                button.setText(getString(R.string.purchase_buy_now));
                button.setTag(product);
                button.setOnClickListener(v -> {
                    Product item = (Product) v.getTag();
                    if (item != null) {
                        final BillingManager mgr = Managers.get(BillingManager.class);
                        mgr.requestPurchase(item.getPurchaseSku(), this);
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }

            // The details button only works for a resource. Otherwise it is hidden with INVISIBLE,
            // which keeps its space in the layout, unlike the GONE used for the buy button.
            button = listView.findViewById(R.id.featured_resource_details_button);
            if (resource != null) {
                button.setTag(resource);
                button.setOnClickListener(v -> {
                    Object obj = v.getTag();
                    if (obj instanceof ExternalResource) {
                        ExternalResource resource1 = (ExternalResource) obj;
                        Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
                        intent.putExtra("resourceID", resource1.getId());
                        startActivity(intent);
                    }
                });
            }
            else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one section. If the position row is present it comes first, then "all", then one row
     * per category in manager order, for example [John 3:16, All, Music, Sermons].
     */
    private SectionedListAdapter createAdapter() {
        final ResourceManager resourceManager = Managers.get(ResourceManager.class);
        final Category[] categories = resourceManager.getResourceCategories();

        final SectionedListAdapter adapter = new SectionedListAdapter(this);
        final List<SectionedListAdapter.ItemInfo> items = new ArrayList<>();

        final BibleExtensionManager libraryManager = BibleExtensionManager.manager();
        // The position row is added only when a position is given, is not empty, and has extension
        // content, so a click on it always finds _biblePosition set.
        if (_biblePosition != null && !_biblePosition.isEmpty() &&
            libraryManager.isContentAvailableForPosition(_biblePosition)) {
            final String name = _biblePosition.toFormalName();
            final SectionedListAdapter.ItemInfo itemInfo =
                    new SectionedListAdapter.ItemInfo(name, null, -1, CURRENT_BIBLE_POSITION_ID);
            items.add(itemInfo);
        }

        items.add(new SectionedListAdapter.ItemInfo(getString(R.string.all), null, -1, ALL_ITEMS_ID));

        for (final Category category : categories) {
            items.add(new SectionedListAdapter.ItemInfo(category.getName(), null, -1, -1));
        }
        adapter.addSection(getString(R.string.categories_string), items);
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ResourceListActivity.class);
        if (id == ALL_ITEMS_ID) {
            intent.putExtra("resourceFilterType", "category");
            intent.putExtra("resourceFilter", "all");
        }
        else if (id == CURRENT_BIBLE_POSITION_ID) {
            intent.putExtra("resourceFilterType", "position");
            intent.putExtra("resourceFilter", _biblePosition.toDotString());
            Bible bible = Library.manager().getCurrentBible();
            if (bible != null) {
                Verse verse = bible.getVerse(_biblePosition);
                if (verse != null) {
                    intent.putExtra("subtitle", verse.getPlainText());
                }
            }
        }
        else {
            final ListView listView = findViewById(R.id.categories_list_view);
            // The list's own adapter includes the header row, so position can be used here
            // directly. If the item is null, the list activity is still started, but without
            // filter extras.
            ListAdapter adapter = listView.getAdapter();
            SectionedListAdapter.ItemInfo item = (SectionedListAdapter.ItemInfo) adapter.getItem(position);
            if (item != null) {
                intent.putExtra("resourceFilterType", "category");
                intent.putExtra("resourceFilter", item.title);
            }
        }
        startActivity(intent);
    }

    @Override
    public void onLoad() {
        load();
    }

    @Override
    public void onRefresh() {
        refreshItems();
    }
}
