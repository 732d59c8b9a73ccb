/*
 * Stand-in for the image loader singleton (short name d_2), handing on to the served
 * universal-image-loader 1.9.5 ImageLoader.
 */
package com.c.a.b;

import android.widget.ImageView;

import com.c.a.b.f.a_2;
import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /** init */
    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    /** displayImage; listener may be null */
    public void a(String uri, ImageView imageView, c_2 options, a_2 listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.options, listener);
    }
}
