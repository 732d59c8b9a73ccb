/*
 * Stand-in for the image loader's round displayer (short name c): the served universal-image-loader
 * 1.9.5 CircleBitmapDisplayer.
 */
package com.c.a.b.c;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public class c extends CircleBitmapDisplayer {
}
