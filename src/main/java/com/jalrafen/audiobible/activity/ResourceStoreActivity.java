/*
 * Hosts the resource store as three swipeable tabs: store categories, the user's purchases, and
 * now playing. The title, and the arguments passed to each fragment, come from intent extras. Tab
 * order follows the order of the addTabFragment calls, and the pager adapter returns the same
 * fragment instances by index.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesOnlyFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ResourceStoreActivity extends BaseActivity
{
  public static final String SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";
  public static final String BIBLE_POSITION = "biblePosition";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    // This flag sets only the title here; the fragment builders forward it separately.
    if (intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false))
      setTitle(R.string.related_content_string);
    else
      setTitle(R.string.store_title);

    setContentView(R.layout.activity_resource_store);
    setDisplayHomeAsUpEnabled(true);
    initTabs();
  }

  private void initTabs()
  {
    ViewPager viewPager = findViewById(R.id.resource_store_view_pager);

    // Without a pager in the layout, no tabs are built.
    if (viewPager != null)
    {
      TabFragmentAdapter fragmentAdapter = new TabFragmentAdapter(getSupportFragmentManager());
      Fragment fragment = createCategoriesFragment();

      fragmentAdapter.addTabFragment(fragment, getString(R.string.store_title));
      fragmentAdapter.addTabFragment(createPurchasesFragment(), getString(R.string.my_purchases_title));
      fragmentAdapter.addTabFragment(createNowPlayingFragment(), getString(R.string.resource_store_now_playing));
      viewPager.setAdapter(fragmentAdapter);

      TabLayout tabLayout = findViewById(R.id.episodes_tab_layout);

      if (tabLayout != null)
        tabLayout.setupWithViewPager(viewPager);
    }
  }

  private Fragment createCategoriesFragment()
  {
    // When this setting is true, the first tab is a categories-only fragment with no arguments, so
    // the position and related-content extras do not reach it.
    if (AppSettings.getBoolean("resourceStoreCategorieOnly"))
      return createCategoriesOnlyFragment();

    return createCategoriesWithItemsFragment();
  }

  private Fragment createCategoriesWithItemsFragment()
  {
    Fragment fragment = null;
    Intent intent = getIntent();
    Bundle bundle = null;
    boolean bShowRelatedContentOnly = false;

    // Arguments are attached only when a position extra exists; without one, the fragment gets
    // none and the related-content flag is not read.
    if (intent.hasExtra(BIBLE_POSITION))
    {
      bundle = new Bundle();
      bundle.putParcelable("position", intent.getParcelableExtra(BIBLE_POSITION));
      bShowRelatedContentOnly = intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false);
      bundle.putBoolean(SHOW_RELATED_CONTENT_ONLY, bShowRelatedContentOnly);
    }

    fragment = new ResourceStoreCategoriesFragment();

    if (bundle != null)
      fragment.setArguments(bundle);

    return fragment;
  }

  private Fragment createCategoriesOnlyFragment()
  {
    return new ResourceStoreCategoriesOnlyFragment();
  }

  private Fragment createPurchasesFragment()
  {
    Intent intent = getIntent();
    Bundle bundle = new Bundle();

    bundle.putBoolean("showPurchasesOnly", true);
    // The purchases tab always gets arguments; the position is null when the extra is absent.
    bundle.putParcelable("position", intent.getParcelableExtra(BIBLE_POSITION));
    bundle.putBoolean(SHOW_RELATED_CONTENT_ONLY, intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false));

    Fragment fragment = new ResourceStoreCategoriesFragment();

    fragment.setArguments(bundle);

    return fragment;
  }

  private Fragment createNowPlayingFragment()
  {
    final Bundle bundle = new Bundle();
    // The now-playing tab is a details fragment switched into now-playing mode by this flag.
    bundle.putBoolean("showNowPlaying", true);

    Fragment fragment = new ResourceStoreItemDetailsFragment();
    fragment.setArguments(bundle);

    return fragment;
  }

  private static class TabFragmentAdapter extends FragmentPagerAdapter
  {
    /**
     * The two parallel lists are kept the same length by addTabFragment, so one position indexes
     * both.
     */
    private final ArrayList<String> _titles = new ArrayList<>();
    private final ArrayList<Fragment> _fragments = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm)
    {
      // Only the visible tab is moved to the resumed state; the others stop at started.
      super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position)
    {
      return _fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      return _titles.get(position);
    }

    @Override
    public int getCount()
    {
      return _fragments.size();
    }

    public void addTabFragment(Fragment fragment, String title)
    {
      _fragments.add(fragment);
      _titles.add(title);
    }
  }
}
