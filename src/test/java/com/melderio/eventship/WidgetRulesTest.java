/*
 * Robolectric tests that pin the behaviour of three custom widgets the screens rely on, each built
 * directly with a null attribute set: the date picker's WheelView with WheelAdapter, the SideBar
 * letter index and the DragListView refresh list. Each test drives its widget through public calls
 * or synthetic touch events and checks the indices, callbacks and texts it produces.
 */
package com.melderio.eventship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melderio.eventship.datetimepicker.WheelAdapter;
import com.melderio.eventship.datetimepicker.WheelView;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.view.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The widget rules the jobs rest on: the wheel's range, the letter index, the refresh list's states. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wheelKeepsItsRangeOrWrapsWhenCyclic() {
        WheelView wheel = new WheelView(context, null);
        wheel.setAdapter(new WheelAdapter(1970, 2036));
        // The range 1970 to 2036 holds 67 items, indices 0 to 66, so the out-of-range index 100
        // settles on the last one, 66.
        wheel.setCurrentItem(100);
        assertEquals(66, wheel.getCurrentItem());
        // The range 1 to 12 has 12 items, indices 0 to 11, so index 12 yields null.
        assertNull(new WheelAdapter(1, 12).getItem(12));
        wheel.setAdapter(new WheelAdapter(1, 12));
        // Switching to the 12-item adapter pulls the current index 66 down to that adapter's last
        // index, 11.
        assertEquals(11, wheel.getCurrentItem());
        wheel.setCyclic(true);
        wheel.setCurrentItem(13);
        // When cyclic, 13 wraps around the 12 items to 1.
        assertEquals(1, wheel.getCurrentItem());
    }

    @Test
    public void sideBarPicksTheLetterUnderTheFingerAndHidesItsPromptOnRelease() {
        SideBar bar = new SideBar(context, null);
        // A bar 270 px high. The asserts expect 27 rows of 10 px each, so y 85 falls in row 8
        // ("I") and y 265 in row 26 ("#").
        bar.layout(0, 0, 20, 270);
        TextView prompt = new TextView(context);
        bar.setTextView(prompt);
        List<String> letters = new ArrayList<String>();
        bar.setOnTouchingLetterChangedListener(letters::add);
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 85));
        // The listener fires on the down event and again when the move reaches another letter,
        // which gives [I, #].
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 265));
        assertEquals("[I, #]", letters.toString());
        assertEquals("#", prompt.getText().toString());
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, 265));
        // Releasing the finger hides the prompt as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, prompt.getVisibility());
    }

    @Test
    public void refreshListRefreshesOnceAndStopsLoadingMoreWhenOver() {
        DragListView list = new DragListView(context, null);
        // Slot 0 counts refreshes and slot 1 counts load-more calls.
        int[] calls = new int[2];
        list.setOnRefreshLoadingMoreListener(new DragListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                calls[0]++;
            }

            @Override
            public void onLoadMore() {
                calls[1]++;
            }
        });
        View footer = list.findViewById(R.id.draglistview_footer_rl);
        list.startRefresh();
        // A second startRefresh and a footer click during a refresh must not fire again: the
        // counts stay 1 and 0.
        list.startRefresh();
        footer.performClick();
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        list.onRefreshComplete();
        footer.performClick();
        // After the refresh completes, the first click starts loading more; the second comes while
        // it is still loading and is ignored, so the count is 1.
        footer.performClick();
        assertEquals(1, calls[1]);
        // true means there is no more data: the footer shows the no-more text and ignores clicks.
        list.onLoadMoreComplete(true);
        footer.performClick();
        assertEquals(1, calls[1]);
        TextView prompt = (TextView) list.findViewById(R.id.draglistview_footer_prompt_textview);
        assertEquals(context.getString(R.string.drop_down_list_footer_no_more_text), prompt.getText().toString());
        // false allows loading more again, so the next click counts 2, and the prompt is hidden.
        list.onLoadMoreComplete(false);
        footer.performClick();
        assertEquals(2, calls[1]);
        assertFalse(prompt.getVisibility() == View.VISIBLE);
        assertTrue(calls[0] == 1);
    }

    /**
     * A single-pointer event at x 5, inside the 20 px wide bar, with the given action and y.
     */
    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 5, y, 0);
    }
}
