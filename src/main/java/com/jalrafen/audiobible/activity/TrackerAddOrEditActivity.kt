package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager

/**
 * Displays and handles input for adding a new tracker or editing an existing tracker.
 */
class TrackerAddOrEditActivity: TrackerBaseActivity() {

    // -- Class Members ------------------------------------------------------------------------------------------- //

    /** The switch with which the user can toggle the status of the tracker. */
    private lateinit var activeSwitch: SwitchCompat

    /** The edittext with which the user can provide a tracker name. */
    private lateinit var trackerNameView: EditText

    // -- Overrides ----------------------------------------------------------------------------------------------- //

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_add)
        setDisplayHomeAsUpEnabled(true)

        activeSwitch = findViewById(R.id.tracker_active_switch)
        // New trackers default to active; updateFromTracker overwrites this once an existing
        // tracker loads.
        activeSwitch.isChecked = true

        trackerNameView = findViewById(R.id.tracker_name_edit_text)
        trackerNameView.requestFocus()

        // Get the bible for the current Bible for display in the view.
        val bibleNameView: TextView? = findViewById(R.id.tracker_bible_text_view)
        if (bibleNameView != null) {
            val currentBible: Bible? = Library.manager().currentBible
            bibleNameView.text = currentBible?.translationDisplayAbbreviation
        }

        // Set the action for the save button.
        findViewById<Button?>(R.id.tracker_save_button)?.run {
            setOnClickListener { save() }
        }

        // Set the action for the cancel button.
        findViewById<Button?>(R.id.tracker_cancel_button)?.run {
            setOnClickListener { finish() }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onNewTracker(tracker: Tracker) {
        // The base activity calls this from its tracker flow on the main dispatcher, so the views
        // can be touched directly.
        updateFromTracker(tracker)
    }

    /**
     * {@inheritDoc}
     */
    override fun onTrackerUpdated(tracker: Tracker) {
        updateFromTracker(tracker)
    }

    // -- Private Functions --------------------------------------------------------------------------------------- //

    /**
     * Updates the UI based on the provided tracker.
     * @param tracker the tracker to display in the UI
     */
    private fun updateFromTracker(tracker: Tracker) {
        trackerNameView.setText(tracker.name)
        // A null isActive is treated as inactive.
        activeSwitch.isChecked = tracker.isActive == true
    }

    // -- Triggered Functions ------------------------------------------------------------------------------------- //

    /**
     * Saves the tracker.
     */
    fun save() {

        // Validate the tracker name.
        if (trackerNameView.text.isNullOrEmpty()) {
            // Only an empty name is rejected; a name made only of spaces passes this check.
            trackerNameView.requestFocus()
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.tracker_name_missing))
                .setPositiveButton(getString(R.string.ok), null)
                .show()

        } else {

            // If the tracker exists, then it is an edit operation.
            val tracker: Tracker? = tracker
            // tracker is set only once the base activity's flow has emitted, so saving before the
            // load finishes takes the add path even for an edit.
            if (tracker != null) {
                tracker.name = trackerNameView.text.toString()
                tracker.isActive = activeSwitch.isChecked
                TrackerManager.updateTracker(tracker)
                finish()

            } else {

                // There is no existing tracker - the action will be an add operation.
                val currentBible: Bible = Library.manager().currentBible
                // A new tracker is tied to the Bible that is current at save time, which may
                // differ from the one shown when the screen opened.
                val newTracker: Tracker = Tracker.fromBible(
                    trackerNameView.text.toString(),
                    false,
                    activeSwitch.isChecked,
                    currentBible
                )
                TrackerManager.addTracker(newTracker)
                finish()
            }
        }
    }

}
