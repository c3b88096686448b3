/*
 * Unchecks the previously checked Checkable descendant whenever another one is checked, and tracks
 * the checked one by view ID in _checked (-1 when none). Each added child is scanned recursively,
 * and every Checkable found gets this group as its click listener, so clicks reach check through
 * onClick. The listener is told only when a view becomes checked.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class SingleCheckedGroup extends LinearLayout implements View.OnClickListener {
    private int _checked = -1;
    private OnCheckedChangeListener _listener;

    public SingleCheckedGroup(Context context) {
        this(context, null);
    }

    public SingleCheckedGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleCheckedGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SingleCheckedGroup group ,int id);
    }

    /**
     * Hooks only the views present in the child's subtree at this moment; views added later inside
     * a nested group are not scanned.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        prepare(child);
    }

    public void onClick(View view) {
        int id = view.getId();
        OnCheckedChangeListener listener = _listener;
        // Re-checking the already checked view does not notify the listener
        if (_checked == id) {
            // Clicking the already-checked view still runs check, which sets its state back to
            // checked after the click's own toggle. The detached listener means no callback fires.
            _listener = null;
        }
        check(id);
        _listener = listener;
    }

    public void check(int id) {
        // Unchecking the old view leaves _checked pointing at it; the call for the new ID then
        // moves _checked there.
        if (_checked != -1) {
            setCheckedState(_checked, false);
        }
        setCheckedState(id, true);
    }

    public int getCheckedID() {
        return _checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        _listener = l;
    }

    private void setCheckedState(int id, boolean checked) {
        // Lookup by ID searches this group's subtree, so IDs must be unique within it. The state
        // and _checked change only when the view found is Checkable; a missing ID changes nothing.
        View view = findViewById(id);
        if (view instanceof Checkable) {
            ((Checkable)view).setChecked(checked);
            _checked = id;
            if (checked && _listener != null) {
                _listener.onCheckedChanged(this, id);
            }
        }
    }

    private void prepare(View view) {
        // if view is a checkbox or radiobutton, just do it
        // otherwise check if it has viewgroup and iterate them
        if (view instanceof Checkable) {
            // A child that is already checked when added takes over from the current checked view,
            // so the last checked child added wins.
            if (((Checkable)view).isChecked()) {
                if (_checked != -1) {
                    setCheckedState(_checked, false);
                }
                setCheckedState(view.getId(), true);
            }

            view.setOnClickListener(this);
        }
        else if ((view instanceof ViewGroup)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int count = 0; count < viewGroup.getChildCount(); count++) {
                View subView = viewGroup.getChildAt(count);
                prepare(subView);
            }
        }
    }

}
