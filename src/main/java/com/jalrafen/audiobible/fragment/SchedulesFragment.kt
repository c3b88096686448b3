/*
 * Sets up the inherited categories list to show a schedule feed when the show_schedules_tab
 * resource flag is on. When the tab becomes visible, it sets the activity title and records the
 * screen name.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.util.AnalyticsTracker

class SchedulesFragment : ItemsListCategoriesFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (resources.getBoolean(R.bool.show_schedules_tab)) {
            val args = Bundle()
            args.putString("feed", "https://broadcaster.example/live/externalapps/schedule.xml");
            args.putSerializable("feedType", FeedType.SCHEDULE_CATEGORY)
            args.putBoolean("readability", false)
            arguments = args
        }

        // The arguments are set before super.onCreate, so the base class already sees them when
        // its onCreate runs.
        super.onCreate(savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.tv_tab_schedules)

            AnalyticsTracker.Tracker().setScreenName("Schedules");
        }
    }
}
