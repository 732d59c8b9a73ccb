/*
 * Stand-in for the image loader's loading listener (short name a_2): the served
 * universal-image-loader 1.9.5 ImageLoadingListener.
 */
package com.c.a.b.f;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public interface a_2 extends ImageLoadingListener {
}
