// Stand-in for the materialdesign library's switch (com.gc.materialdesign.views): a small
// CompoundButton that layouts can hold; a click toggles it and each change of state reaches the
// listener MySwitch.b.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MySwitch extends CompoundButton {

    /** Listener for changes of the checked state. */
    public interface b {
        void a(boolean isChecked);
    }

    private b listener;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOncheckListener(b listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && listener != null) {
            listener.a(checked);
        }
    }
}
