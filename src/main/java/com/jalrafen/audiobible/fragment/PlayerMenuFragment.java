/*
 * Builds the main player screen's sectioned list menu, keeps it current, and turns taps on its
 * rows into screen launches, purchase restores, sharing or related-content views. onAttach
 * requires a MainActivity host and registers one local broadcast receiver for login, billing,
 * sleep-timer, extension, position and download events. Each of those events rebuilds the whole
 * menu through loadMenu while the fragment has an activity. onViewCreated binds the sleep-timer
 * service and does the first build, and the two public setters store related material and rebuild
 * again. Every row carries an integer id from the constants below, and onItemClick dispatches on
 * that id.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.AboutActivity;
import com.jalrafen.audiobible.activity.BibleExtensionCategoriesActivity;
import com.jalrafen.audiobible.activity.DailyReadingsActivity;
import com.jalrafen.audiobible.activity.DownloadAllActivity;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.GuideActivity;
import com.jalrafen.audiobible.activity.LogViewerActivity;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity;
import com.jalrafen.audiobible.activity.SleepTimerActivity;
import com.jalrafen.audiobible.activity.TagsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.RelatedMaterial;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the menu list and the social buttons under it, and acts as the list's click listener.
 */
public class PlayerMenuFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Item ids are handed to SectionedListAdapter.ItemInfo and come back as the id argument of
     * onItemClick, so they must stay distinct: one id selects one branch. Every related-material
     * row shares RELATED_MATERIAL_ID, so onItemClick reads the row object to tell those rows
     * apart.
     */
    private static final int RELATED_MATERIAL_ID = 1000;
    private static final int DAILY_READINGS_ID = 1001;
    private static final int GENERAL_SETTINGS_ID = 1002;
    private static final int SLEEP_TIMER_SETTINGS_ID = 1003;
    private static final int TAGS_ID = 1004;
    private static final int HELP_ID = 1005;
    private static final int GUIDE_ID = 1006;
    private static final int ABOUT_ID = 1007;
    private static final int FEEDBACK_ID = 1008;
    private static final int SHARE_ID = 1009;
    private static final int LOGS_ID = 1010;
    private static final int RESTORE_PURCHASES_ID = 1011;
    private static final int PURCHASE_ID = 1012;
    private static final int RELATED_BIBLE_EXTENSION_CONTENT_ID = 1013;
    private static final int RELATED_TO_POSITION_BIBLE_EXTENSION_CONTENT_ID = 1014;
    private static final int SERMONS_ID = 1015;
    private static final int CONFIGURE_REMOTE_NOTIFICATIONS = 1016;
    private static final int BULK_DOWNLOAD_ID = 1017;

    /**
     * Set in onAttach and used as the context for intents, the adapter and the service binding,
     * and to close the navigation drawer.
     */
    private MainActivity _activity;
    /**
     * Whole-Bible related material; loadMenu treats null as an empty list and gives these rows no
     * position.
     */
    private List<RelatedMaterial> _bibleRelatedMaterials;
    /**
     * Related material for the current book, listed after the whole-Bible rows and tagged with
     * _bookPosition.
     */
    private List<RelatedMaterial> _bookRelatedMaterials;
    private BiblePosition _bookPosition;
    /**
     * Assigned only when the bind callback fires, so it stays null until the service connects.
     */
    private SleepTimerService _sleepTimerService;
    private ServiceConnection _sleepTimerServiceConnection;
    private ListView _listView;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is the click listener itself, so every row tap goes through onItemClick.
        _listView = view.findViewById(R.id.player_menu_list_view);
        _listView.setOnItemClickListener(this);

        // Binding starts here but completes asynchronously, so the first loadMenu call can run
        // before _sleepTimerService is set.
        bindTimerService();
        loadMenu();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Later code calls MainActivity methods such as hideNavigationDrawer, so any other host
        // fails at once here instead of later.
        if (!(context instanceof MainActivity)) {
            throw new IllegalArgumentException("Activity should be an instance of MainActivity");
        }

        _activity = (MainActivity)context;

        // If onAttach runs again on the same instance, the earlier receiver is dropped first so
        // events are not delivered twice.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(_activity).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }

        _localBroadcastReceiver = new LocalBroadcastReceiver();

        // One receiver instance is registered under fourteen separate filters, and every action it
        // receives leads to a full menu rebuild.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserOrgUpdatedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingPricesUpdated"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingPurchasesReset"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("sleepTimerStarted"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("sleepTimerTicked"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("sleepTimerStopped"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleExtensionsUpdated"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("playerPositionUpdated"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFinished"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFailed"));
    }

    /**
     * Every launch from this fragment, including the share chooser and social links, closes the
     * drawer after starting the activity.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        _activity.hideNavigationDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onAttach; the field is nulled so a later onAttach does not
        // unregister it again.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(_activity).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }

        // _sleepTimerService is set only in onServiceConnected, so the unbind is tied to a
        // connection that completed.
        if (_sleepTimerService != null) {
            _activity.unbindService(_sleepTimerServiceConnection);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id == RELATED_MATERIAL_ID) {
            // All related-material rows share one id, so the row object is fetched to learn which
            // material was tapped; the instanceof check ignores any other row type.
            Object itemInfo = _listView.getItemAtPosition(position);
            if (itemInfo instanceof RelatedMaterialItemInfo) {
                showRelatedMaterial((RelatedMaterialItemInfo)itemInfo);
            }
        }
        else if(id == DAILY_READINGS_ID) {
            Intent intent = new Intent(_activity, DailyReadingsActivity.class);
            startActivity(intent);
        }
        else if(id == GENERAL_SETTINGS_ID) {
            Intent intent = new Intent(_activity, GeneralSettingsActivity.class);
            startActivity(intent);
        }
        else if(id == SLEEP_TIMER_SETTINGS_ID) {
            Intent intent = new Intent(_activity, SleepTimerActivity.class);
            startActivity(intent);
        }
        else if(id == TAGS_ID) {
            Intent intent = new Intent(_activity, TagsActivity.class);
            startActivity(intent);
        }
        else if(id == HELP_ID) {
            Intent intent = new Intent(_activity, WebActivity.class);
            intent.putExtra("title", getString(R.string.player_menu_help));
            // The help page address comes from string resources and is opened inside the app's own
            // web screen.
            intent.putExtra("url", getActivity().getString(R.string.help_url));
            startActivity(intent);
        }
        else if(id == GUIDE_ID) {
            Intent intent = new Intent(_activity, GuideActivity.class);
            startActivity(intent);
        }
        else if(id == ABOUT_ID) {
            Intent intent = new Intent(_activity, AboutActivity.class);
            startActivity(intent);
        }
        else if(id == LOGS_ID) {
            Intent intent = new Intent(_activity, LogViewerActivity.class);
            startActivity(intent);
        }
        else if(id == PURCHASE_ID) {
            // Checked again at tap time; the purchase row is built only when this flag is on, so
            // with it off a tap does nothing.
            if(AppSettings.showPurchaseFlow()) {
                Intent intent = new Intent(_activity, PurchaseActivity.class);
                startActivity(intent);
            }
        }
        else if (id == RESTORE_PURCHASES_ID) {
            restorePurchases();
        }
        else if (id == FEEDBACK_ID) {
            Intent intent = new Intent(_activity, FeedbackActivity.class);
            startActivity(intent);
        }
        else if (id == SHARE_ID) {
            shareApp();
        }
        else if (id == RELATED_BIBLE_EXTENSION_CONTENT_ID || id == RELATED_TO_POSITION_BIBLE_EXTENSION_CONTENT_ID) {
            // Both extension rows open the same screen; true means the "all" row and false the row
            // for the current verse.
            showRelatedBibleExtensions(id == RELATED_BIBLE_EXTENSION_CONTENT_ID);
        }
        else if (id == CONFIGURE_REMOTE_NOTIFICATIONS) {
            showRemoteNotificationSettings();
        }
        else if (id == BULK_DOWNLOAD_ID) {
            Intent intent = new Intent(_activity, DownloadAllActivity.class);
            startActivity(intent);
        }
    }

    private void showRemoteNotificationSettings() {
        Intent intent = new Intent(getActivity(), RemoteMessagingOptionsActivity.class);
        startActivity(intent);
    }

    private void showRelatedBibleExtensions(boolean bShowAllExtensions) {
        // The saved verse selection may be null; the title step below checks for that, while both
        // availability calls receive it unchanged.
        BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);

        // The "all" row always opens the screen; the current-verse row opens it only when
        // extension content exists for that verse, otherwise the tap does nothing.
        if (bShowAllExtensions || BibleExtensionManager.manager().isContentAvailableForPosition(biblePosition)) {
            Intent intent = new Intent(getActivity(), BibleExtensionCategoriesActivity.class);
            // The position is attached whenever the verse has content, in either mode, not only
            // for the current-verse row.
            if (BibleExtensionManager.manager().isContentAvailableForPosition(biblePosition)) {
                intent.putExtra("biblePosition", biblePosition);
            }

            intent.putExtra("allExtensions", bShowAllExtensions);

            // The title is the related-content string in "all" mode, the verse's formal name when
            // a non-empty verse is set, and otherwise no title extra is sent.
            if (bShowAllExtensions) {
                intent.putExtra("title", getString(R.string.related_content_string));
            }
            else if (biblePosition != null && !biblePosition.isEmpty()){
                intent.putExtra("title", biblePosition.toFormalName());
            }
            startActivity(intent);
        }
    }

    private void shareApp() {
        // ACTION_SEND with a text/html type carries the subject, an HTML body and a plain-text
        // body together.
        Intent intent = new Intent(Intent.ACTION_SEND);

        // The HTML body shows the share link as an anchor followed by the same link as plain text.
        String htmlText = String.format("<a href=\"%s\">%s</a></br></br><p>%s</p>", getString(R.string.shareAppLink), getString(R.string.shareAppLinkText), getString(R.string.shareAppLink));
        // The plain-text body is just the share link, for targets that ignore the HTML extra.
        String shareText = getString(R.string.shareAppLink);
        String imageLink = getString(R.string.shareAppImageLink);

        Html.fromHtml(htmlText);
        // The image tag is added only when the configured image link passes NetworkUtils.isWebUrl;
        // otherwise the HTML is sent without an image.
        if (NetworkUtils.isWebUrl(imageLink)) {
            String imageText = String.format("<br/><img src='%s' border='2' alt='%s' />", imageLink, getString(R.string.app_name_full));
            htmlText += imageText;
        }

        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareAppLinkSubject));
        // The accumulated fragment is wrapped in html and body tags only at this point, after the
        // optional image is appended.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, "<html><body>" + htmlText + "</body></html>");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        // A chooser is always shown, so the user picks the target app each time.
        startActivity(Intent.createChooser(intent, _activity.getString(R.string.share_app_chooser_msg)));
    }

    private void restorePurchases() {
        LoginManager loginManager = Managers.get(LoginManager.class);
        // A logged-in user restores at once with no prompt.
        if (loginManager.isLoggedIn()) {
            BillingManager billingManager = Managers.get(BillingManager.class);
            billingManager.restorePurchases(true);
        }
        else {
            // A logged-out user is asked to log in first: "No" restores anyway without logging in,
            // and "Yes" opens the login screen without restoring here.
            new AlertDialog.Builder(_activity)
                    .setTitle(_activity.getString(R.string.login_to_app_account_dialog_title))
                    .setMessage(_activity.getString(R.string.login_to_restore_dialog_msg_string))
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        BillingManager billingManager = Managers.get(BillingManager.class);
                        billingManager.restorePurchases(true);
                    })
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        startActivity(new Intent(_activity, LoginActivity.class));
                    })
                    .create()
                    .show();
        }

        // Runs in both branches, so the drawer closes even while the login dialog is still
        // showing.
        _activity.hideNavigationDrawer();
    }

    private void showRelatedMaterial(@NonNull RelatedMaterialItemInfo itemInfo) {
        BillingManager billingManager = Managers.get(BillingManager.class);
        // Files ending in ".list" open with no billing check; any other file needs a position and
        // canDisplayStudyText approval. Whole-Bible rows have a null position, so a whole-Bible
        // file not ending in ".list" always goes to checkStudyAllowed.
        if (itemInfo.relatedMaterial.getFile().endsWith(".list") || (itemInfo.position != null && billingManager.canDisplayStudyText(itemInfo.position))) {
            Intent intent = new Intent(_activity, RelatedMaterialActivity.class);
            intent.putExtra("title", itemInfo.relatedMaterial.getTitle());
            intent.putExtra("file", itemInfo.relatedMaterial.getFile());
            startActivity(intent);
        }
        else {
            // When the material cannot be shown, the billing manager gets the chance to respond,
            // with both optional arguments passed as null.
            billingManager.checkStudyAllowed(_activity, null, null);
        }
    }

    /** The Bible's related material, listed in the menu with no position. */
    public void setBibleRelatedMaterials(List<RelatedMaterial> related) {
        _bibleRelatedMaterials = related;
        // loadMenu calls requireActivity and writes to _listView, so this setter should be called
        // only after onViewCreated.
        loadMenu();
    }

    /** The current book's related material, listed in the menu for that position. */
    public void setBookRelatedMaterials(List<RelatedMaterial> related, BiblePosition position) {
        _bookRelatedMaterials = related;
        _bookPosition = position;
        loadMenu();
    }

    private void loadMenu() {
        // Skips the rebuild while the host is finishing; requireActivity throws if the fragment is
        // not attached.
        if(!requireActivity().isFinishing())
        {
            // A new adapter is built on every call and replaces the old one, so any row state held
            // by the old adapter is lost.
            SectionedListAdapter adapter = new SectionedListAdapter(_activity);
            adapter.useNavDrawerStyle(true);

            // The same list object is refilled for each section below and is cleared before each
            // section after the first.
            ArrayList<SectionedListAdapter.ItemInfo> items = new ArrayList<SectionedListAdapter.ItemInfo>();
            if(AppSettings.showPurchaseFlow() ) {
                BillingManager billingManager = Managers.get(BillingManager.class);
                // The purchase row appears only when at least one item is visible for purchase,
                // while the restore row is always in this section.
                if (billingManager.getVisibleItemsForPurchase(false).size() > 0) {
                    items.add(new SectionedListAdapter.ItemInfo(getString(R.string.purchase_menu_option_string), null,-1, PURCHASE_ID));
                }

                items.add(new SectionedListAdapter.ItemInfo(getString(R.string.restore_purchases_menu_option_string), null,-1, RESTORE_PURCHASES_ID));

                adapter.addSection(getString(R.string.purchase_content_menu_section_string), items);
            }

            BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
            // The related-content section needs both the menu setting and some extension content:
            // "All" is always listed in it, and the current-verse row only when that verse has
            // content.
            if (AppSettings.getBoolean("showrelatedbibleextensionsinmenu") && BibleExtensionManager.manager().isContentAvailable()) {
                items.clear();

                items.add(new SectionedListAdapter.ItemInfo(getString(R.string.all), null, -1, RELATED_BIBLE_EXTENSION_CONTENT_ID));
                if (biblePosition != null && BibleExtensionManager.manager().isContentAvailableForPosition(biblePosition)) {
                    items.add(new SectionedListAdapter.ItemInfo(biblePosition.toFormalName(), null, -1, RELATED_TO_POSITION_BIBLE_EXTENSION_CONTENT_ID));
                }

                adapter.addSection(getString(R.string.related_content_string), items);
            }

            items.clear();
            // Null lists count as empty. Whole-Bible rows come first with no position, then book
            // rows tagged with _bookPosition, so 2 whole-Bible items and 3 book items give 5 rows;
            // with none the section is left out.
            for (RelatedMaterial related : _bibleRelatedMaterials != null ? _bibleRelatedMaterials : new ArrayList<RelatedMaterial>()) {
                items.add(new RelatedMaterialItemInfo(related, null));
            }
            for (RelatedMaterial related : _bookRelatedMaterials != null ? _bookRelatedMaterials : new ArrayList<RelatedMaterial>()) {
                items.add(new RelatedMaterialItemInfo(related, _bookPosition));
            }
            if (!items.isEmpty()) {
                adapter.addSection(getString(R.string.player_menu_related_material), items);
            }

            // The readings section has a single row and appears only when the hasDailyReadings
            // setting is true.
            if(AppSettings.getBoolean("hasDailyReadings")) {
                items.clear();

                items.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_daily_readings), null, -1, DAILY_READINGS_ID));
                adapter.addSection(getString(R.string.player_menu_readings), items);
            }

            items.clear();

            // The bulk-download row is offered only when bulk download is possible and some audio
            // still needs downloading.
            if (DownloadAllActivity.canBulkDownload() && DownloadAllActivity.audioNeedsDownloading()) {
                items.add(new SectionedListAdapter.ItemInfo(getString(R.string.bulk_download_menu_option), null,-1, BULK_DOWNLOAD_ID));
            }

            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.settings), null,-1, GENERAL_SETTINGS_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.sleep_timer_title), null,-1, SLEEP_TIMER_SETTINGS_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.notifications_title), null,-1, CONFIGURE_REMOTE_NOTIFICATIONS));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_help), null,-1, HELP_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_guide), null,-1, GUIDE_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.about), null,-1, ABOUT_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_feedback), null,-1, FEEDBACK_ID));
            items.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_share), null,-1, SHARE_ID));
            // The last section has no title and always holds the same eight rows, plus the
            // bulk-download row first when it applies.
            adapter.addSection(null, items);

            // Setting the adapter is the last step, so the list shows the complete new menu in one
            // change.
            _listView.setAdapter(adapter);

            // Social buttons are refreshed on each rebuild, so organization updates that trigger a
            // rebuild also update them.
            updateSocials();
        }
    }

    private void updateSocials() {
        // The social buttons sit in the fragment's view outside the list; requireView throws if
        // the view does not exist yet.
        View facebookButtonContainer = requireView().findViewById(R.id.player_menu_facebook_button_container);
        ImageButton facebookButton = requireView().findViewById(R.id.player_menu_facebook_button);
        View twitterButtonContainer = requireView().findViewById(R.id.player_menu_twitter_button_container);
        ImageButton twitterButton = requireView().findViewById(R.id.player_menu_twitter_button);
        View instagramButtonContainer = requireView().findViewById(R.id.player_menu_instagram_button_container);
        ImageButton instagramButton = requireView().findViewById(R.id.player_menu_instagram_button);
        View youtubeButtonContainer = requireView().findViewById(R.id.player_menu_youtube_button_container);
        ImageButton youtubeButton = requireView().findViewById(R.id.player_menu_youtube_button);

        // All four containers are hidden first, so an entry dropped from the organization menu
        // disappears on the next rebuild and only entries still listed are shown again.
        facebookButtonContainer.setVisibility(View.GONE);
        twitterButtonContainer.setVisibility(View.GONE);
        instagramButtonContainer.setVisibility(View.GONE);
        youtubeButtonContainer.setVisibility(View.GONE);

        DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
        if (dynamicMenu != null && dynamicMenu.getSocials() != null) {
            // Action names match without regard to case; unknown actions are skipped, and a later
            // entry with the same action replaces the earlier click listener.
            for (DynamicMenuAction dynamicMenuAction : dynamicMenu.getSocials()) {
                if (dynamicMenuAction.getAction().equalsIgnoreCase("facebook")) {
                    facebookButtonContainer.setVisibility(View.VISIBLE);
                    facebookButton.setOnClickListener(v -> openFacebookAction(dynamicMenuAction));
                } else if (dynamicMenuAction.getAction().equalsIgnoreCase("twitter")) {
                    twitterButtonContainer.setVisibility(View.VISIBLE);
                    twitterButton.setOnClickListener(v -> openTwitterAction(dynamicMenuAction));
                } else if (dynamicMenuAction.getAction().equalsIgnoreCase("instagram")) {
                    instagramButtonContainer.setVisibility(View.VISIBLE);
                    instagramButton.setOnClickListener(v -> openInstagramAction(dynamicMenuAction));
                } else if (dynamicMenuAction.getAction().equalsIgnoreCase("youtube")) {
                    youtubeButtonContainer.setVisibility(View.VISIBLE);
                    youtubeButton.setOnClickListener(v -> openYoutubeAction(dynamicMenuAction));
                }
            }
        }
    }

    private void openFacebookAction(DynamicMenuAction dynamicMenuAction) {
        String[] segments = dynamicMenuAction.getValue().split(";");
        if (segments.length >= 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + segments[1]));
            startActivity(intent);
        }
    }

    private void openTwitterAction(DynamicMenuAction dynamicMenuAction) {
        // The whole value is appended to the base address as the path, with no splitting or
        // encoding; the Instagram and YouTube actions below follow the same pattern.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + dynamicMenuAction.getValue()));
        startActivity(intent);
    }

    private void openInstagramAction(DynamicMenuAction dynamicMenuAction) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + dynamicMenuAction.getValue()));
        startActivity(intent);
    }

    private void openYoutubeAction(DynamicMenuAction dynamicMenuAction) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/" + dynamicMenuAction.getValue()));
        startActivity(intent);
    }

    /**
     * Finds the sleep-timer row by id and sets its subtitle to the remaining time while the timer
     * runs, or to null otherwise, then pushes the row back into the adapter.
     */
    private void updateSleepTime() {
        if(!requireActivity().isFinishing()) {
            SectionedListAdapter adapter;
            int position;
            // The list may report a HeaderViewListAdapter wrapper, so the SectionedListAdapter is
            // unwrapped from it before lookup.
            if (_listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) _listView.getAdapter();
                adapter = (SectionedListAdapter) headerViewListAdapter.getWrappedAdapter();
            }
            else {
                adapter = (SectionedListAdapter) _listView.getAdapter();
            }

            // getItemPosition returns -1 when the id has no row, and in that case nothing is
            // changed.
            position = adapter.getItemPosition(SLEEP_TIMER_SETTINGS_ID);
            if (position != -1) {
                // The subtitle is null when the service is not yet connected or the timer is
                // stopped; otherwise the remaining duration is formatted by
                // TimeUtils.secondsToDurationString.
                String sleepTime = _sleepTimerService != null && _sleepTimerService.isTimerRunning() ? TimeUtils.secondsToDurationString(_sleepTimerService.getRemainingDuration()) : null;
                SectionedListAdapter.ItemInfo itemInfo = (SectionedListAdapter.ItemInfo)adapter.getItem(position);
                itemInfo.subTitle = sleepTime;

                adapter.updateItemInfo(itemInfo, position);
            }
        }
    }

    private void bindTimerService() {
        // Only onServiceConnected is overridden; it stores the service obtained from the binder
        // for use by updateSleepTime and onDestroy.
        _sleepTimerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes SleepTimerService returns its own SleepTimerServiceBinder from
                // onBind.
                SleepTimerService.SleepTimerServiceBinder binder = (SleepTimerService.SleepTimerServiceBinder) service;
                _sleepTimerService = binder.getService();
            }
        };

        Intent serviceIntent = new Intent(_activity, SleepTimerService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, so the connection can
        // complete.
        _activity.bindService(serviceIntent, _sleepTimerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Menu row for one related material: it always uses RELATED_MATERIAL_ID and the related icon,
     * and keeps the material and an optional position for showRelatedMaterial.
     */
    private static class RelatedMaterialItemInfo extends SectionedListAdapter.ItemInfo {
        public RelatedMaterial relatedMaterial;
        public BiblePosition position;

        public RelatedMaterialItemInfo(RelatedMaterial relatedMaterial, BiblePosition position) {
            super(relatedMaterial.getTitle(), null, R.drawable.ic_related, RELATED_MATERIAL_ID);
            this.relatedMaterial = relatedMaterial;

            if (position != null) {
                // Each row stores the result of position.copy() instead of the caller's object,
                // and stays null when no position is given.
                this.position = position.copy();
            }
        }
    }

    /**
     * Turns each registered local broadcast into a menu rebuild.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while the fragment has no activity are ignored, since
            // loadMenu needs one.
            if (getActivity() != null) {
                // The case list mirrors the filters registered in onAttach; an action added there
                // must also be added here or it does nothing.
                switch (action) {
                    case "UserloggedInNotification":
                    case "UserloggedOutNotification":
                    case "UserOrgUpdatedNotification":
                    case "BillingPricesUpdated":
                    case "BillingProductPurchasedNotification":
                    case "BillingProductRestoredNotification":
                    case "BillingPurchasesReset":
                    case "sleepTimerStarted":
                    case "sleepTimerTicked":
                    case "sleepTimerStopped":
                    case "bibleExtensionsUpdated":
                    case "playerPositionUpdated":
                    case "downloadFinished":
                    case "downloadFailed":
                        loadMenu();
                        break;
                }
            }
        }
    }
}
