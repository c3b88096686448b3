/*
 * Shows an account header above a list of personal content sections and turns taps into activity
 * launches or account actions. onCreate builds the ordered section list, onViewCreated gives it to
 * the adapter along with a click listener, and it registers a receiver for login and logout
 * broadcasts that rebinds the rows; onDestroy unregisters that receiver. The adapter keeps
 * position 0 for the header, so adapter positions are one higher than contentList indices. Login
 * state is read from LoginManager both when the header is bound and again when a header button is
 * clicked.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.BookmarksActivity
import com.jalrafen.audiobible.activity.FSAccountCreatorActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.HighlightsActivity
import com.jalrafen.audiobible.activity.HistoryActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.PlaylistsActivity
import com.jalrafen.audiobible.activity.TagsActivity
import com.jalrafen.audiobible.activity.UserNotesActivity
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.util.AnalyticsTracker
import kotlin.reflect.KClass

class UserContentFragment : Fragment() {
    /**
     * The order of this list is the order rows appear in, and performContentAction indexes it
     * directly with the adapter's shifted position.
     */
    private lateinit var contentList: MutableList<ContentSection>
    private var localBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentList = mutableListOf()

        // The playlists entry is added only when this boolean resource is false; when it is
        // skipped, every later section moves up one index.
        if (!resources.getBoolean(R.bool.show_playlist_tab)) {
            val playlistTitle = resources.getString(R.string.playlists_title)
            // getDrawable may return null, which is why ContentSection.drawable is nullable.
            val playlistDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_playlist, null)
            contentList.add(ContentSection(playlistTitle, playlistDrawable, PlaylistsActivity::class))
        }

        val bookmarksTitle = resources.getString(R.string.bookmarks)
        val bookmarksDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_bookmark, null)
        contentList.add(ContentSection(bookmarksTitle, bookmarksDrawable, BookmarksActivity::class))

        val highlightsTitle = resources.getString(R.string.highlights)
        val highlightsDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_highlights, null)
        contentList.add(ContentSection(highlightsTitle, highlightsDrawable, HighlightsActivity::class))

        val notesTitle = resources.getString(R.string.user_notes_title)
        val notesDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_notes, null)
        contentList.add(ContentSection(notesTitle, notesDrawable, UserNotesActivity::class))

        val historyTitle = resources.getString(R.string.history_activity_title)
        val historyDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_history, null)
        contentList.add(ContentSection(historyTitle, historyDrawable, HistoryActivity::class))

        val tagsTitle = resources.getString(R.string.tags_title)
        val tagsDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_tag, null)
        contentList.add(ContentSection(tagsTitle, tagsDrawable, TagsActivity::class))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)

        // The activity is the adapter's context, used both to inflate rows and to read string
        // resources.
        val adapter = UserContentAdapter(requireActivity())
        // The adapter copies these entries into its own list, so later changes to contentList are
        // not shown unless this is called again.
        adapter.setContentSections(contentList)
        adapter.setOnClickListener(object: UserContentAdapter.OnClickListener {
            override fun onAccountActionClick(accountAction: UserContentAdapter.AccountAction) {
                performAccountAction(accountAction)
            }

            // The adapter has already subtracted the header row, so position is a contentList
            // index.
            override fun onContentSectionClick(position: Int) {
                performContentAction(position)
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = adapter

        // The receiver only triggers a rebind; bindAccountViewHolder then re-reads LoginManager,
        // which switches the email text and button labels.
        localBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // The same receiver is registered under two filters, so one unregisterReceiver call in
        // onDestroy removes both registrations.
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("UserloggedInNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("UserloggedOutNotification"))
    }

    /**
     * This runs only when the fragment is shown or hidden, so the title and analytics screen name
     * are set each time it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.user_content)
            AnalyticsTracker.Tracker().setScreenName("User Content")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The null check covers a fragment destroyed before onViewCreated created and registered
        // the receiver.
        if (localBroadcastReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver!!)
        }
    }

    private fun performAccountAction(accountAction: UserContentAdapter.AccountAction) {
        // The when covers all four AccountAction values. SIGN_OUT starts no activity, and the
        // header labels change only once the adapter is notified, as the receiver does on
        // UserloggedOutNotification.
        when (accountAction) {
            UserContentAdapter.AccountAction.SIGN_IN -> startActivity(LoginActivity::class)
            UserContentAdapter.AccountAction.SIGN_OUT -> LoginManager.manager().logout(null)
            UserContentAdapter.AccountAction.VIEW -> startActivity(FSAccountDetailsActivity::class)
            UserContentAdapter.AccountAction.CREATE -> startActivity(FSAccountCreatorActivity::class)
        }
    }

    private fun performContentAction(position: Int) {
        // For example, a tap on adapter position 1 arrives here as 0, the first section: Playlists
        // if it was added, otherwise Bookmarks.
        val contentItem = contentList[position]

        startActivity(contentItem.activity)
    }

    /**
     * This overload turns a KClass into its Java class for the Intent; the call inside resolves to
     * Fragment.startActivity(Intent).
     */
    private fun startActivity(activity: KClass<out Activity>) {
        val intent = Intent(requireContext(), activity.java)
        startActivity(intent)
    }

    private class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val emailTextView: TextView = itemView.findViewById(R.id.user_content_email_text_view)
        val primaryActionButton: Button = itemView.findViewById(R.id.user_content_primary_action_button)
        val secondaryActionButton: Button = itemView.findViewById(R.id.user_content_secondary_action_button)
    }

    private class ContentSectionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.list_item_image_view)
        val textView: TextView = itemView.findViewById(R.id.list_item_text_view)
    }

    /**
     * The list holds one header row followed by one row per section, and clicks are forwarded to
     * the listener, not handled here.
     */
    private class UserContentAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val contentSections: MutableList<ContentSection> = mutableListOf()
        private var listener: OnClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewHolder: RecyclerView.ViewHolder

            // Since getItemViewType returns the position, only the first row gets type 0 and the
            // header layout; every other row has its own type and uses the list-item layout.
            if (viewType == 0) {
                val view = inflater.inflate(R.layout.user_content_header, parent, false)
                viewHolder = HeaderViewHolder(view)
            }
            else {
                val view = inflater.inflate(R.layout.list_item, parent, false)
                viewHolder = ContentSectionViewHolder(view)
            }

            return viewHolder
        }

        override fun getItemCount(): Int {
            // The extra row is the header: six sections give seven rows, and an empty list still
            // shows the header.
            return contentSections.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Dispatch goes by holder class rather than view type, which matches the branches in
            // onCreateViewHolder.
            if (holder is HeaderViewHolder) {
                bindAccountViewHolder(holder)
            }
            else if (holder is ContentSectionViewHolder) {
                // The header is subtracted here, so adapter position 3 binds section index 2.
                bindContentSectionViewHolder(holder, position - 1)
            }
        }

        // Position 0 is the account header; every other position is a content section.
        override fun getItemViewType(position: Int): Int {
            return position
        }

        fun setContentSections(contentSections: List<ContentSection>) {
            // The list is replaced, not appended to, and no notify is issued, so this must run
            // before the adapter is attached or be followed by a notify call.
            this.contentSections.clear()
            this.contentSections.addAll(contentSections)
        }

        fun setOnClickListener(listener: OnClickListener) {
            this.listener = listener
        }

        private fun bindAccountViewHolder(accountViewHolder: HeaderViewHolder) {
            val loginManager = LoginManager.manager()

            // Logged in, the buttons read account and sign out with the email shown; otherwise
            // sign in and create, with the email cleared.
            if (loginManager.isLoggedIn) {
                accountViewHolder.emailTextView.text = loginManager.userSession.emailAddress
                accountViewHolder.primaryActionButton.text = context.resources.getString(R.string.account_title)
                accountViewHolder.secondaryActionButton.text = context.resources.getString(R.string.action_sign_out)
            }
            else {
                accountViewHolder.emailTextView.text = null
                accountViewHolder.primaryActionButton.text = context.resources.getString(R.string.action_sign_in)
                accountViewHolder.secondaryActionButton.text = context.resources.getString(R.string.create)
            }

            accountViewHolder.primaryActionButton.setOnClickListener {
                // Login state is checked again at click time, so the action sent matches the
                // current state even if the labels were bound under the old state.
                listener?.onAccountActionClick(if (loginManager.isLoggedIn) AccountAction.VIEW else AccountAction.SIGN_IN)
            }

            accountViewHolder.secondaryActionButton.setOnClickListener {
                listener?.onAccountActionClick(if (loginManager.isLoggedIn) AccountAction.SIGN_OUT else AccountAction.CREATE)
            }
        }

        private fun bindContentSectionViewHolder(contentSectionViewHolder: ContentSectionViewHolder, position: Int) {
            // A null drawable clears the image on this row.
            contentSectionViewHolder.imageView.setImageDrawable(contentSections[position].drawable)
            contentSectionViewHolder.textView.text = contentSections[position].title

            contentSectionViewHolder.itemView.setOnClickListener {
                // The lambda keeps the section index given at bind time, which is the index
                // performContentAction reads.
                listener?.onContentSectionClick(position)
            }
        }

        /**
         * The primary button sends VIEW or SIGN_IN and the secondary button sends SIGN_OUT or
         * CREATE, depending on login state.
         */
        enum class AccountAction {
            SIGN_IN,
            SIGN_OUT,
            VIEW,
            CREATE
        }

        /**
         * Header buttons report an AccountAction, and section rows report their contentList index.
         */
        interface OnClickListener {
            fun onAccountActionClick(accountAction: AccountAction)
            fun onContentSectionClick(position: Int)
        }
    }

    /**
     * Each entry pairs a row's title and icon with the activity class started when that row is
     * tapped.
     */
    private class ContentSection(
        val title: String,
        val drawable: Drawable?,
        val activity: KClass<out Activity>
    )
}
