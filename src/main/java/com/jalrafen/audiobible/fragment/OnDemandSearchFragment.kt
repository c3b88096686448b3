package com.jalrafen.audiobible.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries

/**
 * Searches the on-demand catalog. The query is sent when the keyboard's search key is pressed;
 * the series found are shown as cards that open the series screen.
 */
class OnDemandSearchFragment : Fragment() {

	/**
	 * The query whose results should be shown; results of an older query that arrive late are
	 * dropped.
	 */
	private var currentQuery: String? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_on_demand_search, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
			GridLayoutManager(requireContext(), resources.getInteger(R.integer.on_demand_my_content_columns))

		// The IME search action and a hardware Enter key-down both count. Returning true consumes
		// only those, so other editor actions keep their default handling.
		view.findViewById<EditText>(R.id.search_edit_text).setOnEditorActionListener { textView, actionId, event ->
			val isSearchKey = actionId == EditorInfo.IME_ACTION_SEARCH ||
					(event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
			if (isSearchKey) {
				search(textView.text.toString().trim())
			}
			isSearchKey
		}
	}

	private fun search(query: String) {
		// The query is already trimmed, so a blank query does nothing and leaves the earlier
		// results in place.
		if (query.isEmpty()) return

		currentQuery = query
		// Old results are cleared at once. searched=false keeps the "no results" text hidden until
		// a reply arrives.
		showResults(emptyList(), false)

		(requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
			.hideSoftInputFromWindow(requireView().windowToken, 0)

		// The completion only comes on success; a failed search leaves the list empty.
		OnDemandCatalog.search(query) { resultQuery, results ->
			if (resultQuery == currentQuery && view != null) {
				showResults(results, true)
			}
		}
	}

	private fun showResults(results: List<OnDemandSeries>, searched: Boolean) {
		val view = view ?: return

		view.findViewById<TextView>(R.id.empty_text_view).visibility =
			if (searched && results.isEmpty()) View.VISIBLE else View.GONE

		view.findViewById<RecyclerView>(R.id.recycler_view).adapter =
			OnDemandSeriesCardAdapter(requireContext(), results, null) { series ->
				showOnDemandSeries(requireContext(), series)
			}
	}
}
