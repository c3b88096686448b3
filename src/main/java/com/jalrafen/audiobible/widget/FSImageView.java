package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalrafen.audiobible.util.NetworkUtils;

/**
 * Image view that loads web images with Glide and reports success or failure through
 * OnImageSetListener.
 */
public class FSImageView extends AppCompatImageView {
    public FSImageView(Context context) {
        super(context);
    }

    public FSImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FSImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void recycle() {
        /* empty method on purpose */
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Bitmaps are wrapped in a drawable that uses this view's resources, so their density
        // matches those resources.
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    public void setImageURL(String url) {
        setImageURL(url, null);
    }

    @Override
    public void setImageURI(Uri imageUri) {
        setImageURI(imageUri, 0);
    }

    public void setImageURL(String url, int placeHolderRes) {
        setImageURL(url, placeHolderRes, null);
    }

    public void setImageURI(Uri imageUri, int placeholderRes) {
        setImageURI(imageUri, placeholderRes, null);
    }

    public void setImageURL(String url, int placeholderRes, OnImageSetListener listener) {
        setImageURL(url, placeholderRes, -1, -1, listener);
    }

    public void setImageURI(Uri imageUri, int placeholderRes, OnImageSetListener listener) {
        setImageURI(imageUri, placeholderRes, -1, -1, listener);
    }

    /**
     * This sets the image based on a passed web URL, loaded with Glide. URLs that aren't web URLs are treated
     * as missing images.
     *
     * @param url             The URL of the image.
     * @param placeholderRes  The placeholder drawable resource shown while the image loads (0 for none).
     * @param maxHeight       The desired maximum height of the image (currently not applied).
     * @param maxWidth        The desired maximum width of the image (currently not applied).
     * @param listener        The listener callback that will be called when the load finishes.
     */
    public void setImageURL(String url, int placeholderRes, int maxHeight, int maxWidth, OnImageSetListener listener) {
        // A string that is not a web URL becomes a null URI, which reports failure right away
        // without starting a request. The width and height are passed on in swapped order,
        // matching the parameter order of setImageURI.
        Uri uri = NetworkUtils.isWebUrl(url) ? Uri.parse(url) : null;
        setImageURI(uri, placeholderRes, maxWidth, maxHeight, listener);
    }

    /**
     * This sets the image based on a passed URI, loaded with Glide.
     *
     * @param imageUri        The URI of the image.
     * @param placeholderRes  The placeholder drawable resource shown while the image loads (0 for none).
     * @param maxWidth        The desired maximum width of the image (currently not applied).
     * @param maxHeight       The desired maximum height of the image (currently not applied).
     * @param listener        The listener callback that will be called when the load finishes.
     */
    public void setImageURI(Uri imageUri, int placeholderRes, int maxWidth, int maxHeight, OnImageSetListener listener) {
        setImage(imageUri, maxWidth, maxHeight, placeholderRes, listener);
    }

    public void setImageURL(String url, Drawable placeholder) {
        setImageURL(url, placeholder, null);
    }

    public void setImageURI(Uri imageUri, Drawable placeholder) {
        setImageURI(imageUri, placeholder, null);
    }

    public void setImageURL(String url, Drawable placeholder, OnImageSetListener listener) {
        setImageURL(url, placeholder, -1, -1, listener);
    }

    public void setImageURI(Uri imageUri, Drawable placeholder, OnImageSetListener listener) {
        setImageURI(imageUri, placeholder, -1, -1, listener);
    }

    /**
     * This sets the image based on a passed web URL, loaded with Glide. URLs that aren't web URLs are treated
     * as missing images.
     *
     * @param url             The URL of the image.
     * @param placeholder     The placeholder drawable shown while the image loads.
     * @param maxWidth        The desired maximum width of the image (currently not applied).
     * @param maxHeight       The desired maximum height of the image (currently not applied).
     * @param listener        The listener callback that will be called when the load finishes.
     */
    public void setImageURL(String url, Drawable placeholder, int maxWidth, int maxHeight, OnImageSetListener listener) {
        Uri uri = NetworkUtils.isWebUrl(url) ? Uri.parse(url) : null;
        setImageURI(uri, placeholder, maxWidth, maxHeight, listener);
    }

    /**
     * This sets the image based on a passed URI, loaded with Glide.
     *
     * @param imageUri        The URI of the image.
     * @param placeholder     The placeholder drawable shown while the image loads.
     * @param maxWidth        The desired maximum width of the image (currently not applied).
     * @param maxHeight       The desired maximum height of the image (currently not applied).
     * @param listener        The listener callback that will be called when the load finishes.
     */
    public void setImageURI(Uri imageUri, Drawable placeholder, int maxWidth, int maxHeight, OnImageSetListener listener) {
        setImage(imageUri, maxWidth, maxHeight, placeholder, listener);
    }

    private void setImage(Uri imageUri, int maxWidth, int maxHeight, int placeholderRes, final OnImageSetListener listener) {
        // Only positive resource ids are looked up, so 0 (and -1) mean no placeholder.
        Drawable placeHolder = (placeholderRes > 0) ? ResourcesCompat.getDrawable(getResources(), placeholderRes, getContext().getTheme()) : null;
        setImage(imageUri, maxWidth, maxHeight, placeHolder, listener);
    }

    private void setImage(Uri imageUri, int maxWidth, int maxHeight, Drawable placeholder, final OnImageSetListener listener) {
        // remove any current image and set the placeholder
        setImageDrawable(placeholder);

        // get the image load
        RequestBuilder<Bitmap> loadRequest = imageUri != null ? Glide.with(getContext()).asBitmap().load(imageUri) : null;
        if (loadRequest != null) {
            setImage(loadRequest, listener);
        }
        else if (listener != null) {
            // With a null URI the listener is called synchronously with false, before this method
            // returns.
            listener.onImageSet(false);
        }
    }

    private void setImage(RequestBuilder<Bitmap> loadRequest, final OnImageSetListener listener) {
        // load the image (with disk caching disabled)
        loadRequest
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Glide calls these on the main thread, so listeners may touch views
                        // directly, as BannerView does.
                        if (listener != null) {
                            listener.onImageSet(false);
                        }

                        // allow callback
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onImageSet(true);
                        }

                        // allow callback
                        return false;
                    }
                })
                .into(this);
    }

    public interface OnImageSetListener {
        /**
         * Called when the image load finishes; success is false if no image could be loaded.
         */
        void onImageSet(boolean success);
    }
}
