// Stand-in for the push library's InstrumentedActivity: an Activity that tells JPushInterface when
// it is resumed and paused.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
