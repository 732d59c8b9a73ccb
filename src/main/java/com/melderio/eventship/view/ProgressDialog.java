/*
 * Tracks one progress dialog at a time in the static sInstance. showProgressText dismisses any
 * current dialog and builds a fresh one with the given text and cancel flags. dismissProgress
 * dismisses it, and onStop, which runs when a shown dialog is dismissed, clears sInstance so the
 * next show starts over. getMessage and setMessage work on the text view of sInstance, not of the
 * instance they are called on.
 */
package com.melderio.eventship.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.melderio.eventship.R;

public class ProgressDialog extends Dialog {

    private static ProgressDialog sInstance = null;

    /**
     * Returns the current dialog, or creates one with the progress layout without showing it.
     */
    public static synchronized ProgressDialog getInstance(Context context, String message) {
        if (sInstance == null) {
            sInstance = new ProgressDialog(context, R.style.my_progress_dialog_style_default);
            sInstance.setContentView(R.layout.progress_dialog_view);
        }
        return sInstance;
    }


    public static void showProgressRes(Context context, int id) {
        String text = context.getString(id);
        showProgressText(context, text);
    }

    public static void showProgressText(Context context, String text) {
        // By default the dialog cannot be cancelled by an outside touch or by back.
        showProgressText(context, text, false, false);
    }

    public static void showProgressRes(Context context, int id, boolean touchOutside,
                                       boolean cancelOnBack) {
        String text = context.getString(id);
        showProgressText(context, text, touchOutside, cancelOnBack);
    }

    public static void showProgressText(Context context, String text, boolean touchOutside,
                                        boolean cancelOnBack) {
        // Any previous dialog is dismissed and dropped before the new one is created, so only the
        // new one stays referenced.
        if (sInstance != null) {
            sInstance.dismiss();
            sInstance = null;
        }
        sInstance = new ProgressDialog(context, R.style.my_progress_dialog_style_default);
        sInstance.setContentView(R.layout.progress_dialog_view);
        // The text view is found only after setContentView, which must come first.
        TextView textView = (TextView) sInstance.findViewById(R.id.progress_dialog_view_text);
        textView.setText(text);
        sInstance.setCanceledOnTouchOutside(touchOutside);
        sInstance.setCancelable(cancelOnBack);
        sInstance.show();
    }

    /**
     * sInstance is not cleared here; that happens in onStop.
     */
    public static void dismissProgress() {
        if (sInstance != null) {
            sInstance.dismiss();
        }
    }

    private ProgressDialog(Context context) {
        super(context);
    }

    private ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public String getMessage() {
        TextView textView = (TextView) sInstance.findViewById(R.id.progress_dialog_view_text);
        if (textView != null) {
            return textView.getText().toString();
        } else {
            return null;
        }
    }

    public ProgressDialog setMessage(String message) {
        TextView textView = (TextView) sInstance.findViewById(R.id.progress_dialog_view_text);
        if (textView != null) {
            textView.setText(message);
        }
        return sInstance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (sInstance == null) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that getInstance and the next show do not reuse a stopped dialog.
        sInstance = null;
    }
}
