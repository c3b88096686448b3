/*
 * Builds a TV browse screen whose rows come from the organization's dynamic menu, and sends item
 * clicks to playback, category, schedule, store or web screens. Rows are built only after three
 * signals arrive: the LoginManager menu check, the "resourcesLoaded" broadcast and the billing
 * restore broadcast. buildRows then keeps the supported menu buttons in _rows. updateUi fills
 * _rowItems, either at once or through a Parser per feed row. buildAdapter turns each row into a
 * ListRow once every row has items or has been dropped. Clicks on purchase-gated rows check
 * ownership locally, then with the server, behind a wait indicator that a key press can cancel.
 */
package com.jalrafen.audiobible.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity;
import com.jalrafen.audiobible.activity.TvCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceStoreActivity;
import com.jalrafen.audiobible.activity.TvScheduleActivity;
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity;
import com.jalrafen.audiobible.activity.TvWebBrowserActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.menu.DynamicMenuSection;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TvMediaFragment extends TvFragment implements IResourceUpdater, OnItemViewClickedListener {

    /**
     * Id given to every tile in the store row, the "My Purchases" tile and each category tile
     * alike, so onTvItemClicked treats any of them as a resource category tile.
     */
    private final int RESOURCE_CATEGORY_ID = 1;

    /**
     * Supported menu buttons in menu order; buildRows refills it, and a feed row is removed again
     * if its parse fails.
     */
    private final ArrayList<DynamicMenuAction> _rows = new ArrayList<>();
    /**
     * Items per row; when its size equals _rows.size(), every row is settled and the adapter can
     * be built.
     */
    private final HashMap<DynamicMenuAction, ArrayList<FeedItem>> _rowItems = new HashMap<>();
    /**
     * Maps each shown item back to the row it came from, so a click can find that row's action and
     * purchase rules.
     */
    private final HashMap<FeedItem, DynamicMenuAction> _categoryTypes = new HashMap<>();
    private final LocalBroadcastReceiver _localBroadcastReceiver = new LocalBroadcastReceiver();
    private ResourceActivityHelper _helper;
    private TvBrowseFragment _browseFragment;
    private View _headerFocusView;
    /**
     * Starts from the tv_has_resource_store resource and is set to true by buildRows when the menu
     * contains a store action; nothing sets it back to false.
     */
    private boolean _hasResourceStore;
    /**
     * Together with the two flags below this gates buildRows; each is only ever set to true, so
     * once all three are set, any later signal rebuilds the rows.
     */
    private boolean _menuLoaded;
    private boolean _resourcesLoaded;
    private boolean _pricesLoaded;
    /**
     * Pending server ownership check; the item field tells which click a reply belongs to, so
     * replies for cancelled or replaced checks are ignored.
     */
    private boolean _performingAuthCheck;
    private FeedItem _performingAuthCheckItem;

    public TvMediaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: receivers are registered before the menu check starts, and the browse
        // fragment exists before any adapter is set, since setAdapter ignores calls without it.
        // The wait indicator stays until buildAdapter hides it.
        View v = loadContentView(R.layout.activity_tv_browse, inflater, container);

        _hasResourceStore = getResources().getBoolean(R.bool.tv_has_resource_store);

        initialize();
        setBrowseFragment();
        showWaitIndicator(null, false);
        updateMenu();

        return v;
    }

    /**
     * Returns this for chaining; it must be called before onCreateView, because setBrowseFragment
     * reads the view at that point.
     */
    public TvMediaFragment setHeaderFocusView(View focusView) {
        _headerFocusView = focusView;
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is created in initialize, so this assumes onCreateView ran. The local
        // broadcast receiver registered there is unregistered here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_localBroadcastReceiver);
        _helper.stop();
        _helper = null;
    }

    private void setBrowseFragment() {
        // The browse fragment starts with an empty rows adapter; buildAdapter replaces it once the
        // rows are ready.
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
        // listener each time an adapter is set.
        if (_browseFragment != null) {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        }
    }

    protected void playMedia(MediaItem mediaItem) {

        // Video and audio items each open their own playback activity, with the item name as the
        // start-time key; items of any other type are ignored.
        if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            Intent intent = new Intent(getActivity(), TvVideoPlaybackActivity.class);
            intent.putExtra("mediaItem", mediaItem);
            intent.putExtra("startTimeKey", mediaItem.getName());
            startActivity(intent);

        } else if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
            Intent intent = new Intent(getActivity(), TvAudioPlaybackActivity.class);
            intent.putExtra("startTimeKey", mediaItem.getName());
            intent.putExtra("mediaItem", mediaItem);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The parent gets the key first. Only a key it leaves unhandled cancels a pending
        // authorization check, and that key is then reported as handled. Clearing the pending item
        // makes onAuthorizationCheckResult drop the late server reply.
        boolean bHandled = super.onKeyDown(keyCode, event);

        if (!bHandled && _performingAuthCheck) {
            _performingAuthCheck = false;
            _performingAuthCheckItem = null;
            hideWaitIndicator();
            bHandled = true;
        }

        return bHandled;
    }

    @Override
    public void onLoad() {
        // Only restarts the menu check; rows are rebuilt only if the resource and price flags are
        // already set.
        updateMenu();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

        // Feed items come from menu rows; TvItem tiles come only from the store row.
        if (item instanceof FeedItem) {
            onFeedItemClicked((FeedItem) item);

        } else if (item instanceof TvItem) {
            onTvItemClicked((TvItem) item);
        }
    }

    private void onFeedItemClicked(FeedItem item) {
        onFeedItemClicked(item, true);
    }

    /**
     * Passing false skips the ownership check; this is used when the server has just confirmed
     * ownership.
     */
    private void onFeedItemClicked(FeedItem item, boolean bCheckAuth) {

        // Items are put into _categoryTypes in updateUi, so this lookup works for items shown by
        // the current adapter.
        DynamicMenuAction action = _categoryTypes.get(item);

        // Local billing ownership is tried first; only when that fails is the server asked, and
        // the click resumes from onAuthorizationCheckResult.
        if (bCheckAuth && !checkAuthorization(action)) {
            checkAuthorizationWithAppServer(action, item);
            return;
        }

        if (item instanceof MediaItem) {
            playMedia((MediaItem) item);

        } else if (item instanceof CategoryItem) {
            FeedType feedType = getActionFeedType(action.getAction());
            CategoryItem categoryItem = ((CategoryItem) item);

            // The category's own sub-category type wins over the row's feed type: a category whose
            // sub-category type is STORE opens the store by name, whatever row it came from.
            if (categoryItem.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                if (categoryItem.getSubCategoryItemsType() == FeedType.STORE) {
                    Intent i = new Intent(getActivity(), TvResourceStoreActivity.class);
                    i.putExtra("category", item.getName());
                    startActivity(i);

                } else {
                    Intent i = new Intent(getActivity(), TvCategoryActivity.class);
                    i.putExtra("category", item);
                    i.putExtra("categoryType", ((CategoryItem) item).getSubCategoryItemsType());
                    startActivity(i);
                }

            } else if (feedType.getCategoryItemType().isMediaType()) {
                // Reached when the item has no sub-category type: the row's feed type decides, and
                // its category item type is passed on as categoryType.
                Intent i = new Intent(getActivity(), TvCategoryActivity.class);
                i.putExtra("category", item);
                i.putExtra("categoryType", feedType.getCategoryItemType());
                startActivity(i);

            } else if (feedType.getCategoryItemType().isScheduleType()) {
                // Schedule-typed feeds open the schedule screen; a category whose type is neither
                // media nor schedule does nothing.
                Intent i2 = new Intent(getActivity(), TvScheduleActivity.class);
                i2.putExtra("scheduleCategory", item);
                startActivity(i2);
            }
        }
    }

    private void onTvItemClicked(TvItem item) {

        // Resource category
        if (item.getId() == RESOURCE_CATEGORY_ID) {
            // The tile title is passed as the category name, so the purchases tile and each
            // category tile open the same activity with different titles.
            Intent i = new Intent(getActivity(), TvResourceCategoryActivity.class);
            i.putExtra("category", item.getTitle());
            startActivity(i);
        }
    }

    private boolean checkAuthorization(DynamicMenuAction row) {

        // Rows without a purchase requirement are always allowed; otherwise BillingManager
        // ownership of the row's required SKU decides.
        if (!row.isPurchaseRequired())
            return true;

        BillingManager billingManager = Managers.get(BillingManager.class);

        return billingManager.isOwned(row.getRequiredSku());
    }

    private void checkAuthorizationWithAppServer(DynamicMenuAction row, FeedItem item) {

        // Marked pending before the request, so onKeyDown can cancel it and the reply can be
        // matched against _performingAuthCheckItem.
        _performingAuthCheck = true;
        _performingAuthCheckItem = item;

        showWaitIndicator(getString(R.string.tv_checking_authorization), true);

        LoginManager loginManager = Managers.get(LoginManager.class);
        loginManager.checkItemOwned(row.getRequiredSku(), new AuthorizationCallback(row, item));
    }

    private void onAuthorizationCheckResult(DynamicMenuAction row, FeedItem item, boolean bSuccess) {

        // Drops replies for a check cancelled by a key press (pending item is now null) or
        // replaced by a later click on another item.
        if (item != _performingAuthCheckItem)
            return;

        hideWaitIndicator();

        if (bSuccess) {
            // On success the click is replayed without the local check, which would fail again for
            // the same SKU.
            onFeedItemClicked(item, false);
        } else {
            onAuthorizationDenied(row);
        }

        _performingAuthCheck = false;
        _performingAuthCheckItem = null;
    }

    private void onAuthorizationDenied(DynamicMenuAction row) {

        // "web" and "web-external" both open the in-app browser at the row's auth-fail value; any
        // other auth-fail action does nothing.
        if (row.getAuthFailAction().equals("web") || row.getAuthFailAction().equals("web-external")) {
            Intent i = new Intent(getActivity(), TvWebBrowserActivity.class);
            i.putExtra("url", row.getAuthFailValue());
            startActivity(i);
        }
    }

    private void initialize() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Four notifications are registered, but onReceive acts only on the billing restore and
        // "resourcesLoaded" ones.
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingAllProductsRestoredNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));

        // A helper from an earlier onCreateView is stopped before being replaced, so only one
        // helper is tied to this fragment.
        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getActivity());
    }

    private void updateMenu() {

        LoginManager loginManager = LoginManager.manager();
        // Without a LoginManager the menu flag stays false in this call, so buildRows returns
        // early and the wait indicator stays up.
        if (loginManager != null) {
            loginManager.checkForUpdatedDefaultMenu(new ManagerHelper.CallbackWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    _menuLoaded = true;
                    buildRows();
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    // An error also counts as loaded, so rows are still built from whatever menu
                    // OrganizationSettings holds.
                    _menuLoaded = true;
                    buildRows();
                }
            });
        }
    }

    private synchronized void buildRows() {

        // Whichever of the menu callback and the two broadcasts arrives last performs the build.
        if (!_menuLoaded || !_resourcesLoaded || !_pricesLoaded)
            return;

        _rows.clear();

        // Buttons are walked in section and button order, so rows appear in menu order;
        // unsupported buttons are skipped.
        for (DynamicMenuSection section : OrganizationSettings.getDynamicMenu().getSections()) {
            for (DynamicMenuAction button : section.getButtons()) {
                if (isSupportedAction(button)) {
                    _rows.add(button);

                    if (isStoreAction(button))
                        _hasResourceStore = true;
                }
            }
        }

        updateUi();
    }

    private synchronized void updateUi() {

        // Both maps are rebuilt from scratch so items from an earlier build don't keep pointing to
        // old rows.
        _rowItems.clear();
        _categoryTypes.clear();

        if (_rows.size() > 0) {
            for (final DynamicMenuAction row : _rows) {

                // Direct media rows need no parsing: the button itself becomes one playable item.
                if (isDirectMediaAction(row)) {
                    FeedItem rowItem = createFeedItemFromAction(row);
                    ArrayList<FeedItem> rowItems = new ArrayList<>();
                    rowItems.add(rowItem);

                    _rowItems.put(row, rowItems);
                    _categoryTypes.put(rowItem, row);
                }
                else if (isStoreAction(row)) {
                    // nothing to parse for store row
                    _rowItems.put(row, new ArrayList<>());
                }
                else {
                    // Other rows are parsed from the row value by a parser chosen from the
                    // action's feed type, and the result may arrive later.
                    Parser parser = ParserFactory.create(getActionFeedType(row.getAction()));

                    if (parser != null) {

                        parser.parse(row.getValue(), new Parser.ParserListener() {
                            @Override
                            public void onCompletion(Parser parser, ArrayList<FeedItem> objects, boolean success) {

                                // Example: rows [video, store, feed-audio] leave 2 entries against
                                // 3 rows after the loop, so nothing is built yet; this put makes
                                // it 3 of 3 and builds the adapter.
                                _rowItems.put(row, objects);
                                for (FeedItem item : objects) {
                                    _categoryTypes.put(item, row);
                                }

                                if (_rowItems.size() == _rows.size())
                                    buildAdapter();
                            }

                            @Override
                            public void onError(Parser parser, String details) {

                                // remove this row because the parse failed
                                _rows.remove(row);

                                // Removing the failed row lowers the target instead: in the
                                // example, a failed feed-audio parse leaves 2 entries against 2
                                // rows, and the screen is built without that row.
                                if (_rowItems.size() == _rows.size())
                                    buildAdapter();
                            }
                        });
                    }
                }
            }

            // Covers builds where no row needed a parser, such as only direct media and store
            // rows.
            if (_rowItems.size() == _rows.size())
                buildAdapter();

        } else if (_hasResourceStore) {
            // With no supported rows, a resource store still produces a screen; otherwise
            // buildAdapter is not called here.
            buildAdapter();
        }
    }

    private synchronized void buildAdapter() {

        // Hidden whether rows or the error message end up shown.
        hideWaitIndicator();

        // With the store flag set but no rows, an empty rows adapter is set.
        if (_hasResourceStore || _rows.size() > 0) {
            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

            for (DynamicMenuAction row : _rows) {
                if (isStoreAction(row)) {
                    rowsAdapter.add(createResourceStoreRowAdapter(row));

                } else {
                    rowsAdapter.add(createRowAdapter(row));
                }
            }

            setAdapter(rowsAdapter);

        } else {
            ((TvActivity) getActivity()).showErrorMsg(getString(R.string.tv_feed_error), null);
        }
    }

    /**
     * The row holds a "My Purchases" tile with a placeholder drawable, followed by one tile per
     * resource category showing that category's image URL.
     */
    private ListRow createResourceStoreRowAdapter(DynamicMenuAction row) {

        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(new TvItemPresenter(0, false));

        TvItem item = new TvItem(getString(R.string.my_purchases_title), null, null, R.drawable.ic_tv_thumbnail_placeholder, RESOURCE_CATEGORY_ID);
        rowAdapter.add(item);

        Category[] categories = resourceManager.getResourceCategories();

        for (Category category : categories) {
            rowAdapter.add(new TvItem(category.getName(), null, category.getImageURL(), 0, RESOURCE_CATEGORY_ID));
        }

        HeaderItem headerItem = new HeaderItem(row.getTitle());
        return new ListRow(headerItem, rowAdapter);
    }

    private ListRow createRowAdapter(DynamicMenuAction row) {

        // The presenter is told whether the row requires a purchase; a row with no entry in
        // _rowItems is shown as a header with no items.
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(new TvItemPresenter(0, row.isPurchaseRequired()));
        ArrayList<FeedItem> rowItems = _rowItems.get(row);

        if (rowItems != null) {
            for (FeedItem item : rowItems) {
                rowAdapter.add(item);
            }
        }

        HeaderItem headerItem = new HeaderItem(row.getTitle());
        return new ListRow(headerItem, rowAdapter);
    }

    /**
     * Picks the parser and routes category clicks; any other action, including store and direct
     * media actions, gives UNKNOWN.
     */
    private FeedType getActionFeedType(String action) {
        FeedType feedType = FeedType.UNKNOWN;

        switch (action) {
            case "feed-audio":
                feedType = FeedType.MEDIA_AUDIO;
                break;

            case "feed-audio-category":
                feedType = FeedType.MEDIA_AUDIO_CATEGORY;
                break;

            case "feed-video":
                feedType = FeedType.MEDIA_VIDEO;
                break;

            case "feed-video-category":
                feedType = FeedType.MEDIA_VIDEO_CATEGORY;
                break;

            case "feed-schedule-category":
                feedType = FeedType.SCHEDULE_CATEGORY;
                break;

            case "feed-subcategories":
                feedType = FeedType.SUB_CATEGORIES;
                break;
        }

        return feedType;
    }

    private boolean isSupportedAction(DynamicMenuAction row) {

        String action = row.getAction();

        // The six feed actions, plus store and direct media actions; any other button is left out
        // of the rows.
        return action.equals("feed-audio") ||
                action.equals("feed-audio-category") ||
                action.equals("feed-video") ||
                action.equals("feed-video-category") ||
                action.equals("feed-schedule-category") ||
                action.equals("feed-subcategories") ||
                isStoreAction(row) ||
                isDirectMediaAction(row);
    }

    private boolean isStoreAction(DynamicMenuAction row) {

        String action = row.getAction();

        return action.equals("related_content_store") ||
                action.equals("store_catalog");
    }

    private boolean isDirectMediaAction(DynamicMenuAction row) {

        String action = row.getAction();

        return action.equals("audio") ||
                action.equals("audio-live") ||
                action.equals("video");
    }

    /**
     * Builds a "feed-video-category" menu action titled "Live Streams" from a JSON object.
     */
    private DynamicMenuAction createDirectMediaRow() {

        HashMap<String, Object> actionMap = new HashMap<>();
        actionMap.put("action", "feed-video-category");
        actionMap.put("title", "Live Streams");

        return new DynamicMenuAction(new JSONObject(actionMap));
    }

    /**
     * Copies the button's display fields into a new MediaItem; the button value becomes the item
     * URL, and "video" gives a video item while "audio" and "audio-live" give audio.
     */
    private FeedItem createFeedItemFromAction(DynamicMenuAction row) {

        MediaItem item = new MediaItem();
        item.setName(row.getTitle());
        item.setSummary(row.getDescription());
        item.setImageURL(row.getImageURL());
        item.setURL(row.getValue());
        item.setType(row.getAction().equals("video") ? MediaItem.MediaType.VIDEO : MediaItem.MediaType.AUDIO);
        item.setVideoPlaceholderImageURL(row.getPlaceHolderImageURL());

        return item;
    }

    @Override
    public void onAudioCommand(String audioFeed, String audioId, String audioTitle, String bibleBook) {
        // Do nothing
    }

    @Override
    public void onAudioServiceConnected() {

    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
        // Do nothing
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nErrorCode, String errorMsg) {
        // Do nothing
    }

    /**
     * Carries one check's row and item, so its reply can be matched against the pending check.
     */
    private class AuthorizationCallback implements ManagerHelper.CallbackUIWithResult<RegisteredItem> {

        private final DynamicMenuAction _row;
        private final FeedItem _item;

        public AuthorizationCallback(DynamicMenuAction row, FeedItem item) {
            this._row = row;
            this._item = item;
        }

        @Override
        public void onSuccess(RegisteredItem result) {
            // A successful call that returns no registered item counts as not owned.
            onAuthorizationCheckResult(_row, _item, result != null);
        }

        @Override
        public void onError(int nErrorCode, String errorMsg) {
            onAuthorizationCheckResult(_row, _item, false);
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The login and logout actions it is registered for reach this switch but match no
            // case.
            switch (intent.getAction()) {
                case "BillingAllProductsRestoredNotification":
                    // A billing restore counts only if resources have already loaded; one that
                    // arrives earlier leaves _pricesLoaded false and is not remembered.
                    if (_resourcesLoaded) {
                        _pricesLoaded = true;
                        buildRows();
                    }
                    break;

                case "resourcesLoaded":
                    _resourcesLoaded = true;
                    buildRows();
                    break;
            }
        }
    }
}
