/*
 * Registers the app's Glide module with the default configuration.
 */
package ca.bravarex.istgah5.core;

import com.bumptech.glide.module.AppGlideModule;

public final class FAGlideModule extends AppGlideModule {
}
