package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.fragment.ItemsListCategoriesFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;
import com.jalrafen.audiobible.fragment.StackedItemsListFragment;

/**
 * Generic activity used to display news content.
 */
public class ItemsListActivity extends BaseFragmentActivity {
    // -- Public Constants --
    public static final String TITLE = "title";
    /**
     * Intent extra keys; FEED and USE_READABILITY are also reused as fragment argument keys.
     */
    public static final String FEED = "feed";
    public static final String TYPE = "type";
    public static final String USE_READABILITY = "readability";
    public static final String STYLE = "style";

    //region FragmentActivity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);
            Intent intent = getIntent();
            setTitle(intent.getStringExtra(TITLE));

            // On recreation the fragment stack is restored by the system, so pushing again would
            // duplicate the root list.
            if (savedInstanceState == null) {
                String feedUrl = intent.getStringExtra(FEED);
                FeedType feedType = (FeedType) intent.getSerializableExtra(TYPE);
                String style = intent.getStringExtra(STYLE);
                boolean useReadability = intent.getBooleanExtra(USE_READABILITY, false);
                // The root list has an empty title and is pushed without animation; later pushes
                // animate.
                push(feedUrl, "", feedType, style, useReadability, false);
            }
        }
    }

    //endregion

    /**
     * Pushes a news categories list onto the stack.
     *
     * @param feed           The feed to display.
     * @param title          The title of the categories list.
     * @param feedType       The type of content contained in the feed. Use {@link FeedType#isCategoryType()}
     *                       to determine whether or not this is valid.
     * @param useReadability If true, readability is enabled.
     */
    public void push(String feed, String title, FeedType feedType, boolean useReadability) {
        push(feed, title, feedType, useReadability, true);
    }

    /**
     * Pushes a news categories list onto the stack.
     *
     * @param feed           The feed to display.
     * @param title          The title of the categories list.
     * @param feedType       The type of content contained in the feed. Use {@link FeedType#isCategoryType()}
     *                       to determine whether or not this is valid.
     * @param useReadability If true, readability is enabled.
     * @param animated       True for animation, false for not.
     */
    private void push(String feed, String title, FeedType feedType, boolean useReadability, boolean animated) {
        push(feed, title, feedType, null, useReadability, animated);
    }

    /**
     * Pushes a news categories list onto the stack.
     *
     * @param feed           The feed to display.
     * @param title          The title of the categories list.
     * @param feedType       The type of content contained in the feed. Use {@link FeedType#isCategoryType()}
     *                       to determine whether or not this is valid.
     * @param style          The style of the categories list to display.
     * @param useReadability If true, readability is enabled.
     * @param animated       True for animation, false for not.
     */
    private void push(String feed,
                      String title,
                      FeedType feedType,
                      String style,
                      boolean useReadability,
                      boolean animated) {
        // Null or empty feeds are ignored and nothing is pushed.
        if (!TextUtils.isEmpty(feed)) {
            Fragment fragment = getFragment(feedType, style);
            Bundle args = new Bundle();
            args.putString(FEED, feed);
            args.putSerializable("feedType", feedType);
            args.putBoolean(USE_READABILITY, useReadability);
            // Video and news category feeds ask the fragment for the news-style category layout.
            if (feedType == FeedType.MEDIA_VIDEO
                    || feedType == FeedType.NEWS_CATEGORY) {
                args.putBoolean("displayAsNesStyleCategory", true);
            }
            fragment.setArguments(args);
            push(fragment, title, animated);
        }
    }

    private Fragment getFragment(FeedType feedType, String style) {
        Fragment ret;

        // feedType must not be null here; a missing TYPE extra fails at this call.
        if (feedType.isCategoryType()) {
            // The "stacked" style match ignores case and applies only to category feeds.
            if (style != null && style.equalsIgnoreCase("stacked")) {
                ret = new StackedItemsListFragment();
            } else {
                ret = new ItemsListCategoriesFragment();
            }
        } else {
            ret = new ItemsListFragment();
        }
        return ret;
    }
}
