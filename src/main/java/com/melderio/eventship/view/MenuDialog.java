/*
 * Shows a single-choice list dialog built from a title and a string array. showMenu wraps the
 * items in an OperateAdapter with a selection index, builds the dialog through MenuDialogBuilder,
 * and shows it so that back or an outside touch cancels it. The builder stores the title, gravity,
 * adapter and listener. Its create() inflates the layout, binds the list and wraps the caller's
 * listener so every tap first dismisses the dialog and then reaches the caller.
 */
package com.melderio.eventship.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.viewadapter.OperateAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuDialog extends Dialog {

    /**
     * Passes -1 as the selection to the adapter.
     */
    public static void showMenu(Context context, int titleId, String[] items,
                                AdapterView.OnItemClickListener listener) {
        showMenu(context, context.getString(titleId), items, listener, -1);
    }

    public static void showMenu(Context context, int titleId, String[] items,
                                AdapterView.OnItemClickListener listener, int selection) {
        showMenu(context, context.getString(titleId), items, listener, selection);
    }

    public static void showMenu(Context context, String title, String[] items,
                                AdapterView.OnItemClickListener listener, int selection) {
        MenuDialogBuilder builder = new MenuDialogBuilder(context);
        builder.setTitle(title);
        // The array is copied into a new ArrayList, so later writes to items do not reach the
        // adapter.
        builder.setAdapter(new OperateAdapter(context, new ArrayList<String>(Arrays.asList(items)),
                selection));
        builder.setOnItemClickListener(listener);
        MenuDialog dialog = builder.create();
        // Applied to the built dialog before show, so a tap outside or back closes it without an
        // item click.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public MenuDialog(Context context, int style) {
        super(context, style);
    }

    public MenuDialog(Context context) {
        super(context);
    }

    /**
     * Setters return this for chaining. The int title overloads resolve the resource at call time.
     */
    public static class MenuDialogBuilder {

        private Context context;
        private ListAdapter adapter;
        private AdapterView.OnItemClickListener itemClickListener;
        private int titleGravity = Gravity.LEFT;
        private String title;
        /**
         * listView and titleView are set only by create(); getListView returns null before then.
         */
        private ListView listView;
        private TextView titleView;

        public MenuDialogBuilder(Context context) {
            this.context = context;
        }

        public MenuDialogBuilder setTitle(int titleId) {
            title = context.getResources().getString(titleId);
            return this;
        }

        public MenuDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MenuDialogBuilder setTitle(int titleId, int gravity) {
            title = context.getResources().getString(titleId);
            titleGravity = gravity;
            return this;
        }

        public MenuDialogBuilder setTitle(String title, int gravity) {
            this.title = title;
            titleGravity = gravity;
            return this;
        }

        public ListView getListView() {
            return listView;
        }

        public MenuDialogBuilder setAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public MenuDialogBuilder setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
            return this;
        }

        public MenuDialog create() {
            final MenuDialog dialog = new MenuDialog(context, R.style.my_dialog_style_default);
            // Inflated without a parent; setContentView attaches it to the dialog.
            View view = View.inflate(context, R.layout.custom_menu_dialog_view, null);
            titleView = (TextView) view.findViewById(R.id.custom_menu_dialog_view_title_textview);
            titleView.setText(title);
            titleView.setGravity(titleGravity);
            listView = (ListView) view.findViewById(R.id.custom_menu_dialog_view_listview);
            // A null adapter leaves the list empty.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    dialog.dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(adapterView, view, position, id);
                    }
                }
            });
            dialog.setContentView(view);
            return dialog;
        }
    }
}
