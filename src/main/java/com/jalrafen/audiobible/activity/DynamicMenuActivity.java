/*
 * Builds an organization-configurable home menu from the DynamicMenu in OrganizationSettings: a
 * background image, a rotating banner strip, a main grid of sectioned items and an optional
 * quick-action list. updateMenu rebuilds all of these from current settings. It runs in onStart
 * and whenever a local broadcast reports an org, resource, player-position or billing change;
 * sizing that depends on measured views runs once after the first layout pass. Banner taps, grid
 * taps and remote-notification "menuaction" payloads all go through the one-argument
 * performAction, which checks enabled state, login and purchase ownership. The two-argument
 * performAction then picks the action/value pair for the resulting AuthenticationState and
 * dispatches on the action string to start activities, dialogs, purchases or web and feed views.
 * While the menu is rebuilt, banners and items whose hide-if-owned SKU is owned are left out.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.PackageData;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.menu.DynamicMenuSection;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.graphics.drawable.BlurredDrawable;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.BitmapUtils;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.BannerRotatorView;
import com.jalrafen.audiobible.widget.BannerView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the audio-service helper callbacks so this activity can connect the helper to itself.
 * The callbacks have empty bodies here; the helper is otherwise only queried in showNowPlaying.
 */
public class DynamicMenuActivity extends BaseActivity implements AudioServiceHelper.IAudioServiceHelper {
	private Logger _logger = LoggerFactory.getLogger(DynamicMenuActivity.class);
	/**
	 * Identifier of the fallback logo banner added when the menu defines no banners. The click
	 * listener skips a banner with this identifier instead of parsing it as a list index.
	 */
	private static final String DEFAULT_BANNER_NAME = "default";

	/**
	 * One receiver instance is registered for every action in onCreate and unregistered in
	 * onDestroy. It stays null when onCreate returns early because the activity is finishing.
	 */
	private LocalBroadcastReceiver _localBroadcastReceiver;

	/**
	 * Created in onCreate for the "resourceAudio" type, connected in onStart and disconnected in
	 * onDestroy. It stays null when onCreate exits early, which the null checks in those methods
	 * allow for.
	 */
	private AudioServiceHelper _audioServiceHelper;
	
	private Logger getLogger() {
		return _logger;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // If finishing activity no need load rest of stuff
        if (this.isFinishing()) {
            return;
        }

		setContentView(R.layout.activity_dynamic_menu);
		setGAScreenName("Dynamic Menu");

        _audioServiceHelper = new AudioServiceHelper(this, "resourceAudio");

		// Grid padding and banner height need measured sizes (the recycler width and the content
		// view's visible rect), which are zero before layout. They are therefore computed from a
		// global-layout listener rather than directly in onCreate.
		final View root = this.getWindow().getDecorView();
		
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first callback, so the sizing runs once per
				// activity instance. API 16 and later use removeOnGlobalLayoutListener; older
				// releases only have the deprecated spelling.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
                    //noinspection deprecation
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				updateGridPadding();
				updateBannerSize();
			}
		});
		
    	// Each IntentFilter holds a single action, and all five share one receiver, so
    	// LocalBroadcastReceiver.onReceive tells them apart by intent action.
    	LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        _localBroadcastReceiver = new LocalBroadcastReceiver();
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserOrgUpdatedNotification"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("playerPositionUpdated"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
		broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));

        // The launching intent is handled here, and any later intent goes through onNewIntent, so
        // a notification tapped while this activity already exists is processed the same way.
        processIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
    }
	
	/**
	 * Acts only on intents that FSMessageProvider recognises as remote notifications; any other
	 * intent passes through untouched. The intent's action is cleared on the same object before
	 * its data is used.
	 */
	private void processIntent(Intent intent) {
		if (FSMessageProvider.isRemoteNotification(intent)) {
			HashMap<String, String> notificationData = FSMessageProvider.getNotificationData(intent);
			intent.setAction(null);
			if (notificationData != null) {
				getLogger().info(notificationData.toString());
				processNotificationAction(notificationData);
				
				// The analytics label prefers "tracker-tag" and falls back to "title" when the tag
				// is missing or empty. For example, {title: "Easter", tracker-tag: ""} reports
				// "Easter".
				String title = notificationData.get("title");
				String tag = notificationData.get("tracker-tag");
				if (tag == null || tag.isEmpty())
					tag = title;
				AnalyticsTracker.Tracker().sendEventWithCategory("remote notification", "open", tag, 0L);
			}
			else {
				getLogger().error("invalid notification data.");
			}
		}
	}
	
	/**
	 * Only a "type" equal to "menuaction", ignoring case, is acted on. The whole key/value map
	 * becomes a DynamicMenuAction, which passes the same enabled, login and purchase checks as a
	 * tap on a menu item.
	 */
	private void processNotificationAction(HashMap<String, String> notificationData) {
		String type = notificationData.get("type");
		if (type != null && type.equalsIgnoreCase("menuaction")) {
			DynamicMenuAction menuAction = new DynamicMenuAction(notificationData);
			performAction(menuAction);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();

		// The menu is rebuilt every time the activity becomes visible, so ownership, org and
		// position changes made elsewhere show up on return. The recommended-bible check comes
		// afterwards and reads the same org menu.
		updateMenu();
		checkForRecommendedBible();

		LoginManager.manager().track("menu_displaying");
		// Tracking uses the static manager accessor, but the org-update check uses the Managers
		// registry, which may return null, so that call is guarded.
		LoginManager loginManager = Managers.get(LoginManager.class);
		if (loginManager != null)
			loginManager.checkForOrgUpdates();
		
        if (_audioServiceHelper != null) {
        	_audioServiceHelper.Connect(this, this);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each view lookup is null-checked because the content view is never set when onCreate
		// returned early for a finishing activity.
		BannerRotatorView bannerRotatorView = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);
		if (bannerRotatorView != null)
			bannerRotatorView.removeBanners();
		
		FSImageView backgroundView = (FSImageView) findViewById(R.id.dynamic_menu_background);
		if (backgroundView != null)
			backgroundView.recycle();

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);
		if (recyclerView != null)
			recyclerView.removeAllViews();

		if (_localBroadcastReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver);

        if (_audioServiceHelper != null) {
            _audioServiceHelper.Disconnect(this);
        }
	}
	
	/**
	 * Prefix of the per-bible UserSettings flag recording that the menu already switched to, or
	 * the user accepted installing, a recommended bible. For example, id "xyz" uses key
	 * "switchedBibleTo_xyz", so each recommended id is acted on at most once.
	 */
	private static final String RECOMMENDED_BIBLE_SWITCHED_KEY_PREFIX = "switchedBibleTo_";

	/**
	 * Does something only when the org menu names a recommended bible that differs from the
	 * current one and its switched flag is unset. If the bible is installed, it becomes current
	 * and the flag is set. Otherwise the user is offered an install once, tracked by a separate
	 * flag. Both flags are keyed by bible id, so a new recommendation starts fresh.
	 */
	private void checkForRecommendedBible() {
		DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
		if (dynamicMenu != null) {
			final String recommendedBibleId = dynamicMenu.getRecommendedBibleId();
			if (!TextUtils.isEmpty(recommendedBibleId) && !Library.manager().getCurrentBible().getIdentifier().equals(recommendedBibleId)) {
				final String switchedBibleKey = RECOMMENDED_BIBLE_SWITCHED_KEY_PREFIX + recommendedBibleId;
				if (!UserSettings.getBoolean(switchedBibleKey)) {
					Bible recommendedBible = Library.manager().getBible(recommendedBibleId);

					// if we have the bible for this org, set it as the current bible
					if (recommendedBible != null) {
						Library.manager().setCurrentBible(recommendedBible);
						UserSettings.setBoolean(switchedBibleKey, true);
					}
					// otherwise, prompt the user to install the bible
					else {
						// The prompted flag is written before the dialog shows, so answering No or
						// leaving the app still stops the prompt from ever appearing again for
						// this id.
						final String PROMPTED_INSTALL_BIBLE_KEY_PREFIX = "promptedInstallBible_";
						final String promptedKey = PROMPTED_INSTALL_BIBLE_KEY_PREFIX + recommendedBibleId;
						if (!UserSettings.getBoolean(promptedKey)) {
							UserSettings.setBoolean(promptedKey, true);

							new AlertDialog.Builder(this)
								.setMessage(R.string.install_recommended_bible)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										installBible(recommendedBibleId);
										// The switched flag is set as soon as Yes is tapped, while
										// the download is only starting. If the download later
										// fails, neither the switch nor the prompt is retried for
										// this id.
										UserSettings.setBoolean(switchedBibleKey, true);
									}
								})
								.setNegativeButton(R.string.no, null)
								.show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows a non-cancelable horizontal progress dialog on a 0–100 scale and asks LoginManager for
	 * the content item with this id. The callback changes the message when the download starts and
	 * moves the bar in onProgress, where the float is truncated (42.9 shows as 42). On success it
	 * switches to an indeterminate spinner while the file is installed. On error it dismisses the
	 * dialog and shows the message in an alert.
	 */
	private void installBible(String recommendedBibleId) {
		final ProgressDialog _downloadProgressDialog = new ProgressDialog(this);
		_downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_downloadProgressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg));
		_downloadProgressDialog.setIndeterminate(false);
		_downloadProgressDialog.setCancelable(false);
    	_downloadProgressDialog.setMax(100);
    	_downloadProgressDialog.show();

		final String bibleId = recommendedBibleId;
		
		final ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> callback = new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>() {

			@Override
			public void onStart(BibleAppContentItem message) {
				_downloadProgressDialog.setMessage(getString(R.string.downloading_bible_message_format, message.getName()));
			}

			@Override
			public void onSuccess(final BibleAppContentItem result) {
				_downloadProgressDialog.setMessage(getString(R.string.installing_new_bible_format, result.getName()));
    	    	_downloadProgressDialog.setProgress(100);
    	    	_downloadProgressDialog.setIndeterminate(true);
    	    	_downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    	_downloadProgressDialog.setCancelable(false);

    	    	// Installing the downloaded file runs on the AsyncTask's background thread.
    	    	// onPostExecute runs on the main thread, where the Library lookup, setCurrentBible
    	    	// and the dialog dismissal happen. The lookup uses the requested id, not the name
    	    	// of the returned item.
    	    	new AsyncTask<Void, Void, Void>() {
    	    		   @Override
    	    		   protected Void doInBackground(Void... params) {
    	    			   AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "download", result.getName(), 0L);
    	    			   Managers.get(Library.class).installBible(result.getLocalFile());
    	    			   return null;
    	    		   }

    	    		   @Override
    	    		   protected void onPostExecute(Void nothing) {
			    	    	Bible bible = Library.manager().getBible(bibleId);
							Library.manager().setCurrentBible(bible);
							
    	    				_downloadProgressDialog.dismiss();
    	    		   }
    	    		}.execute();
			}

			@Override
			public void onError(int errorCode, String message) {
    	    	_downloadProgressDialog.dismiss();
				(new AlertDialog.Builder(DynamicMenuActivity.this))
					.setTitle(getString(R.string.error_downloading_bible))
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.ok), null)
					.show();
			}

			@Override
			public void onProgress(BibleAppContentItem producedFrom, float progress) {
				_downloadProgressDialog.setProgress((int) progress);
			}
		};

		Managers.get(LoginManager.class).getAppContentItemAsync(bibleId, callback);
	}
	
	/**
	 * Rebuilds background, banners and grids in that order. Each step re-reads the DynamicMenu
	 * from OrganizationSettings, so all three reflect the menu as it stands when this runs.
	 */
	private void updateMenu() {
		updateBackground();
		updateBanners();
		updateGrids();
	}

	private void updateBackground() {
		DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();

		FSImageView backgroundView = (FSImageView) findViewById(R.id.dynamic_menu_background);
		if (backgroundView != null) {
			String backgroundUrl = dynamicMenu.getBackgroundUrl();
			if (backgroundUrl != null) {
				if (backgroundUrl.startsWith("resource://")) {
					Bitmap backgroundBitmap = BitmapUtils.loadBitmapResource(getResources(), backgroundUrl.replace("resource://", ""));
					if (backgroundBitmap != null)
						backgroundView.setImageBitmap(backgroundBitmap);
                    else
						backgroundView.setImageDrawable(new BlurredDrawable(this, dynamicMenu.getColors()));
				}
				else {
					backgroundView.setImageURI(Uri.parse(backgroundUrl), new BlurredDrawable(this, dynamicMenu.getColors()));
				}
			}
            else
				backgroundView.setImageDrawable(new BlurredDrawable(this, dynamicMenu.getColors()));
		}
	}

	/**
	 * Maps a configured SKU to its store id through BillingManager. Banner filtering and both
	 * adapter fill methods call it; the adapters reach it by casting their context back to this
	 * activity.
	 */
	private String getUsableSku(String iapSku) {
		return BillingManager.manager().getStoreId(iapSku);
    }
	
	/**
	 * Clears the old banners and click listener first, so repeated calls from onStart and the
	 * receiver never stack banners. The rotator and its spacer are painted with the configured
	 * banner background colour before the banners are added again.
	 */
	private void updateBanners() {
		DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
		BannerRotatorView bannerRotatorView = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);
		bannerRotatorView.setBackgroundColor(dynamicMenu.getBannersBackgroundColor());
		findViewById(R.id.dynamic_menu_banner_rotator_spacer_view).setBackgroundColor(dynamicMenu.getBannersBackgroundColor());
		bannerRotatorView.removeBanners();
		bannerRotatorView.setOnBannerClickListener(null);

		final List<DynamicMenuAction> banners = dynamicMenu.getBanners();
		if (banners != null && banners.size() > 0) {
			int bannerNumber = 0;
			// Each banner's identifier is its index in the full banners list as a decimal string.
			// Owned banners are skipped but still advance the counter, so an identifier always
			// indexes the same entry: with [A (owned), B, C], B gets "1" and C gets "2", and the
			// click listener resolves "2" to banners.get(2).
			for(DynamicMenuAction banner : banners)	{

				String iapSku = getUsableSku(banner.getHideIfOwnedSku());
				if (BillingManager.manager().isOwned(iapSku)) {
					// keep the identifier in step with the banner's index in the list
					bannerNumber++;
					continue;
				}
				
				String imageURL = banner.getImageURL();
				String descriptor = Integer.toString(bannerNumber++);
				// A banner without an image URL adds nothing, but it has already used up its
				// index.
				if (imageURL != null && imageURL.length() > 0) {
					// On tablets, two URLs are derived by inserting suffixes before the last
					// period. For "img/banner.png" the second argument becomes "img/banner_t.png".
					// Adding 2 moves past the inserted "_t", so the first argument becomes
					// "img/banner_t_p.png". A URL with no period adds no banner on a tablet.
					if (DeviceUtils.isTablet()) {
						StringBuilder phoneImageURLBuilder = new StringBuilder(imageURL);
						int lastPeriodIndex = phoneImageURLBuilder.lastIndexOf(".");
						if (lastPeriodIndex >= 0) {
							phoneImageURLBuilder.insert(lastPeriodIndex, "_t");
							String tabletImageURL = phoneImageURLBuilder.toString();
							
							lastPeriodIndex += 2;
							phoneImageURLBuilder.insert(lastPeriodIndex, "_p");
							bannerRotatorView.addBanner(phoneImageURLBuilder.toString(), tabletImageURL, descriptor);
						}
					}
					else {
						bannerRotatorView.addBanner(null, imageURL, descriptor);
					}
				}
			}
			
			// The listener turns the tapped banner back into its DynamicMenuAction by parsing the
			// identifier as an index into the captured banners list. The action then passes the
			// full performAction checks.
			bannerRotatorView.setOnBannerClickListener(new BannerRotatorView.OnBannerClickListener() {
				@Override
				public void onBannerClick(BannerView banner) {
					if (!banner.getIdentifier().equals(DEFAULT_BANNER_NAME)) {
						int index = Integer.parseInt(banner.getIdentifier());
						DynamicMenuAction menuAction = banners.get(index);
						performAction(menuAction);
					}
				}
			});
		}
		else
			bannerRotatorView.addBanner(-1, R.drawable.dynamic_menu_logo, DEFAULT_BANNER_NAME);
		
		bannerRotatorView.start();
	}
	
	/**
	 * Treats the content view's visible rect as the screen size. On tablets the height is width ×
	 * 0.175 in landscape or × 0.234 in portrait, with centre-crop; e.g. 1280×752 gives 224 px. On
	 * phones it is 0.375 × the shorter side, with fit-centre; e.g. 1080×1920 gives 405 px. A
	 * square rect counts as portrait.
	 */
	private void updateBannerSize() {
		BannerRotatorView bannerRotatorView = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);
		ViewGroup.LayoutParams bannerLayout = bannerRotatorView.getLayoutParams();
		
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().findViewById(android.R.id.content).getGlobalVisibleRect(rect);
		
		int screenWidth = rect.width();
		int screenHeight = rect.height();
		
		boolean isLandscape = screenWidth > screenHeight;
		if (DeviceUtils.isTablet()) {
			float bannerRatio = isLandscape ? 0.175f : 0.234f;
			bannerLayout.height = (int) (screenWidth * bannerRatio);
			bannerRotatorView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			bannerLayout.height = (int)(Math.min(screenWidth, screenHeight) * 0.375f);
			bannerRotatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		bannerRotatorView.setOrientation(isLandscape ? DeviceUtils.Orientation.LANDSCAPE : DeviceUtils.Orientation.PORTRAIT);
		bannerRotatorView.setLayoutParams(bannerLayout);
	}
	
	/**
	 * The default style uses no padding. Other styles centre a fixed-width grid of columns ×
	 * (image size + 2 × spacing) and put half the leftover width on each side. For example, 3
	 * columns, a 100 px image and 8 px spacing give a 348 px grid, so a 1000 px recycler gets 326
	 * px on each side. The width is read once, at first layout.
	 */
	private void updateGridPadding() {
		DynamicMenu.LayoutStyle layoutStyle = OrganizationSettings.getDynamicMenu().getLayoutStyle();
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);
		if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT) {
			recyclerView.setPadding(0, 0, 0, 0);
		}
		else {
			int numColumns = getResources().getInteger(R.integer.dynamic_menu_section_item_large_column_count);
			int itemWidth = getResources().getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_image_size) + (2 * getResources().getDimensionPixelOffset(R.dimen.dynamic_menu_section_item_large_spacing));
			int gridWidth = numColumns * itemWidth;
			int recyclerWidth = recyclerView.getWidth();
			int leftRightPadding = (recyclerWidth - gridWidth) / 2;

			recyclerView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		}
	}
	
	/**
	 * The main recycler always gets a fresh adapter holding the sections. In the DEFAULT style the
	 * vertical side list is shown whether or not quick actions exist. In the LARGE style the
	 * horizontal bottom list is shown only when hasQuickActions is true. In every other case both
	 * lists are hidden. The new adapters replace any from earlier rebuilds.
	 */
	private void updateGrids() {
		DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
		DynamicMenu.LayoutStyle layoutStyle = dynamicMenu.getLayoutStyle();
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);
		
		GridAdapter adapter = createAdapter();
		adapter.setSections(dynamicMenu.getSections(), layoutStyle);
		updateGrid(recyclerView, adapter, layoutStyle);

		RecyclerView sideRecyclerView = (RecyclerView) findViewById(R.id.dynamic_menu_quick_actions_side_recycler_view);
		RecyclerView bottomRecyclerView = (RecyclerView) findViewById(R.id.dynamic_menu_quick_actions_bottom_recycler_view);
		if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT) {
			GridAdapter qaAdapter = createAdapter();

			qaAdapter.setQuickActions(dynamicMenu.getQuickActions());
			sideRecyclerView.setVisibility(View.VISIBLE);
			bottomRecyclerView.setVisibility(View.GONE);
			updateGrid(sideRecyclerView, qaAdapter, new LinearLayoutManager(DynamicMenuActivity.this, LinearLayoutManager.VERTICAL, false));
		}
		else if (layoutStyle == DynamicMenu.LayoutStyle.LARGE && dynamicMenu.hasQuickActions()) {
			GridAdapter qaAdapter = createAdapter();

			qaAdapter.setQuickActions(dynamicMenu.getQuickActions());
			sideRecyclerView.setVisibility(View.GONE);
			bottomRecyclerView.setVisibility(View.VISIBLE);
			updateGrid(bottomRecyclerView, qaAdapter, new LinearLayoutManager(DynamicMenuActivity.this, LinearLayoutManager.HORIZONTAL, false));
		}
		else {
			sideRecyclerView.setVisibility(View.GONE);
			bottomRecyclerView.setVisibility(View.GONE);
		}
	}
	/**
	 * The three updateGrid overloads form a chain. A layout style picks the large or normal column
	 * count from resources, a column count builds a GridLayoutManager with a header-spanning
	 * lookup, and this final overload attaches the manager and the adapter.
	 */
	private void updateGrid(RecyclerView recyclerView, GridAdapter adapter, RecyclerView.LayoutManager layoutManager) {
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	private void updateGrid(RecyclerView recyclerView, GridAdapter adapter, DynamicMenu.LayoutStyle layoutStyle) {
		int numColumns = layoutStyle == DynamicMenu.LayoutStyle.LARGE ?
				getResources().getInteger(R.integer.dynamic_menu_section_item_large_column_count) :
				getResources().getInteger(R.integer.dynamic_menu_section_item_column_count);

		updateGrid(recyclerView, adapter, numColumns);
	}

	private void updateGrid(RecyclerView recyclerView, GridAdapter adapter, int numColumns) {
		GridLayoutManager layoutManager = new GridLayoutManager(DynamicMenuActivity.this, numColumns);
		layoutManager.setSpanSizeLookup(new GridSpanLookup(adapter, numColumns));
		updateGrid(recyclerView, adapter, layoutManager);
	}
	/**
	 * Each adapter's clicks go to performAction only when the row's data is a DynamicMenuAction.
	 * Header rows hold String titles and are ignored.
	 */
	private GridAdapter createAdapter() {
		GridAdapter adapter = new GridAdapter(DynamicMenuActivity.this);
		adapter.setOnItemClickListener(new GridAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(GridAdapter adapter, int position) {
				Object item = adapter.getItem(position);
				if (item instanceof DynamicMenuAction)
					performAction((DynamicMenuAction)item);
			}
		});

		return adapter;
	}

	/**
	 * Turns sections or quick actions into a single list of typed rows. The row type is the view
	 * type, so RecyclerView inflates and recycles header, menu-item and quick-action layouts
	 * separately. _layoutStyle, set with the sections, chooses between the large and normal item
	 * layouts.
	 */
	private static class GridAdapter extends RecyclerView.Adapter<GridItemViewHolder> {
		/**
		 * Immutable pair of a type constant and its data. The data is a String title for headers
		 * and a DynamicMenuAction for the other two types.
		 */
		private static class GridItem {
			public static final int TYPE_HEADER = 0;
			public static final int TYPE_MENU_ITEM = 1;
			public static final int TYPE_QUICK_ACTION = 2;

			public final int type;
			public final Object data;

			public GridItem(int type, Object data) {
				this.type = type;
				this.data = data;
			}
		}

		private Context _context;
		private DynamicMenu.LayoutStyle _layoutStyle = DynamicMenu.LayoutStyle.DEFAULT;
		private ArrayList<GridItem> _items = new ArrayList<>();

		public interface OnItemClickListener {
			void onItemClick(GridAdapter adapter, int position);
		}

		private OnItemClickListener _itemClickListener;

		public GridAdapter(Context context) {
			_context = context;
		}

		public void clear() {
			_items.clear();
			notifyDataSetChanged();
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			_itemClickListener = listener;
		}

		/**
		 * A section gets a header row when its title is non-empty, or when rows already exist. So
		 * a leading untitled section has no header, but a later untitled one gets an empty header
		 * that binding hides while it still takes a full row. A header is added even if all of its
		 * section's buttons are then skipped as owned. No change notification is sent; updateGrids
		 * attaches the adapter afterwards.
		 */
		public void setSections(List<DynamicMenuSection> sections, DynamicMenu.LayoutStyle layoutStyle) {
			_layoutStyle = layoutStyle;
			_items.clear();

			for (DynamicMenuSection section : sections) {
				String title = section.getTitle();
				if (_items.size() > 0 || (title != null && title.length() > 0))
					_items.add(new GridItem(GridItem.TYPE_HEADER, section.getTitle()));

				for (DynamicMenuAction button : section.getButtons()) {

					String iapSku = ((DynamicMenuActivity)_context).getUsableSku(button.getHideIfOwnedSku());
					if (BillingManager.manager().isOwned(iapSku))
						continue;
	
					_items.add(new GridItem(GridItem.TYPE_MENU_ITEM, button));
				}
			}
		}

		/**
		 * Quick actions are filtered by ownership the same way but get no header rows. The list is
		 * iterated directly, so it must be non-null.
		 */
		public void setQuickActions(List<DynamicMenuAction> quickActions) {
			_items.clear();

			for (DynamicMenuAction quickAction : quickActions) {
				String iapSku = ((DynamicMenuActivity)_context).getUsableSku(quickAction.getHideIfOwnedSku());
				if (BillingManager.manager().isOwned(iapSku))
					continue;

				_items.add(new GridItem(GridItem.TYPE_QUICK_ACTION, quickAction));
			}
		}

		@Override
		public int getItemCount() {
			return _items.size();
		}

		public Object getItem(int position) {
			return _items.get(position).data;
		}

		@Override
		public int getItemViewType(int position) {
			return _items.get(position).type;
		}

		@Override
		public void onBindViewHolder(GridItemViewHolder cellView, int position) {
			GridItem gridItem = _items.get(position);
			// The bind-time position is stored in the item view's tag. The click listener below
			// reads it back to report which row was tapped.
			cellView.itemView.setTag(position);
			if (gridItem.type == GridItem.TYPE_HEADER) {
				if (cellView.titleTextView != null) {
					if (!TextUtils.isEmpty((String)gridItem.data)) {
						cellView.titleTextView.setText((String) gridItem.data);
						cellView.titleTextView.setVisibility(View.VISIBLE);
						cellView.titleTextView.setContentDescription((String)gridItem.data);
					}
					else
						cellView.titleTextView.setVisibility(View.GONE);
						
					cellView.itemView.setOnClickListener(null);
				}
			}
			else {
				DynamicMenuAction menuAction = (DynamicMenuAction) gridItem.data;
				
				if (gridItem.type == GridItem.TYPE_MENU_ITEM) {
					if (cellView.titleTextView != null) {
						cellView.titleTextView.setText(menuAction.getTitle());
						cellView.titleTextView.setContentDescription(menuAction.getTitle());
					}
					
					if (cellView.detailTextView != null) {
						String description = menuAction.getDescription();
						// For "player" items the detail text shows the current bible's name
						// instead of the configured description, when both the Library and a
						// current bible are available.
						if (menuAction.getAction().equalsIgnoreCase("player")) {
							Library library = Managers.get(Library.class);
							if (library != null) {
								Bible currentBible = library.getCurrentBible();
								if (currentBible != null)
									description = currentBible.getName();
							}
						}
						
						cellView.detailTextView.setText(description);
						cellView.detailTextView.setContentDescription(description);
					}
					
				}

				if (cellView.imageView != null) {					
					String imageURL = menuAction.getImageURL();
					if (imageURL != null) {
						if (imageURL.startsWith("resource://")) {
							Bitmap iconBitmap = BitmapUtils.loadBitmapResource(_context.getResources(), imageURL.replace("resource://", ""));
							cellView.imageView.setImageBitmap(iconBitmap);
						}
						else {
							cellView.imageView.setImageURI(Uri.parse(imageURL), BitmapUtils.createPlaceHolder(_context.getResources(), !TextUtils.isEmpty(menuAction.getTitle()) ? menuAction.getTitle() : ""));
						}
					}
					
					if (menuAction.getTitle() != null) {
						cellView.imageView.setContentDescription(menuAction.getTitle());
					}
					
					// The icon fades from full to half opacity over 2 s and back, in reverse mode.
					// With 3 repeats that is four 2 s legs (fade, return, fade, return), 8 s in
					// all, ending at full opacity. With the repeat flag it pulses without end.
					if (menuAction.isAnimate()) {
						AlphaAnimation blinkAnimation = new AlphaAnimation(1, 0.5f);
						blinkAnimation.setDuration(2000);
						blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
						blinkAnimation.setRepeatCount(menuAction.isAnimateRepeat() ? Animation.INFINITE : 3);
						blinkAnimation.setRepeatMode(Animation.REVERSE);
						cellView.imageView.startAnimation(blinkAnimation);		    
					}
				}
				
				if (menuAction.getDescription() != null) {
					cellView.itemView.setContentDescription(menuAction.getDescription());
				}
				
				// Enabled items are fully opaque and clickable. Disabled ones are dimmed to 25 %
				// with no click listener, and performAction also refuses them, which matters for
				// banners and notifications.
				if (menuAction.getEnabled()) {
					cellView.itemView.setAlpha(1);
					cellView.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleClick((int) v.getTag());
						}
					});
				} else {
					cellView.itemView.setAlpha(0.25f);
					cellView.itemView.setOnClickListener(null);
				}

				// "related_content" items get the resource-count badge. Because this runs after
				// the description was set, the detail text is replaced by the verse name. Other
				// items hide the badge when their layout has one. getAction() is dereferenced, so
				// every action needs an action string.
				if (menuAction.getAction().equalsIgnoreCase("related_content")) {
					setResourcesCount(cellView);
				}
				else if (cellView.badgeView != null)
					cellView.badgeView.setVisibility(View.GONE);
			}
		}

        /**
         * Reads the currently selected verse stored in UserSettings. The badge shows the resource
         * count for that verse and is hidden when the count is zero. The detail line gets the
         * verse's formal name.
         */
        private void setResourcesCount(GridItemViewHolder cellView) {
            if (cellView.badgeView != null) {
                BiblePosition position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
                int count = ResourceManager.manager().getResourceCountPosition(position);
                if (count != 0) {
					cellView.badgeView.setVisibility(View.VISIBLE);
					cellView.badgeView.setText(String.valueOf(count));
                }
                else
					cellView.badgeView.setVisibility(View.GONE);
				
				String locationString = position.toFormalName();
				if (cellView.detailTextView != null) {
					cellView.detailTextView.setText(locationString);
				}
            }
        }

		/**
		 * Header rows use the header layout. Menu items use the large or normal item layout
		 * depending on _layoutStyle. Any other type falls to the quick-action layout.
		 */
		@Override
		public GridItemViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GridItemViewHolder holder;

			if (viewType == GridItem.TYPE_HEADER) {
				View itemView = inflater.inflate(R.layout.dynamic_menu_section_header, view, false);
				holder = new GridItemViewHolder(itemView, viewType);
			}
			else if (viewType == GridItem.TYPE_MENU_ITEM) {
				View itemView = inflater.inflate(_layoutStyle == DynamicMenu.LayoutStyle.LARGE ? R.layout.dynamic_menu_section_item_large : R.layout.dynamic_menu_section_item, view, false);
				holder = new GridItemViewHolder(itemView, viewType);
			}
			else {
				View itemView = inflater.inflate(R.layout.dynamic_menu_quick_action, view, false);
				holder = new GridItemViewHolder(itemView, viewType);
			}

			return holder;
		}

		private void handleClick(int position) {
			if (_itemClickListener != null) {
				_itemClickListener.onItemClick(this, position);
			}
		}
	}

	/**
	 * Makes header rows span all _maxSpan columns, so each header starts its own row, while every
	 * other row takes one column. With 4 columns a header spans 4 and items sit four to a row;
	 * with one column every row spans 1.
	 */
	private static class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
		private GridAdapter _adapter;
		int _maxSpan;

		public GridSpanLookup(GridAdapter adapter, int maxSpan) {
			super();

			_adapter = adapter;
			_maxSpan = maxSpan;
		}

		@Override
		public int getSpanSize(int position) {
			if (_maxSpan > 1 && _adapter.getItemViewType(position) == GridAdapter.GridItem.TYPE_HEADER)
				return _maxSpan;

			return 1;
		}

		public void setMaxSpan(int maxSpan) {
			_maxSpan = maxSpan;
		}
	}

	private static class GridItemViewHolder extends RecyclerView.ViewHolder {
		public TextView titleTextView;
		public TextView detailTextView;
		public FSImageView imageView;
		public TextView badgeView;

		/**
		 * Header holders only look up the title view. Other holders look up four views, and any id
		 * missing from the inflated layout leaves that field null, which the null checks in
		 * binding allow for.
		 */
		public GridItemViewHolder(View view, int viewType) {
			super(view);

			if (viewType == GridAdapter.GridItem.TYPE_HEADER) {
				titleTextView = (TextView)view.findViewById(R.id.dynamic_menu_section_header_text_view);
			}
			else {
				imageView = (FSImageView)view.findViewById(R.id.dynamic_menu_item_image_view);
				titleTextView = (TextView)view.findViewById(R.id.dynamic_menu_item_title_text_view);
				detailTextView = (TextView)view.findViewById(R.id.dynamic_menu_item_description_text_view);
				badgeView = (TextView) view.findViewById(R.id.dynamic_menu_item_resource_count_text_view);
			}
		}
	}

	/**
	 * Shows a two-button alert with the given title. The login button opens LoginActivity; cancel
	 * just dismisses.
	 */
	private void loginRequired(String title) {
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(getString(R.string.login_now_prompt))
			.setPositiveButton(getString(R.string.login_button_title), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(DynamicMenuActivity.this, LoginActivity.class));
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the org picker started by the "change-affiliated-org" action. A
		// successful result hands the picked "orgID" to performChangeOrg.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				String orgName          = data.getStringExtra("name");
				String orgPictureUrl    = data.getStringExtra("smallImageUrl");

				String orgId = data.getStringExtra("orgID");

				performChangeOrg(orgId);
			}
		} else if (requestCode == LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Only the language code is stored, e.g. a Locale for Spanish in Mexico saves
				// "es". The application then restarts so the new preference takes effect.
				Locale language = (Locale) data.getSerializableExtra("selectedLanguage");
				UserSettings.setString("preferredLanguage", language.getLanguage());
				BibleApplication.restart();
			}
		}

	}

	/**
	 * Acts only when logged in and when orgId is non-empty and differs, ignoring case, from the
	 * current organization. A cancelable spinner covers the registration, and it is dismissed on
	 * success, on error, and when registerOrganization throws UserNotLoggedInException.
	 */
	private void performChangeOrg(String orgId) {
		if (LoginManager.manager().isLoggedIn()) {
			if (orgId != null && orgId.length() > 0 && !orgId.equalsIgnoreCase(OrganizationSettings.getOrganizationID())) {
				final ProgressDialog updateOrgProgress = new ProgressDialog(this);
				updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				updateOrgProgress.setMessage(getString(R.string.updating_msg));
				updateOrgProgress.setIndeterminate(true);
				updateOrgProgress.setCancelable(true);
				updateOrgProgress.show();
				
				try {
					LoginManager.manager()
							.registerOrganization(orgId, new ManagerHelper.CallbackWithResult<Boolean>() {

								@Override
								public void onSuccess(Boolean result) {
									updateOrgProgress.dismiss();
								}

								@Override
								public void onError(int errorCode, String message) {
									updateOrgProgress.dismiss();
								}
							});
				} catch (UserNotLoggedInException e) {
					updateOrgProgress.dismiss();
				}
			}
		}
	}

	/**
	 * A disabled action does nothing. An action that needs login while logged out opens
	 * LoginActivity and stops there. A purchase-required action runs as Authenticated when the SKU
	 * is owned locally. Otherwise the server is asked behind a spinner: a non-null RegisteredItem
	 * means Authenticated, and a null result or an error means Failed. Everything else runs with
	 * None.
	 */
	private void performAction(final DynamicMenuAction menuItem){
		if (menuItem.getEnabled()) {
			if (menuItem.isRequiresLogin() && !LoginManager.manager().isLoggedIn()) {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			} else if (menuItem.isPurchaseRequired()) {
				if (BillingManager.manager().isOwned(menuItem.getRequiredSku())) {
					performAction(menuItem, AuthenticationState.Authenticated);

				} else {
					final ProgressDialog updateOrgProgress = new ProgressDialog(this);
					updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					updateOrgProgress.setMessage(getString(R.string.please_wait_msg));
					updateOrgProgress.setIndeterminate(true);
					updateOrgProgress.setCancelable(true);
					updateOrgProgress.show();

					LoginManager.manager().checkItemOwned(menuItem.getRequiredSku(),
						new ManagerHelper.CallbackWithResult<RegisteredItem>() {
							@Override
							public void onSuccess(RegisteredItem result) {
								updateOrgProgress.dismiss();
								if (result != null)
									performAction(menuItem, AuthenticationState.Authenticated);
								else
								    performAction(menuItem, AuthenticationState.Failed);
							}

							@Override
							public void onError(int errorCode, String message) {
								updateOrgProgress.dismiss();
								performAction(menuItem, AuthenticationState.Failed);
							}
						});
				}
			}
			else {
				performAction(menuItem, AuthenticationState.None);
			}
		}
	}

	/**
	 * Chooses which action/value pair of a DynamicMenuAction runs: Authenticated uses the
	 * auth-success pair, Failed uses the auth-fail pair, and None uses the plain action and value.
	 */
	private enum AuthenticationState {
		Authenticated,
		Failed,
		None
	}

	private String getAction(DynamicMenuAction action, AuthenticationState authenticationState) {
		String actionValue = null;

		if (authenticationState == AuthenticationState.Authenticated)
			actionValue = action.getAuthSuccessAction();
		else if (authenticationState == AuthenticationState.Failed)
			actionValue = action.getAuthFailAction();
		else
			actionValue = action.getAction();

		return actionValue;
	}

	private String getActionValue(DynamicMenuAction action, AuthenticationState authenticationState) {
		String actionValue = null;

		if (authenticationState == AuthenticationState.Authenticated)
			actionValue = action.getAuthSuccessValue();
		else if (authenticationState == AuthenticationState.Failed)
			actionValue = action.getAuthFailValue();
		else
			actionValue = action.getValue();

		return actionValue;

	}

	/**
	 * When a URL exchange is required, LoginManager exchanges the action's plain value. The method
	 * then reruns on a copy with the result applied and keeps the same authentication state,
	 * leaving the adapter's original untouched. An exchange error produces no action and no
	 * message.
	 */
	private void performAction(final DynamicMenuAction menuAction, AuthenticationState authenticationState) {
		if (menuAction == null) {
			return;
		}
		
		if (menuAction.isUrlExchangeRequired()) {
			LoginManager.manager().exchangeUrl(menuAction.getUrlExchangeType(), menuAction.getValue(), "", new ManagerHelper.CallbackUIWithResult<String>() {
				@Override
				public void onSuccess(String result) {
					DynamicMenuAction menuActionChanged = new DynamicMenuAction(menuAction);
					menuActionChanged.handelUrlEchanged(result);
					performAction(menuActionChanged, authenticationState);
				}

				@Override
				public void onError(int errorCode, String message) {
				}
			});
			return;
        }
		
		String action = this.getAction(menuAction, authenticationState);
		String style = menuAction.getStyle();
		String actionValue = this.getActionValue(menuAction, authenticationState);
		String fallback = menuAction.getFallback();
		String title = menuAction.getTitle();
		boolean useReadability = menuAction.getUseReadability();

        try {
			// A non-empty tracker tag is preferred. Otherwise LoginManager tracks the chosen
			// action string, and the analytics event uses the plain value as its action. For
			// example, with no tag, action "web" and value "x", "web" is tracked and the "menu"
			// event gets "x".
			LoginManager.manager().track(!TextUtils.isEmpty(menuAction.getTackerTag()) ? menuAction.getTackerTag() : action);
			AnalyticsTracker.Tracker().sendEventWithCategory("menu", !TextUtils.isEmpty(menuAction.getTackerTag()) ? menuAction.getTackerTag() : menuAction.getValue(), null, 0L);
        } catch (Exception ex) {
            // tracking failures must not block the action
        }
		
		// Returns quietly when the selected pair has no action, such as a Failed state whose fail
		// action is null.
		if (action == null)
			return;
		
		// Dispatches on the exact action string. Unknown strings reach default and do nothing.
		switch (action) {
            // An app setting decides whether this action opens the playlists list or the sermons
            // screen, which gets the value as its package id.
            case "sermon-playlists":
                if (AppSettings.getBoolean("sermonsArePlaylists"))
                    showPlaylists();
                else {
					showSermons(actionValue, title);
				}
                break;
			case "change-language":
				showLanguagePicker();
				break;
			case "daily-readings":
				startActivity(new Intent(this, DailyReadingsActivity.class));
				break;
			// A value of "store", in any case, opens PurchaseActivity with the hide-if-owned SKU.
			// Any other value is treated as a package id and mapped to a store id through a
			// freshly loaded PackageData, falling back to the raw value when there is no mapping.
			// A purchase is requested only if that SKU is not already owned. The value must be
			// non-null.
			case "display-purchase-ui":
			{
				BillingManager billingManager = BillingManager.manager();

				if (actionValue.equalsIgnoreCase("store")) {
					Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
					purchaseIntent.putExtra("SKU", menuAction.getHideIfOwnedSku());
					startActivity(purchaseIntent);
				}
				else {
					PackageData packageHelper = new PackageData();
					packageHelper.load(false);

					String sku = packageHelper.getStoreIDFromPackageID(actionValue);
					if (sku == null || sku.length() == 0)
						sku = actionValue;

					if (!billingManager.isOwned(sku)) {
						billingManager.requestPurchase(sku, this);
					}
				}
			}
			break;
			case "facebook":
				performFacebookAction(actionValue);
				break;
			case "twitter":
				performTwitterAction(actionValue);
				break;
			case "audio":
			case "audio-live":
				performAudioAction(menuAction);
				break;
			case "video":
				performVideoAction(menuAction);
				break;
			case "youtube": {
				performYoutubeAction(actionValue);
				break;
			}
			case "change-org":
				if (LoginManager.manager().isLoggedIn()) {
					performChangeOrg(actionValue);
                }
                else
					loginRequired(getString(R.string.login_required_to_change_org_title));
				break;
            case "ask_for_code":
                if (LoginManager.manager().isLoggedIn())
                    performAskForCode(actionValue);
                else
					loginRequired(getString(R.string.login_required_to_enter_code));
                break;
			// Opens the org picker filtered to sub-organizations of the value, e.g. value "42"
			// sends "getsubs:42". Its result comes back in onActivityResult under request code
			// 100.
			case "change-affiliated-org":
				if (LoginManager.manager().isLoggedIn())
					startActivityForResult(new Intent(this, FSLoginOrgPickerActivity.class).putExtra("orgFilter", String.format("getsubs:%s", actionValue)), 100);
				else
					loginRequired(getString(R.string.login_required_to_change_org_title));
				break;
			case "feedback":
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case "help":
				// The help URL comes from app settings rather than the action value and always
				// opens in the in-app web view.
				performWebAction(AppSettings.getString("helpUrl"), getString(R.string.player_menu_help), false);
				break;
			case "nowPlaying":
				showNowPlaying();
				break;
			case "view-resource":
				showResource(actionValue);
				break;
			case "view-playlist":
				// The fallback string is used as a download URL for when the playlist is not
				// stored locally.
				showPlaylist(actionValue, menuAction.getJumpToSection(), fallback);
				break;
			case "jump":
				// VerseUtils turns the action value into a position that BibleActivity receives
				// with the "newPosition" action.
				Intent intent = new Intent(this, BibleActivity.class);
				intent.setAction("newPosition");
				intent.putExtra("positionStart", VerseUtils.getPosition(actionValue));

				startActivity(intent);
				break;
			case "login":
					if(LoginManager.manager().isLoggedIn()) {
					startActivity(new Intent(this, FSAccountDetailsActivity.class));
					} else {
					startActivity(new Intent(this, LoginActivity.class));
					}
				break;
			case "player":
				showPlayer();
				break;
			case "related_content":
				showRelatedResources();
				break;
			case "my_purchases":
				showPurchasedResources();
				break;
			case "related_content_store":
			case "store_catalog":
                // An app setting chooses the on-demand catalogue or the resource store for both
                // store actions.
                if (AppSettings.getBoolean("useOnDemandCatalog"))
                    showOnDemandStore();
                else
					showResourcesStore();
                break;
			case "promo_code":
			case "lh_promo":
                handleActionResourceProviderPromoCodeEntry(actionValue);
				break;
			case "web":
				performWebAction(actionValue, title, false);
				break;
			case "web-external":
				performWebAction(actionValue, title, true);
				break;
			case "feed-news":
			case "feed-news-category":
			case "feed-audio":
			case "feed-audio-category":
			case "feed-video":
			case "feed-video-category":
			case "feed-schedule":
			case "feed-schedule-category":
			case "feed-subcategories":
				// All nine feed actions share one handler. getActionFeedType maps the action
				// string to its FeedType.
				performFeedAction(actionValue, title, style, getActionFeedType(action), useReadability);
				break;
			default:
                break;
		}
	}

	/**
	 * The dialog's title is the action value, and its text field starts empty. Confirming shows a
	 * spinner and redeems the entered code through LoginManager. On success it calls
	 * restorePurchases(true); on error it shows the message in an alert. Without a login the
	 * spinner is simply dismissed.
	 */
	private void performAskForCode(String message) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText("");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(message)
                .setView(view)
                .setPositiveButton("Code Entry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final ProgressDialog updateOrgProgress = new ProgressDialog(DynamicMenuActivity.this);
                        updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        updateOrgProgress.setMessage(getString(R.string.updating_msg));
                        updateOrgProgress.setIndeterminate(true);
                        updateOrgProgress.setCancelable(true);
                        updateOrgProgress.show();

                        String text = editText.getText().toString();
                        try {
                            Managers.get(LoginManager.class).redeemCode(text, new ManagerHelper.CallbackUIWithResult<JSONArray>() {
                                @Override
                                public void onSuccess(JSONArray result) {
                                    updateOrgProgress.dismiss();
									BillingManager.manager().restorePurchases(true);
								}

                                @Override
                                public void onError(int errorCode, String message) {
                                    updateOrgProgress.dismiss();
                                    new AlertDialog.Builder(DynamicMenuActivity.this)
                                            .setTitle("Error processing code")
                                            .setMessage(message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            });
                        } catch (UserNotLoggedInException e) {
                            updateOrgProgress.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // The builder uses create() rather than show() so the dialog window's soft-input mode can
        // be set before the dialog appears, requesting a visible keyboard.
        dialog.getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
	}

	private void showSermons(String packageId, String title) {
		Intent intent = new Intent(this, SermonsActivity.class);
		intent.putExtra("PACKAGE_ID", packageId);
		intent.putExtra("TITLE", title);
		startActivity(intent);
	}

	/**
	 * The value is split on ';'. Two fields mean "pageId;urlName": the app page URI is tried
	 * first, and if startActivity throws, the web profile for urlName opens. Triples mean
	 * "pageId;urlName;label": several triples show a chooser, and the choice reruns as two fields.
	 * For example, "1;a;A;2;b;B" lists "A" and "B", and picking B sends "2;b". An empty value
	 * splits to one field and is logged as invalid.
	 */
	private void performFacebookAction(String value) {
		String[] items = value != null ? value.split(";") : null;
		if (items != null && items.length > 0) {
			if (items.length == 2) {
				try {
					Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://page/%s", items[0])));
					startActivity(facebookAppIntent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://facebook.com/%s", items[1])));
	        		startActivity(intent);
				}
			}
			else if (items.length >= 3 && items.length % 3 == 0) {
				int numberOfProfiles = items.length / 3;
				if (numberOfProfiles > 1) {
					final String[] ids = new String[numberOfProfiles];
					final String[] urlNames = new String[numberOfProfiles];
					String[] profileNames = new String[numberOfProfiles];

					for (int i = 0; i < numberOfProfiles; i++) {
						ids[i] = items[i * 3];
						urlNames[i] = items[(i * 3) + 1];
						profileNames[i] = items[(i * 3) + 2];
					}

					(new AlertDialog.Builder(this))
							.setTitle(R.string.facebook_profile_selection_prompt)
							.setItems(profileNames, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									performFacebookAction(ids[which] + ";" + urlNames[which]);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();
				}
				else {
					// A single triple skips the chooser and reruns with its first two fields.
					performFacebookAction(items[0] + ";" + items[1]);
				}
			}
			else {
				_logger.error("Unable to perform Facebook action: invalid value '" + value + "'.");
			}
		}
		else {
			_logger.error("Unable to perform Facebook action: value missing.");
		}
	}

	/**
	 * A single field is a screen name: the app URI is tried first, with the web profile as the
	 * fallback if startActivity throws. An even count is read as "name;label" pairs. For example,
	 * "a;A;b;B" shows a chooser with "A" and "B", and the chosen name reruns as a single field.
	 * One pair reruns with its name; other odd counts are logged.
	 */
	private void performTwitterAction(String value) {
		String[] items = value != null ? value.split(";") : null;
		if (items != null && items.length > 0) {
			if (items.length == 1) {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("twitter://user?screen_name=%s", value)));
					startActivity(intent);
				}
				catch (Exception e){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", value)));
					startActivity(intent);
				}
			}
			else if (items.length % 2 == 0) {
				int numberOfProfiles = items.length / 2;
				if (numberOfProfiles > 1) {
					final String[] ids = new String[numberOfProfiles];
					String[] profileNames = new String[numberOfProfiles];

					for (int i = 0; i < numberOfProfiles; i++) {
						ids[i] = items[(i * 2)];
						profileNames[i] = items[(i * 2) + 1];
					}

					(new AlertDialog.Builder(this))
							.setTitle(R.string.twitter_profile_selection_prompt)
			                .setItems(profileNames, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
				    			    performTwitterAction(ids[which]);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();
						}
				else {
					performTwitterAction(items[0]);
				}
			}
			else {
				_logger.error("Unable to perform Twitter action: invalid value '" + value + "'.");
			}
		}
		else {
			_logger.error("Unable to perform Twitter action: value missing.");
		}
	}

	/**
	 * Uses the plain value as the video URL. The title also serves as the start-time key.
	 */
	private void performVideoAction(DynamicMenuAction menuAction) {
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("videoURL", menuAction.getValue());
		intent.putExtra("mediaTitle", menuAction.getTitle());
		intent.putExtra("startTimeKey", menuAction.getTitle());
		intent.putExtra("placeHolderURL", menuAction.getPlaceHolderURL());
		intent.putExtra("placeHolderImageURL", menuAction.getPlaceHolderImageURL());

		startActivity(intent);
	}

	private void performAudioAction(DynamicMenuAction menuAction) {
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("audioURL", menuAction.getValue());
		intent.putExtra("mediaTitle", menuAction.getTitle());
		intent.putExtra("startTimeKey", menuAction.getTitle());
		// The player receives liveFeed true only for the "audio-live" action, matched ignoring
		// case.
		intent.putExtra("liveFeed", menuAction.getAction().equalsIgnoreCase("audio-live"));
		intent.putExtra("feedDescription", menuAction.getDescription());
		intent.putExtra("placeHolderURL", menuAction.getPlaceHolderURL());
		intent.putExtra("placeHolderImageURL", menuAction.getPlaceHolderImageURL());

		startActivity(intent);
	}

	private void performYoutubeAction(String value) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + value));
		startActivity(intent);
	}

	/**
	 * Needs network connectivity; otherwise a network-unavailable dialog appears. A single field
	 * is a URL: login details are added to its query parameters, and it opens in an external
	 * viewer or in WebActivity with the given title. An even count is read as "url;name" pairs, so
	 * "u1;Site A;u2;Site B" shows a chooser. The chosen URL reruns with its name as the title, and
	 * one pair reruns directly.
	 */
	private void performWebAction(String value, String title, boolean external) {
		if (NetworkUtils.isConnected()) {
			String[] websiteData = value != null ? value.split(";") : null;
			if (websiteData != null && websiteData.length > 0) {
				if (websiteData.length == 1) {
					String url = LoginManager.manager().addLoginDetailsToUrlParams(value);
					if (external) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        		startActivity(intent);
					}
					else {
						Intent intent = new Intent(this, WebActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("url", url);
						startActivity(intent);
					}
				}
				else if (websiteData.length % 2 == 0) {
					int numberOfWebsites = websiteData.length / 2;
					if (numberOfWebsites > 1) {
						final String[] urls = new String[numberOfWebsites];
						String[] names = new String[numberOfWebsites];

						for (int i = 0; i < numberOfWebsites; i++) {
							urls[i] = websiteData[i * 2];
							names[i] = websiteData[(i * 2) + 1];
						}

						(new AlertDialog.Builder(this))
								.setTitle(R.string.website_selection_prompt)
				                .setItems(names, new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
					    			    performWebAction(urls[which], names[which], external);
									}
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
							}
					else {
						performWebAction(websiteData[0], websiteData[1], external);
					}
				}
				else {
					_logger.error("Unable to perform web action: invalid value '" + value + "'.");
				}
			}
			else {
				_logger.error("Unable to perform web action: value missing.");
			}
		}
		else
			NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_connect_to_org_website));
	}

	private void performFeedAction(String value, String title, String style, FeedType feedType, boolean useReadability) {
		// An UNKNOWN feed type opens nothing, so only action strings listed in getActionFeedType
		// can open ItemsListActivity.
		if (feedType != FeedType.UNKNOWN) {
			Intent intent = new Intent(this, ItemsListActivity.class);
			intent.putExtra("feed", value);
			intent.putExtra("title", title);
			intent.putExtra("type", feedType);
			intent.putExtra("style", style);
			intent.putExtra("readability", useReadability);
			startActivity(intent);
		}
	}

	private void showPlayer() {
		// Reads the saved playback state, default 0. When the always-show-position resource flag
		// is set, any non-zero state adds "exitPlaylist". Otherwise only state 1 is checked, and
		// "exitPlaylist" is added when the saved playlist is missing or hidden.
		int currentPlaybackState = UserSettings.getInt("currentPlaybackState", 0);
		Intent intent = new Intent(this, BibleActivity.class);
		if (this.getResources().getBoolean(R.bool.always_show_current_bible_position)) {
			if (currentPlaybackState != 0)
				intent.setAction("exitPlaylist");
		}
		else {
			if (currentPlaybackState == 1)
			{
				String uuid = UserSettings.getString("currentPlaylist");
				Playlist playlist = Managers.get(UserContentManager.class).getPlaylist(uuid);
				if (playlist == null || playlist.isHidden()) {
					intent.setAction("exitPlaylist");
				}
			}
		}

		startActivity(intent);
	}

	/**
	 * Applies the Gregorian leap-year rule to the current year, for years after 1582: divisible by
	 * 4, except century years that are not divisible by 400.
	 */
	private boolean isLeapYear() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		return year > 1582 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
	}
	
	private void showPlaylists() {
		Intent intent = new Intent(this, PlaylistsActivity.class);
		startActivity(intent);
	}

	private void showPlaylist(String playlistUuid, int section, String downloadUrl) {
		Playlist playlist = Managers.get(UserContentManager.class).getPlaylist(playlistUuid);
		if (playlist != null) {
			// Section -1 picks today's day-of-year as a zero-based index into a 365-day calendar.
			// In leap years, days after day 59 move down by one, so day 60 becomes index 58, the
			// same as day 59, and day 61 becomes index 59, as in a common year. Day 1 becomes
			// index 0; the clamp keeps the result non-negative.
			if (section == -1) {
				Calendar calendar = Calendar.getInstance();
				int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

				if (isLeapYear() && currentDay > 59)
					currentDay--;

				currentDay--;		// adjust to index based
				if (currentDay < 0)
					currentDay = 0;

				section = currentDay;
			}
			Intent intent = new Intent(this, BibleActivity.class);
			intent.setAction("newPlaylist");
			intent.putExtra("playlistUUID", playlistUuid);
			intent.putExtra("playlistSection", section);

			startActivity(intent);
		}
		else if (!TextUtils.isEmpty(downloadUrl)) {
			// When the playlist is not stored locally, a non-empty fallback URL starts a download.
			// With no URL, nothing happens.
			downloadPlaylist(downloadUrl, section);
		}
	}
	
	/**
	 * A worker thread fetches the playlist XML, parses it into a Playlist, clears its filename and
	 * adds it to UserContentManager. On success the main looper dismisses the spinner and calls
	 * showPlaylist again with a null download URL, so a playlist still not found cannot trigger
	 * another download. Any exception leaves success false, and the finally block posts a failure
	 * alert instead.
	 */
	private void downloadPlaylist(String url, final int jumpToSection) {
		getLogger().info("Downloading playlist " + url);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.downloading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				final Playlist playlist;
				boolean success = false;
				try {
					UserContentManager userContentManager = Managers.get(UserContentManager.class);
					URL feedURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) feedURL.openConnection();
					// This NetworkUtils is the fully qualified resourcelib class, not the imported
					// util.NetworkUtils used elsewhere in this activity.
					String xml = com.jalrafen.resourcelib.NetworkUtils.readStringInput(conn);
					playlist = new Playlist(xml);
					playlist.setFilename(null);
					userContentManager.addPlaylist(playlist, false, false);
					success = true;
					
					// The UI work is posted to the main looper because this code runs on the
					// worker thread, and dialogs and activity launches belong on the main thread.
					Handler handler = new Handler(DynamicMenuActivity.this.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
							showPlaylist(playlist.getUUID(), jumpToSection, null);
						}
					});
				} catch (Exception e) {
					getLogger().error("Error downloading playlist", e);
				} finally {
					if (!success) {
						Handler handler = new Handler(DynamicMenuActivity.this.getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();

					            AlertDialog alertDialog = (new AlertDialog.Builder(DynamicMenuActivity.this))
					            		.setTitle(getString(R.string.playlist_download_failed_title))
					            		.setMessage(getString(R.string.playlist_download_failed_message))
					            		.setPositiveButton(getString(R.string.ok), null)
					            		.show();
							}
						});
					}
				}
			}
		}).start();
	}

    private void showRelatedResources() {
        // Reads the verse stored under "currentlySelectedBibleVerse" and opens the resource store
        // filtered to content related to it. showResourcesStore below sends the same position
        // without the filter.
        BiblePosition position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
        Intent intent = new Intent(this, ResourceStoreActivity.class);
        intent.putExtra("biblePosition", position);
        intent.putExtra("showRelatedContentOnly", true);
        startActivity(intent);

    }

    private void showPurchasedResources() {
        Intent intent = new Intent(this, ResourceStoreCategoriesActivity.class);
        startActivity(intent);
    }

    private void showResourcesStore() {
        BiblePosition position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
        Intent intent = new Intent(this, ResourceStoreActivity.class);
        intent.putExtra("biblePosition", position);
        startActivity(intent);
    }

	private void showResource(String value) {
		Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
		// The resource id is lowercased before it is sent, so the value must be non-null.
		intent.putExtra("resourceID", value.toLowerCase());
		startActivity(intent);
	}

	private void showNowPlaying() {
		// When the helper reports its audio type is loaded, the item details screen opens in
		// now-playing mode; otherwise BibleActivity opens.
		if (_audioServiceHelper.isMyAudioTypeLoaded()) {
			Intent resourcePlayerIntent = new Intent(this, ResourceStoreItemDetailsActivity.class);
			resourcePlayerIntent.putExtra("showNowPlaying", true);
			startActivity(resourcePlayerIntent);
		}
		else
			startActivity(new Intent(this, BibleActivity.class));
	}

	private void showOnDemandStore() {
		startActivity(new Intent(this, OnDemandStoreActivity.class));
	}

    private void handleActionResourceProviderPromoCodeEntry(String codeStr) {
        // Promo codes need a login; otherwise a login prompt is shown and the code is not used.
        if (LoginManager.manager().isLoggedIn())
			Managers.get(ResourceManager.class).handlePromoCodeEntry(codeStr, this);
        else
			loginRequired(getString(R.string.login_required_to_access_feature_string));
    }

	/**
	 * Maps feed action strings to FeedType. Any string not listed stays UNKNOWN, which
	 * performFeedAction ignores.
	 */
	private FeedType getActionFeedType(String action) {
		FeedType feedType = FeedType.UNKNOWN;
		switch(action) {
			case "feed-subcategories":
				feedType = FeedType.SUB_CATEGORIES;
				break;
			case "feed-news":
				feedType = FeedType.NEWS;
				break;
			case "feed-news-category":
				feedType = FeedType.NEWS_CATEGORY;
				break;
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
			case "feed-schedule":
				feedType = FeedType.SCHEDULE;
				break;
			case "feed-schedule-category":
				feedType = FeedType.SCHEDULE_CATEGORY;
				break;
		}

		return feedType;
	}
	private void showLanguagePicker() {
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every handled action rebuilds the menu. The org update also reruns the
			// recommended-bible check, since the new org may recommend a different bible. Actions
			// with no case here are ignored.
			switch(intent.getAction()) {
				case "UserOrgUpdatedNotification": {
					updateMenu();
					checkForRecommendedBible();
					break;
				}
				case "resourcesLoaded":
					updateMenu();
					// falls through
				case "playerPositionUpdated":
				case "BillingProductRestoredNotification":
				case "BillingPricesUpdated": {
					updateMenu();
					break;
				}
			}

		}
	}

    @Override
    public void onAudioServiceConnected() {

    }

    @Override
    public void onAudioServiceDisconnected() {

    }

    @Override
    public void onAudioServiceCommand(String command, String title, String description, String subTitle, String albumArt, int duration) {

    }

}
