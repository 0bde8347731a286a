/*
 * Sets the Glide builder it is given to prefer the ARGB_8888 decode format, keeping no state of
 * its own.
 */
package net.mivorio.dev459376.app948098;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
