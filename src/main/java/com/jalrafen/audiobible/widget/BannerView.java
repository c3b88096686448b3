package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.PixelUtils;

/**
 * This is a view for banners that is implemented with a relative layout so that we can have a
 * progress wheel that spins until the image is loaded.
 * <p/>
 * The progress wheel is hidden initially and only shown while banner URLs are loading.
 */
public class BannerView extends RelativeLayout {
    /**
     * The image fills the whole banner and the progress bar sits centered on top of it; it is
     * shown only while a URL load is running.
     */
    private final FSImageView _imageView;
    private final ProgressBar _progressBar;
    private DeviceUtils.Orientation _orientation;

    // banner resources
    private int _bannerPortraitRes;
    private int _bannerLandscapeRes;
    private String _bannerPortraitUrl;
    private String _bannerLandscapeUrl;
    private String _identifier;

    public BannerView(Context context) {
        super(context);
        // -1 marks "no resource"; setOrientation uses it to tell resource banners apart from URL
        // banners.
        _bannerPortraitRes = -1;
        _bannerLandscapeRes = -1;
        _orientation = DeviceUtils.Orientation.UNKNOWN;

        // create and add the image view
        _imageView = new FSImageView(context);
        _imageView.setBackgroundColor(Color.TRANSPARENT);
        addView(_imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // create and add the progress bar to the view (centered, hidden)
        _progressBar = new ProgressBar(context, null);
        LayoutParams params = new LayoutParams(PixelUtils.fromDip(20), PixelUtils.fromDip(20));
        // In RelativeLayout any value other than 0 in addRule means the rule is on.
        params.addRule(CENTER_IN_PARENT, -1);
        addView(_progressBar, params);
        _progressBar.setVisibility(GONE);
    }

    /**
     * This frees up resources associated with the banner view.
     */
    public void recycle() {
        if (_imageView != null) {
            _imageView.recycle();
        }
    }

    public void setIdentifier(String identifier) {
        _identifier = identifier;
    }

    public String getIdentifier() {
        return _identifier;
    }

    /**
     * This sets the resources for the banner.
     * @param portraitResId The portrait drawable resource for the banner.
     * @param landscapeResId The landscape drawable resource for the banner.
     */
    public void setBannerResources(int portraitResId, int landscapeResId) {
        _bannerPortraitRes = portraitResId;
        _bannerLandscapeRes = landscapeResId;
        // Clearing the URLs means a later setOrientation rebinds from the resources and not the
        // URLs.
        _bannerPortraitUrl = null;
        _bannerLandscapeUrl = null;

        // Portrait uses the portrait resource only in portrait orientation; UNKNOWN and LANDSCAPE
        // both fall back to the landscape resource.
        if ((_orientation == DeviceUtils.Orientation.PORTRAIT) && (_bannerPortraitRes != -1)) {
            // create the bitmap from the resource
            setBannerBitmap(BitmapFactory.decodeResource(getResources(), portraitResId));
        }
        else {
            // create the bitmap from the resource
            setBannerBitmap(BitmapFactory.decodeResource(getResources(), landscapeResId));
        }
    }

    /**
     * This sets the URLs for the given banner.  If an orientation-specific URL isn't set, it defaults to the landscape URL.
     * @param portraitUrl The portrait URL for the banner.
     * @param landscapeUrl The landscape URL for the banner.
     */
    public void setBannerUrls(String portraitUrl, String landscapeUrl) {
                // show the progress bar and set the URLs
        _progressBar.setVisibility(VISIBLE);
        _bannerPortraitUrl = portraitUrl;
        _bannerLandscapeUrl = landscapeUrl;
        // Clearing the resource ids keeps setOrientation from taking the resource branch for a URL
        // banner.
        _bannerPortraitRes = -1;
        _bannerLandscapeRes = -1;

        // if the orientation is portrait, use the portrait banner URL (can be empty); otherwise, use the landscape URL
        if ((_orientation == DeviceUtils.Orientation.PORTRAIT) && (!TextUtils.isEmpty(_bannerPortraitUrl))) {
            // try to download the image
            _imageView.setImageURI(Uri.parse(_bannerPortraitUrl), 0, -1, -1, success -> {
                // hide the progress bar
                _progressBar.setVisibility(GONE);
                // A failed portrait load switches to landscape, and setOrientation then reloads
                // from the landscape URL; the fallback runs only once because the orientation no
                // longer changes.
                if (!success) {
                    // the banner isn't there; set the orientation to landscape, which will force the landscape banner to be set
                    setOrientation(DeviceUtils.Orientation.LANDSCAPE);
                }
            });
        }
        else if (!TextUtils.isEmpty(_bannerLandscapeUrl)) {
            // try to download the image
            _imageView.setImageURI(Uri.parse(_bannerLandscapeUrl), 0, -1, -1, success -> {
                // hide the progress bar
                _progressBar.setVisibility(GONE);
            });
        }
    }

    /**
     * This sets the orientation for the rotator view.  This causes the correct resource to be shown based on the new orientation.
     * @param orientation The new orientation.
     */
    public void setOrientation(DeviceUtils.Orientation orientation) {
        // only do something if the orientation actually changed
        if (orientation != _orientation) {
            // The check above stops repeated calls with the same orientation from decoding or
            // downloading the image again.
            _orientation = orientation;

            // check if we have banner resources (either resource differs from the unset value of -1)
            if ((_bannerPortraitRes != -1) || (_bannerLandscapeRes != -1)) {
                // reset the resources; the banner will be set as a result
                setBannerResources(_bannerPortraitRes, _bannerLandscapeRes);
            }
            else if (!TextUtils.isEmpty(_bannerPortraitUrl) || !TextUtils.isEmpty(_bannerLandscapeUrl)) {
                // reset the URLs; this will cause the proper image to be downloaded based on the new orientation
                setBannerUrls(_bannerPortraitUrl, _bannerLandscapeUrl);
            }
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        _imageView.setScaleType(scaleType);
    }

    private void setBannerBitmap(Bitmap bitmap) {
        _imageView.setImageBitmap(bitmap);
    }
}
