/*
 * Holds the adapter given to setAdapter and passes it to the leanback details fragment only while
 * an activity is attached. onAttach re-applies the stored adapter when the superclass has none.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;

import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

public class TVResourceDetailsFragment extends DetailsSupportFragment {
    private ObjectAdapter _adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Re-apply the stored adapter
        if (_adapter != null && getAdapter() == null) {
            setAdapter(_adapter);
        }
    }

    @Override
    public void setAdapter(ObjectAdapter adapter) {
        _adapter = adapter;
        if (getActivity() != null) {
            super.setAdapter(_adapter);
        }
    }
}
