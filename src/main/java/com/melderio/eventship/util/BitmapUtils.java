/*
 * Produces and stores bitmaps for the app. The decoders read a file or URL, and the shape helpers
 * (scale, crop, blur, circle) return the reshaped bitmap. createQrCode draws text as black and
 * white pixels, and save and load map a dir and file name under StorageUtil's external root. The
 * logo helpers fix the dir to LOGO_DIR, so saveLogo, loadLogo and getLogoPath agree on one
 * location. Failures are logged through LogUtils and returned as null rather than thrown, so
 * callers must check for null.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap helpers: decoding, scaling, shaping, and files under the external storage root. A
 * relative dir such as "ttsharing/cache" is taken from that root; logos live in "ttsharing/logo".
 */
public class BitmapUtils {
    /**
     * Log tag passed to LogUtils.logInfo by the methods that catch exceptions.
     */
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Relative to the external storage root; loadLogo, saveLogo and getLogoPath all build paths
     * from it, so changing it moves all three together.
     */
    private static final String LOGO_DIR = "ttsharing/logo";

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the width at or above
     * targetWidth, so the result may still be wider than asked (scaleToWidth trims it).
     */
    public static Bitmap decodeSampledByWidth(String path, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header: outWidth is filled in and no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles while the next halving still reaches targetWidth: outWidth 1000 and target 240
        // try 500 (keep, 2), then 250 (keep, 4), then 125 (stop), so the result is 250 wide. A
        // targetWidth of 0 or less keeps sample size 1.
        while (targetWidth > 0 && options.outWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2;
        }
        // Must be reset, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scales to the given width, keeping the aspect ratio. */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        // Height keeps the ratio, rounded and at least 1: 400x300 to width 200 gives 150, and a
        // 1000x1 strip to width 100 gives 1 instead of 0.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Cuts the centre part whose width / height equals ratio. */
    public static Bitmap cropToRatio(Bitmap bitmap, float ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An image wider than the ratio loses its sides: 400x300 with ratio 1 keeps a 300x300
        // square starting at x 50. Otherwise the top and bottom go, so 300x400 keeps a square
        // starting at y 50.
        if ((float) width / height > ratio) {
            int newWidth = Math.round(height * ratio);
            return Bitmap.createBitmap(bitmap, (width - newWidth) / 2, 0, newWidth, height);
        }
        int newHeight = Math.max(1, Math.round(width / ratio));
        return Bitmap.createBitmap(bitmap, 0, (height - newHeight) / 2, width, newHeight);
    }

    /**
     * Box blur of the given radius in pixels (three passes come close to a Gaussian). Returns a
     * new bitmap and leaves the source as it is.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into temp, then columns from temp back into pixels, so
        // the result always ends in pixels. The two buffers must differ, because boxBlur reads
        // neighbours it would otherwise overwrite.
        int[] temp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages every channel, alpha included, over a window of 2 * radius + 1 samples clipped at
     * the edges. The window is summed afresh for each pixel, so one pass costs about w * h * (2 *
     * radius + 1) reads.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // Near an edge the window shrinks instead of padding: with radius 2, i = 0
                // averages k = 0 to 2 with count 3, so edges are not darkened.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = horizontal ? in[line * w + k] : in[k * w + line];
                    a += Color.alpha(c);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    count++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                // Integer division truncates, so a pass can lower a channel by up to one step;
                // radius 0 copies each pixel unchanged.
                out[index] = Color.argb(a / count, r / count, g / count, b / count);
            }
        }
    }

    /** A round bitmap from the centre square of the given one. */
    public static Bitmap toCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is drawn first as the mask; with SRC_IN the bitmap then keeps only the pixels
        // where the circle has alpha, and anti-aliasing softens the rim.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the source: 400x300 gives size 300 and x offset -50, which cuts 50
        // pixels from each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static Bitmap toCircle(Drawable drawable) {
        // Drawables without an intrinsic size, such as plain colours, report -1; the floor of 1
        // keeps the bitmap size positive.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return toCircle(bitmap);
    }

    /** null for a null bitmap. */
    public static Drawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /** A black-on-white QR code of size x size pixels, or null when the content cannot be encoded. */
    public static Bitmap createQrCode(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // UTF-8 lets text outside Latin-1 encode; without this hint ZXing uses ISO-8859-1.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Only WriterException is caught; any other exception from encode reaches the caller.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            LogUtils.logInfo(TAG, "createQrCode " + e.toString());
            return null;
        }
    }

    /** Downloads and decodes an image; null on any failure. */
    public static Bitmap downloadBitmap(String url) {
        InputStream in = null;
        try {
            in = new URL(HttpClient.rewrite(url)).openStream();
            // decodeStream gives null, not an exception, when the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "downloadBitmap " + e.toString());
            return null;
        } finally {
            // Closed in finally on success and failure alike; an error while closing is ignored
            // because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Decodes dir/fileName under the external storage root; null when it is not there. */
    public static Bitmap loadExternalFile(String dir, String fileName) {
        File root = StorageUtil.getExternalStorageRoot();
        if (root == null) {
            return null;
        }
        File file = new File(root, dir + "/" + fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /** Saves as PNG; returns the full path, or null when nothing was written. */
    public static String saveExternalDefault(Bitmap bitmap, String dir, String fileName) {
        // PNG is lossless, so the quality of 100 does not change the output.
        return save(bitmap, dir, fileName, Bitmap.CompressFormat.PNG, 100);
    }

    /** Saves as JPEG of the given quality (0-100); returns the full path, or null. */
    public static String saveExternalWithQuality(Bitmap bitmap, String dir, String fileName, int quality) {
        return save(bitmap, dir, fileName, Bitmap.CompressFormat.JPEG, quality);
    }

    private static String save(Bitmap bitmap, String dir, String fileName, Bitmap.CompressFormat format,
            int quality) {
        if (bitmap == null) {
            return null;
        }
        // StorageUtil supplies the path for dir/fileName; null means no file can be made there.
        String path = StorageUtil.getExternalFilePathCreated(dir + "/" + fileName);
        if (path == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // When compress returns false, nothing usable was written, so no path is returned.
            return bitmap.compress(format, quality, out) ? path : null;
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "save " + e.toString());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Bitmap loadLogo(String fileName) {
        return loadExternalFile(LOGO_DIR, fileName);
    }

    public static void saveLogo(Bitmap bitmap, String fileName) {
        // The saved path is discarded; getLogoPath rebuilds it from the same LOGO_DIR.
        saveExternalDefault(bitmap, LOGO_DIR, fileName);
    }

    /** Where saveLogo puts fileName; null when external storage is not mounted. */
    public static String getLogoPath(String fileName) {
        File root = StorageUtil.getExternalStorageRoot();
        return root == null ? null : new File(root, LOGO_DIR + "/" + fileName).getAbsolutePath();
    }
}
