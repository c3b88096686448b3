/*
 * Hosts fragments stacked in R.id.fragment_container and keeps a parallel stack of titles, which
 * it shows as the action bar subtitle. push adds a fragment and its title together, and back pops
 * both together. The title stack is saved in and restored from the instance state, so the subtitle
 * survives recreation. When one back stack entry or none remains, back finishes the activity
 * instead of popping.
 */
package com.jalrafen.audiobible.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;

import java.util.List;
import java.util.Stack;

public abstract class BaseFragmentActivity extends BaseActivity
                                              implements FragmentManager.OnBackStackChangedListener {

    private Stack<String> _titles = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // BaseActivity may already have finished the activity in checkInit, in which case no
        // listener is attached.
        if (!isFinishing()) {

            FragmentManager fm = getSupportFragmentManager();
            fm.addOnBackStackChangedListener(this);

            if (savedInstanceState != null) {
                // Replaces the empty stack with the one stored under the same "titles" key that
                // onSaveInstanceState writes.
                _titles = (Stack<String>) savedInstanceState.getSerializable("titles");
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (_titles.size() > 0) {
            setSubTitle(_titles.peek());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable("titles", _titles);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int home = android.R.id.home;

        if (item.getItemId() == home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * onBackStackChanged
     *
     * Shows the title of the top back stack entry as subtitle.
     *
     */
    @Override
    public void onBackStackChanged() {

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();

        // Indexes titles by back stack depth. For example, a count of 2 with titles [A, B] shows
        // "B"; a count of zero, or one larger than the title stack, leaves the subtitle alone.
        if (count != 0 && count <= _titles.size()) {
            String title = _titles.get(count - 1);
            setSubTitle(title);
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();

        // The first pushed fragment is never popped: with one entry left, back finishes the
        // activity.
        if (fm.getBackStackEntryCount() > 1) {
            _titles.pop();
            super.onBackPressed();
        }
        else {
            finish();
        }
    }

    /**
     *
     * push
     *
     * Add a new fragment.
     *
     */
    public void push(Fragment fragment, String title) {
        push(fragment, title, true);
    }

    /**
     *
     * push
     *
     * Add a new fragment.
     *
     */
    public void push(Fragment fragment,  String title, boolean slide) {

        if (fragment != null) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
              // With slide true, both the enter and pop-enter animations slide in from the right;
              // with slide false they are 0 (none). The exit animations always slide out to the
              // right.
              trans.setCustomAnimations(slide ? R.anim.slide_in_right : 0, R.anim.slide_out_right,
                                       !slide ? 0 : R.anim.slide_in_right , R.anim.slide_out_right);
              trans.add(R.id.fragment_container, fragment);
              trans.addToBackStack(null);
              trans.commit();

            // Null titles are stored as "" to keep indices aligned with back stack entries.
            // Because commit is asynchronous, the title is already pushed when onBackStackChanged
            // runs for this entry.
            _titles.push(title == null ? "" : title);
        }
    }

    protected List<Fragment> getFragments() {
        return getSupportFragmentManager().getFragments();
    }

}
