/*
 * Shows the store details for one resource and keeps that view in step with billing, download and
 * playback state. The resource id and two display flags come from the fragment arguments, and the
 * resource itself is looked up in ResourceManager. load() rebuilds the whole screen from that
 * resource and its BillingManager Product. It runs on start, after a rental sync, after a download
 * and on the IResourceUpdater callbacks. A main-looper Handler polls the ResourceActivityHelper
 * every 250 ms while audio plays, driving the seek bar; startProgressUpdates and
 * stopProgressUpdates switch that loop and the play/pause icon together.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceStoreItemDetailsFragment extends Fragment implements IResourceUpdater
{
  /**
   * Argument keys. The resource id is resolved through ResourceManager. hideBuy makes buy and rent
   * invisible as the last step of load. showNowPlaying makes onRefresh swap the resource for
   * whatever media the helper currently reports.
   */
  public static final String ARGS_RESOURCE_ID = "resourceID";
  public static final String ARGS_HIDE_BUY = "hideBuy";
  public static final String ARGS_SHOW_NOW_PLAYING = "showNowPlaying";

  private Logger _logger;

  /**
   * Created on first use and keyed on the runtime class, so a subclass logs under its own name.
   */
  protected Logger getLogger()
  {
    if(_logger == null) _logger = LoggerFactory.getLogger(getClass());
    return _logger;
  }

  /**
   * Created in onStart and stopped and cleared in onDestroy. Most action handlers check it for
   * null before use.
   */
  private ResourceActivityHelper _helper;
  private boolean _showNowPlaying;
  private ExternalResource _resource;
  private boolean _hidePrice;
  private ImageButton _playButton;
  private ImageButton _rentButton;
  private SeekBar _seekBar;
  private boolean _audioReady;

  /**
   * Message code for the self-reposting seek bar refresh loop.
   */
  private final int MSG_UPDATE = 101;

  /**
   * Each MSG_UPDATE refreshes the seek bar, then re-posts itself 250 ms later. The loop only ends
   * when stopProgressUpdates removes the pending message.
   */
  private final Handler _updateHandler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message msg)
    {
      if(msg.what == MSG_UPDATE)
      {
        doUpdate();
        sendEmptyMessageDelayed(MSG_UPDATE, 250);
      }
    }
  };

  /**
   * Inflated without attaching; the container only supplies layout parameters.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View ret = inflater.inflate(R.layout.fragment_resource_store_item_details, container, false);

    return ret;
  }

  /**
   * Arguments are read here, before onStart calls load. With no arguments, _resource stays null
   * and load hides the scroll view.
   */
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    if(args != null)
    {
      String resID = args.getString(ARGS_RESOURCE_ID);
      _resource = Managers.get(ResourceManager.class).getResourceFromId(resID);
      _hidePrice = args.getBoolean(ARGS_HIDE_BUY, false);
      _showNowPlaying = args.getBoolean(ARGS_SHOW_NOW_PLAYING, false);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // One helper is kept per fragment instance and restarted on each start; it is only stopped in
    // onDestroy.
    if (_helper == null) _helper = new ResourceActivityHelper(this, getContext());
    if(_helper != null) _helper.start();

    // Draws first from locally known billing data; the ownership check below may redraw once the
    // server answers.
    load();

    // Only rentable resources ask the login service for the server-side rental record.
    if(_resource != null && _resource.isRentable())
      LoginManager.manager().checkItemOwned(_resource.getId(), new ManagerHelper.CallbackUIWithResult<RegisteredItem>()
      {
        @Override
        public void onSuccess(RegisteredItem item)
        {
          // The answer arrives asynchronously, so it is dropped if the activity is finishing or
          // the fragment is detached.
          if(item != null && getActivity() != null && ! getActivity().isFinishing() && ! isDetached() &&  _resource.isRentable())
          {
            Product p = BillingManager.manager().getItem(_resource.getRentalSku());
            if(p != null)
            {
              boolean changed = false;

              // Each timestamp keeps the later of the local and server values. For example, a
              // local rentalStartedMS of 0 and a server value of 5000 gives 5000. The product is
              // saved and the screen reloaded only when at least one value advanced.
              if(p.getRentalDateMS() < item.rentedDateMS)
              {
                p.setRentalDateMS(item.rentedDateMS);
                changed = true;
              }
              if(p.getRentalStartedMS() < item.rentalStartedMS)
              {
                p.setRentalStartedMS(item.rentalStartedMS);
                changed = true;
              }
              if(changed)
              {
                BillingManager.manager().savePurchaseInfo(p);
                load();
              }
            }
          }
        }

        @Override
        public void onError(int code, String message)
        {
          // Failures are ignored; the screen keeps showing the local billing data.
          return;
        }
      });
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Removes any pending refresh message so doUpdate does not run against a destroyed fragment.
    stopProgressUpdates();

    if(_helper != null)
    {
      _helper.stop();
      _helper = null;
    }
  }

  /**
   * Does nothing while the activity is absent or finishing, or before the view exists. Progress
   * updates are stopped first; showSeekBar restarts them if this resource is still playing.
   */
  private void load()
  {
    if(getActivity() != null && ! getActivity().isFinishing())
    {
      stopProgressUpdates();
      View root = getView();
      if(root != null)
      {
        // Kept in fields because the refresh handler and play toggle use them outside this method.
        _playButton = (ImageButton) getView().findViewById(R.id.resource_details_play_button);
        _seekBar = (SeekBar) getView().findViewById(R.id.resource_details_seekbar);

        if(_resource != null)
        {
          BillingManager bmgr = Managers.get(BillingManager.class);
          ResourceManager rmgr = Managers.get(ResourceManager.class);

          root.findViewById(R.id.resource_details_scroll_view).setVisibility(View.VISIBLE);

          TextView titleView = root.findViewById(R.id.resource_details_title_text_view);
          titleView.setText(_resource.getName());
          titleView = root.findViewById(R.id.resource_media_type_title);
          titleView.setText(_resource.getResourceType());
          // Matched case-sensitively, while the other type checks in this class ignore case.
          if(_resource.getResourceType().equals("Series"))
          {
            // hide other fields
            root.findViewById(R.id.resource_details_info_container).setVisibility(View.GONE);
            // The episode label is taken from the type of the first sub-resource, e.g. "Video"
            // gives "Video Episodes". It keeps the layout text if that id is unknown.
            if(_resource.getSubResources().size() > 0)
            {
              ExternalResource sr = rmgr.getResourceFromId(_resource.getSubResources().get(0));
              titleView = root.findViewById(R.id.resource_details_episodes_list_label);
              if(sr != null) titleView.setText(String.format("%s Episodes", sr.getResourceType()));
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewGroup container = root.findViewById(R.id.resource_details_episodes_list_container);
            // Cleared first so repeated loads do not stack duplicate episode rows.
            container.removeAllViews();

            View subView;
            for(String rid : _resource.getSubResources())
            {
              ExternalResource resource = rmgr.getResourceFromId(rid);
              Product p = bmgr.getItem(rid);
              // Ids with no known resource are skipped. The Product is looked up by the same id
              // and may be null.
              if(resource == null) continue;
              subView = inflater.inflate(R.layout.resource_store_series_episode_layout, container, false);

              FSImageView imageView = subView.findViewById(R.id.resource_details_image_view);
              // Episode rows prefer the small thumbnail, while the main image further down prefers
              // the large one. Both fall back to the app icon.
              String thumbnail = TextUtils.isEmpty(resource.getSmallThumbnailUrl()) ? resource.getLargeThumbnailUrl() : resource.getSmallThumbnailUrl();
              if(! TextUtils.isEmpty(thumbnail))
                imageView.setImageURL(thumbnail);
              else
                imageView.setImageResource(R.drawable.ic_app);

              TextView subTitle = subView.findViewById(R.id.resource_details_title_text_view);
              if(subTitle != null) subTitle.setText(resource.getName());

              TextView price = subView.findViewById(R.id.resource_details_price_text_view);
              // Owned, free, or in an unexpired rental shows "rented" or "owned". Otherwise a
              // rental price of "$1.99" with a purchase price of "$4.99" gives "$1.99/$4.99", and
              // a missing rental price shows only the purchase price. With no Product and not
              // free, the layout text stays.
              if((p != null && p.isOwned()) || resource.isFree() || (p != null && p.isRented() && ! p.isRentalExpired()))
              {
                if(p != null && p.isRented())
                  price.setText(R.string.rented);
                else
                  price.setText(R.string.owned);
              }
              else if(p != null)
              {
                String priceText = p.getRentalPrice();
                if(! TextUtils.isEmpty(priceText))
                {
                  if(! TextUtils.isEmpty(p.getPurchasePrice()))
                    priceText = priceText.concat("/").concat(p.getPurchasePrice());
                }
                else
                  priceText = p.getPurchasePrice();
                price.setText(priceText);
              }

              // Opens a separate details activity for the episode rather than replacing this
              // fragment's content.
              subView.setOnClickListener(v -> showResource(resource));

              container.addView(subView);
            }
          }
          else
          {
            root.findViewById(R.id.resource_details_episodes_container).setVisibility(View.GONE);

            TextView textView = root.findViewById(R.id.resource_details_author_text_view);
            textView.setText(_resource.getAuthor());

            textView = root.findViewById(R.id.resource_details_date_text_view);
            textView.setText(formatDateFromResource(_resource.getReleaseDate()));

            // With no content the size is 0, which formats to an empty string and makes the field
            // invisible while keeping its space.
            int size = (_resource.getContent() != null) ? _resource.getContent().getSize() : 0;
            String sizeText = formatSizeFromResource(size);
            textView = root.findViewById(R.id.resource_details_size_text_view);
            if(sizeText != null && sizeText.length() > 0)
              textView.setText(sizeText);
            else
              textView.setVisibility(View.INVISIBLE);

            String length = formatLengthFromResource((_resource.getContent() != null) ? _resource.getContent().getLength() : null);
            textView = root.findViewById(R.id.resource_details_length_text_view);
            if(length != null && length.length() > 0)
              textView.setText(length);
            else
              textView.setVisibility(View.INVISIBLE);

            textView = root.findViewById(R.id.resource_details_related_text_view);
            try
            {
              // Semicolon separators become commas, then a dangling colon before a comma is
              // dropped. For example, "John 3:;Acts 2" becomes "John 3:, Acts 2" and then "John 3,
              // Acts 2". Any exception, such as missing locations, leaves the layout text
              // unchanged.
              String bl = _resource.getBibleLocations().replace(";", ", ");
              bl = bl.replace(":,", ",");
              textView.setText(bl);
            }
            catch(Exception e)
            {}
          }
          TextView descView = root.findViewById(R.id.resource_details_description_text_view);
          descView.setText(_resource.getDescription());

          FSImageView banner = root.findViewById(R.id.resource_details_banner_image_view);
          // The banner appears only when its download link is a web URL.
          if(_resource.getBanner() != null && NetworkUtils.isWebUrl(_resource.getBanner().getDownloadLink()))
          {
            banner.setVisibility(View.VISIBLE);
            banner.setImageURL(_resource.getBanner().getDownloadLink());
          }
          else
            banner.setVisibility(View.GONE);

          FSImageView imageView = root.findViewById(R.id.resource_details_image_view);
          String thumbnail = TextUtils.isEmpty(_resource.getLargeThumbnailUrl()) ? _resource.getSmallThumbnailUrl() : _resource.getLargeThumbnailUrl();
          if(! TextUtils.isEmpty(thumbnail))
            imageView.setImageURL(thumbnail);
          else
            imageView.setImageResource(R.drawable.ic_app);

          Product product = bmgr.getItem(_resource);

          Button buy = root.findViewById(R.id.resource_details_buy_button);
          Button rent = root.findViewById(R.id.resource_details_rent_button);

          buy.setOnClickListener(v -> performBuyRent(_resource, false));
          rent.setOnClickListener(v -> performBuyRent(_resource, true));

          // owned ends true for a free non-purchasable resource, or for a Product that is free or
          // owned.
          boolean owned = false;
          if(_resource.isPurchaseable())
          {
            // Each button appears only if its price text exists. Without any price, both are
            // hidden but keep their space, and a price refresh is requested.
            if(product != null && ! product.isFree() && ! product.isOwned())
            {
              if(! TextUtils.isEmpty(product.getPurchasePrice())) buy.setVisibility(View.VISIBLE);
              else buy.setVisibility(View.GONE);

              if(! TextUtils.isEmpty(product.getRentalPrice())) rent.setVisibility(View.VISIBLE);
              else rent.setVisibility(View.GONE);

              if(product.hasPrice())
              {
                if(product.isRentable() && ! TextUtils.isEmpty(product.getRentalPrice()))
                {
                  rent.setText(getString(R.string.rent_for, "", product.getRentalPrice()));
                  // For a compilation, the rent button stays invisible unless at least one
                  // included item's rental has expired.
                  if(product.getIncludedItems().size() > 0)  // compilation
                  {
                    rent.setVisibility(View.INVISIBLE);  // keep layout space
                    for(String sku : product.getIncludedItems())
                    {
                      Product p = bmgr.getItem(sku);
                      if(p != null && p.isRentalExpired())
                      {
                        rent.setVisibility(View.VISIBLE);
                        break;
                      }
                    }
                  }
                }
                if(! TextUtils.isEmpty(product.getPurchasePrice()))
                  buy.setText(getString(R.string.buy_for, "", product.getPurchasePrice()));
              }
              else
              {
                buy.setVisibility(View.INVISIBLE);
                rent.setVisibility(View.INVISIBLE);
                Managers.get(BillingManager.class).refreshPrices(false);
              }
            }
            else
            {
              buy.setVisibility(View.GONE);
              rent.setVisibility(View.GONE);
            }
          }
          else
          {
            buy.setVisibility(View.GONE);
            rent.setVisibility(View.GONE);

            owned = _resource.isFree();
          }
          // A resource already marked owned here is free, so the Product check is skipped.
          if(product != null && ! owned)  // already known to be free if owned
          {
            owned = product.isFree() || product.isOwned();
          }

          View rentalInfo = root.findViewById(R.id.resource_details_rental_info_container);
          TextView ri = root.findViewById(R.id.resource_details_rental_info);
          // A rental not yet started shows a start-by date; a started rental shows its finish
          // date. For a compilation with 5 items and 2 expired, the text reads "2 expired
          // episodes.  3 still available to watch."; if all 5 expired, it shows the generic
          // per-episode terms. A non-rentable product hides the whole container.
          if(product != null && product.isRentable())
          {
            ri.setVisibility(View.VISIBLE);
            if(product.isRented())
            {
              if(product.getRentalStartedMS() == 0)
                ri.setText(getString(R.string.rent_start_by, product.getRentalWatchByDate(), product.getRentalWatchPeriodHours()));
              else
                ri.setText(getString(R.string.rent_finish_by, product.getRentalStartedFinishDate()));
            }
            else if(product.getIncludedItems().size() > 0)  // compilation
            {
              int expired = getExpiredSubitemCount(product);
              if(expired == product.getIncludedItems().size())
              {
                ri.setText(String.format("All episodes included.  For each episode: %s", getString(R.string.rent_start_within, product.getRentalPeriodDays(), product.getRentalWatchPeriodHours())));
              }
              else
                ri.setText(String.format(Locale.getDefault(), "%d expired episodes.  %d still available to watch.", expired, (product.getIncludedItems().size() - expired)));
            }
            else
              ri.setText(getString(R.string.rent_start_within, product.getRentalPeriodDays(), product.getRentalWatchPeriodHours()));
          }
          else
            rentalInfo.setVisibility(View.GONE);

          // for preview and download, may have links with no actual content
          ExternalResource.ContentLink content = _resource.getContent();
          ExternalResource.ContentLink p = _resource.getPreview();

          Button viewButton = root.findViewById(R.id.resource_details_preview_button);
          viewButton.setOnClickListener(v -> performPreview(_resource));
          // Preview is offered only while a preview link exists and the full content is present
          // but not downloaded.
          if(p != null && content != null && ! content.isDownloaded())
            viewButton.setVisibility(View.VISIBLE);
          else
            viewButton.setVisibility(View.GONE);

          Button downloadButton = root.findViewById(R.id.resource_details_download_button);
          // Download needs a download link and ownership, and is hidden once the content is
          // already downloaded.
          if(content == null || TextUtils.isEmpty(content.getDownloadLink()))
            downloadButton.setVisibility(View.GONE);
          else
          {
            downloadButton.setOnClickListener(v -> performDownload(_resource));
            if(owned && ! content.isDownloaded())
              downloadButton.setVisibility(View.VISIBLE);
            else
              downloadButton.setVisibility(View.GONE);
          }

          Button openButton = root.findViewById(R.id.resource_details_open_button);
          openButton.setOnClickListener(v -> performOpen(_resource, product));
          // Open needs ownership or a rental, content that is downloaded or has a streaming link,
          // and a Website, Video or eBook type. Rentals and videos relabel it "Stream"; other
          // cases keep the layout label.
          if((owned || (product != null && product.isRented())) && content != null && (content.isDownloaded() || content.getStreamingLink().length() > 0) &&
              (_resource.getResourceType().equalsIgnoreCase("Website") ||
                  _resource.getResourceType().equalsIgnoreCase("Video") ||
                  _resource.getResourceType().equalsIgnoreCase("eBook")))
          {
            if((product != null && product.isRented()) || _resource.getResourceType().equalsIgnoreCase("Video"))
            {
              openButton.setText(R.string.stream);
            }
            openButton.setVisibility(View.VISIBLE);
          }
          else
            openButton.setVisibility(View.GONE);

          Button deleteButton = root.findViewById(R.id.resource_details_delete_button);
          deleteButton.setOnClickListener(v -> performDelete(_resource));

          // Delete appears only for downloaded content. The seek bar also needs ownership and an
          // Audio or Video type.
          if(content != null && content.isDownloaded())
          {
            deleteButton.setVisibility(View.VISIBLE);
            if(owned &&
                (_resource.getResourceType().equalsIgnoreCase("Audio") ||
                    _resource.getResourceType().equalsIgnoreCase("Video")))
            {
              showSeekBar(true);
            }
            else
              showSeekBar(false);
          }
          else
          {
            deleteButton.setVisibility(View.GONE);
            showSeekBar(false);
          }

          // These final overrides run after the per-case logic: a rental hides rent, ownership
          // hides buy, and hidePrice below hides both last of all.
          if(product != null && product.isRented())
            rent.setVisibility(View.GONE);

          if(owned)
            buy.setVisibility(View.GONE);

          // Toggles on the helper's playing state for this resource. The progress start and stop
          // calls also swap the button icon.
          _playButton.setOnClickListener(v -> {
            if(_helper.isPlaying(_resource))
            {
              _helper.stopAudio(_resource);
              stopProgressUpdates();
            }
            else
            {
              _helper.playAudio(_resource);
              startProgressUpdates();
            }
          });

          // A user drag seeks the media. Any progress change, including the poller's setProgress,
          // rewrites the position label.
          _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
              if(_helper != null)
              {
                if(fromUser) _helper.setMediaCurrentPosition(progress);
              }
              if(getView() != null)
              {
                TextView pv = (TextView) getView().findViewById(R.id.resource_details_seekbar_current_position);
                if(pv != null) pv.setText(formatPositionString(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
              return;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
              return;
            }
          });

          if(_hidePrice)
          {
            buy.setVisibility(View.INVISIBLE);
            rent.setVisibility(View.INVISIBLE);
          }
        }
        else
          root.findViewById(R.id.resource_details_scroll_view).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Counts the included SKUs whose rental has expired; SKUs with no known Product are not counted.
   */
  private int getExpiredSubitemCount(Product product)
  {
    BillingManager bm = BillingManager.manager();
    int ret = 0;

    for(String sku : product.getIncludedItems())
    {
      Product p = bm.getItem(sku);
      if(p != null && p.isRentalExpired()) ret = ret + 1;
    }
    return ret;
  }

  private void showResource(ExternalResource res)
  {
    Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
    intent.putExtra(ResourceStoreItemDetailsFragment.ARGS_RESOURCE_ID, res.getId());
    startActivity(intent);
  }

  /**
   * Treats the value as milliseconds. For example, 3725000 gives 3725 s, which is 1 hour, 2
   * minutes and 5 seconds, shown as "1:02:05".
   */
  private String formatPositionString(int millisecondsPosition)
  {
    int seconds = millisecondsPosition / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds % 3600) / 60;
    seconds = seconds % 60;

    return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
  }

  private void showSeekBar(boolean show)
  {
    // Uses getView() without a null check, so it relies on load having already confirmed the view
    // exists.
    View sb = getView().findViewById(R.id.resource_details_seekbar_group);
    if(show)
    {
      if(_helper != null && _helper.isPlaying(_resource))
        startProgressUpdates();
      sb.setVisibility(View.VISIBLE);
    }
    else
    {
      sb.setVisibility(View.GONE);
      stopProgressUpdates();
    }
  }

  /**
   * Pulls the duration and position from the helper on each tick; the position label reads the
   * same values as milliseconds.
   */
  private void doUpdate()
  {
    if(_helper != null)
    {
      _seekBar.setMax(_helper.getMediaDuration());
      _seekBar.setProgress(_helper.getMediaCurrentPosition());
    }
  }

  private void startProgressUpdates()
  {
    if(_playButton != null)
      _playButton.setImageResource(R.drawable.ic_resource_pause);
    // The first tick is posted immediately; later ticks are re-posted by the handler.
    _updateHandler.sendEmptyMessage(MSG_UPDATE);
  }

  private void stopProgressUpdates()
  {
    if(_playButton != null)
      _playButton.setImageResource(R.drawable.ic_resource_play);
    _updateHandler.removeMessages(MSG_UPDATE);
  }


  /**
   * Stops any helper audio first, then dispatches by type. Types other than Audio and Video launch
   * nothing but still send the analytics event.
   */
  private void performPreview(ExternalResource resource)
  {
    ExternalResource.ContentLink p = resource.getPreview();
    if(p != null)
    {
      _helper.stopAudio();
      if(resource.getResourceType().equalsIgnoreCase("Audio"))
        performAudioPreview(resource);
      else if(resource.getResourceType().equalsIgnoreCase("Video"))
        performVideoPreview(resource);

      AnalyticsTracker.Tracker().sendEventWithCategory("media", "preview", resource.getName(), 0L);
    }
  }

  private void performAudioPreview(ExternalResource resource)
  {
    // The preview is handed to the player as a MediaItem under the "mediaItem" extra.
    MediaItem item = new MediaItem();
    item.setType(MediaItem.MediaType.AUDIO);
    item.setURL(resource.getPreview().getDownloadLink());
    if(resource.getArtwork() != null)
      item.setImageURL(resource.getArtwork().getDownloadLink());
    item.setName(resource.getName());
    item.setSummary(resource.getDescription());

    Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
    intent.putExtra("mediaItem", item);
    startActivity(intent);
  }

  private void performVideoPreview(ExternalResource resource)
  {
    Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);

    // preview and content download via download link or streaming link (if empty)
    String url = resource.getPreview().getDownloadLink();
    if(url == null || url.length() == 0)
      url = resource.getPreview().getStreamingLink();
    if(url != null && url.length() > 0)
    {
      intent.putExtra("videoURL", url);
      intent.putExtra("mediaTitle", resource.getName());
      if(resource.getArtwork() != null)
      {
        intent.putExtra("placeHolderImageURL", resource.getArtwork().getDownloadLink());
        intent.putExtra("placeHolderURL", resource.getArtwork().getDownloadLink());
      }
      startActivity(intent);
    }
  }

  private void performBuyRent(ExternalResource resource, boolean rent)
  {
    BillingManager bmgr = Managers.get(BillingManager.class);
    // The Product is looked up again at click time. Nothing is requested if it is missing, owned
    // or free; otherwise the rental or purchase SKU is requested.
    Product product = bmgr.getItem(resource);
    if(product != null && ! product.isOwned() && ! product.isFree())
      bmgr.requestPurchase(rent ? product.getRentalSku() : product.getPurchaseSku(), getContext());
  }

  private void performDownload(ExternalResource resource)
  {
    // Download, open and delete below all delegate to the helper with the host activity, and are
    // ignored once the helper is cleared.
    if(_helper != null)
      _helper.downloadResource(resource, getActivity());
  }

  private void performOpen(ExternalResource resource, Product product)
  {
    if(_helper != null)
      _helper.openContent(resource, product, getActivity());
  }

  private void performDelete(ExternalResource resource)
  {
    if(_helper != null)
      _helper.deleteResource(resource, getActivity());
  }

  /**
   * Null or empty input gives "". A "yyyy-MM-dd" value is reformatted as full month name, day and
   * year in the user's preferred locale. Text that fails to parse is returned unchanged.
   */
  private String formatDateFromResource(String rdate)
  {
    String ret = "";

    if(rdate != null && rdate.length() > 0)
    try
    {
      SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd", UserSettings.getPreferredLocale());
      SimpleDateFormat destFormat = new SimpleDateFormat("MMMM dd, yyyy", UserSettings.getPreferredLocale());

      Date date = srcFormat.parse(rdate);

      ret = destFormat.format(date);
    }
    catch(ParseException e)
    {
      ret = rdate;
    }

    return ret;
  }

  /**
   * For Audio and Video, three colon parts are read as hours and minutes with seconds ignored; any
   * other count reads only the first part as minutes. For example, "1:05:30" gives 1 hour and 5
   * minutes, "45:10" gives 45 minutes, and "0:00:30" gives "". eBooks format the raw length as a
   * page count. Parse errors are logged and give "".
   */
  private String formatLengthFromResource(String rlength)
  {
    try
    {
      if(rlength != null && rlength.length() > 0)
      {
        if(_resource.getResourceType().equalsIgnoreCase("Audio") ||
            _resource.getResourceType().equalsIgnoreCase("Video"))
        {
          StringBuilder ret = new StringBuilder();
          String[] parts = rlength.trim().split(":");
          int hours = 0;
          int minutes = 0;

          if(parts.length == 3)
          {
            hours = Integer.parseInt(parts[0]);
            minutes = Integer.parseInt(parts[1]);
          }
          else
          {
            minutes = Integer.parseInt(parts[0]);
          }

          // A zero part is omitted, and the space is added only when both parts are present;
          // exactly one hour uses the singular word.
          if(hours != 0)
            ret.append(String.format(Locale.getDefault(), "%d %s", hours, (hours > 1) ? getString(R.string.hours_string) : getString(R.string.hour_string)));
          if(hours != 0 && minutes != 0)
            ret.append(" ");
          if(minutes != 0)
            ret.append(String.format(getString(R.string.minutes_format_string), minutes));

          return ret.toString();
        }
        else if(_resource.getResourceType().equalsIgnoreCase("eBook"))
        {
          return String.format(getString(R.string.page_count_format_string), _resource.getContent().getLength());
        }
      }
    }
    catch(Exception e)
    {
      getLogger().error("Error formatting resource length : " + e.getMessage());
    }

    return "";
  }

  private String formatSizeFromResource(int size)
  {
    String ret = "";

    if(size > 0)
    {
      // Bytes are converted to MB, switching to GB at 1024 MB. For example, 5242880 gives "5.0 MB"
      // and 2147483647 gives "2.0 GB".
      double dsize = (double) size / (1024.0 * 1024.0);  // MB
      if(dsize < 1024.0) ret = String.format(Locale.US, "%1.1f MB", dsize);
      else ret = String.format(Locale.US, "%1.1f GB", dsize / 1024.0);
    }

    return ret;
  }

  @Override
  public void onLoad()
  {
    // Now-playing mode follows the helper's current media; otherwise the fixed resource is
    // redrawn.
    if(_showNowPlaying)
      onRefresh();
    else
      load();
  }

  @Override
  public void onRefresh()
  {
    // In now-playing mode, a missing media id or ResourceManager leaves the screen as it is.
    if(_showNowPlaying && _helper != null)
    {
      String mediaID = _helper.getMediaId();
      ResourceManager rman = Managers.get(ResourceManager.class);
      if(mediaID != null && rman != null)
      {
        _resource = rman.getResourceFromId(mediaID);
        load();
      }
    }
    else
      load();
  }

  @Override
  public void onResourceDownloadError(ExternalResource resource, int errorCode, String message)
  {
    // Download errors are ignored; the screen is not redrawn.
    return;
  }

  @Override
  public void onResourceDownloaded(ExternalResource resource)
  {
    // Redrawn so the download, preview, open and delete buttons reflect the downloaded state.
    load();
  }

  @Override
  public void onAudioServiceConnected()
  {
    // The helper's playing state may be available only now, so the screen is redrawn the same way
    // as onLoad.
    if(_showNowPlaying)
      onRefresh();
    else
      load();
  }

  @Override
  public void onAudioCommand(String command, String commandArg, String resourceId, String mediaId)
  {
    // Any audio command may change what is playing or its state, so the now-playing lookup and
    // redraw are repeated.
    onRefresh();
  }
}
