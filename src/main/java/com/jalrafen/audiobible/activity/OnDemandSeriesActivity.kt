/*
 * Shows a single on-demand series inside a fragment, chosen by an id passed in the intent.
 * onCreate reads the id and two display flags, looks the series up in OnDemandCatalog, sets the
 * title from it, and forwards the same three values to OnDemandSeriesFragment as arguments under
 * the same keys. An id that the catalog does not return finishes the activity immediately. The
 * fragment is added only on a fresh start.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.fragment.OnDemandSeriesFragment
import com.jalrafen.audiobible.util.DeviceUtils

class OnDemandSeriesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // layout with a container for the fragment
        setContentView(R.layout.activity_generic_fragment)
        if (DeviceUtils.isTv()) {
            // On TV the toolbar is hidden entirely.
            findViewById<View>(R.id.toolbar).visibility = View.GONE
        }

        setDisplayHomeAsUpEnabled(true)

        // A missing extra gives -1, which is passed to the catalog unchanged; if that yields null
        // the activity finishes.
        val onDemandSeriesId = intent.getIntExtra(ON_DEMAND_SERIES_ID, -1)
        val hidePrices = intent.getBooleanExtra(HIDE_PRICES, false)
        val linkEpisodesToParentSeries = intent.getBooleanExtra(LINK_EPISODES_TO_PARENT_SERIES, false)

        val onDemandSeries = OnDemandCatalog.getSeries(onDemandSeriesId)
        if (onDemandSeries != null) {
            title = onDemandSeries.name

            // set up fragment's arguments and add it to the activity
            val onDemandSeriesFragment = OnDemandSeriesFragment()
            val args = Bundle()
            args.putInt(ON_DEMAND_SERIES_ID, onDemandSeriesId)
            args.putBoolean(HIDE_PRICES, hidePrices)
            args.putBoolean(LINK_EPISODES_TO_PARENT_SERIES, linkEpisodesToParentSeries)
            onDemandSeriesFragment.arguments = args

            // After recreation the fragment manager restores the previously added fragment, so
            // adding again would stack a duplicate; the fragment built above is then simply
            // unused.
            if (savedInstanceState == null) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.add(R.id.fragment_container, onDemandSeriesFragment)
                fragmentTransaction.commit()
            }
        }
        else {
            // Closes the screen without adding any fragment when the series is not found.
            finish()
        }
    }

    companion object {
        /**
         * These keys are used both for the incoming intent extras and for the fragment's
         * arguments.
         */
        const val ON_DEMAND_SERIES_ID = "ondemandSeriesId"
        const val HIDE_PRICES = "hidePrices"
        const val LINK_EPISODES_TO_PARENT_SERIES = "linkToParentSeries"
    }
}
