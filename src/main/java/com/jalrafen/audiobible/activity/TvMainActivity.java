/*
 * Hosts the main TV screen: a row of tab buttons above a ViewPager whose pages are built once in
 * createAdapter. Each visible button carries its page position as a tag. onTabClick passes that
 * tag to setCurrentItem, which jumps the pager and moves the selected state and focus to the
 * button. Which tabs exist depends on the useOnDemandCatalog setting and on resource flags, so the
 * tags assigned in onCreate must follow the same order as the fragments added in createAdapter.
 * Key presses go first to the current page when it is a TvFragment, and back first returns focus
 * to the current tab.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.OnDemandLiveFragment;
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;
import com.jalrafen.audiobible.fragment.TVSchedulesFragment;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.fragment.TvFragment;
import com.jalrafen.audiobible.fragment.TvLoginFragment;
import com.jalrafen.audiobible.fragment.TvMediaFragment;
import com.jalrafen.audiobible.fragment.TvResourcesFragment;

import java.util.ArrayList;

public class TvMainActivity extends TvActivity
{
    private View waitOverlay;
    private TextView waitOverlayMessageTextView;

    private ViewPager viewPager;
    /**
     * defaultButton is the start tab chosen from resource flags; currentButton is the last tab
     * selected, first set when showDefaultTab runs.
     */
    private Button defaultButton;
    private Button currentButton;

    private Button odLiveButton;
    private Button odStoreButton;
    private Button odMyContentButton;
    private Button odSearchButton;
    private Button homeButton;
    private Button schedulesButton;
    private Button bibleButton;
    private Button accountButton;

    /**
     * Holds pre-built page fragments in order and remembers the page the pager last made primary.
     */
    private static class TvFragmentPagerAdapter extends FragmentPagerAdapter
    {
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private Fragment currentFragment;

        public TvFragmentPagerAdapter(FragmentManager fm)
        {
            // With this behaviour only the primary page's fragment is resumed, while the others
            // are held at most in the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void add(Fragment fragment)
        {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the stored instance instead of creating one; the pager asks for it only when
            // the fragment manager has no fragment for that position yet.
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            // The pager calls this when the shown page changes, which keeps currentFragment in
            // step for onKeyDown; it is null until the first call.
            currentFragment = (Fragment)object;
        }

        public Fragment getCurrentFragment()
        {
            return currentFragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is started on top of an existing task, it finishes immediately and
        // builds no UI.
        if(!isTaskRoot())
        {
            finish();

            return;
        }

        setContentView(R.layout.activity_tv_main);

        viewPager = (ViewPager)findViewById(R.id.tv_main_view_pager);

        waitOverlay = findViewById(R.id.tv_main_wait_overlay);
        waitOverlayMessageTextView = (TextView)findViewById(R.id.tv_main_wait_overlay_message_text_view);

        odLiveButton = (Button)findViewById(R.id.tv_main_od_live_button);
        odStoreButton = (Button)findViewById(R.id.tv_main_od_store_button);
        odMyContentButton = (Button)findViewById(R.id.tv_main_od_my_content_button);
        odSearchButton = (Button)findViewById(R.id.tv_main_od_search_button);

        schedulesButton = findViewById(R.id.tv_main_schedules_button);

        homeButton = (Button)findViewById(R.id.tv_main_home_button);
        bibleButton = (Button)findViewById(R.id.tv_main_bible_button);
        accountButton = findViewById(R.id.tv_main_account_button);

        viewPager.setAdapter(createAdapter());

        // Tab tags are the pager positions of their pages
        if(AppSettings.getBoolean("useOnDemandCatalog"))
        {
            // In on-demand mode the store tab stands in for home, so later uses of homeButton,
            // such as choosing defaultButton, refer to the store button.
            homeButton.setVisibility(View.GONE);
            homeButton = odStoreButton;

            odLiveButton.setTag(0);
            odStoreButton.setTag(1);
            odMyContentButton.setTag(2);
            odSearchButton.setTag(3);

            // With schedules shown, the pages are Live 0, Store 1, My Content 2, Search 3,
            // Schedules 4, Bible 5 and Account 6; without schedules, Bible and Account move to 4
            // and 5.
            if(this.getResources().getBoolean(R.bool.tv_show_schedules_tab))
            {
                schedulesButton.setTag(4);
                bibleButton.setTag(5);
                accountButton.setTag(6);
            }
            else
            {
                schedulesButton.setVisibility(View.GONE);
                bibleButton.setTag(4);
                accountButton.setTag(5);
            }
        }
        else
        {
            odLiveButton.setVisibility(View.GONE);
            odStoreButton.setVisibility(View.GONE);
            odMyContentButton.setVisibility(View.GONE);
            odSearchButton.setVisibility(View.GONE);

            schedulesButton.setVisibility(View.GONE);

            // Without the catalog there are three pages: the media or resources page at 0, Bible
            // at 1 and login at 2.
            homeButton.setTag(0);
            bibleButton.setTag(1);
            accountButton.setTag(2);
        }

        // defaultButton is used only by isShowingDefaultTab; the tab actually opened at start is
        // chosen separately in showDefaultTab.
        if((getResources().getBoolean(R.bool.tv_start_at_bible)))
        {
            defaultButton = bibleButton;
        }
        else
        {
            defaultButton = homeButton;
        }

        showDefaultTab();
    }

    @Override
    public void onBackPressed()
    {
        // The first back press pulls focus back to the selected tab, and a second press with the
        // tab already focused goes through the normal back handling.
        if(!currentButton.isFocused())
        {
            currentButton.requestFocus();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // The current page may consume the key; if it does not, or is not a TvFragment, the
        // activity's own handling runs.
        if(viewPager.getAdapter() != null)
        {
            Fragment current = ((TvFragmentPagerAdapter)viewPager.getAdapter()).getCurrentFragment();

            if(current instanceof TvFragment)
            {
                handled = ((TvFragment)current).onKeyDown(keyCode, event);
            }
        }

        if(!handled)
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * The view must be one of the tagged buttons, because a button without a tag would fail when
     * its null tag is unboxed.
     */
    public void onTabClick(View view)
    {
        setCurrentItem((Integer)view.getTag(), (Button)view);
    }

    public void showOverlay(boolean visible)
    {
        showOverlay(visible, null);
    }

    /**
     * A null message clears the text, and the text is set even when the overlay is being hidden.
     */
    public void showOverlay(boolean visible, String message)
    {
        waitOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        waitOverlayMessageTextView.setText(message);
    }

    private void showDefaultTab()
    {
        // In on-demand mode the Live tab opens first, regardless of tv_start_at_bible.
        if(AppSettings.getBoolean("useOnDemandCatalog"))
        {
            onTabClick(odLiveButton);
        }
        else if((getResources().getBoolean(R.bool.tv_start_at_bible)))
        {
            onTabClick(bibleButton);
        }
        else
        {
            onTabClick(this.homeButton);
        }
    }

    private boolean isShowingDefaultTab()
    {
        return (currentButton == defaultButton);
    }

    private void setCurrentItem(int position, Button button)
    {
        // Passing false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(position, false);

        // All eight buttons are cleared, hidden ones included, so only the chosen tab shows as
        // selected.
        odLiveButton.setSelected(false);
        odStoreButton.setSelected(false);
        odMyContentButton.setSelected(false);
        odSearchButton.setSelected(false);
        schedulesButton.setSelected(false);
        homeButton.setSelected(false);
        bibleButton.setSelected(false);
        accountButton.setSelected(false);

        currentButton = button;
        button.setSelected(true);
        currentButton.requestFocus();
    }

    private FragmentPagerAdapter createAdapter()
    {
        // These four flags decide the page list, and the first two also drive the tag assignments
        // in onCreate, so both places must change together.
        boolean useOnDemandCatalog = AppSettings.getBoolean("useOnDemandCatalog");
        boolean showSchedulesTab = this.getResources().getBoolean(R.bool.tv_show_schedules_tab);
        boolean hasResourceStore = this.getResources().getBoolean(R.bool.tv_has_resource_store);
        boolean showResourceStoreInline = this.getResources().getBoolean(R.bool.tv_show_resource_store_inline);

        TvFragmentPagerAdapter adapter = new TvFragmentPagerAdapter(getSupportFragmentManager());

        if(useOnDemandCatalog)
        {
            adapter.add(new OnDemandLiveFragment().setHeaderFocusView(this.homeButton));
            adapter.add(new OnDemandStoreFragment());
            adapter.add(new OnDemandMyContentFragment());
            adapter.add(new OnDemandSearchFragment());

            if(showSchedulesTab)
            {
                adapter.add(new TVSchedulesFragment().setHeaderFocusView(this.homeButton));
            }
        }
        else
        {
            // A separate resources page replaces the media page only when the store exists and is
            // not shown inline; either way, it takes position 0.
            if(hasResourceStore && !showResourceStoreInline)
            {
                adapter.add(new TvResourcesFragment().setHeaderFocusView(homeButton));
            }
            else
            {
                adapter.add(new TvMediaFragment().setHeaderFocusView(homeButton));
            }
        }

        // The Bible and login pages end every variant, matching the last two tags set in onCreate.
        adapter.add(new TvBibleFragment());

        adapter.add(new TvLoginFragment());

        return adapter;
    }
}
