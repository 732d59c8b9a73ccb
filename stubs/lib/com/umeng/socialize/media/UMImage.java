// Stand-in for the Umeng social SDK's shared image (com.umeng.socialize.media): a file or a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage implements UMediaObject {

    /**
     * Both constructors ignore their arguments, whereas the real UMImage holds the file or bitmap
     * to be shared.
     */
    public UMImage(Context context, File file) {
    }

    public UMImage(Context context, Bitmap bitmap) {
    }
}
