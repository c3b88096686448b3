/*
 * Base fragment that shows a RecyclerView in a grid, with an empty-list message in its place when
 * there is nothing to show, plus an optional floating action button or button menu. onCreateView
 * finds the views from getLayoutId() and must run before any method that touches the RecyclerView,
 * since those use it without null checks. setAdapter registers a data observer, so every adapter
 * change re-evaluates whether the list or the empty message is shown. Showing or hiding the
 * floating buttons changes the list's bottom padding.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

public abstract class CardListFragment extends Fragment {
    private RecyclerView _recyclerView;

    private View    _emptyListTextContainer;
    private TextView _emptyListTitleTextView;
    private TextView _emptyListMessageTextView;
    private FloatingActionButton _fab;
    private FloatingActionsMenu _fabMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass may swap the layout through getLayoutId, but the layout must still contain
        // the recycler view and the empty-list container, because both are used unconditionally
        // below.
        View view = inflater.inflate(getLayoutId(), container, false);

        _recyclerView = (RecyclerView)view.findViewById(R.id.card_list_recycler_view);
        _emptyListTextContainer = view.findViewById(R.id.card_list_empty_list_text_container);
        _emptyListTitleTextView = (TextView)view.findViewById(R.id.card_list_empty_list_title_text_view);
        _emptyListMessageTextView = (TextView)view.findViewById(R.id.card_list_empty_list_message_text_view);
        _fab = (FloatingActionButton)view.findViewById(R.id.card_list_fab);
        _fabMenu = (FloatingActionsMenu)view.findViewById(R.id.card_list_fab_menu);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        int columnCount = getActivity().getResources().getInteger(R.integer.card_column_count);
        setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

        // Starts in the empty state; setAdapter switches to the list once the adapter has items.
        showEmptyListText(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    protected void setEmptyListText(String title, String message) {
        _emptyListTitleTextView.setText(title);
        _emptyListMessageTextView.setText(message);
    }

    protected void showEmptyListText(boolean isVisible) {
        // The message and the list are shown alternately, never both at once.
        _emptyListTextContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        _recyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    protected void showFab(boolean isVisible) {
        // Does nothing unless the layout has the button, the menu and the list, since
        // updateFabMargin needs all three.
        if (_fab != null && _fabMenu != null && _recyclerView != null) {
            _fab.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            updateFabMargin();
        }
    }

    protected void setFabIcon(int iconResID) {
        if (_fab != null) {
            _fab.setIcon(iconResID);
        }
    }

    protected void setFabClickListener(View.OnClickListener listener) {
        if (_fab != null) {
            _fab.setOnClickListener(listener);
        }
    }

    protected void showFabMenu(boolean isVisible) {
        if (_fab != null && _fabMenu != null && _recyclerView != null) {
            _fabMenu.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            updateFabMargin();
        }
    }

    /**
     * Adds a button to the menu; if the layout has no menu, the call is ignored.
     */
    protected void addFabMenuItem(int iconResID, View.OnClickListener listener) {
        if (_fabMenu != null) {
            FloatingActionButton fab = new FloatingActionButton(getActivity());
            fab.setSize(1);
            fab.setIcon(iconResID);
            fab.setOnClickListener(listener);
            _fabMenu.addButton(fab);
        }
    }

    protected void closeFabMenu() {
        if (_fabMenu != null) {
            _fabMenu.collapse();
        }
    }

    /**
     * Keeps the left and right padding and resets the top to 0. The bottom becomes
     * card_list_fab_margin while either the button or the menu is visible, and 0 otherwise.
     */
    private void updateFabMargin() {
        if (_recyclerView != null && _fab != null && _fabMenu != null) {
            boolean isVisible = _fab.getVisibility() == View.VISIBLE || _fabMenu.getVisibility() == View.VISIBLE;

            int left = _recyclerView.getPaddingLeft();
            int top = 0;
            int right = _recyclerView.getPaddingRight();
            int bottom = 0;

            if (isVisible) {
                bottom = getResources().getDimensionPixelSize(R.dimen.card_list_fab_margin);
            }

            _recyclerView.setPadding(left, top, right, bottom);
        }
    }

    protected RecyclerView getRecyclerView() {
        return _recyclerView;
    }

    /**
     * The observer moves from the old adapter to the new one, so only the attached adapter drives
     * the empty state. The count is checked at once because registering an observer fires no
     * callback.
     */
    protected void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter currentAdapter = _recyclerView.getAdapter();

        if (currentAdapter != null) {
            currentAdapter.unregisterAdapterDataObserver(_dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(_dataObserver);
        }

        _recyclerView.setAdapter(adapter);

        checkAdapterItemCount();
    }

    protected RecyclerView.Adapter getAdapter() {
        return _recyclerView.getAdapter();
    }

    protected void setLayoutManager(RecyclerView.LayoutManager layout) {
        _recyclerView.setLayoutManager(layout);
    }

    protected RecyclerView.LayoutManager getLayoutManager() {
        return _recyclerView.getLayoutManager();
    }

    /**
     * Every kind of change, including range changes that keep the same count, rechecks the item
     * count.
     */
    private final RecyclerView.AdapterDataObserver _dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkAdapterItemCount();
        }
    };

    private void checkAdapterItemCount() {
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        // A null adapter or an adapter with zero items shows the empty message instead of the
        // list.
        showEmptyListText(adapter == null || adapter.getItemCount() == 0);
    }

    protected int getLayoutId() {
        return R.layout.fragment_card_list;
    }
}
