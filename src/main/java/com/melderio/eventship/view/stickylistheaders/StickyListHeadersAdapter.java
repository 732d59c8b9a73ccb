/*
 * Extends ListAdapter with sections: consecutive positions with equal getHeaderId values share one
 * section, whose header getHeaderView builds.
 */
package com.melderio.eventship.view.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter whose items fall into sections: items with the same header id share one header.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
