/*
 * Configures Glide once for the application; decoded images use ARGB_8888, and no extra components
 * are registered.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application configuration for Glide
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
