/*
 * Feeds a ViewPager from a list of already built page views, using each view itself as its page
 * object. The support PagerAdapter's ViewGroup versions of instantiateItem and destroyItem call
 * the View versions, which add the page view to the container or remove it. The other overrides
 * hand straight back to PagerAdapter. The list is stored as given, and every call reads it afresh.
 */
package com.melderio.eventship.viewadapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class EmotionPageAdeapter extends PagerAdapter {

    private List<View> pages;

    public EmotionPageAdeapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    /**
     * The container must be a ViewPager or the cast throws ClassCastException; the view removed is
     * the list entry at position, the same view that instantiateItem returned.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // PagerAdapter's ViewGroup overload forwards to the View overload above, which does the
        // removal.
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(View container) {
        super.finishUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    /**
     * Inserts the page view as the container's first child and returns that same view, which
     * isViewFromObject then matches by identity.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // PagerAdapter's ViewGroup overload forwards to the View overload above, which adds the
        // page.
        return super.instantiateItem(container, position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void startUpdate(View container) {
        super.startUpdate(container);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }
}
