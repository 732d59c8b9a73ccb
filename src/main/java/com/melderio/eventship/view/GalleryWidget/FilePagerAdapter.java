/*
 * Pager adapter whose pages are FileTouchImageViews, each loaded from one item string. It also
 * points the pager's currentImageView at the primary page so GalleryViewPager can check that
 * page's zoom and edges.
 */
package com.melderio.eventship.view.GalleryWidget;

import android.content.Context;
import android.view.ViewGroup;

import com.melderio.eventship.view.TouchView.FileTouchImageView;

import java.util.List;

public class FilePagerAdapter extends BasePagerAdapter {

    public FilePagerAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileTouchImageView view = new FileTouchImageView(context);
        // The item string at this position is handed to setUrl.
        view.setUrl(items.get(position));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view, 0);
        // Returning the view itself matches isViewFromObject in the base class.
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // super runs first so the page being left is un-zoomed before currentImageView is
        // replaced.
        super.setPrimaryItem(container, position, object);
        GalleryViewPager pager = (GalleryViewPager) container;
        pager.currentImageView = ((FileTouchImageView) object).getImageView();
    }
}
