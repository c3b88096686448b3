package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a banner rotating display view that contains the logic for rotating the banners.
 */
public class BannerRotatorView extends ViewPager implements View.OnClickListener {
    // the frequency with which the banners rotate
    private final static int TIMER_FREQUENCY = 10000;

    /**
     * The adapter is built once here and kept for the life of the view; all banner state lives in
     * it, so each setter ends with notifyDataSetChanged to rebuild the pages.
     */
    private final BannerAdapter _bannerAdapter;
    private final Handler _handler;
    private OnBannerClickListener _listener;
    private ImageView.ScaleType _scaleType;

    private DeviceUtils.Orientation _orientation;

    public BannerRotatorView(Context context) {
        this(context, null);
    }

    public BannerRotatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // initialize the banner adapter
        _bannerAdapter = new BannerAdapter(this);
        setAdapter(_bannerAdapter);
        _scaleType = ImageView.ScaleType.FIT_CENTER;
        _orientation = DeviceUtils.Orientation.UNKNOWN;

        // Each tick moves one page forward and then schedules the next one, so the rotation keeps
        // itself going until stop() removes the pending tick; calling start() twice queues two
        // ticks and the banners then advance twice per period.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // With more than one banner the adapter reports 1000 pages, so moving to the next
                // position shows the next banner by modulo; at the last page setCurrentItem clamps
                // and the rotation stays on that page.
                setCurrentItem(getCurrentItem() + 1);
                _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
                return true;
            }
        });
    }

    /**
     * This starts the rotation of the banners.
     */
    public void start() {
        // The first move happens one full period (10 seconds) after start, not at once.
        _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
    }

    /**
     * This stops the rotation of the banners.
     */
    public void stop() {
        _handler.removeMessages(TICK_MESSAGE);
    }

    /**
     * Only one message code is used, so removeMessages(TICK_MESSAGE) cancels every pending tick.
     */
    private final static int TICK_MESSAGE = 0x1;

    /**
     * This adds a new banner based on an Android resource (using the integer resource ID).
     * @param portraitResource The portrait resource for the banner.
     * @param landscapeResource The landscape resource for the banner.
     * @param identifier The identifier for the banner.
     */
    public void addBanner(int portraitResource, int landscapeResource, String identifier) {
        addBannerInternal(portraitResource, landscapeResource, identifier);
    }

    /**
     * This adds a new banner based on a link to an online image.
     * @param portraitUrl The portrait link to the online image for the banner.
     * @param landscapeUrl The landscape link to the online image for the banner.
     * @param identifier The identifier for the banner.
     */
    public void addBanner(String portraitUrl, String landscapeUrl, String identifier) {
        // make sure there's an actual url
        portraitUrl = TextUtils.isEmpty(portraitUrl) ? "" : portraitUrl;
        // Null becomes an empty string so both sources stay Strings; the adapter binds URLs only
        // when both are Strings, and an empty URL is then skipped by BannerView rather than
        // loaded.
        landscapeUrl = TextUtils.isEmpty(landscapeUrl) ? "" : landscapeUrl;
        addBannerInternal(portraitUrl, landscapeUrl, identifier);
    }

    /**
     * This adds a basic banner (either drawn from an android resource or direct link to an online image).
     * @param portrait The portrait resource or URL.
     * @param landscape The landscape resource or URL.
     * @param identifier The identifier for the banner view.
     */
    private void addBannerInternal(Object portrait, Object landscape, String identifier) {
        // A duplicate identifier, a null identifier or two null sources is ignored by the adapter,
        // so the count can stay the same after this call.
        _bannerAdapter.addBanner(portrait, landscape, identifier);

        // if there's more than one banner, enable the view (and the touch listener to handle swipes); otherwise, disable it
        setEnabled(_bannerAdapter.getCount() > 1);
    }

    /**
     * @return The number of banners that have been added to the rotator.
     */
    public int getBannerCount() {
        return _bannerAdapter.getCount();
    }

    /**
     * This removes all the banners from the rotator.
     */
    public void removeBanners() {
        // make sure it's stopped
        stop();
        // Stopping first keeps a pending tick from calling setCurrentItem on an adapter that now
        // has no pages.
        _bannerAdapter.clear();
    }

    /**
     * This sets the orientation of all the banners.
     * @param orientation The new orientation of the banners.
     */
    public void setOrientation(DeviceUtils.Orientation orientation) {
        _orientation = orientation;
        // Pages already built keep their old orientation until they are rebuilt; getItemPosition
        // returns POSITION_NONE so this call recreates them with the new value.
        _bannerAdapter.notifyDataSetChanged();
    }

    /**
     * This sets the scale type of the banners.
     * @param scaleType The scale type of the banners.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        _scaleType = scaleType;
        _bannerAdapter.notifyDataSetChanged();
    }

    /**
     * This sets the click listener for the banners in the rotator view.
     * @param listener The new click listener.
     */
    public void setOnBannerClickListener(OnBannerClickListener listener) {
        _listener = listener;
    }

    /**
     * Every BannerView page gets this view as its click listener, so clicks arrive here and are
     * forwarded with the banner that was clicked.
     */
    public void onClick(View view) {
        if (view instanceof BannerView) {
            if (_listener != null) {
                _listener.onBannerClick((BannerView)view);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press or a drag pauses the rotation; lifting or cancelling restarts the full period,
        // so a banner is never swapped while the user is touching it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                _handler.removeMessages(TICK_MESSAGE);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Each up or cancel queues a new tick without removing any earlier one, so
                // touching after start() can leave more than one tick pending.
                _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                _handler.removeMessages(TICK_MESSAGE);
                break;
            }
            case MotionEvent.ACTION_UP: {
                _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // the adapter for the rotating banner display view
    private class BannerAdapter extends PagerAdapter {
        // used to specify an arbitrary number of pages for the adapter
        // we'll roll those pages into the proper banners
        private final static int NUMBER_OF_PAGES = 1000;

        // this implements the actual list of banners (either resources or string URLs)
        private final HashMap<String, HashMap<String, Object>> _banners;
        private final ArrayList<String> _bannerIdentifiers;
        private final View.OnClickListener _listener;

        public BannerAdapter(View.OnClickListener clickListener) {
            _banners = new HashMap<String, HashMap<String, Object>>();
            _bannerIdentifiers = new ArrayList<String>();
            _listener = clickListener;
        }

        public void clear() {
            _banners.clear();
            _bannerIdentifiers.clear();

            // notify changes
            notifyDataSetChanged();
        }

        public void addBanner(Object portrait, Object landscape, String identifier) {
            // if there's at least one of the orientation banners and there's an identifier, add it to the list
            // it cannot already exist in the list (checked by identifier)
            if ((portrait != null || landscape != null) && identifier != null) {
                if (!_bannerIdentifiers.contains(identifier)) {
                    HashMap<String, Object> bannerData = new HashMap<String, Object>();
                    bannerData.put("portrait", portrait);
                    bannerData.put("landscape", landscape);

                    _bannerIdentifiers.add(identifier);
                    _banners.put(identifier, bannerData);

                    // notify changes
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns 0 with no banners, 1 with one banner (no wrap needed), and otherwise a fixed
         * 1000 pages that map back to the banners by modulo.
         */
        @Override
        public int getCount() {
            // if there current isn't more than one banner, the total number of pages is the same as the number of banners
            // otherwise, we'll set the number of pages high and then roll over to set the proper banner
            return _banners.size() > 1 ? NUMBER_OF_PAGES : _banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int index = positionToIndex(position);
            // The identifier list keeps the order in which banners were added; the map alone has
            // no stable order.
            String identifier = _bannerIdentifiers.get(index);
            HashMap<String, Object> bannerData = _banners.get(identifier);
            final Object bannerPortraitSource = (bannerData != null ? bannerData.get("portrait") : null);
            final Object bannerLandscapeSource = (bannerData != null ? bannerData.get("landscape") : null);

            // create the banner view and add it to the layout, as well as setting the proper banner (resource or sideloaded)
            BannerView bannerView = new BannerView(getContext());
            bannerView.setIdentifier(identifier);
            bannerView.setOnClickListener(_listener);
            bannerView.setScaleType(_scaleType);
            bannerView.setOrientation(_orientation);

            // bind to either the resource or the URLs
            if ((bannerPortraitSource instanceof Integer) && (bannerLandscapeSource instanceof Integer)) {
                bannerView.setBannerResources((Integer)bannerPortraitSource, (Integer)bannerLandscapeSource);
            }
            else if ((bannerPortraitSource instanceof String) && (bannerLandscapeSource instanceof String)) {
                bannerView.setBannerUrls((String)bannerPortraitSource, (String)bannerLandscapeSource);
            }

            container.addView(bannerView);
            return bannerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only BannerView pages hold image resources; the view is removed from the container
            // in any case.
            if (object instanceof BannerView) {
                ((BannerView)object).recycle();
            }

            container.removeView((View)object);
        }

        /**
         * This returns the index for the given banner position.  This is necessary because there are a large number
         * of pages in the adapter so that there's a very large quasi-set of pages to swipe through, but it will
         * roll over to the proper page.
         * @param position The calculated position in the larger set of paged banners.
         * @return The proper index for the banner based on the position.
         */
        private int positionToIndex(int position) {
            // Example: with 3 banners, position 7 maps to index 1. Only reached when getCount is
            // above 0, so _banners.size() is never zero here.
            return (position % _banners.size());
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on each data change, which is how
         * orientation and scale-type changes reach pages already built.
         */
        @Override
        public int getItemPosition(Object object) {
            // this is required for dynamically changing page lists (like this one)
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    /**
     * This is the interface for receiving click events for the banner views.
     */
    public interface OnBannerClickListener {
        /**
         * This is called when a banner is clicked.
         * @param banner The banner that was clicked.
         */
        void onBannerClick(BannerView banner);
    }
}
