/*
 * Base screen for card lists. It inflates a shared layout holding a grid RecyclerView, an
 * empty-list message, a subtitle, a floating action button and a button menu, and gives subclasses
 * protected hooks to configure them. An observer registered on the current adapter re-checks the
 * item count after every change, swapping the list for the empty-list text when there are no
 * items. Showing or hiding the button or the menu adds or removes bottom padding on the list. The
 * views are looked up in onCreate, so hooks that use them without null checks must run after it.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

public abstract class CardListActivity extends BaseActivity
{
    private RecyclerView _recyclerView;
    private TextView _emptyListTitleTextView;
    private TextView _emptyListMessageTextView;
    private View _emptyListTextContainer;
    private FloatingActionButton _fab;
    private FloatingActionsMenu _fabMenu;
    /**
     * Every kind of adapter change leads to the same item-count check, so inserts, removals and
     * full refreshes all keep the empty-list text in step.
     */
    private final RecyclerView.AdapterDataObserver _dataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            checkAdapterItemCount();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);

        // Skipped when the activity is already finishing; the view fields then stay null, and the
        // fab methods guard against that.
        if(!isFinishing())
        {
            setContentView(R.layout.activity_card_list);
            setDisplayHomeAsUpEnabled(true);
            TextView subtitleTextView = (TextView)findViewById(R.id.card_list_subtitle);
            subtitleTextView.setVisibility(View.GONE);

            _recyclerView = (RecyclerView)findViewById(R.id.card_list_recycler_view);
            _emptyListTextContainer = findViewById(R.id.card_list_empty_list_text_container);
            _emptyListTitleTextView = (TextView)findViewById(R.id.card_list_empty_list_title_text_view);
            _emptyListMessageTextView = (TextView)findViewById(R.id.card_list_empty_list_message_text_view);
            _fab = (FloatingActionButton)findViewById(R.id.card_list_fab);
            _fabMenu = (FloatingActionsMenu)findViewById(R.id.card_list_fab_menu);
    
            // The column count comes from an integer resource, so it can differ by screen
            // configuration.
            setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.card_column_count)));
            // No adapter is set yet, so the list starts hidden behind the empty-list text.
            showEmptyListText(true);
        }
    }

    protected void setSubtitle(String subtitle)
    {
        TextView subtitleTextView = (TextView)findViewById(R.id.card_list_subtitle);

        // Null or empty hides the subtitle instead of showing a blank line.
        if(subtitle == null || subtitle.length() == 0 )
            subtitleTextView.setVisibility(View.GONE);
        else
        {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(subtitle);
        }
    }

    protected void showFab(boolean show)
    {
        // All three views are required because updateFabMargin pads the list based on both the
        // button and the menu.
        if(_fab != null && _fabMenu != null && _recyclerView != null)
        {
            _fab.setVisibility(show ? View.VISIBLE : View.GONE);
            updateFabMargin();
        }
    }

    protected void setFabIcon(int resId)
    {
        if(_fab != null)
            _fab.setIcon(resId);
    }

    protected void setFabClickListener(View.OnClickListener listener)
    {
        if(_fab != null)
            _fab.setOnClickListener(listener);
    }

    protected void showFabMenu(boolean show)
    {
        if(_fab != null && _fabMenu != null && _recyclerView != null)
        {
            _fabMenu.setVisibility(show ? View.VISIBLE : View.GONE);
            updateFabMargin();
        }
    }

    protected void addFabMenuItem(int resId, View.OnClickListener listener)
    {
        if(_fabMenu != null)
        {
            FloatingActionButton fab = new FloatingActionButton(this);
            // 1 selects the small button size
            fab.setSize(1);
            fab.setIcon(resId);
            fab.setOnClickListener(listener);
            _fabMenu.addButton(fab);
        }
    }

    private void updateFabMargin()
    {
        if(_recyclerView != null && _fab != null && _fabMenu != null)
        {
            // The padding is reserved when either the single button or the menu is visible, and
            // dropped only when both are hidden.
            boolean showMargin = (_fab.getVisibility() == View.VISIBLE || _fabMenu.getVisibility() == View.VISIBLE);
            int left = _recyclerView.getPaddingLeft();
            int right = _recyclerView.getPaddingRight();
            // Top padding is always reset to 0, replacing any top padding the layout gave the
            // list; left and right are kept.
            int top = 0;
            int bottom = (showMargin ? getResources().getDimensionPixelSize(R.dimen.card_list_fab_margin) : 0);

            _recyclerView.setPadding(left, top, right, bottom);
        }
    }

    protected RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    protected void setEmptyListText(String title, String message)
    {
        // Uses views found in onCreate; called before it, these fields are null.
        _emptyListTitleTextView.setText(title);
        _emptyListMessageTextView.setText(message);
    }

    protected void showEmptyListText(boolean show)
    {
        _emptyListTextContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        _recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void setAdapter(RecyclerView.Adapter adapter)
    {
        // The observer moves from the old adapter to the new one, so changes in a replaced adapter
        // no longer toggle the empty-list text.
        RecyclerView.Adapter previousAdapter = _recyclerView.getAdapter();

        if(previousAdapter != null)
            previousAdapter.unregisterAdapterDataObserver(_dataObserver);

        if(adapter != null)
            adapter.registerAdapterDataObserver(_dataObserver);

        _recyclerView.setAdapter(adapter);
        // Registering an observer delivers no event, so the count is checked directly; a null
        // adapter counts as empty.
        checkAdapterItemCount();
    }

    protected RecyclerView.Adapter getAdapter()
    {
        return _recyclerView.getAdapter();
    }

    protected void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        _recyclerView.setLayoutManager(layoutManager);
    }

    protected RecyclerView.LayoutManager getLayoutManager()
    {
        return _recyclerView.getLayoutManager();
    }

    private void checkAdapterItemCount()
    {
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        showEmptyListText((adapter == null || adapter.getItemCount() == 0));
    }
}
