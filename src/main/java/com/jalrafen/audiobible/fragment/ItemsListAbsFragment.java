/*
 * Base for card lists filled from a feed. onCreate reads the feed URL, its type and display flags
 * from the arguments. onViewCreated starts a parser from ParserFactory unless items were already
 * loaded. onCompletion keeps the items and hands them to the subclass's createAdapter. push routes
 * a tapped item to one of four screens by its class and feed type: a web page, the media player,
 * the store or schedule, or a nested list in ItemsListActivity.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.activity.ItemsListActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.ScheduleActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;

import java.util.ArrayList;

public abstract class ItemsListAbsFragment extends CardListFragment implements Parser.ParserListener {


    /**
     * Argument keys; callers must use these constants, since the string values are what get
     * matched.
     */
    public static final String ARGS_DISPLAY_AS_NEW_STYLE_CATEGORY = "displayAsNesStyleCategory";
    public static final String ARGS_FEED = "feed";
    public static final String ARGS_FEED_TYPE = "feedType";
    public static final String ARGS_USE_READABILITY = "readability";

    private String _feed;
    private FeedType _feedType;
    private boolean _readability;
    private boolean _displayAsNewStyleCategory;
    private Parser _parser;
    /**
     * Kept after a successful parse, so a view rebuilt on the same fragment instance does not
     * parse again.
     */
    private ArrayList<FeedItem> _items;

    // Protected Properties
    protected FeedType getFeedType() {
        return _feedType;
    }
    protected boolean displayAsNewStyleCategory() {
        return _displayAsNewStyleCategory;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            _feed = args.getString(ARGS_FEED);
            // A missing feed type leaves null, which, like UNKNOWN or a null feed, stops parsing
            // in onViewCreated.
            _feedType = (FeedType)args.getSerializable(ARGS_FEED_TYPE);
            _readability = args.getBoolean(ARGS_USE_READABILITY);
            _displayAsNewStyleCategory = args.getBoolean(ARGS_DISPLAY_AS_NEW_STYLE_CATEGORY);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Parse the feed
        if (_items == null && _feed != null && _feedType != null && _feedType != FeedType.UNKNOWN) {
            // Any earlier parser still running is cancelled before a new one replaces it, so only
            // one parser reports back.
            if (_parser != null) {
                _parser.cancel();
            }
            _parser = ParserFactory.create(_feedType);
            _parser.parse(_feed, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The parser is cancelled but not cleared; the next onViewCreated cancels it again before
        // creating another.
        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached) {
        _parser = null;
        _items = items;
        // Items are stored even when the activity is gone or finishing; only building the adapter
        // is skipped then.
        if (getActivity() != null && !getActivity().isFinishing()) {
            setAdapter(createAdapter(items));
        }
    }

    @Override
    public void onError(Parser parser, String error) {
        // On error no list is shown and _items stays null, so the next onViewCreated tries the
        // parse again.
        _parser = null;
    }

    protected abstract RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items);

    protected void push(FeedItem item) {
        // News items of type VIDEO skip this branch and are tested against the MediaItem and
        // CategoryItem branches below.
        if (item instanceof NewsItem  && ((NewsItem)item).getType() != MediaItem.MediaType.VIDEO) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("title", item.getName());
            intent.putExtra("url", item.getURL());
            intent.putExtra("useReadability", _readability);
            startActivity(intent);

            // tracking
            AnalyticsTracker.Tracker().sendEventWithCategory("media", "news", item.getName(), 0L);
        }
        else if (item instanceof MediaItem) {
            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
            intent.putExtra("mediaItem", item);
            // The item's name is passed as the key under which the player keeps its start time.
            intent.putExtra("startTimeKey", item.getName());
            startActivity(intent);

            // tracking
            AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", item.getName(), 0L);
        }
        else if (item instanceof CategoryItem) {

            CategoryItem category = (CategoryItem) item;
            // A category that names its own sub-item type uses it directly: STORE opens the store,
            // and any other type pushes a nested list. The host activity must be an
            // ItemsListActivity, or the cast fails.
            if (category.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                if(category.getSubCategoryItemsType() == FeedType.STORE) {
                    startActivity(new Intent(getActivity(), ResourceStoreActivity.class));
                } else {
                    ItemsListActivity itemsListActivity = (ItemsListActivity) requireActivity();
                    itemsListActivity.push(item.getURL(), item.getName(), category.getSubCategoryItemsType(), _readability);
                }
            }
            else {
                // If sub-category item type is unknown then use current category to
                //  to determine sub-category items type
                FeedType feedType = _feedType.getCategoryItemType();
                // The sub-item type comes from this list's own feed type, so _feedType must be
                // set. Schedule types open ScheduleActivity with the category's feed; others push
                // a nested list with the derived type.
                if (feedType.isScheduleType()) {
                    // Start schedule activity
                    Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                    intent.putExtra("scheduleFeed", item.getURL());
                    intent.putExtra("scheduleFeedName", item.getName());
                    startActivity(intent);
                }
                else {
                    ItemsListActivity itemsListActivity = (ItemsListActivity) requireActivity();
                    itemsListActivity.push(item.getURL(), item.getName(), feedType, _readability);
                }
            }

        }
    }
}
