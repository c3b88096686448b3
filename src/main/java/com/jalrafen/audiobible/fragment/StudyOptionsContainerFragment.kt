/*
 * Hosts a stack of study screens inside one child fragment container and keeps the activity's back
 * arrow and subtitle in step with it. push adds a fragment to the child back stack together with a
 * title on _subTitles, and pop removes both only when more than one entry remains, so the two
 * stacks grow and shrink together. The push variant that takes a file picks the fragment type from
 * the file name, and for .list files from the JSON "type" field, before handing the fragment on. A
 * back-stack listener and onHiddenChanged both refresh the back arrow and subtitle, and the stack
 * is reset to a single StudyOptionsFragment each time the view is created.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils

import java.util.Stack

import org.json.JSONObject
import org.slf4j.LoggerFactory

class StudyOptionsContainerFragment : Fragment(), TabFragment {
    private val _logger = LoggerFactory.getLogger(javaClass)
    /**
     * Titles in the same order as the child back stack; the top one is shown as the subtitle, and
     * a null title clears it.
     */
    private val _subTitles = Stack<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after each push or pop commits, so the arrow and subtitle reflect the back stack as
        // it stands once the change completes.
        childFragmentManager.addOnBackStackChangedListener {
            showBackArrowIfNecessary()
            updateSubTitle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadInnerFragment()
    }

    override fun onBackPressed(): Boolean {
        // Returns true when a child screen was popped, and false at the root so the host can
        // handle back itself.
        return pop()
    }

    /**
     * Notifies the fragment when its hidden state is changed.
     *
     * @param hidden True if the fragment is now hidden, false if it is not visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.study)
            showBackArrowIfNecessary()
            updateSubTitle()

            val tracker = AnalyticsTracker.Tracker()
            tracker.setScreenName("Study Options")
        }
    }

    private fun loadInnerFragment() {
        // Clears every child entry before pushing the root, so a recreated view starts from the
        // study options screen alone.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        push(StudyOptionsFragment(), null, false)
    }

    /**
     * If no fragment suits the file, nothing is pushed and no title is recorded.
     */
    fun push(file: String, title: String?, animated: Boolean) {
        val fragment = getFragmentForFile(file)
        fragment?.let {
            if (it is ImageViewerFragment) {
                val args = Bundle()
                // Images get the file and title as arguments; every other type gets only the file
                // under RelatedMaterialFragment.ARGS_CONTENT_FILE.
                args.putString("imageFile", file)
                args.putString("imageDescription", title)
                it.arguments = args
            } else {
                val args = Bundle()
                args.putString(RelatedMaterialFragment.ARGS_CONTENT_FILE, file)
                it.arguments = args
            }

            push(it, title, animated)
        }
    }

    private fun getFragmentForFile(file: String?): Fragment? {
        var fragment: Fragment? = null

        file?.let {
            // The extension decides: .jpg or .png opens the image viewer, .list needs its content
            // read, and any other name opens a note.
            if (it.endsWith(".jpg") || it.endsWith(".png")) {
                fragment = ImageViewerFragment()
            } else if (it.endsWith(".list")) {
                // The current file might be a list of text or a grid of images.  We'll
                // sniff the file to determine which type of fragment we need.
                try {
                    val fileContent = FileUtils.read(it)
                    val jsonObj = JSONObject(fileContent)
                    // optString returns an empty string when "type" is missing, so such files fall
                    // into the unknown-type branch and yield null.
                    val list = jsonObj.optString("type")

                    when (list) {
                        "text_list" -> fragment = RelatedMaterialListFragment()
                        "image_grid" -> fragment = RelatedMaterialImageGridFragment()
                        else -> {
                            _logger.error("Unknown list type '{}' for file '{}'.", list, it)
                        }
                    }
                } catch (e: Exception) {
                    // A read or JSON error is logged and leaves the result null.
                    _logger.error("Failed to read '{}'.", it, e)
                }
            } else {
                fragment = RelatedMaterialNoteFragment()
            }
        }

        return fragment
    }

    fun push(fragment: Fragment, title: String?, animated: Boolean) {
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()

        // Animations only apply to operations added after they are set.
        if (animated) {
            // The four resources are the enter, exit, pop-enter and pop-exit animations, so
            // popping slides the screen back out to the right.
            transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_right
            )
        }

        // add rather than replace keeps the earlier fragments in the container beneath the new
        // one, which showBackArrowIfNecessary relies on when it counts fragments.
        transaction.add(R.id.fragment_container, fragment)

        transaction.addToBackStack(null)
            .commit()

        // Keep a stack of the titles so we can display some info in the subtitle line.
        _subTitles.push(title)
    }

    /**
     * Pops the top child fragment if more than one is on the back stack.
     */
    private fun pop(): Boolean {
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) {
            fm.popBackStack()
            // The title is popped together with the back-stack entry to keep both stacks the same
            // depth.
            _subTitles.pop()

            return true
        }

        return false
    }

    private fun showBackArrowIfNecessary() {
        val fm = childFragmentManager

        val parentActivity = requireActivity() as? MainActivity
        // The up arrow shows only when more than one child fragment is present, meaning there is
        // something to go back to.
        parentActivity?.setDisplayHomeAsUpEnabled(fm.fragments.size > 1)
    }

    private fun updateSubTitle() {
        if (!_subTitles.empty()) {
            val subTitle = _subTitles.peek()

            val act = requireActivity()
            val mainActivity = act as? MainActivity
            mainActivity?.setSubTitle(subTitle)
        } else {
            val act = requireActivity()
            val mainActivity = act as? MainActivity
            mainActivity?.setSubTitle(null)
        }
    }
}
