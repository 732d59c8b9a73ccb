/*
 * Stand-in for the image loader's disk cache file naming (short name c): the served
 * universal-image-loader 1.9.5 Md5FileNameGenerator.
 */
package com.c.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
