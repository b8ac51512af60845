/*
 * Narrows Glide's RequestBuilder so chained calls keep returning GlideRequest. load calls the base
 * builder, and each option method builds a GlideOptions holding that one option and applies it to
 * this request.
 */
package ca.bravarex.istgah5.core;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Typed request builder: the option methods the app chains return this type.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // apply merges the options into this builder and returns it, so the cast holds and the
        // chain stays typed.
        return (GlideRequest<TranscodeType>) apply(new GlideOptions().placeholder(resourceId));
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) apply(new GlideOptions().fallback(resourceId));
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) apply(new GlideOptions().error(resourceId));
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With true, a load that is not already in the cache fails instead of fetching.
        return (GlideRequest<TranscodeType>) apply(new GlideOptions().onlyRetrieveFromCache(flag));
    }
}
