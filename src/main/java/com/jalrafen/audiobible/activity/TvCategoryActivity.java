/*
 * Shows the items of one category feed in a four-column grid and opens the next screen for
 * whichever item is chosen. onCreate reads the category and its feed type from the intent.
 * buildRows then creates a parser for that type and fills the grid when parsing completes, keeping
 * the wait indicator up until then. Clicking a category opens another instance of this activity, a
 * news item opens its URL in a web view, and a media item is played through playMedia.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.widget.TvItemPresenter;

import java.util.ArrayList;

public class TvCategoryActivity extends TvBrowseActivity
{
    /**
     * Intent extra keys: CATEGORY holds a Parcelable CategoryItem and CATEGORY_TYPE holds a
     * Serializable FeedType.
     */
    public static final String CATEGORY_TYPE = "categoryType";
    public static final String CATEGORY = "category";

    private Parser _parser;
    private FeedType _feedType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the helpers below, which do nothing until the grid fragment exists.
        setFragmentClass(VerticalGridSupportFragment.class);

        CategoryItem categoryItem = getIntent().getParcelableExtra(CATEGORY);
        FeedType categoryType = (FeedType)getIntent().getSerializableExtra(CATEGORY_TYPE);

        // If either extra is missing, the grid stays empty and no wait indicator or error is
        // shown.
        if(categoryItem != null && categoryType != null)
        {
            setTitle(categoryItem.getName());
            // Overrides the default of three columns set by setFragmentClass.
            setGridColumnCount(4);
            setBackgroundImage(categoryItem.getPosterURL());
            showWaitIndicator(null, false);
            buildRows(categoryItem, categoryType);
        }
    }

    @Override
    protected void onItemClicked(Object item)
    {
        if(item instanceof CategoryItem)
        {
            Intent intent = new Intent(this, TvCategoryActivity.class);
            intent.putExtra(CATEGORY, (CategoryItem)item);
            // A sub-category with its own feed type passes that type on; UNKNOWN falls back to the
            // category item type declared by this feed's type. _feedType is set in buildRows,
            // which runs only when both extras were present.
            if(((CategoryItem)item).getSubCategoryItemsType() != FeedType.UNKNOWN)
            {
                intent.putExtra(CATEGORY_TYPE, ((CategoryItem)item).getSubCategoryItemsType());
            }
            else
            {
                intent.putExtra(CATEGORY_TYPE, _feedType.getCategoryItemType());
            }
            startActivity(intent);
        }
        else if(item instanceof NewsItem)
        {
            Intent intent = new Intent(this, TvWebBrowserActivity.class);
            intent.putExtra("url", ((NewsItem)item).getURL());
            startActivity(intent);
        }
        else if(item instanceof MediaItem)
        {
            playMedia((MediaItem)item);
        }
    }

    private void buildRows(CategoryItem categoryItem, FeedType categoryType)
    {
        _feedType = categoryType;

        _parser = ParserFactory.create(categoryType);
        _parser.parse(categoryItem.getURL(), new Parser.ParserListener()
        {
            @Override
            public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean cached)
            {
                // Only non-cached results update the screen, and nothing is touched once the
                // activity is finishing.
                if(!cached && !isFinishing())
                {
                    _parser = null;
                    hideWaitIndicator();

                    // An empty feed is handled the same way as a parse error.
                    if(feedItems.size() > 0)
                    {
                        buildAdapter(feedItems);
                    }
                    else
                    {
                        showErrorMsg();
                    }
                }
            }

            @Override
            public void onError(Parser parser, String error)
            {
                if(!isFinishing())
                {
                    _parser = null;
                    hideWaitIndicator();
                    showErrorMsg();
                }
            }
        });
    }

    private void buildAdapter(ArrayList<FeedItem> feedItems)
    {
        // Every item goes into one flat adapter, which replaces the empty ListRowPresenter adapter
        // installed by setFragmentClass.
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new TvItemPresenter());

        for(FeedItem feedItem:feedItems)
        {
            rowsAdapter.add(feedItem);
        }

        setAdapter(rowsAdapter);
    }

    private void showErrorMsg()
    {
        String errMsg = getString(R.string.tv_feed_error);

        // The handler finishes this activity, returning to the previous screen.
        showErrorMsg(errMsg, view -> finish());
    }
}
