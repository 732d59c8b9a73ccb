/*
 * Keeps one process-wide camera wrapper, created by init and fetched by get. Callers open the
 * camera on a surface and start the preview, then ask for frames and focus runs one at a time.
 * Each request stores a handler that is cleared once it has received its message, so a decoder
 * must request again after every frame and every focus result. closeDriver releases the camera and
 * forgets any pending frame handler. getFramingRect describes the on-screen scan area, and
 * buildLuminanceSource wraps a frame for decoding.
 */
package com.melderio.eventship.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The back camera of the QR scanner: opens it on the preview surface, hands single preview
 * frames to a waiting handler and keeps auto focus going. A frame reaches the decoder only
 * through deliverFrame, which the camera's preview callback calls (and a test may call with a
 * frame of its own).
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    /** Pause between two auto focus runs. */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /**
     * Set once by init; get returns null until init has run.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /**
     * One-shot callback. It reads the current preview size, so the message carries the frame's
     * actual width and height.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            deliverFrame(data, size.width, size.height);
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                // Reposts after AUTO_FOCUS_INTERVAL_MS with the success flag as obj. Clearing the
                // handler keeps a repeated callback from sending a second message.
                autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success),
                        AUTO_FOCUS_INTERVAL_MS);
                autoFocusHandler = null;
            }
        }
    };

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Later calls are ignored and keep the first context.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open returns null on a device without a back-facing camera, which becomes an
            // IOException here.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    /**
     * Static, so it works even when no camera is open; in that case it does nothing.
     */
    public static void closeDriver() {
        if (cameraManager != null && cameraManager.camera != null) {
            cameraManager.camera.release();
            cameraManager.camera = null;
            cameraManager.previewing = false;
            cameraManager.previewHandler = null;
        }
    }

    public void startPreview() {
        // Calls made while already previewing do nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * The next preview frame goes to handler as message (arg1 width, arg2 height, obj the
     * YUV bytes).
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // Requests made before startPreview, or after closeDriver, are silently ignored.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Hands a preview frame (NV21 bytes) to the handler waiting for one; without a waiting
     * handler the frame is dropped.
     */
    public void deliverFrame(byte[] data, int width, int height) {
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, width, height, data).sendToTarget();
            previewHandler = null;
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = message;
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * The square in the middle of the screen, three quarters of its shorter side, where the code
     * is to be held.
     */
    public Rect getFramingRect() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives a size of 810, a left of 135 and a top of 555, so
        // the rect runs from 135,555 to 945,1365.
        int size = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
        int left = (dm.widthPixels - size) / 2;
        int top = (dm.heightPixels - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * The whole frame as luminance; a QR code is found in any position and rotation.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The last argument, false, keeps the image unmirrored.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
