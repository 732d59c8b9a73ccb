/*
 * Builds the toast on the application context, so the toast does not hold on to the calling
 * activity, while the view is inflated with the given context. The caller still has to call
 * show().
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;

/**
 * A Toast showing the text in the custom_toast_view layout.
 */
public class CustomToast {

    public static Toast makeCustomText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context.getApplicationContext());
        View view = View.inflate(context, R.layout.custom_toast_view, null);
        TextView textView = (TextView) view.findViewById(R.id.custom_toast_view_textview);
        textView.setText(text);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
