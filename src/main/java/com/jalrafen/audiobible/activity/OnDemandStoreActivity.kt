/*
 * Builds the on-demand store screen as three swipeable tabs: the store, the user's own content and
 * search. Each fragment is registered with TabFragmentAdapter together with its title, the adapter
 * is placed on the ViewPager, and the TabLayout is then bound to that pager. Tab order follows the
 * order of the addTabFragment calls.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment
import com.google.android.material.tabs.TabLayout

class OnDemandStoreActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_on_demand_store)

        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.on_demand_store_title)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // All three fragments are registered before the adapter is attached, so the pager starts
        // with its full page count.
        val tabFragmentAdapter = TabFragmentAdapter(supportFragmentManager)
        tabFragmentAdapter.addTabFragment(OnDemandStoreFragment(), getString(R.string.on_demand_store_title))
        tabFragmentAdapter.addTabFragment(OnDemandMyContentFragment(), getString(R.string.on_demand_my_content))
        tabFragmentAdapter.addTabFragment(OnDemandSearchFragment(), getString(R.string.search))
        viewPager.adapter = tabFragmentAdapter

        val tabs = findViewById<TabLayout>(R.id.tabs)
        // Creates one tab per adapter page and keeps the selected tab and the visible page in step
        // in both directions.
        tabs.setupWithViewPager(viewPager)
    }
}
