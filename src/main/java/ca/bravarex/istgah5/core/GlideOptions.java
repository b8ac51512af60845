package ca.bravarex.istgah5.core;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options; GlideRequests wraps plain options in this type.
 */
public final class GlideOptions extends RequestOptions {
}
