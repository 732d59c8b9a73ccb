/*
 * Draws 27 labels in equal horizontal bands down the view and maps each touch's vertical position
 * to one band. The field choose is shared by drawing and touch handling: onTouchEvent sets it and
 * calls invalidate, and onDraw paints that label blue and the rest gray. The listener and prompt
 * view are optional, may be set in any order, and may stay null.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index beside the contact list: A to Z, then "#". Touching or sliding over a letter
 * reports it once per change and shows it in the prompt text view until the finger lifts.
 */
public class SideBar extends View {

    /**
     * The order of this array fixes both where each label is drawn and the index a touch maps to;
     * adding an entry makes every band shorter.
     */
    private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Index into LETTERS of the highlighted label, or -1 while no finger is down.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label gets an equal share of the height; e.g. a 540-pixel view gives 20-pixel bands
        // and a text size of 14.
        float letterHeight = (float) getHeight() / LETTERS.length;
        paint.setTextSize(letterHeight * 0.7f);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
            // The baseline sits a fifth of a band above the band's bottom, so with 20-pixel bands
            // label 0 draws at y 16; CENTER alignment from the constructor centres it at half the
            // width.
            canvas.drawText(LETTERS[i], getWidth() / 2f, letterHeight * (i + 1) - letterHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Lifting or cancelling clears the highlight and hides the prompt without calling the
        // listener.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // Example: a touch at 30% of the height picks index 8 of 27, "I".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // A finger above or below the view gives an index outside 0..26 and is ignored, and
        // sliding inside one band repeats the same index, so nothing is reported twice.
        if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Returning true for every action keeps the whole gesture coming to this view.
        return true;
    }
}
