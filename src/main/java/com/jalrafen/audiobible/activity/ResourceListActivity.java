/*
 * Shows a card list of external resources picked by an intent filter (category, type, author,
 * Bible position or other), optionally narrowed to owned or rented items, and routes each card's
 * buttons to buying, downloading, playing, opening, deleting or showing details. onCreate copies
 * the intent extras into fields and then calls load, which builds a new ResourceAdapter and wires
 * its three click listeners back to activity code. The ResourceActivityHelper is created in
 * onCreate, started in onStart, and stopped and cleared in onDestroy. onResume and audio commands
 * only redraw the existing rows, while onLoad rebuilds the whole list. The adapter reads the
 * activity's hide-prices flag and helper directly while binding rows.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceListActivity extends CardListActivity implements IResourceUpdater
{
  /**
   * Created lazily on the first getLogger call, using the runtime class so that a subclass logs
   * under its own name.
   */
  private Logger _logger;

  protected Logger getLogger()
  {
    if (_logger == null)
      _logger = LoggerFactory.getLogger(getClass());

    return _logger;
  }

  /**
   * Intent extra keys that callers use to configure this screen.
   */
  public static final String TITLE = "title";
  public static final String SUBTITLE = "subtitle";
  public static final String MSG = "message";
  public static final String RESOURCE_FILTER = "resourceFilter";
  public static final String RESOURCE_FILTER_TYPE = "resourceFilterType";
  public static final String SHOW_ONLY_PURCHASED = "showPurchasedOnly";
  public static final String HIDE_PRICES = "hidePricesAndRegisterSelection";
  public static final String SKU = "sku";

  private String _resourceFilter;
  private String _resourceFilterType;
  private boolean _showPurchasedOnly;
  private boolean _bHidePricesAndRegisterSelection;
  private ResourceActivityHelper _helper;
  private String _title;
  private String _sku;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // If the base onCreate has already started finishing the activity, nothing is set up and
    // _helper stays null, which onStart and onDestroy tolerate.
    if (!isFinishing())
    {
      showFab(false);

      _helper = new ResourceActivityHelper(this, this);

      Intent intent = getIntent();
      _resourceFilterType = intent.getStringExtra(RESOURCE_FILTER_TYPE);

      // Missing or empty extras fall back to type "category" and filter "all", so a bare intent
      // lists every resource.
      if ((_resourceFilterType == null) || (_resourceFilterType.length() == 0))
        _resourceFilterType = "category";

      _resourceFilter = intent.getStringExtra(RESOURCE_FILTER);

      if ((_resourceFilter == null) || (_resourceFilter.length() == 0))
        _resourceFilter = "all";

      _showPurchasedOnly = intent.getBooleanExtra(SHOW_ONLY_PURCHASED, false);
      _sku = intent.getStringExtra(SKU);
      _bHidePricesAndRegisterSelection = intent.getBooleanExtra(HIDE_PRICES, false);
      _title = intent.getStringExtra(TITLE);

      String subtitle = intent.getStringExtra(SUBTITLE);

      // One left-to-right pass collapses double newlines, so "A\n\nB" becomes "A\nB", but "\n\n\n"
      // only shrinks to "\n\n".
      if (subtitle != null)
        subtitle = subtitle.replace("\n\n", "\n");

      setSubtitle(subtitle);

      String msg = intent.getStringExtra(MSG);

      // A non-empty message is shown once as an alert titled with the title extra; the OK button
      // only dismisses it.
      if ((msg != null) && (msg.length() > 0))
        new AlertDialog.Builder(this)
            .setTitle(_title)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.ok), null)
            .show();

      // Runs last because load reads every field set above.
      load();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The helper is null when onCreate skipped setup.
    if (_helper != null)
      _helper.start();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Stopped and cleared so that later callbacks that check _helper for null do nothing.
    if (_helper != null)
    {
      _helper.stop();
      _helper = null;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Each resume redraws the rows, so download, purchase and playback changes made on other
    // screens show up without reloading the list.
    onRefresh();
  }

  @Override
  public void onRefresh()
  {
    refreshItems();
  }

  @Override
  public void onResourceDownloaded(ExternalResource resource)
  {
    // After a download completes, the details screen for that resource opens; only the id is
    // passed, not the hideBuy flag the details listener adds.
    Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
    intent.putExtra("resourceID", resource.getId());
    startActivity(intent);
  }

  @Override
  public void onResourceDownloadError(ExternalResource resource, int errorID, String errorText)
  {
  }

  @Override
  public void onAudioCommand(String state, String uri, String query, String title)
  {
    // Rebinding refreshes the Play/Stop labels, which depend on the helper's playing state.
    refreshItems();
  }

  @Override
  public void onAudioServiceConnected()
  {
  }

  /**
   * _adapter is null until load has run.
   */
  private void refreshItems()
  {
    if (_adapter != null)
      _adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoad()
  {
    load();
  }

  private ResourceAdapter _adapter;

  private void load()
  {
    // A new adapter is built on every load; the sku extra marks which card gets the highlight
    // indicator.
    _adapter = new ResourceAdapter(this, _sku);

    ExternalResource[] resources = null;
    ResourceManager resourceManager = Managers.get(ResourceManager.class);

    // The type is lowercased, so "Category" and "category" pick the same branch.
    switch (_resourceFilterType.toLowerCase())
    {
    case "category":
      if (_resourceFilter.equalsIgnoreCase("all"))
      {
        resources = resourceManager.getAllResources();
        // In every branch that sets a title, a non-null title extra wins over the computed one;
        // the "other" branch sets no title.
        setTitle((_title == null) ? getString(R.string.related_content_string) : _title);
      }
      else
      {
        resources = resourceManager.getResourcesForCategory(_resourceFilter);
        setTitle((_title == null) ? _resourceFilter : _title);
      }

      break;
    case "type":
      resources = resourceManager.getResourcesForType(_resourceFilter);
      setTitle((_title == null) ? _resourceFilter : _title);

      break;
    case "author":
      resources = resourceManager.getResourcesForAuthor(_resourceFilter);
      setTitle((_title == null) ? _resourceFilter : _title);

      break;
    case "position":
      Library library = Managers.get(Library.class);
      Bible bible = library.getCurrentBible();
      // The filter is a dot-separated position string. Chapter and verse are zero-based, so
      // chapter 2, verse 15 gives the title "Name 3:16"; Locale.US keeps the digits ASCII.
      BiblePosition position = BiblePosition.fromDotString(_resourceFilter);

      resources = resourceManager.getResourcesForPosition(position);
      String bookName = bible.getBook(position).getName();

      String title = String.format(Locale.US, "%s %d:%d", bookName, position.chapter + 1, position.verse + 1);
      setTitle((_title == null) ? title : _title);

      break;
    case "other":
      resources = resourceManager.getResourcesForFilter(_resourceFilter);

      break;
    // An unknown type leaves resources null, so the block below is skipped and the new adapter is
    // never passed to setAdapter.
    default:
      ;
    }

    if (resources != null)
    {
      BillingManager billingManager = Managers.get(BillingManager.class);
      List<ExternalResource> filteredResources = new ArrayList<>();

      for (ExternalResource resource : resources)
      {
        // In purchased-only mode a resource passes only if it is purchasable, or free and
        // downloaded, and the billing manager also returns a Product that is owned, rented and
        // unexpired, or the resource is free and downloaded. Because the null check on the Product
        // comes first, a free downloaded resource with no Product is dropped.
        if (_showPurchasedOnly)
        {
          boolean isDownloaded = resource.getContent().isDownloaded();

          if (resource.isPurchaseable() || (resource.isFree() && isDownloaded))
          {
            Product item = billingManager.getItem(resource);

            if (item != null)
            {
              if (item.isOwned() || (item.isRented() && !item.isExpired()) || (resource.isFree() && isDownloaded))
                filteredResources.add(resource);
            }
          }
        }
        else
          filteredResources.add(resource);
      }

      // The listeners get the tapped resource; the activity ignores viewId and rowPosition.
      _adapter.setItems(filteredResources);
      _adapter.setOnItemActionClickListener((int viewId, int rowPosition, ExternalResource item) -> performAction(item));
      _adapter.setOnItemDeleteClickListener((int viewId, int rowPosition, ExternalResource item) ->
      {
        if (_helper != null)
          _helper.deleteResource(item, ResourceListActivity.this);
      });
      _adapter.setOnItemDetailsClickListener((int viewId, int rowPosition, ExternalResource item) ->
      {
        Intent intent = new Intent(ResourceListActivity.this, ResourceStoreItemDetailsActivity.class);
        // hideBuy carries the hide-prices mode over to the details screen.
        intent.putExtra("hideBuy", _bHidePricesAndRegisterSelection);
        intent.putExtra("resourceID", item.getId());
        startActivity(intent);
      });
      setAdapter(_adapter);
    }
  }

  /**
   * Decides what the card's action button does. In hide-prices mode it asks for confirmation. On
   * yes it reports the promo selection to ResourceManager, opens the details screen and finishes
   * this activity, so it leaves the back stack.
   */
  private void performAction(final ExternalResource item)
  {
    if (_bHidePricesAndRegisterSelection)
    {
      new AlertDialog.Builder(this)
          .setTitle(R.string.continue_with_selected_item)
          .setMessage(String.format(getString(R.string.continue_with_selection_msg_string), item.getName()))
          .setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) ->
          {
            Managers.get(ResourceManager.class).handlePromoItemSelected(item, ResourceListActivity.this);
            Intent intent = new Intent(ResourceListActivity.this, ResourceStoreItemDetailsActivity.class);
            intent.putExtra("resourceID", item.getId());
            startActivity(intent);
            ResourceListActivity.this.finish();
          })
          .setNegativeButton(getString(R.string.cancel), null)
          .show();

      return;
    }

    // Otherwise: an unowned, non-free Product starts a purchase with its purchase SKU. Downloaded
    // content is opened, or stopped if it is audio that is playing, with a null Product passed
    // through when billing has none. Content not yet downloaded is downloaded.
    BillingManager billingManager = Managers.get(BillingManager.class);
    Product billingItem = billingManager.getItem(item);

    if ((billingItem != null) && !billingItem.isOwned() && !billingItem.isFree())
    {
      billingManager.requestPurchase(billingItem.getPurchaseSku(), ResourceListActivity.this);
    }
    else if (item.getContent().isDownloaded())
    {
      if (_helper != null)
      {
        // Playing audio is stopped instead of reopened, which matches the Stop label set in
        // onBindViewHolder.
        if (item.getResourceType().equalsIgnoreCase("Audio") && _helper.isPlaying(item))
          _helper.stopAudio(item);
        else
          _helper.openContent(item, billingItem, ResourceListActivity.this);
      }
    }
    else
      _helper.downloadResource(item, ResourceListActivity.this);
  }

  private void openContent(ExternalResource item)
  {
    switch (item.getResourceType())
    {
    case "eBook":
      break;
    case "Audio":
      break;
    }
  }

  /**
   * Binds one card per resource. It keeps the activity to read its hide-prices flag and helper,
   * and maps clicks back to resources through view tags.
   */
  private static class ResourceAdapter extends AnimatedRecyclerViewAdapter<ExternalResource, ResourceViewHolder>
  {
    private final ResourceListActivity _activity;
    private final LayoutInflater _inflater;
    private final String _defaultSKU;
    private OnItemClickListener _itemActionClickListener;
    private OnItemClickListener _itemDetailsClickListener;
    private OnItemClickListener _itemDeleteClickListener;

    public ResourceAdapter(ResourceListActivity context, String defaultSKU)
    {
      super(context);

      _activity = context;
      _defaultSKU = defaultSKU;
      _inflater = LayoutInflater.from(context);
    }

    public void setOnItemActionClickListener(OnItemClickListener listener)
    {
      _itemActionClickListener = listener;
    }

    public void setOnItemDetailsClickListener(OnItemClickListener listener)
    {
      _itemDetailsClickListener = listener;
    }

    public void setOnItemDeleteClickListener(OnItemClickListener listener)
    {
      _itemDeleteClickListener = listener;
    }

    @Override
    public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      // Listeners are made once per holder and read the resource from the clicked view's tag,
      // which onBindViewHolder sets. A recycled holder therefore reports the resource it currently
      // shows, and indexOf gives that resource's position in the adapter's items.
      View view = _inflater.inflate(R.layout.card_resource_item, parent, false);
      ResourceViewHolder viewHolder = new ResourceViewHolder(view);
      View.OnClickListener actionClick = (View clickedView) ->
      {
        // The listener field is read at click time, so setters called after the holder was created
        // still take effect.
        if (_itemActionClickListener != null)
        {
          ExternalResource resource = (ExternalResource) clickedView.getTag();
          _itemActionClickListener.onItemClick(clickedView.getId(), indexOf(resource), resource);
        }
      };

      viewHolder.actionButton.setOnClickListener(actionClick);

      View.OnClickListener detailsClick = (View clickedView) ->
      {
        if (_itemDetailsClickListener != null)
        {
          ExternalResource resource = (ExternalResource) clickedView.getTag();
          _itemDetailsClickListener.onItemClick(clickedView.getId(), indexOf(resource), resource);
        }
      };

      // Tapping the card body and tapping the details button both go to the details listener.
      viewHolder.itemView.setOnClickListener(detailsClick);
      viewHolder.detailsButton.setOnClickListener(detailsClick);

      View.OnClickListener deleteClick = (View clickedView) ->
      {
        if (_itemDeleteClickListener != null)
        {
          ExternalResource resource = (ExternalResource) clickedView.getTag();
          _itemDeleteClickListener.onItemClick(clickedView.getId(), indexOf(resource), resource);
        }
      };

      viewHolder.deleteButton.setOnClickListener(deleteClick);

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ResourceViewHolder viewHolder, int rowPosition)
    {
      ExternalResource resource = getItem(rowPosition);
      BillingManager billingManager = Managers.get(BillingManager.class);
      Product item = billingManager.getItem(resource);

      // Everything is made visible first because holders are recycled and the branches below only
      // hide parts.
      viewHolder.priceTextView.setVisibility(View.VISIBLE);
      viewHolder.actionButton.setVisibility(View.VISIBLE);
      viewHolder.itemHighlightIndicator.setVisibility(View.VISIBLE);

      viewHolder.titleTextView.setText(resource.getName());
      viewHolder.descriptionView.setText(resource.getDescription());
      viewHolder.authorView.setText(resource.getAuthor());

      // Precedence: hide-prices mode shows "Select" with no price. Free or owned items get a
      // type-specific action. A known purchasable Product shows its price and "Buy now". Anything
      // else hides both the price and the button.
      if (_activity._bHidePricesAndRegisterSelection)
      {
        viewHolder.priceTextView.setVisibility(View.INVISIBLE);
        viewHolder.actionButton.setText(getContext().getString(R.string.select));
      }
      else if (resource.isFree() || ((item != null) && (item.isFree() || item.isOwned())))
      {
        viewHolder.priceTextView.setVisibility(View.INVISIBLE);

        // Downloaded audio shows Stop or Play depending on the helper, a downloaded eBook shows
        // Read, undownloaded ones show Download, a website shows Open, and any other type hides
        // the button. Types are compared ignoring case.
        if (resource.getResourceType().equalsIgnoreCase("Audio") || resource.getResourceType().equalsIgnoreCase("eBook"))
        {
          if (resource.getContent().isDownloaded())
          {
            if (resource.getResourceType().equalsIgnoreCase("Audio") || resource.getResourceType().equalsIgnoreCase("Video"))
              viewHolder.actionButton.setText((_activity._helper.isPlaying(resource)) ? getContext().getString(R.string.stop) : getContext().getString(R.string.play_string));
            else
              viewHolder.actionButton.setText(getContext().getString(R.string.read_string));
          }
          else
            viewHolder.actionButton.setText(getContext().getString(R.string.download));
        }
        else if (resource.getResourceType().equalsIgnoreCase("Website"))
          viewHolder.actionButton.setText(getContext().getString(R.string.open_string));
        else
          viewHolder.actionButton.setVisibility(View.INVISIBLE);
      }
      else if (item != null)
      {
        if (resource.isPurchaseable())
        {
          viewHolder.priceTextView.setText(item.getPurchasePrice());
          viewHolder.actionButton.setText(getContext().getString(R.string.purchase_buy_now));
        }
        else
        {
          viewHolder.priceTextView.setVisibility(View.INVISIBLE);
          viewHolder.actionButton.setVisibility(View.INVISIBLE);
        }
      }
      else
      {
        viewHolder.priceTextView.setVisibility(View.INVISIBLE);
        viewHolder.actionButton.setVisibility(View.INVISIBLE);
      }

      // The highlight is shown only when the sku extra is non-empty and equals this resource's
      // purchase SKU, ignoring case.
      if (TextUtils.isEmpty(_defaultSKU) || !resource.getPurchaseSku().equalsIgnoreCase(_defaultSKU))
        viewHolder.itemHighlightIndicator.setVisibility(View.INVISIBLE);
      else
        viewHolder.itemHighlightIndicator.setVisibility(View.VISIBLE);

      // Artwork loads from the link only when it is a web URL; otherwise a solid opaque colour
      // fills the image.
      if (NetworkUtils.isWebUrl(resource.getArtwork().getDownloadLink()))
        viewHolder.imageView.setImageURL(resource.getArtwork().getDownloadLink());
      else
        viewHolder.imageView.setImageDrawable(new ColorDrawable(0xFFff6666));

      // Delete appears only for downloaded content. The delete button is tagged here because the
      // holder's setTag does not cover it.
      viewHolder.deleteButton.setVisibility((resource.getContent().isDownloaded()) ? View.VISIBLE : View.INVISIBLE);
      viewHolder.deleteButton.setTag(resource);
      viewHolder.setTag(resource);
    }

    /**
     * viewId is the clicked view's id; position comes from indexOf on the tagged resource.
     */
    public interface OnItemClickListener
    {
      void onItemClick(int viewId, int position, ExternalResource item);
    }
  }

  /**
   * Looks up the views of card_resource_item once per holder so binding does no repeated
   * findViewById.
   */
  private static class ResourceViewHolder extends RecyclerView.ViewHolder
  {
    public FSImageView imageView;
    public View itemHighlightIndicator;
    public TextView titleTextView;
    public TextView priceTextView;
    public TextView descriptionView;
    public TextView authorView;
    public Button actionButton;
    public Button detailsButton;
    public ImageButton deleteButton;

    public ResourceViewHolder(View itemView)
    {
      super(itemView);

      imageView = itemView.findViewById(R.id.resource_card_image_view);
      itemHighlightIndicator = itemView.findViewById(R.id.item_highlight_indicator);
      titleTextView = itemView.findViewById(R.id.resource_card_title_text_view);
      descriptionView = itemView.findViewById(R.id.resource_card_description_text_view);
      authorView = itemView.findViewById(R.id.resource_card_author_text_view);
      priceTextView = itemView.findViewById(R.id.resource_card_price_view);
      actionButton = itemView.findViewById(R.id.resource_card_action_button);
      detailsButton = itemView.findViewById(R.id.resource_card_details_button);
      deleteButton = itemView.findViewById(R.id.resource_card_delete_button);
    }

    /**
     * Stores the bound resource on the views whose click listeners read it back; the author view,
     * highlight and delete button are not included.
     */
    public void setTag(Object tag)
    {
      itemView.setTag(tag);
      actionButton.setTag(tag);
      detailsButton.setTag(tag);
      imageView.setTag(tag);
      titleTextView.setTag(tag);
      priceTextView.setTag(tag);
      descriptionView.setTag(tag);
    }
  }
}
