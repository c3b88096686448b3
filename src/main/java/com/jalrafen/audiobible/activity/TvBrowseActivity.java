/*
 * Base for TV browse screens that hosts one leanback fragment, either a row browser or a vertical
 * grid, chosen at runtime by setFragmentClass. Subclasses call setFragmentClass first. After that,
 * the title, badge, header, column and adapter helpers forward to whichever fragment field is set,
 * and they do nothing when none is. Clicks from the fragment arrive through the listener interface
 * and are passed on to the overridable onItemClicked(Object). A wait overlay and a flag read by
 * onKeyDown block key input while work is pending, and a BackgroundManager attached to the window
 * shows a poster image loaded by Glide.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BaseSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;

public abstract class TvBrowseActivity extends TvActivity implements OnItemViewClickedListener
{
    /**
     * setFragmentClass sets one of these two per call, and every forwarding helper checks the
     * browse fragment before the grid fragment.
     */
    private BrowseSupportFragment _browseFragment;
    private VerticalGridSupportFragment _gridFragment;
    private BackgroundManager _backgroundManager;
    private View _waitOverlay;
    private TextView _waitTextView;

    /**
     * True between showWaitIndicator and hideWaitIndicator, and read by onKeyDown to decide
     * whether keys are blocked.
     */
    private boolean _waitShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_browse);

        _waitOverlay = findViewById(R.id.tv_browse_wait_overlay);
        _waitTextView = (TextView)findViewById(R.id.tv_browser_wait_text_view);

        // The manager is attached to this activity's window once here, and
        // setBackgroundImage(null) then starts the screen with an empty background.
        _backgroundManager = BackgroundManager.getInstance(this);
        _backgroundManager.attach(getWindow());
        setBackgroundImage(null);
    }

    /**
     * The && binds tighter than the ||, so while waiting a non-back key returns true without ever
     * reaching super; in every other case the result comes from super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While waiting, swallow every key except back
        return _waitShowing && keyCode != KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Receives every click forwarded from the fragment; the default ignores it, so subclasses
     * override it to react.
     */
    protected void onItemClicked(Object item)
    {
        // for override
    }

    /**
     * Must run before the title, badge, column and adapter helpers, which are no-ops until a
     * fragment field is set.
     */
    protected void setFragmentClass(Class<? extends BaseSupportFragment> fragmentClass)
    {
        try
        {
            // newInstance needs an accessible no-argument constructor; if it fails, the exception
            // is only printed, no fragment is added and the helpers stay no-ops.
            BaseSupportFragment fragment = fragmentClass.newInstance();
            if(fragment instanceof BrowseSupportFragment)
            {
                _browseFragment = (BrowseSupportFragment)fragment;
                _browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color));
            }
            else if(fragment instanceof VerticalGridSupportFragment)
            {
                _gridFragment = (VerticalGridSupportFragment)fragment;
                _gridFragment.setGridPresenter(new VerticalGridPresenter());
                // Three columns by default; setGridColumnCount can change this later.
                _gridFragment.getGridPresenter().setNumberOfColumns(3);
            }
            else
            {
                // Any other fragment type is rejected, and since this exception is not among those
                // caught below, it propagates to the caller.
                throw new IllegalArgumentException("Class must be either BrowseFragment or VerticalGridFragment.");
            }
            // Installs an empty adapter on the chosen fragment and registers this activity as its
            // click listener before the fragment is committed.
            setAdapter(new ArrayObjectAdapter(new ListRowPresenter()));
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(InstantiationException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
    {
        onItemClicked(item);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // The title must be non-null because toString is called on it; with no fragment set, the
        // call is ignored.
        if(_browseFragment != null)
        {
            _browseFragment.setTitle(title.toString());
        }
        else if(_gridFragment != null)
        {
            _gridFragment.setTitle(title.toString());
        }
    }

    @Override
    public void setTitle(int titleId)
    {
        setTitle(getString(titleId));
    }

    protected void setBadgeDrawable(Drawable drawable)
    {
        if(_browseFragment != null)
        {
            _browseFragment.setBadgeDrawable(drawable);
        }
        else if(_gridFragment != null)
        {
            _gridFragment.setBadgeDrawable(drawable);
        }
    }

    /**
     * Only the browse fragment has a headers panel, so the grid variant ignores this call.
     */
    protected void showHeaders(boolean headersVisible)
    {
        if(_browseFragment != null)
        {
            _browseFragment.setHeadersState(headersVisible ? BrowseSupportFragment.HEADERS_ENABLED : BrowseSupportFragment.HEADERS_DISABLED);
        }
    }

    protected void setGridColumnCount(int columns)
    {
        if(_gridFragment != null)
        {
            _gridFragment.getGridPresenter().setNumberOfColumns(columns);
        }
    }

    /**
     * The click listener is registered again with every new adapter, so replacing the adapter
     * keeps clicks routed to onItemClicked.
     */
    protected void setAdapter(ObjectAdapter adapter)
    {
        if(_browseFragment != null)
        {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        }
        else if(_gridFragment != null)
        {
            _gridFragment.setAdapter(adapter);
            _gridFragment.setOnItemViewClickedListener(this);
        }
    }

    protected void showWaitIndicator(String message, boolean overlay)
    {
        _waitTextView.setText(message);
        // A null or empty message hides the text, leaving only the overlay visible.
        _waitTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // A colour of 0 is fully transparent, so without the overlay the screen stays visible
        // behind the indicator while keys are still blocked.
        _waitOverlay.setBackgroundColor(overlay ? getResources().getColor(R.color.tv_overlay_translucent_color) : 0);
        _waitOverlay.setVisibility(View.VISIBLE);

        _waitShowing = true;
    }

    protected void hideWaitIndicator()
    {
        _waitOverlay.setVisibility(View.GONE);
        _waitShowing = false;
    }

    /**
     * Loading is asynchronous: the background changes only when Glide delivers the bitmap, while a
     * null URL clears it at once.
     */
    protected void setBackgroundImage(String posterURL)
    {
        if(posterURL != null)
        {
            Glide.with(this)
                    .asBitmap()
                    .load(posterURL)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            _backgroundManager.setBitmap(resource);
                        }

                        // When Glide clears the target, the placeholder (possibly null) replaces
                        // the bitmap, so the manager no longer holds the released image.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {
                            _backgroundManager.setDrawable(placeholder);
                        }
                    });
        }
        else
        {
            _backgroundManager.setBitmap(null);
        }
    }

    /**
     * Routes by media type to the matching playback screen, passing the item and its name as
     * startTimeKey; an item of any other type starts nothing.
     */
    protected void playMedia(MediaItem mediaItem)
    {
        if(mediaItem.getType() == MediaItem.MediaType.VIDEO)
        {
            Intent intent = new Intent(this, TvVideoPlaybackActivity.class);
            intent.putExtra("mediaItem", mediaItem);
            intent.putExtra("startTimeKey", mediaItem.getName());
            startActivity(intent);
        }
        else if(mediaItem.getType() == MediaItem.MediaType.AUDIO)
        {
            Intent intent = new Intent(this, TvAudioPlaybackActivity.class);
            intent.putExtra("startTimeKey", mediaItem.getName());
            intent.putExtra("mediaItem", mediaItem);
            startActivity(intent);
        }
    }
}
