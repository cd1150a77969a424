/*
 * Configures Glide as a module: decoding prefers full ARGB_8888 bitmaps, and no extra components
 * are registered.
 */
package com.mivorio.dev540217.app741831;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Module for Glide configuration.
 */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 stores four bytes per pixel, keeping alpha and full color depth.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}

}
