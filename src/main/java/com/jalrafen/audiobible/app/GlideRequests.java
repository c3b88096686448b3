/*
 * Extends Glide's RequestManager so that every builder it hands out is a GlideRequest and every
 * manager call it chains returns GlideRequests. The as method creates the typed builders, and the
 * asBitmap, asGif, asDrawable, asFile, load and download overrides only cast what the superclass
 * returns, which holds because the superclass builds them through as. setRequestOptions makes sure
 * the stored default options are always a GlideOptions instance, wrapping plain RequestOptions
 * when needed.
 */
package com.jalrafen.audiobible.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * RequestManager subclass that creates GlideRequest builders
 */
public class GlideRequests extends RequestManager {

	/**
	 * Lifecycle and treeNode tie requests to their owner, so they pause, resume and clear with it.
	 */
	public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
	                     @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Every typed builder of this manager starts here, bound to this manager and its Glide
		// instance.
		return new GlideRequest<>(glide, this, resourceClass, context);
	}

	/**
	 * Override every method in RequestManager that returns a RequestBuilder
	 * here, changing the return type to be the GlideRequest
	 */


	@Override
	public synchronized @NonNull GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
		// Apply merges into the existing defaults, while set replaces them; both stay synchronized
		// on this manager so requests being started never see half-updated defaults.
		return (GlideRequests) super.applyDefaultRequestOptions(options);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized @NonNull GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {
		return (GlideRequests) super.setDefaultRequestOptions(options);
	}

	@Override
	public @NonNull GlideRequests addDefaultRequestListener(@NonNull RequestListener<Object> listener) {
		// The listener is called for every request started by this manager, in addition to each
		// request's own listeners.
		return (GlideRequests) super.addDefaultRequestListener(listener);
	}

	@Override
	public @NonNull GlideRequest<Bitmap> asBitmap() {
		return (GlideRequest<Bitmap>) super.asBitmap();
	}

	@Override
	public @NonNull GlideRequest<GifDrawable> asGif() {
		return (GlideRequest<GifDrawable>) super.asGif();
	}

	@Override
	public @NonNull GlideRequest<Drawable> asDrawable() {
		return (GlideRequest<Drawable>) super.asDrawable();
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
		// Each load overload yields a Drawable builder, the same as asDrawable followed by load.
		return (GlideRequest<Drawable>) super.load(bitmap);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable Drawable drawable) {
		return (GlideRequest<Drawable>) super.load(drawable);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable String str) {
		return (GlideRequest<Drawable>) super.load(str);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable Uri uri) {
		return (GlideRequest<Drawable>) super.load(uri);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable File file) {
		return (GlideRequest<Drawable>) super.load(file);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
		return (GlideRequest<Drawable>) super.load(resourceId);
	}

	@Override
	@Deprecated
	public @CheckResult @NonNull GlideRequest<Drawable> load(@Nullable URL url) {
		return (GlideRequest<Drawable>) super.load(url);
	}

	@Override
	public @NonNull GlideRequest<Drawable> load(@Nullable byte[] bytes) {
		return (GlideRequest<Drawable>) super.load(bytes);
	}

	@Override
	public @CheckResult @NonNull GlideRequest<Drawable> load(@Nullable Object model) {
		return (GlideRequest<Drawable>) super.load(model);
	}

	@Override
	@NonNull
	public GlideRequest<File> downloadOnly() {
		// downloadOnly returns a File builder without a model, whereas download also sets the
		// model to fetch.
		return (GlideRequest<File>) super.downloadOnly();
	}

	@Override
	@NonNull
	public GlideRequest<File> download(@Nullable Object model) {
		return (GlideRequest<File>) super.download(model);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequest<File> asFile() {
		return (GlideRequest<File>) super.asFile();
	}

	/**
	 * Any options that are not already GlideOptions are copied into a new GlideOptions through
	 * apply, so the stored defaults always have that subclass type.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("CheckResult")
	@Override
	protected void setRequestOptions(@NonNull RequestOptions toSet) {
		// check if our custom methods should be applied
		if (toSet instanceof GlideOptions) {
			super.setRequestOptions(toSet);
		} else {
			super.setRequestOptions(new GlideOptions().apply(toSet));
		}
	}
}
