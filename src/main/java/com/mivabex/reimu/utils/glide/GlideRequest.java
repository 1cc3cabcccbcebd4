/*
 * Wraps Glide's request builder so that every chained call keeps returning this subclass rather
 * than the plain builder type. Each override forwards to the superclass method and casts the
 * result. The cast holds because the superclass returns either this instance or a clone of it, and
 * cloning keeps the runtime class. A request is built by chaining option, transformation, listener
 * and thumbnail calls plus one load call, then handed to Glide to run. Callers can therefore mix
 * library options and this package's typed API in one chain without casting by hand.
 */
package com.mivabex.reimu.utils.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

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

/**
 * Glide 请求类，覆盖 {@link RequestBuilder} 的方法，使其返回 {@link GlideRequest}。
 */
@SuppressWarnings({
        "unused",
        "SameParameterValue"
})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    // Copies the configuration of an existing builder but re-targets it to a new transcode class,
    // such as File for the download-only request below.
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {

        // The superclass copies the other builder's state, so options set earlier on it carry
        // over.
        super(transcodeClass, other);
    }

    // Creates a fresh request tied to a request manager and context, with no model loaded yet.
    GlideRequest(
            @NonNull Glide glide, @NonNull RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {

        super(glide, requestManager, transcodeClass, context);
    }

    // Glide calls this when the caller asks for a download-only request. It must return the
    // GlideRequest subtype so that chaining after the download call keeps this API.
    @SuppressWarnings("CheckResult")
    @NonNull
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // Passing this as the source keeps the model and options already set. Applying the
        // library's download-only options afterwards lets them take precedence over the copied
        // ones.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    // The multiplier scales the requested target size, so 0.5 on a 200x200 view loads at 100x100.
    // The cast is unchecked but holds for the reason given above.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    // Routes source loading through the unbounded executor pool instead of the default bounded
    // one.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    // Routes work through the executor pool Glide keeps for animated resources.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    // When true, the request fails rather than touching the network or the source if the resource
    // is not already cached.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    // Chooses which forms of the resource, original data or transformed output, are written to and
    // read from the disk cache.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull
                                                                 DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    // Orders this request against others that are waiting in the same executor queue.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> priority(@NonNull
                                                        Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    // Shown in the target while the load is in progress.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes
                                                           int id) {
        return (GlideRequest<TranscodeType>) super.placeholder(id);
    }

    // Glide shows the fallback when the model passed to load is null. The error image is used when
    // a non-null model fails to load.
    @CheckResult
    @Override
    @SuppressWarnings("WeakerAccess")
    public GlideRequest<TranscodeType> fallback(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @CheckResult
    @Override
    @SuppressWarnings("WeakerAccess")
    public GlideRequest<TranscodeType> fallback(@DrawableRes
                                                        int id) {
        return (GlideRequest<TranscodeType>) super.fallback(id);
    }

    // Shown when loading a non-null model fails, unless an error request builder set further below
    // takes over.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> error(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @CheckResult
    @Override
    @SuppressWarnings("WeakerAccess")
    public GlideRequest<TranscodeType> error(@DrawableRes
                                                     int id) {
        return (GlideRequest<TranscodeType>) super.error(id);
    }

    // Used when resolving drawable resource ids for placeholders and resource loads.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    // Bypasses the in-memory cache for this request only; the disk cache is still governed by
    // diskCacheStrategy.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    // Loads at exactly this size instead of measuring the target view.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    // Shorthand for an override with equal width and height, so 64 means 64x64.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    // The key is mixed into the cache key, so changing it makes the request miss earlier cached
    // entries for the same model.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> signature(@NonNull
                                                         Key key) {
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    // Stores the value under the given option key; setting the same option again replaces the
    // earlier value.
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> set(@NonNull
                                                       Option<Y> option, @NonNull
                                                       Y value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    // Restricts decoding to resources of the given class.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> decode(@NonNull
                                                      Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.decode(clazz);
    }

    // Format and quality, 0 to 100, apply when transformed bitmaps are encoded into the disk
    // cache.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeFormat(@NonNull
                                                            Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0, to = 100)
                                                             int quality) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    // Picks the video frame at this timestamp in microseconds, so 1_500_000 means 1.5 seconds in.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> frame(@IntRange(from = 0)
                                                     long frameTimeMicros) {
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    // Sets the preferred bitmap config for decoding, such as whether an alpha channel is kept.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> format(@NonNull
                                                      DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    // Keeps decoded bitmaps in software memory so that their pixels can be read or drawn on a
    // software canvas.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    // Decides how the source is scaled down to the requested size during decoding.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> downsample(@NonNull
                                                          DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    // Timeout for fetching the source data, used by loaders that honour it, such as the HTTP
    // loader.
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> timeout(int timeout) {
        return (GlideRequest<TranscodeType>) super.timeout(timeout);
    }

    // The optional variants skip the transform for resource types that have no registered
    // transformation. The non-optional ones below fail the load in that case.
    @SuppressWarnings("CheckResult")
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @SuppressWarnings({"CheckResult", "WeakerAccess"})
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    // Scales the image down to fit inside the target, but never scales it up.
    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    // Crops to a circle whose diameter is the smaller side of the target size.
    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @SuppressWarnings("unused")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    // Replaces any transformations set earlier with this single bitmap transformation.
    @SuppressWarnings({
            "unchecked",
            "varargs"
    })
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull
                                                         Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    // Applies the transformations in the order given, each working on the previous one's output.
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull
                                                         Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    // Forwards to the superclass's deprecated method, which takes the same ordered list.
    @NonNull
    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<TranscodeType> transforms(@NonNull
                                                          Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    // The parameter shares its name with the Transformation type, which is why the hiding warning
    // is suppressed.
    @SuppressWarnings("TypeParameterHidesVisibleType")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalTransform(@NonNull
                                                                 Transformation<Bitmap> Transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(Transformation);
    }

    // Registers the transformation only for resources of the given class. It is skipped, not
    // failed, when the decoded type does not match.
    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull
                                                                     Class<Y> clazz, @NonNull
                                                                     Transformation<Y> Transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, Transformation);
    }

    @SuppressWarnings("TypeParameterHidesVisibleType")
    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> transform(@NonNull
                                                             Class<Y> clazz, @NonNull
                                                             Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
    }

    // Removes every transformation set so far, including any that come from options applied
    // earlier.
    @SuppressWarnings("CheckResult")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    // Turns off transition animations when the resource is shown in the target.
    @SuppressWarnings("CheckResult")
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    // Merges the given options into this request; values set in them override matching ones
    // already here.
    @NonNull
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull
                                                     BaseRequestOptions<?> requestOptions) {
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    // Sets the animation played when the loaded resource replaces the placeholder.
    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> transition(@NonNull
                                                          TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    // Replaces all listeners added so far with this one, while addListener below appends to them.
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> listener(@Nullable
                                                        RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> addListener(@Nullable
                                                           RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    // Starts this separate request only if the main one fails, so its own model and options apply
    // to the fallback load.
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<TranscodeType> error(@Nullable
                                                     RequestBuilder<TranscodeType> errorBuilder) {
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    // Runs the thumbnail request alongside the main one and shows its result until the main one
    // completes.
    @CheckResult
    @Override
    @NonNull
    public GlideRequest<TranscodeType> thumbnail(@Nullable
                                                         RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    // Java allows SafeVarargs only on final, static or private methods, hence final here. The
    // thumbnails are tried in order as a chain.
    @CheckResult
    @Override
    @NonNull
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final GlideRequest<TranscodeType> thumbnail(
            @Nullable
                    RequestBuilder<TranscodeType>... thumbnailRequests) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequests);
    }

    // Loads the same model at a fraction of the target size, so 0.25 on a 400x400 view yields
    // 100x100 as the thumbnail.
    @CheckResult
    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    // Accepts any model that has a registered loader. A null model ends at the fallback or error
    // image rather than throwing.
    @Override
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    // The id may name a raw or drawable resource and is resolved with this request's theme.
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@RawRes
                                            @DrawableRes
                                            @Nullable Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    // Forwards to the superclass's deprecated URL overload.
    @NonNull
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    // Decodes directly from the byte array.
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    // Returns an independent copy, so changing options on it does not affect this request or loads
    // already started from it.
    @NonNull
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
