/*
 * Builds and shows a confirmation dialog with up to two buttons from an inflated layout. Each
 * static showConfirm overload turns any resource ids into strings and ends in the all-String form,
 * which calls create. create fills a ConfirmDialogBuilder and returns its dialog. The builder only
 * stores values until its own create() inflates the view, wires the buttons and chooses between
 * the message and a custom view. A button click goes to the caller's listener with the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE; nothing here dismisses the dialog, so the listeners must do
 * it.
 */
package com.melderio.eventship.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.eventship.R;

public class ConfirmDialog extends Dialog {

    /**
     * Each id is resolved with context.getString before delegating, so an unknown id throws here,
     * before any dialog is built.
     */
    public static void showConfirm(Context context, int titleId, int messageId,
                                   int negativeId, OnClickListener negativeListener,
                                   int positiveId, OnClickListener positiveListener) {
        showConfirm(context, context.getString(titleId), context.getString(messageId),
                context.getString(negativeId), negativeListener, context.getString(positiveId),
                positiveListener);
    }

    public static void showConfirm(Context context, int titleId, int messageId,
                                   String negativeString, OnClickListener negativeListener,
                                   int positiveId, OnClickListener positiveListener) {
        showConfirm(context, context.getString(titleId), context.getString(messageId),
                negativeString, negativeListener, context.getString(positiveId),
                positiveListener);
    }

    public static void showConfirm(Context context, int titleId, int messageId,
                                   String negativeString, OnClickListener negativeListener,
                                   String positiveString, OnClickListener positiveListener) {
        showConfirm(context, context.getString(titleId), context.getString(messageId),
                negativeString, negativeListener, positiveString, positiveListener);
    }

    public static void showConfirm(Context context, String title, String message,
                                   int negativeId, OnClickListener negativeListener,
                                   int positiveId, OnClickListener positiveListener) {
        showConfirm(context, title, message, context.getString(negativeId), negativeListener,
                context.getString(positiveId), positiveListener);
    }

    public static void showConfirm(Context context, String title, String message,
                                   String negativeString, OnClickListener negativeListener,
                                   int positiveId, OnClickListener positiveListener) {
        showConfirm(context, title, message, negativeString, negativeListener,
                context.getString(positiveId), positiveListener);
    }

    /**
     * Every other showConfirm overload ends here; the dialog is built through create and shown at
     * once.
     */
    public static void showConfirm(Context context, String title, String message,
                                   String negativeString, OnClickListener negativeListener,
                                   String positiveString, OnClickListener positiveListener) {
        ConfirmDialog dialog = create(context, title, message, negativeString, negativeListener,
                positiveString, positiveListener);
        dialog.show();
    }

    /**
     * A null button string hides that button, and null for both hides the whole button bar; the
     * message decides what fills the content area.
     */
    public static ConfirmDialog create(Context context, String title, String message,
                                       String negativeString, OnClickListener negativeListener,
                                       String positiveString, OnClickListener positiveListener) {
        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeString, negativeListener);
        builder.setPositiveButton(positiveString, positiveListener);
        return builder.create();
    }

    /**
     * The builder uses this constructor with the default dialog style.
     */
    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    /**
     * Setters return this for chaining and only store values. Each int overload resolves its id
     * through the context's resources at call time, so the stored value is a plain string.
     */
    public static class ConfirmDialogBuilder {

        private Context context;
        private String title;
        private String message;
        private String negativeString;
        private String positiveString;
        private OnClickListener negativeListener;
        private OnClickListener positiveListener;
        /**
         * These view references are filled only inside create(). They are null before it runs and
         * are replaced on each later create call.
         */
        private LinearLayout buttonBar;
        private Button positiveButton;
        private Button negativeButton;
        /**
         * Title and message default to left alignment; contentGravity is used only when a custom
         * view is placed.
         */
        private int titleGravity = Gravity.LEFT;
        private int messageGravity = Gravity.LEFT;
        private int contentGravity = Gravity.CENTER;
        private TextView titleView;
        private TextView messageView;
        private View customView;

        public ConfirmDialogBuilder(Context context) {
            this.context = context;
        }

        public ConfirmDialogBuilder setMessage(int messageId) {
            message = context.getResources().getString(messageId);
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message, int gravity) {
            this.message = message;
            messageGravity = gravity;
            return this;
        }

        public ConfirmDialogBuilder setMessage(int messageId, int gravity) {
            message = context.getResources().getString(messageId);
            messageGravity = gravity;
            return this;
        }

        public ConfirmDialogBuilder setTitle(int titleId) {
            title = context.getResources().getString(titleId);
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConfirmDialogBuilder setTitle(int titleId, int gravity) {
            title = context.getResources().getString(titleId);
            titleGravity = gravity;
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title, int gravity) {
            this.title = title;
            titleGravity = gravity;
            return this;
        }

        /**
         * The custom view is shown only when no message is set, because create checks message
         * first.
         */
        public ConfirmDialogBuilder setCustomView(View customView, int gravity) {
            this.customView = customView;
            contentGravity = gravity;
            return this;
        }

        public ConfirmDialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * Null text hides the button. Text with a null listener leaves the button visible but with
         * no click handler.
         */
        public ConfirmDialogBuilder setPositiveButton(int textId, final OnClickListener listener) {
            positiveString = context.getResources().getString(textId);
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setPositiveButton(String text, final OnClickListener listener) {
            positiveString = text;
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButton(int textId, final OnClickListener listener) {
            negativeString = context.getResources().getString(textId);
            negativeListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButton(String text, final OnClickListener listener) {
            negativeString = text;
            negativeListener = listener;
            return this;
        }

        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context,
                    R.style.my_dialog_style_default);
            // Inflated without a parent; setContentView attaches it to the dialog at the end.
            View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_view, null);
            titleView = (TextView) view.findViewById(R.id.title);
            messageView = (TextView) view.findViewById(R.id.message);
            buttonBar = (LinearLayout) view.findViewById(R.id.bottom);
            positiveButton = (Button) view.findViewById(R.id.positiveButton);
            negativeButton = (Button) view.findViewById(R.id.negativeButton);
            titleView.setText(title);
            titleView.setGravity(titleGravity);
            if (positiveString != null) {
                positiveButton.setText(positiveString);
                if (positiveListener != null) {
                    // The click handler reads the final dialog variable, so the caller's listener
                    // receives the dialog being built as its DialogInterface.
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            if (negativeString != null) {
                negativeButton.setText(negativeString);
                if (negativeListener != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            // Checked only after both buttons are set up. For example, positiveString "OK" with a
            // null negativeString leaves the bar showing one button; null for both collapses the
            // bar.
            if (positiveButton.getVisibility() == View.GONE
                    && negativeButton.getVisibility() == View.GONE) {
                buttonBar.setVisibility(View.GONE);
            }
            // The message takes precedence over a custom view. With neither set, the content area
            // stays as the layout defines it.
            if (message != null) {
                messageView.setText(message);
                messageView.setGravity(messageGravity);
            } else if (customView != null) {
                LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
                // Whatever the layout placed in the content container is removed before the custom
                // view is added at full width and content height.
                content.removeAllViews();
                content.setGravity(contentGravity);
                content.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The view is attached only after all text, listeners and visibility are set.
            dialog.setContentView(view);
            return dialog;
        }
    }
}
