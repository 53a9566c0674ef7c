package com.amazon.ihm.richard.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequests and
 * GlideRequest in this package from it, and GeneratedAppGlideModuleImpl, which Glide finds at run
 * time. The defaults (HttpURLConnection fetcher, memory and disk caches) are kept.
 */
@GlideModule
public final class RichardGlideModule extends AppGlideModule {
}
