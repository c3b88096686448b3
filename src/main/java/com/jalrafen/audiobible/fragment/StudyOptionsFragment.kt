/*
 * Shows a sectioned list of study materials: one section for the current bible and, if a current
 * position is saved, one for the book at that position. Tapping a row either opens the material in
 * the parent StudyOptionsContainerFragment or sends the user to the billing check. The list is
 * rebuilt on every resume and each time the fragment is shown again. It reads the bible from
 * Library and the position from UserSettings. Only book rows carry a position; bible rows keep it
 * null.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.RelatedMaterial
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.widget.SectionedListAdapter

class StudyOptionsFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Wraps a RelatedMaterial as a list row titled with the material's title. The position stays
     * null for bible-wide materials and holds a copy of the active position for book materials.
     */
    private class RelatedMaterialItemInfo(relatedMaterial: RelatedMaterial, position: BiblePosition?, id: Int)
        : SectionedListAdapter.ItemInfo(relatedMaterial.title, null, -1, id.toLong()) {
        var relatedMaterial: RelatedMaterial = relatedMaterial
        var position: BiblePosition? = null

        init {
            if (position != null) {
                this.position = position.copy()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the list in step with changes to the current bible or
        // the saved position.
        loadOptions()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The title and the analytics screen name are set only when the fragment becomes
            // visible through hide/show, not in onResume.
            requireActivity().setTitle(R.string.study)
            AnalyticsTracker.Tracker().setScreenName("Study Options")
            loadOptions()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = (parent!!.adapter as SectionedListAdapter).getItem(position)

        // This cast relies on loadOptions putting only RelatedMaterialItemInfo rows into the
        // sections.
        val relatedMaterialItemInfo = item as RelatedMaterialItemInfo
        val billingManager = Managers.get(BillingManager::class.java)

        // ".list" files are always opened; other materials need a position the study text may be shown for.
        val file = relatedMaterialItemInfo.relatedMaterial.file
        val biblePosition = relatedMaterialItemInfo.position

        // Bible rows have a null position, so unless their file ends with ".list" they always go
        // to the billing branch. Book rows open only if canDisplayStudyText accepts their stored
        // position.
        if (file.endsWith(".list") || (biblePosition != null && billingManager.canDisplayStudyText(biblePosition))) {
            (parentFragment as? StudyOptionsContainerFragment)?.push(relatedMaterialItemInfo.relatedMaterial.file,
                                                                     relatedMaterialItemInfo.relatedMaterial.title,
                                                                     true)
        } else {
            // Reached for non-".list" bible rows and for book rows whose position is refused. The
            // activity is passed with both other arguments null.
            billingManager.checkStudyAllowed(requireActivity(), null, null)
        }
    }

    /**
     * Each call builds a new adapter and replaces the list's adapter, so repeated calls don't pile
     * up duplicate rows.
     */
    private fun loadOptions() {
        val activity = requireContext()
        val options = SectionedListAdapter(activity)

        // Start with general bible resources
        if ((Library.manager().currentBible.relatedMaterials?.size ?: 0) > 0) {
            val materials = mutableListOf<SectionedListAdapter.ItemInfo>()
            // Bible rows are numbered from 0 upward.
            var materialId = 0

            for (resource in Library.manager().currentBible.relatedMaterials!!) {
                materials.add(RelatedMaterialItemInfo(resource, null, materialId++))
            }

            options.addSection("Bible study", materials)
        }

        // Add options for the book featured in the current position
        val activeBiblePosition = UserSettings.getObject<BiblePosition>("currentBiblePosition", BiblePosition::class.java)
        if (activeBiblePosition != null) {
            // Add the various options for the book featured in the current position
            if ((Library.manager().currentBible.getBook(activeBiblePosition).relatedMaterials?.size
                    ?: 0) > 0) {
                val materials = mutableListOf<SectionedListAdapter.ItemInfo>()
                // Book rows are numbered from 100. For example, 3 bible rows get ids 0 to 2 and
                // book rows get 100, 101 and so on. The two ranges stay apart while the bible has
                // fewer than 100 materials.
                var materialId = 100
                for (resource in Library.manager().currentBible.getBook(activeBiblePosition).relatedMaterials!!) {
                    materials.add(RelatedMaterialItemInfo(resource, activeBiblePosition, materialId++))
                }

                options.addSection("Book study", materials)
            }
        }

        // Set up the listview
        val optionsListView = requireView().findViewById<ListView>(R.id.list_view)

        optionsListView.adapter = options
        optionsListView.onItemClickListener = this
    }
}
