/*
 * Shows one page of an emoji grid: the page's slice of resource IDs taken from the application's
 * emoji map, followed by a delete cell. getCount, getItem and getView each compute the index as
 * page times PAGE_SIZE plus position and test it against the fixed limit of 91.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyApplication;
import com.melderio.eventship.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmotionAdapter extends BaseAdapter {

    private int page = 0;

    private LayoutInflater inflater;

    private Map<String, Integer> emotions;

    private List<Integer> resIds = new ArrayList<Integer>();

    public EmotionAdapter(Context context, int page) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.page = page;
        emotions = MyApplication.getInstance().getEmojiMap();
        loadIds();
    }

    private void loadIds() {
        // Order follows emotions.entrySet(), so which emotion a position shows depends on the
        // iteration order of the map the application returns.
        for (Map.Entry<String, Integer> entry : emotions.entrySet()) {
            resIds.add(entry.getValue());
        }
    }

    @Override
    public int getCount() {
        // For example, with a page size of 20, page 0 has 20 < 91 and so 21 cells; page 4 has 100
        // >= 91 and so 91 - 80 + 1 = 12 cells, eleven emotions and the delete cell.
        return MyApplication.PAGE_SIZE * (page + 1) < 91 ? MyApplication.PAGE_SIZE + 1 : (91 - MyApplication.PAGE_SIZE * page + 1);
    }

    @Override
    public Object getItem(int position) {
        int index = page * MyApplication.PAGE_SIZE + position;
        // Position PAGE_SIZE is the delete cell on a full page; on the last page the delete cell
        // is the first index at or past 91, so both tests return the delete drawable.
        if (position == MyApplication.PAGE_SIZE || index >= 91) {
            return R.drawable.emotion_del_selector;
        }
        return resIds.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.emotion, null, false);
        }

        final ImageView imageView = ViewUtils.findViewCached(convertView, R.id.emotion_imageview);

        if (position == MyApplication.PAGE_SIZE) {
            imageView.setImageResource(R.drawable.emotion_del_selector);
        } else {
            int index = page * MyApplication.PAGE_SIZE + position;
            if (index < 91) {
                int resId = resIds.get(index);
                imageView.setImageResource(resId);
            } else {
                imageView.setImageResource(R.drawable.emotion_del_selector);
            }
        }

        return convertView;
    }

}
