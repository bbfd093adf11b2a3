package com.mivorio.dev585695.app741770;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application configuration for Glide
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding, which keeps alpha and full colour at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
