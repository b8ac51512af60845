/*
 * Glide calls the option, component and manifest-parsing hooks here, and each one is handed
 * straight to a single FAGlideModule held for this object's life, so that module alone decides the
 * configuration. No module class is excluded. The request-manager factory is where Glide's
 * managers are replaced by the app's own type.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import ca.bravarex.istgah5.core.FAGlideModule;
import ca.bravarex.istgah5.core.GlideRequests;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name at start: it wraps the app's FAGlideModule and makes
 * Glide build GlideRequests as its request managers.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * Made once with this object, so applyOptions and registerComponents reach the same module and
     * share any state it keeps between those calls.
     */
    private final FAGlideModule appGlideModule = new FAGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The module's answer decides whether Glide also scans the manifest for modules declared
        // there.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no module that Glide finds is skipped.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each build call makes a new GlideRequests from the same four arguments Glide passes, and
        // that is the only RequestManager type this factory returns.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
