package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.lemon.faceu.common.glide.FaceuGlideModule;
import com.lemon.faceu.common.glide.FaceuRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's module (FaceuGlideModule): Glide finds
 * this class by name at start and takes its request-manager factory, so that Glide.with(...) hands
 * out FaceuRequestManager (the cast in FaceuGlide.getRequestManager rests on it).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final FaceuGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        // Every Glide callback below passes straight through to this one module instance.
        appGlideModule = new FaceuGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty: no module is excluded from the ones Glide registers.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                                        Context context) {
                // Glide builds one RequestManager per lifecycle through this factory. Returning
                // any other type here would break casts to FaceuRequestManager.
                return new FaceuRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
