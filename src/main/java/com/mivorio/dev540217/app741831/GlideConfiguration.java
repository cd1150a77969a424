package com.mivorio.dev540217.app741831;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Module for Glide configuration.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Prefers ARGB_8888 decoding, at four bytes per pixel with full alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
