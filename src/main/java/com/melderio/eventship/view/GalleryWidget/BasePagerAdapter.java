/*
 * Base pager adapter over a list of strings, one page per item. Subclasses create the pages. This
 * class removes pages, tracks which page is primary, resets the zoom of the page being left, and
 * tells an optional listener when the primary page changes. Nothing is saved or restored across
 * state changes.
 */
package com.melderio.eventship.view.GalleryWidget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BasePagerAdapter extends PagerAdapter {
    protected final Context context;
    protected final List<String> items;
    protected OnPageSelectedListener pageListener;
    /**
     * Stays -1 until the first setPrimaryItem call, so that first call always counts as a change.
     */
    protected int currentPosition = -1;

    public BasePagerAdapter() {
        items = null;
        context = null;
    }

    public BasePagerAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls setPrimaryItem repeatedly, so the work runs only on a real change.
        // Subclasses call super before assigning the new page, so pager.currentImageView still
        // holds the page being left and resetScale un-zooms that page.
        if (currentPosition != position) {
            GalleryViewPager pager = (GalleryViewPager) container;
            if (pager.currentImageView != null) {
                pager.currentImageView.resetScale();
            }
            currentPosition = position;
            if (pageListener != null) {
                pageListener.onPageSelected(currentPosition);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key, because instantiateItem returns the very view it adds.
        return view.equals(object);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setPageListener(OnPageSelectedListener listener) {
        pageListener = listener;
    }

    public interface OnPageSelectedListener {
        public void onPageSelected(int position);
    }
}
