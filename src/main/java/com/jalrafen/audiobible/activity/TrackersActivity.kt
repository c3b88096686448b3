/*
 * Shows the trackers held by TrackerManager in a drag-and-drop list. Each row opens that tracker's
 * details, or, in edit mode, its editor, and can be deleted. Edit mode is tracked twice: in the
 * activity's _editMode and in the adapter's _editing, and toggleEditMode keeps the two in step.
 * load fills the list from the cached trackers, then collects the trackers flow on the main
 * thread. When a drag ends, the new order is sent back to TrackerManager, and the job collecting
 * the flow is cancelled in onDestroy.
 */
package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.widget.PercentageIndicatorView
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import splitties.resources.color

class TrackersActivity: BaseActivity() {
    class TrackersAdapter(val context: BaseActivity): DragItemAdapter<Tracker, TrackersAdapter.TrackerViewHolder>() {
        /**
         * The move button is the drag handle, and the false flag means a long press on the row
         * does not start a drag.
         */
        class TrackerViewHolder(itemView: View): DragItemAdapter.ViewHolder(itemView, R.id.list_move_button, false) {
            val percentageView: PercentageIndicatorView = itemView.findViewById(R.id.percentage_view)
            val deleteButton: ImageButton = itemView.findViewById(R.id.delete)
            val activeLabel: TextView = itemView.findViewById(R.id.active_label)
            val activeIndicator: View = itemView.findViewById(R.id.active_indicator)
            val moveButton: ImageButton = itemView.findViewById(R.id.list_move_button)
            val trackerNameLabel: TextView = itemView.findViewById(R.id.tracker_name_label)
        }

        /**
         * Decides, for every row, whether the delete and move buttons show, what the label says,
         * and which screen a tap opens.
         */
        private var _editing = false

        fun setIsEditing(editing: Boolean) {
            // Rebinds every row so the new visibility and label apply to all visible items at
            // once.
            _editing = editing; notifyDataSetChanged()
        }

        fun setTrackers(trackers: List<Tracker>) {
            // Replaces the whole list, so each flow emission redraws the rows in the order
            // TrackerManager gives.
            itemList = trackers; notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackerViewHolder {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val trackerItem = inflater.inflate(R.layout.tracker_item, parent, false)
            return TrackerViewHolder(trackerItem as View)
        }

        override fun onBindViewHolder(holder: TrackerViewHolder, position: Int) {
            // The base binding runs first so the library's own per-row setup is not skipped.
            super.onBindViewHolder(holder, position)

            // A null item skips the body, and a recycled holder then keeps whatever it last
            // showed.
            itemList[position]?.let { tracker ->
                holder.trackerNameLabel.text = tracker.name
                holder.deleteButton.apply {
                    visibility = if (_editing) View.VISIBLE else View.GONE
                    // The position is kept as a tag, though the click listener uses the captured
                    // tracker instead.
                    tag = position
                }
                // In edit mode the label always reads as the edit label; otherwise a null isActive
                // counts as not active, the same as false.
                holder.activeLabel.text = if (_editing) context.getString(R.string.edit_label) else
                    if (tracker.isActive != true) context.getString(R.string.tracker_label_not_active) else context.getString(
                        R.string.tracker_active_label
                    )

                holder.activeIndicator.apply {
                    // Only isActive == true gives green, so both null and false show red.
                    setBackgroundColor(this@TrackersAdapter.context.color(if (tracker.isActive == true) R.color.green_color else R.color.red_color))
                    visibility = if (_editing) View.GONE else View.VISIBLE
                }

                holder.moveButton.visibility = if (_editing) View.VISIBLE else View.GONE

                // Listeners are set again on every bind so a recycled holder acts on its current
                // tracker, not an earlier one.
                holder.deleteButton.setOnClickListener { deleteTracker(tracker) }
                holder.itemView.setOnClickListener { trackerClickedOn(tracker.id) }

                holder.percentageView.setPercentage(tracker.percentageComplete().toFloat())
            }
        }

        private fun trackerClickedOn(trackerID: Long?) {
            // A tracker without an id ignores taps.
            trackerID?.let { if (_editing) showTrackerEditor(it) else showTrackerDetails(it) }
        }

        private fun showTrackerDetails(trackerID: Long) {
                val intent = Intent(context, TrackerDetailsActivity::class.java)
                // Both target screens read the id from the "trackerID" extra.
                intent.putExtra("trackerID", trackerID)
                context.startActivity(intent)
        }

        private fun showTrackerEditor(trackerID: Long) {
            Intent(context, TrackerAddOrEditActivity::class.java).apply {
                putExtra("trackerID", trackerID)
                context.startActivity(this)
            }
        }

        override fun getUniqueItemId(position: Int): Long {
            val tracker = itemList[position]
            // A null item or a null id both give 0, so such rows share the same unique id.
            return tracker?.id ?: 0
        }

        private fun deleteTracker(tracker: Tracker) {
            // The tracker is deleted only after the user confirms. The adapter never removes the
            // row itself, so the list changes only when the trackers flow emits.
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete))
                .setMessage(context.getString(R.string.tracker_confirm_delete, tracker.name))
                .setPositiveButton(context.getString(R.string.yes)) {_, _ ->
                    TrackerManager.deleteTracker(tracker)}
                .setNegativeButton(context.getString(R.string.no), null)
                .show()
        }
    }

    private lateinit var _addButton: Button
    private lateinit var _editButton: Button
    private lateinit var _buttonSpacer: View
    /**
     * Flipped only by toggleEditMode, which pushes it to the adapter.
     */
    private var _editMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trackers)
        displayHomeAsUpEnabled = true
        _addButton = findViewById(R.id.add_button)
        _editButton = findViewById(R.id.edit_button)
        _buttonSpacer = findViewById(R.id.button_spacer)

        load()
    }

    private var job: Job? = null

    override fun onDestroy() {
        super.onDestroy()
        // The coroutine scope built in load is not tied to this activity, so this cancel is what
        // stops the flow collection.
        job?.cancel()
    }

    fun onAddTrackerPressed(view: View) {
        // In edit mode this button reads "done", so pressing it leaves edit mode instead of adding
        // a tracker.
        if (_editMode)
            toggleEditMode()
        else
            startActivity(Intent(this, TrackerAddOrEditActivity::class.java))
    }

    fun onEditTrackersPressed(view: View) {
        toggleEditMode()
    }

    private fun toggleEditMode() {
        _editMode = !_editMode
        // If the list view is missing, the flag still flips but neither the adapter nor the
        // buttons change.
        findViewById<DragListView>(R.id.list_view)?.let { listView ->
            (listView.adapter as? TrackersAdapter)?.setIsEditing(_editMode)
            _editButton.visibility = if (_editMode) View.GONE else View.VISIBLE
            // The spacer hides and shows together with the edit button.
            _buttonSpacer.visibility = _editButton.visibility
            _addButton.text = getString(if (_editMode) R.string.done else R.string.add)
        }
    }

    private fun load() {
        val adapter = TrackersAdapter(this)
        findViewById<DragListView>(R.id.list_view)?.apply {
            setLayoutManager(LinearLayoutManager(this@TrackersActivity))
            setAdapter(adapter, false)
            recyclerView.isVerticalScrollBarEnabled = true
            setCanDragVertically(true)
            setCanDragHorizontally(false)
            setDragListListener(object: DragListView.DragListListenerAdapter() {
                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                    // By now the library has already moved the item within the adapter's list, so
                    // that list holds the new order.
                    val itemList = this@apply.adapter?.itemList ?: return
                    val trackers = ArrayList<Tracker>()
                    itemList.forEach {
                        if (it is Tracker)
                            trackers.add(it) }

                    // The new order is passed on only if every item is a Tracker; if any is not,
                    // null is passed instead.
                    if (trackers.size == itemList.size)
                        TrackerManager.reorderTrackers(trackers)
                    else
                        TrackerManager.reorderTrackers(null)
                }
            })
        }

        // Seeds the list with the cached trackers so the screen is filled before the flow first
        // emits.
        TrackerManager.trackers?.let { adapter.setTrackers(it) }
        // Collected on Dispatchers.Main, so setTrackers updates the views on the UI thread.
        job = TrackerManager.getTrackersFlow(true)
            ?.cancellable()
            ?.onEach { adapter.setTrackers(it) }
            ?.launchIn(CoroutineScope(Dispatchers.Main + Job()))
    }
}
