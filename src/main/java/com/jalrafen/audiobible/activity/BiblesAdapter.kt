/*
 * Flattens the selected Bible, the other installed Bibles and the remote items into one list of
 * section titles and entries, which it builds once when the adapter is constructed. A String in
 * that list is a header; everything else uses the Bible card layout. Installed Bibles and remote
 * items share the card and differ by the update label and the remote indicator. Taps go to the
 * listener, and an installed Bible's update item is found by id in the update list.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.util.LanguageUtils
import java.util.Locale

class BiblesAdapter internal constructor(
    private val _context : Context,
    private val _selected : Bible,
    private val _installed : List<Bible>,
    private val _available: List<BibleAppContentItem>,
    private val _updated: List<BibleAppContentItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    interface OnClickListener
    {
        fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?)
        fun onRemoteBibleClick(bible: BibleAppContentItem)
    }

    /**
     * Stays null until setOnClickListener is called; taps before that do nothing.
     */
    private var _listener : OnClickListener? = null
    /**
     * Holds String headers, Bible objects and BibleAppContentItem objects in display order.
     */
    private val _list : MutableList<Any> = mutableListOf()

    fun setOnClickListener(listener : OnClickListener)
    {
        _listener = listener
    }

    //------------------------------------------------------------------------------------------------------------
    // RecyclerView.Adapter Overrides
    //------------------------------------------------------------------------------------------------------------

    override fun getItemCount() : Int
    {
        return _list.size
    }

    override fun getItemViewType(position: Int) : Int
    {
        // Any String counts as a header, so entries must never be plain strings.
        return if (_list[position] is String) { TYPE_HEADER } else TYPE_BIBLE
    }

    fun isItemHeader(position: Int) : Boolean
    {
        return getItemViewType(position) == TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater: LayoutInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        lateinit var holder : RecyclerView.ViewHolder

        if (viewType == TYPE_HEADER)
        {
            val view: View = inflater.inflate(R.layout.list_section_header, parent, false)
            holder = HeaderViewHolder(view)
        }
        else
        {
            val view: View = inflater.inflate(R.layout.card_bible, parent, false)
            holder = BibleViewHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val obj = _list[position]

        // Each object type is bound only with the holder type made for it; any other pairing
        // leaves the row as it was.
        if ((obj is String) && (holder is HeaderViewHolder))
        {
            bindHeaderViewHolder(holder, obj)
        }
        else if ((obj is Bible) && (holder is BibleViewHolder))
        {
            bindBibleHolder(holder, obj)
        }
        else if ((obj is BibleAppContentItem) && (holder is BibleViewHolder))
        {
            bindBibleHolder(holder, obj)
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Header Bind
    //------------------------------------------------------------------------------------------------------------

    private fun bindHeaderViewHolder(holder: HeaderViewHolder, title: String)
    {
        holder.titleTextView.text = title
    }

    //------------------------------------------------------------------------------------------------------------
    // Bible Bind
    //------------------------------------------------------------------------------------------------------------

    private fun bindBibleHolder(holder: BibleViewHolder, bible: Bible)
    {
        // A non-null result shows the updated label and is handed to the click listener.
        val updateInfo = getUpdateInfo(bible)

        holder.translationTextView.text = bible.getTranslationDisplayAbbreviation()
        holder.tileTextView.text = bible.name
        holder.updatedTextView.visibility = if (null != updateInfo) View.VISIBLE else View.GONE
        holder.remoteIndicator.visibility = View.GONE

        // If building the localized language name throws, the raw language string is shown
        // instead.
        try {
            val locale = Locale.forLanguageTag(bible.language)
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        } catch(ex: Exception) {
            holder.languageTextView.text = bible.language
        }

        // The update info found at bind time is captured for this row's click.
        holder.itemView.setOnClickListener { _listener?.onBibleClick(bible, updateInfo) }
    }

    private fun bindBibleHolder(holder: BibleViewHolder, bible: BibleAppContentItem)
    {
        holder.translationTextView.text = bible.getTranslation()
        holder.tileTextView.text = bible.name
        holder.updatedTextView.visibility = View.GONE
        // The remote indicator is what visually separates a remote item from an installed Bible.
        holder.remoteIndicator.visibility = View.VISIBLE

        try {
            val locale = Locale.forLanguageTag(bible.getLanguage())
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        } catch(ex: Exception) {
            holder.languageTextView.text = bible.getLanguage()
        }

        holder.itemView.setOnClickListener { _listener?.onRemoteBibleClick(bible) }
    }

    //------------------------------------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------------------------------------

    init { buildList() }

    /**
     * Runs from the init block, which sits below the _list declaration so the list already exists.
     * Example: with installed and remote entries the order is Selected header, selected Bible,
     * Available header, installed Bibles, then remote items; with both lists empty only the
     * selected Bible row is shown. The update list adds no rows.
     */
    private fun buildList() {
        _list.clear()

        val flatList = (_available.isEmpty() && _installed.isEmpty())

        // If the flatList flag is set, then don't add headers
        if (!flatList) {
            _list.add(_context.getString(R.string.selected))
        }

        _list.add(_selected)

        if (!flatList) {
            _list.add(_context.getString(R.string.bibles_picker_available_tab))
            _list.addAll(_installed)
            _list.addAll(_available)
        }
    }

    private fun getUpdateInfo(bible: Bible): BibleAppContentItem? {
        // Takes the first update whose id equals the Bible's identifier, or null if none matches.
        return _updated.firstOrNull { it.getId() == bible.identifier }
    }

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder.
     */
    private companion object
    {
        const val TYPE_HEADER : Int = 0
        const val TYPE_BIBLE : Int = 1
    }
}
