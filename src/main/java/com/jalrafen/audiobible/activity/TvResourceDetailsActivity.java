/*
 * Shows a TV details screen for one resource looked up by the id extra, with actions to play,
 * stream, preview, download, delete, rent or buy it, and a row of episodes when it is a series.
 * loadResource rebuilds every row and action from the current billing product and content state,
 * and it runs on create, on resume and on each updater callback, so the screen follows purchases
 * and downloads. The helper is started in onCreate and onResume and stopped in onPause and
 * onDestroy. Action clicks go through onActionClicked to billing, the helper or playResource, and
 * episode clicks open another instance of this activity. Each load ends with checkRentalStatus,
 * which may merge server rental times into the local product and load again.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.fragment.TVResourceDetailsFragment;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TvResourceDetailsActivity extends TvActivity implements IResourceUpdater, BaseOnItemViewClickedListener, OnActionClickedListener {

	/**
	 * Intent extra key for the resource id; when the extra is absent or the id resolves to no
	 * resource, onCreate finishes the activity.
	 */
	public static final String RESOURCE_ID = "id";

	/**
	 * Ids given to the leanback Actions built in loadResource and matched in onActionClicked, so
	 * each value must stay distinct.
	 */
	private static final int RESOURCE_ACTION_PLAY = 0;
	private static final int RESOURCE_ACTION_STREAM = 1;
	private static final int RESOURCE_ACTION_READ = 2;
	private static final int RESOURCE_ACTION_PREVIEW = 3;
	private static final int RESOURCE_ACTION_DELETE = 4;
	private static final int RESOURCE_ACTION_DOWNLOAD = 5;
	private static final int RESOURCE_ACTION_RENT = 6;
	private static final int RESOURCE_ACTION_BUY = 7;

	/**
	 * Created only when a resource was found; set to null in onDestroy.
	 */
	private ResourceActivityHelper _helper;
	private ExternalResource _resource;
	/**
	 * Created and attached on the first load only; later loads reuse it and just swap its adapter.
	 */
	private TVResourceDetailsFragment _detailsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tv_browse);
		
		if (getIntent().hasExtra(RESOURCE_ID))
		{
			String resourceId = getIntent().getStringExtra(RESOURCE_ID);
			ResourceManager resourceManager = Managers.get(ResourceManager.class);
			_resource = resourceManager.getResourceFromId(resourceId);
		}
		
		// Covers both a missing extra and an id the ResourceManager does not know.
		if(_resource == null)
		{
			finish();
		}
		else
		{
			_helper = new ResourceActivityHelper(this, this);
			_helper.start();

			setGAScreenName(String.format("Media Details: %s", _resource.getName()));

			loadResource();
		}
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
	protected void onPause() {
		super.onPause();

		// The helper stays stopped while paused; onResume starts it again and reloads, because
		// ownership or download state may have changed while the screen was away.
		_helper.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		_helper.start();

		loadResource();
	}

	@Override
	public void onLoad() {
		// Updater callbacks rebuild the whole screen rather than patching single actions.
		loadResource();
	}

	@Override
	public void onRefresh() {
		loadResource();
	}

	@Override
	public void onResourceDownloaded(ExternalResource resource) {
		loadResource();
	}

	@Override
	public void onResourceDownloadError(ExternalResource resource, int error, String errorMessage) {
	}

	@Override
	public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
		// Only ExternalResource items, which are the episodes of the series row, open a new
		// details screen stacked on this one.
		if (item instanceof ExternalResource)
		{
			ExternalResource resource = (ExternalResource) item;
			Intent intent = new Intent(this, TvResourceDetailsActivity.class);
			intent.putExtra(TvResourceDetailsActivity.RESOURCE_ID, resource.getId());
			startActivity(intent);
		}
	}

	@Override
	public void onActionClicked(Action action) {
		// Action ids are longs, so they are cast to int to match the constants; STREAM and PLAY
		// share one path because playResource picks between a local file and a streaming link on
		// its own.
		switch ((int)action.getId())
		{
			case RESOURCE_ACTION_STREAM:
			case RESOURCE_ACTION_PLAY: {
				playResource(false);
				break;
			}

			case RESOURCE_ACTION_PREVIEW: {
				playResource(true);
				break;
			}

			case RESOURCE_ACTION_BUY: {
				// Buy and rent use the same purchase request and differ only in the SKU passed.
				Managers.get(BillingManager.class).requestPurchase(_resource.getPurchaseSku(), this);
				break;
			}

			case RESOURCE_ACTION_RENT: {
				Managers.get(BillingManager.class).requestPurchase(_resource.getRentalSku(), this);
				break;
			}

			case RESOURCE_ACTION_DOWNLOAD: {
				_helper.downloadResource(_resource, this);
				break;
			}

			case RESOURCE_ACTION_DELETE: {
				_helper.deleteResource(_resource, this);
				break;
			}
		}
	}

	/**
	 * For a rentable resource, asks the login server for its owned record and moves the local
	 * rental and rental-start times forward only when the server's value is later, e.g. local 0
	 * and server 1000 becomes 1000, while local 2000 stays 2000. On any change it saves the
	 * product and reloads; that reload calls this again, finds equal values and stops.
	 */
	private void checkRentalStatus()
	{
		if (_resource != null && _resource.isRentable()) {
			LoginManager.manager().checkItemOwned(_resource.getId(), new ManagerHelper.CallbackUIWithResult<RegisteredItem>() {
				@Override
				public void onSuccess(RegisteredItem result) {
					// The resource is checked again because this callback arrives after the
					// request and the product may be missing by then.
					if (result != null && _resource.isRentable()) {
						Product resourceProduct = BillingManager.manager().getItem(_resource.getRentalSku());
						if (resourceProduct != null) {
							boolean changed = false;
							if (resourceProduct.getRentalDateMS() < result.rentedDateMS) {
								resourceProduct.setRentalDateMS(result.rentedDateMS);
								changed = true;
							}

							if (resourceProduct.getRentalStartedMS() < result.rentalStartedMS) {
								resourceProduct.setRentalStartedMS(result.rentalStartedMS);
								changed = true;
							}

							if (changed) {
								BillingManager.manager().savePurchaseInfo(resourceProduct);

								loadResource();
							}
						}
					}
				}

				@Override
				public void onError(int nErrorCode, String strMessage) {

				}
			});
		}
	}

	/**
	 * Builds a MediaItem from the resource's metadata and picks its URL. A preview prefers the
	 * preview's streaming link over its download link. Full play prefers a downloaded local file,
	 * then a streaming URL fetched asynchronously from the ResourceManager. With neither, nothing
	 * starts. The item type is VIDEO only when the resource type equals "video" ignoring case.
	 */
	private void playResource(boolean preview) {
		final BillingManager billingManager = Managers.get(BillingManager.class);
		final Product product = billingManager.getItem(_resource);

		final MediaItem mediaItem = new MediaItem();
		if (_resource.getResourceType().equalsIgnoreCase("video"))
			mediaItem.setType(MediaItem.MediaType.VIDEO);
		else
			mediaItem.setType(MediaItem.MediaType.AUDIO);
		mediaItem.setName(_resource.getName());
		mediaItem.setSummary(_resource.getDescription());
		mediaItem.setImageURL(_resource.getArtwork().getDownloadLink());
		if (preview)
		{
			if (!_resource.getPreview().getStreamingLink().isEmpty())
				mediaItem.setURL(_resource.getPreview().getStreamingLink());
			else
				mediaItem.setURL(_resource.getPreview().getDownloadLink());

			playResource(mediaItem);

			AnalyticsTracker.Tracker().sendEventWithCategory("media", "preview", _resource.getName(), 0L);
		}
		else
		{
			if (_resource.getContent().isDownloaded()) {
				mediaItem.setURL("file:///" + _resource.getContent().getLocalFilePath());

				playResource(mediaItem);

				AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", _resource.getName(), 0L);
			}
			else if (!_resource.getContent().getStreamingLink().isEmpty()) {
				ResourceManager resourceManager = ResourceManager.manager();
				resourceManager.getStreamingLink(product, _resource, new ManagerHelper.CallbackUIWithResult<String>() {
					@Override
					public void onSuccess(String strURL) {
						mediaItem.setURL(strURL);
						playResource(mediaItem);

						AnalyticsTracker.Tracker().sendEventWithCategory("media", "stream", _resource.getName(), 0L);
					}

					@Override
					public void onError(int nErrorCode, String strMessage) {
						// When the streaming URL cannot be fetched, playback is still started with
						// an empty URL.
						mediaItem.setURL("");
						playResource(mediaItem);
					}
				});
			}
		}
	}

	/**
	 * Chooses the player by an exact-case match on "Video". The rental SKU goes to the video
	 * player only while the product is rented, and the resource id is passed as the start-time
	 * key.
	 */
	private void playResource(MediaItem item) {
		Intent intent;
		BillingManager billingManager = BillingManager.manager();
		Product product = billingManager.getItem(_resource);

		if (_resource.getResourceType().equals("Video")) {
			intent = new Intent(this, TvVideoPlaybackActivity.class);
			if (product.isRented())
				intent.putExtra("rentalId", product.getRentalSku());
		} else {
			intent = new Intent(this, TvAudioPlaybackActivity.class);
		}

		intent.putExtra("startTimeKey", _resource.getId());
		intent.putExtra("mediaItem", item);
		startActivity(intent);
	}

	/**
	 * Counts included sub-products whose rental has expired; ids with no known product are
	 * skipped, e.g. three included ids with one unknown and one expired give 1.
	 */
	private int getExpiredSubitemCount(Product item) {
		BillingManager billingManager = BillingManager.manager();

		int nCount = 0;
		for (String subItemID : item.getIncludedItems()) {
			Product subItem = billingManager.getItem(subItemID);
			if (subItem != null) {
				if (subItem.isRentalExpired()) nCount += 1;
			}
		}
		return nCount;
	}

	/**
	 * Builds a fresh DetailsOverviewRow and actions on every call, so nothing from an earlier load
	 * is kept except the fragment.
	 */
	private void loadResource() {
		final BillingManager billingManager = Managers.get(BillingManager.class);
		final ResourceManager resourceManager = Managers.get(ResourceManager.class);

		final Product product = billingManager.getItem(_resource);
		final DetailsOverviewRow detailsRow = new DetailsOverviewRow(_resource);

		String largeThumbnailUrl;
		// The large thumbnail falls back to the small one; when both are empty the placeholder
		// drawable is set directly.
		if (!TextUtils.isEmpty(_resource.getLargeThumbnailUrl())) {
			largeThumbnailUrl = _resource.getLargeThumbnailUrl();
		} else {
			largeThumbnailUrl = _resource.getSmallThumbnailUrl();
		}

		if (!TextUtils.isEmpty(largeThumbnailUrl)) {
			final DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
			// Glide loads asynchronously and sets the row image when it is ready, and
			// onLoadCleared puts the placeholder back.
			Glide.with(this).load(largeThumbnailUrl)
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.placeholder(R.drawable.ic_tv_thumbnail_placeholder)
					.transition(DrawableTransitionOptions.withCrossFade(factory))
					.into(new CustomTarget<Drawable>() {
						@Override
						public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
							detailsRow.setImageDrawable(resource);
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder) {
							detailsRow.setImageDrawable(placeholder);
						}
					});
		} else {
			detailsRow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tv_thumbnail_placeholder));
		}

		final ExternalResource.ContentLink content = _resource.getContent();
		final ExternalResource.ContentLink preview = _resource.getPreview();

		final ArrayObjectAdapter actions = new ArrayObjectAdapter();
		// With no billing product, no actions adapter is set and the row shows no buttons.
		if (product != null) {
			final boolean purchaseable = _resource.isPurchaseable();

			// Usable means free, owned, or rented with the rental not yet expired.
			final boolean available = (product.isFree() || product.isOwned() || (product.isRented() && !product.isRentalExpired()));
			final boolean streaming = (content != null) && (content.getStreamingLink().length() > 0);
			final boolean downloaded = (content != null) && (content.isDownloaded());
			final String resourceType = _resource.getResourceType();

			// Setup play/stream
			if (available && (downloaded || streaming)) {
				if (_resource.getResourceType().equalsIgnoreCase("eBook")) {
					actions.add(new Action(RESOURCE_ACTION_READ, getString(R.string.read_string)));
				} else if (product.isRented()) {
					if (!product.isRentalExpired() && streaming) {
						actions.add(new Action(RESOURCE_ACTION_STREAM, String.format("Stream %s", resourceType)));
					}
				} else if (streaming) {
					actions.add(new Action(RESOURCE_ACTION_STREAM, String.format("Stream %s", resourceType)));
				} else {
					actions.add(new Action(RESOURCE_ACTION_PLAY, getString(R.string.play_string)));
				}

				if (downloaded) {
					actions.add(new Action(RESOURCE_ACTION_DELETE, getString(R.string.delete)));
				}
			}

			// Setup preview.
			if (!available && !_resource.getResourceType().equalsIgnoreCase("eBook") && (preview != null)) {
				actions.add(new Action(RESOURCE_ACTION_PREVIEW, getString(R.string.preview)));
			}

			// Setup download.
			if (available && !downloaded && ((content != null) && (content.getDownloadLink().length() > 0))) {
				actions.add(new Action(RESOURCE_ACTION_DOWNLOAD, getString(R.string.download)));
			} else {
				// Setup rent.
				if (!product.isOwned() && !product.isRented() && product.isRentable() && (product.getRentalPrice().length() > 0) &&
						((product.getIncludedItems().size() == 0) || (getExpiredSubitemCount(product) > 0))) {
					actions.add(new Action(RESOURCE_ACTION_RENT, getString(R.string.rent_for, resourceType, product.getRentalPrice())));
				}

				// Setup buy.
				if ((!product.isOwned() || product.isRented()) && purchaseable && (product.getPurchasePrice().length() > 0)) {
					actions.add(new Action(RESOURCE_ACTION_BUY, getString(R.string.buy_for, resourceType, product.getPurchasePrice())));
				}
			}

			detailsRow.setActionsAdapter(actions);
		}

		final FullWidthDetailsOverviewRowPresenter detailsPresenter =
				new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
		detailsPresenter.setOnActionClickedListener(this);
		// The details row opens in its small state.
		detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_SMALL);

		ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
		classPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);

		ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(classPresenterSelector);
		rowsAdapter.add(detailsRow);

		// List episodes for series
		if (_resource.getResourceType().equals("Series")) {
			HeaderItem header = new HeaderItem(getString(R.string.resource_store_episodes));
			ArrayObjectAdapter episodes = new ArrayObjectAdapter(new TvItemPresenter(2, false));
			Object item;

			for (String subResourceId : _resource.getSubResources()) {
				item = resourceManager.getResourceFromId(subResourceId);
				if (item != null) {
					episodes.add(item);
				}
			}

			rowsAdapter.add(new ListRow(header, episodes));

			classPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
		}

		// The fragment is added to the container once; replacing it on each reload would rebuild
		// its view.
		if (_detailsFragment == null) {
			_detailsFragment = new TVResourceDetailsFragment();
			_detailsFragment.setOnItemViewClickedListener(this);

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, _detailsFragment)
					.commit();
		}

		_detailsFragment.setAdapter(rowsAdapter);

		// Runs after every build, which is what lets checkRentalStatus trigger one further reload
		// when the server holds newer rental times.
		checkRentalStatus();
	}

	private String getReleaseDate() {
		String releaseDate = _resource.getReleaseDate();
		if ((releaseDate != null) && (releaseDate.length() > 0)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat sdfNew = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
			try {
				Date date = sdf.parse(releaseDate);
				releaseDate = sdfNew.format(date);
			} catch (Exception ignored) {
			}
		} else {
			releaseDate = "";
		}

		return releaseDate;
	}

	private String getLength() {
		String length = _resource.getContent().getLength();
		if ((length != null) && (length.length() > 0)) {
			length = length.trim();
			if (_resource.getResourceType().equalsIgnoreCase("Audio")) {
				StringBuilder builder = new StringBuilder();
				String[] parts = length.split(":");

				int minutes;
				int hours = 0;

				if (parts.length == 3) {
					hours = Integer.parseInt(parts[0]);
					minutes = Integer.parseInt(parts[1]);
				} else {
					minutes = Integer.parseInt(parts[0]);
				}

				if (hours != 0) {
					builder.append(String.format(Locale.getDefault(), "%d %s", hours,
							getString(hours > 1 ? R.string.hours_string : R.string.hour_string)));
				}

				if ((hours != 0) && (minutes != 0)) {
					builder.append(" ");
				}

				if (minutes != 0) {
					builder.append(String.format(getString(R.string.minutes_format_string), minutes));
				}

				length = builder.toString();
			} else if (_resource.getResourceType().equalsIgnoreCase("eBook")) {
				length = String.format(getString(R.string.page_count_format_string), _resource.getContent().getLength());
			} else {
				length = "";
			}
		} else {
			length = "";
		}
		return length;
	}

	private String getSize() {
		String size;
		int sizeInt = _resource.getContent().getSize();
		if (_resource.getResourceType().equals("Audio") && (sizeInt > 0)) {
			double dSize = sizeInt / (1024 * 1024.0);
			if (dSize < 1024) {
				size = String.format(Locale.US, "%1.1f MB", dSize);
			} else {
				dSize = dSize / 1024;
				size = String.format(Locale.US, "%1.1f GB", dSize);
			}
		} else {
			size = "";
		}
		return size;
	}

	/**
	 * Fills the title and body from the bound resource and, for rentable items, a subtitle
	 * describing rental state. Billing data comes from the activity's _resource, which the
	 * overview row also binds. A rented item shows a start-by text (watch-by date and watch hours)
	 * until the rental starts, then a finish-by date. A non-owned item with included items shows
	 * general rental terms when all of them have expired, or otherwise counts, e.g. five included
	 * with two expired give "2 expired episodes. 3 still available to watch."
	 */
	private class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
		@Override
		protected void onBindDescription(@NonNull ViewHolder viewHolder, @NonNull Object item) {
			ExternalResource resource = (ExternalResource) item;

			viewHolder.getTitle().setText(resource.getName());
			viewHolder.getBody().setText(resource.getDescription());

			if (resource.isRentable()) {
				Product item1 = Managers.get(BillingManager.class).getItem(_resource);
				if (item1.isRented()) {
					if (item1.getRentalStartedMS() == 0) {
						viewHolder.getSubtitle().setText(getString(R.string.rent_start_by, item1.getRentalWatchByDate(), item1.getRentalWatchPeriodHours()));
					} else {
						viewHolder.getSubtitle().setText(getString(R.string.rent_finish_by, item1.getRentalStartedFinishDate()));
					}
				} else if (!item1.isOwned()) {
					if (item1.getIncludedItems().size() > 0) {
						int nExpired = getExpiredSubitemCount(item1);
						String titleText;
						if (nExpired == item1.getIncludedItems().size()) {
							titleText = String.format("Included with rental or purchase. Rentals: %s", getString(R.string.rent_start_within, item1.getRentalPeriodDays(), item1.getRentalWatchPeriodHours()));
						} else {
							titleText = String.format(Locale.US, "%d expired episodes. %d still available to watch.", nExpired, item1.getIncludedItems().size() - nExpired);
						}
						viewHolder.getSubtitle().setText(titleText);
					} else if (!item1.isOwned() && (item1.getRentalPrice().length() > 0)) {
						viewHolder.getSubtitle().setText(getString(R.string.rent_start_within, item1.getRentalPeriodDays(), item1.getRentalWatchPeriodHours()));
					} else {
						viewHolder.getSubtitle().setText("Included with rental or purchase of series.");
					}
				}
			}
		}
	}

	/**
	 * Audio commands and the audio service connection have no effect on this screen.
	 */
	@Override
	public void onAudioCommand( String strCommandDisplay, String strResourceTitle, String strAudioTitle, String strResourceID ) {}

	@Override
	public void onAudioServiceConnected() {}
}
