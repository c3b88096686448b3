package com.jalrafen.audiobible.app;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for a ViewPager paired with a TabLayout: one fragment per tab, with the tab's
 * title, in the order the tabs are added.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter
{
    private final ArrayList<String> _titles = new ArrayList<>();
    private final ArrayList<Fragment> _fragments = new ArrayList<>();

    public TabFragmentAdapter(@NonNull FragmentManager fm)
    {
        // Only the visible tab's fragment is resumed.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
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

    /**
     * Adds a tab at the end; titles and fragments are kept at the same index.
     */
    public void addTabFragment(Fragment fragment, String title)
    {
        // Fragment and title go in together so both lists share an index. getCount follows the
        // fragments, so a missing title would make getPageTitle throw.
        _fragments.add(fragment);
        _titles.add(title);
        // The ViewPager throws if the count changes without this call.
        notifyDataSetChanged();
    }
}
