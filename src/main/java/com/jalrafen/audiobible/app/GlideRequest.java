/*
 * Wraps a Glide RequestBuilder so that every chained option, transform, listener and load call
 * returns GlideRequest instead of the base type, and callers can keep chaining without casts. Each
 * override adds no behaviour: it calls the superclass method and casts the result back, relying on
 * the superclass returning either this builder or a clone of it, both of which keep the runtime
 * class. New builders come from GlideRequests.as or from the copying constructor, which
 * getDownloadOnlyRequest uses when a File result is needed.
 */
package com.jalrafen.audiobible.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * RequestBuilder subclass whose builder methods return GlideRequest
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	/**
	 * Copies the model and options of another builder into a new builder with a different result
	 * class, as the File download request does.
	 */
	GlideRequest(final Class<TranscodeType> transcodeClass, final RequestBuilder<?> other)	{
		super(transcodeClass, other);
	}

	/**
	 * Starts an empty builder bound to a Glide instance and to the request manager that will track
	 * and clear its requests; GlideRequests.as calls this for every typed builder.
	 */
	GlideRequest(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * By default all Requests should be able to convert to files.
	 * Here we duplicate that behavior for our subclassed RequestBuilder
	 */
	@Override
	protected GlideRequest<File> getDownloadOnlyRequest() {
		// The copy keeps this request's model and settings, then the superclass's
		// DOWNLOAD_ONLY_OPTIONS are applied on top; building through the GlideRequest constructor
		// keeps download requests of this subclass type.
		return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
	}

	/**
	 * Override every method in RequestBuilder that returns a RequestBuilder
	 * here, changing the return type to be the GlideRequest
	 */

	@Override
	public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		// Scales the target size, so 0.5 on a 200 by 100 target loads at 100 by 50.
		return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
		return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
	}

	@Override
	public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
		return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
	}

	@Override
	public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
		// With true, a cache miss fails the request instead of fetching from the source.
		return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
	}

	/* RequestOptions Methods */

	@Override
	public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
		// Chooses which forms of the resource, source data or decoded result, are written to and
		// read from the disk cache.
		return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@Override
	public GlideRequest<TranscodeType> priority(Priority priority) {
		return (GlideRequest<TranscodeType>) super.priority(priority);
	}

	@Override
	public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.placeholder(drawable);
	}

	/**
	 * The Drawable and resource-id overloads set the same placeholder; whichever runs last decides
	 * what is shown.
	 */
	@Override
	public GlideRequest<TranscodeType> placeholder(int resourceId) {
		return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
	}

	@Override
	public GlideRequest<TranscodeType> fallback(Drawable drawable) {
		// Fallback is shown when the model is null, unlike error, which is shown when a load
		// fails.
		return (GlideRequest<TranscodeType>) super.fallback(drawable);
	}

	@Override
	public GlideRequest<TranscodeType> fallback(int resourceId) {
		return (GlideRequest<TranscodeType>) super.fallback(resourceId);
	}

	@Override
	public GlideRequest<TranscodeType> error(Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.error(drawable);
	}

	@Override
	public GlideRequest<TranscodeType> error(int resourceId) {
		return (GlideRequest<TranscodeType>) super.error(resourceId);
	}

	@Override
	public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
		return (GlideRequest<TranscodeType>) super.theme(theme);
	}

	@Override
	public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
		return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
	}

	@Override
	public GlideRequest<TranscodeType> override(int width, int height) {
		return (GlideRequest<TranscodeType>) super.override(width, height);
	}

	@Override
	public GlideRequest<TranscodeType> override(int size) {
		// Square case, equivalent to override(size, size).
		return (GlideRequest<TranscodeType>) super.override(size);
	}

	@Override
	public GlideRequest<TranscodeType> signature(Key key) {
		return (GlideRequest<TranscodeType>) super.signature(key);
	}

	@Override
	@CheckResult
	public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y val) {
		// Stores a typed decode option; @CheckResult marks that the returned builder must be used,
		// because it may be a copy rather than this one.
		return (GlideRequest<TranscodeType>) super.set(option, val);
	}

	@Override
	public GlideRequest<TranscodeType> decode(Class<?> clazz) {
		return (GlideRequest<TranscodeType>) super.decode(clazz);
	}

	@Override
	public GlideRequest<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
		return (GlideRequest<TranscodeType>) super.encodeFormat(format);
	}

	@Override
	public GlideRequest<TranscodeType> encodeQuality(int quality) {
		return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
	}

	@Override
	public GlideRequest<TranscodeType> frame(long frame) {
		// Selects the video frame, by time, to decode as a still image.
		return (GlideRequest<TranscodeType>) super.frame(frame);
	}

	@Override
	public GlideRequest<TranscodeType> format(DecodeFormat format) {
		return (GlideRequest<TranscodeType>) super.format(format);
	}

	@Override
	public GlideRequest<TranscodeType> disallowHardwareConfig() {
		return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
	}

	@Override
	public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
		return (GlideRequest<TranscodeType>) super.downsample(strategy);
	}

	@Override
	public GlideRequest<TranscodeType> timeout(int timeout) {
		return (GlideRequest<TranscodeType>) super.timeout(timeout);
	}

	@Override
	public GlideRequest<TranscodeType> optionalCenterCrop() {
		// Optional variants skip resource types that have no matching transformation, while the
		// plain variants such as centerCrop fail on them.
		return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
	}

	@Override
	public GlideRequest<TranscodeType> centerCrop() {
		return (GlideRequest<TranscodeType>) super.centerCrop();
	}

	@Override
	public GlideRequest<TranscodeType> optionalFitCenter() {
		return (GlideRequest<TranscodeType>) super.optionalFitCenter();
	}

	@Override
	public GlideRequest<TranscodeType> fitCenter() {
		return (GlideRequest<TranscodeType>) super.fitCenter();
	}

	@Override
	public GlideRequest<TranscodeType> optionalCenterInside() {
		return (GlideRequest<TranscodeType>) super.optionalCenterInside();
	}

	@Override
	public GlideRequest<TranscodeType> centerInside() {
		return (GlideRequest<TranscodeType>) super.centerInside();
	}

	@Override
	public GlideRequest<TranscodeType> optionalCircleCrop() {
		return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
	}

	@Override
	public GlideRequest<TranscodeType> circleCrop() {
		return (GlideRequest<TranscodeType>) super.circleCrop();
	}

	@Override
	@CheckResult
	public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transform) {
		return (GlideRequest<TranscodeType>) super.transform(transform);
	}

	@Override
	@CheckResult
	@SuppressWarnings({"unchecked", "varargs"})
	public GlideRequest<TranscodeType> transform(Transformation<Bitmap>... transforms) {
		// Applies the transformations in the order given, each to the output of the previous one.
		return (GlideRequest<TranscodeType>) super.transform(transforms);
	}

	@Override
	@CheckResult
	@Deprecated
	@SuppressWarnings({"unchecked", "varargs"})
	public GlideRequest<TranscodeType> transforms(Transformation<Bitmap>... transforms) {
		// Deprecated alias that does the same as the varargs transform.
		return (GlideRequest<TranscodeType>) super.transforms(transforms);
	}

	@Override
	@CheckResult
	public GlideRequest<TranscodeType> optionalTransform(Transformation<Bitmap> transformation) {
		return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
	}

	@Override
	@CheckResult
	public <Y> GlideRequest<TranscodeType> optionalTransform(Class<Y> aClass, Transformation<Y> transformation) {
		// Class-keyed variants apply the transformation only to results decoded as that class.
		return (GlideRequest<TranscodeType>) super.optionalTransform(aClass, transformation);
	}

	@Override
	@CheckResult
	public <Y> GlideRequest<TranscodeType> transform(Class<Y> aClass, Transformation<Y> transformation) {
		return (GlideRequest<TranscodeType>) super.transform(aClass, transformation);
	}

	@Override
	public GlideRequest<TranscodeType> dontTransform() {
		// Removes every transformation set earlier on this builder, including those from applied
		// options.
		return (GlideRequest<TranscodeType>) super.dontTransform();
	}

	@Override
	public GlideRequest<TranscodeType> dontAnimate() {
		return (GlideRequest<TranscodeType>) super.dontAnimate();
	}

	/* End RequestOptions Methods */

	/* BaseRequestOptions Methods */

	@Override
	public GlideRequest<TranscodeType> lock() {
		// After lock, the superclass rejects further changes to these options; autoClone instead
		// makes later changes act on a copy.
		return (GlideRequest<TranscodeType>) super.lock();
	}

	@Override
	public GlideRequest<TranscodeType> autoClone() {
		return (GlideRequest<TranscodeType>) super.autoClone();
	}

	@Override
	@CheckResult
	public GlideRequest<TranscodeType> clone() {
		// Returns an independent builder of the same subclass, so one configured base request can
		// seed several loads without sharing later changes.
		return (GlideRequest<TranscodeType>) super.clone();
	}

	@Override
	public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
		// Merges the given options onto this builder; values set in options replace those already
		// present.
		return (GlideRequest<TranscodeType>) super.apply(options);
	}

	/* End BaseRequestOptions Methods */

	/* RequestBuilder Methods */

	@Override
	@CheckResult
	public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
		// The bound ? super TranscodeType lets a transition built for a supertype, such as
		// Drawable, be reused here.
		return (GlideRequest<TranscodeType>) super.transition(options);
	}

	@Override
	@SuppressWarnings("unchecked")
	public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
		// Replaces any listeners already set, whereas addListener appends to them.
		return (GlideRequest<TranscodeType>) super.listener(listener);
	}

	@Override
	@SuppressWarnings("unchecked")
	public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
		return (GlideRequest<TranscodeType>) super.addListener(listener);
	}

	/* General Methods */

	@Override
	public GlideRequest<TranscodeType> error(RequestBuilder<TranscodeType> builder) {
		// The error builder is started only when the primary request fails.
		return (GlideRequest<TranscodeType>) super.error(builder);
	}

	@Override
	public GlideRequest<TranscodeType> error(Object o) {
		return (GlideRequest<TranscodeType>) super.error(o);
	}

	@Override
	public GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType> builder) {
		return (GlideRequest<TranscodeType>) super.thumbnail(builder);
	}

	@Override
	@SafeVarargs
	public final GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType>... builders) {
		// @SafeVarargs is only allowed on methods that cannot be overridden, which is why this
		// override is final.
		return (GlideRequest<TranscodeType>) super.thumbnail(builders);
	}

	@Override
	public GlideRequest<TranscodeType> thumbnail(List<RequestBuilder<TranscodeType>> list) {
		return (GlideRequest<TranscodeType>) super.thumbnail(list);
	}

	@Override
	@Deprecated
	public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
		// Deprecated form that loads the same model at the given fraction of the target size.
		return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
	}

	@Override
	public GlideRequest<TranscodeType> load(Object o) {
		// Accepts any model for which a loader is registered; the typed overloads below cover
		// common sources.
		return (GlideRequest<TranscodeType>) super.load(o);
	}

	@Override
	public GlideRequest<TranscodeType> load(Bitmap bitmap) {
		return (GlideRequest<TranscodeType>) super.load(bitmap);
	}

	@Override
	public GlideRequest<TranscodeType> load(Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.load(drawable);
	}

	@Override
	public GlideRequest<TranscodeType> load(String string) {
		return (GlideRequest<TranscodeType>) super.load(string);
	}

	@Override
	public GlideRequest<TranscodeType> load(Uri uri) {
		return (GlideRequest<TranscodeType>) super.load(uri);
	}

	@Override
	public GlideRequest<TranscodeType> load(File file) {
		return (GlideRequest<TranscodeType>) super.load(file);
	}

	@Override
	public GlideRequest<TranscodeType> load(Integer integer) {
		return (GlideRequest<TranscodeType>) super.load(integer);
	}

	@Override
	@Deprecated
	public GlideRequest<TranscodeType> load(URL url) {
		// Deprecated overload kept for URL models.
		return (GlideRequest<TranscodeType>) super.load(url);
	}

	@Override
	public GlideRequest<TranscodeType> load(byte[] bytes) {
		// Takes encoded image bytes held in memory as the model.
		return (GlideRequest<TranscodeType>) super.load(bytes);
	}
}
