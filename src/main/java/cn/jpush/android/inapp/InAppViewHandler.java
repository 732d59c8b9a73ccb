package cn.jpush.android.inapp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the view's icon and image bitmaps once they are set (message 1: icon, 2: image).
 */
final class InAppViewHandler extends Handler {
    private final InAppView view;

    InAppViewHandler(InAppView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1 && view.collapsedBitmap != null) {
            view.iconView.setImageBitmap(view.collapsedBitmap);
        } else if (msg.what == 2 && view.expandedBitmap != null) {
            view.imageView.setImageBitmap(view.expandedBitmap);
        }
    }
}
