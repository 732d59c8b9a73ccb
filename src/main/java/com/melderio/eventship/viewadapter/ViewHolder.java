/*
 * Inflates one row layout, stores itself as the root view's tag and caches child views by ID, so a
 * recycled row is reused together with its lookups. get builds a new holder for a null convertView
 * and otherwise takes the holder back from the tag, which therefore must not be replaced by other
 * code. The setters find a child, apply one property and return the holder so calls can be
 * chained.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    private final SparseArray<View> views;
    private final Context context;

    private View root;

    private ViewHolder(Context context, ViewGroup parent, int layout, int position) {
        this(context, parent, layout, position, null);
    }

    private ViewHolder(Context context, ViewGroup parent, int layout, int position,
            BaseItemAdapter.ViewInitListener listener) {
        views = new SparseArray<View>();

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with the parent but attachToRoot false gives the root layout params from the
        // parent without adding it; the adapter returns it from getView instead.
        root = inflater.inflate(layout, parent, false);

        // The listener sees each root once, right after inflation and before any setter runs.
        if (listener != null) {
            listener.onViewCreated(root);
        }
        root.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId,
            int position) {
        return get(context, convertView, parent, layoutId, position, null);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId,
            int position, BaseItemAdapter.ViewInitListener listener) {
        // A convertView not made here carries another tag, and the cast then throws
        // ClassCastException; the layout ID is not checked on reuse, so convertView must come from
        // the same layout.
        return (convertView == null) ? new ViewHolder(context, parent, layoutId, position, listener)
                : (ViewHolder) convertView.getTag();
    }

    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        // An ID missing from the layout stores null, so the lookup repeats on each call and the
        // setters then throw NullPointerException.
        if (view == null) {
            view = root.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked, so a view of another type fails with ClassCastException where the
        // result is assigned.
        return (T) view;
    }

    public View getRootView() {
        return root;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setTextRes(int viewId, int textRes) {
        // Going through getText keeps any styling spans in the resource text.
        return setText(viewId, context.getResources().getText(textRes));
    }

    public ViewHolder setTextColor(int viewId, int textColor) {
        TextView view = findView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setImageRes(int viewId, int imageRes) {
        ImageView view = findView(viewId);
        view.setImageResource(imageRes);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap imageBitmap) {
        ImageView view = findView(viewId);
        view.setImageBitmap(imageBitmap);
        return this;
    }

    public ViewHolder setImageDrawable(int viewId, Drawable imageDrawable) {
        ImageView view = findView(viewId);
        view.setImageDrawable(imageDrawable);
        return this;
    }

    public ViewHolder setBackgroundColor(int viewId, int color) {
        View view = findView(viewId);
        view.setBackgroundColor(color);
        return this;
    }

    public ViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        View view = findView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    public ViewHolder setAlpha(int viewId, float value) {
        View view = findView(viewId);
        view.setAlpha(value);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        View view = findView(viewId);
        view.setVisibility(visibility);
        return this;
    }

    public ViewHolder linkify(int viewId) {
        TextView view = findView(viewId);
        // Linkify.ALL links web, email, phone and map address patterns found in the current text,
        // so it must follow setText for that text.
        Linkify.addLinks(view, Linkify.ALL);
        return this;
    }

    public ViewHolder setChecked(int viewId, boolean checked) {
        // The view must implement Checkable, such as a CheckBox, or the cast throws
        // ClassCastException.
        Checkable view = (Checkable) findView(viewId);
        view.setChecked(checked);
        return this;
    }
}
