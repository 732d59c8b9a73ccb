/*
 * Static helper that runs Runnables through one shared Handler. Each Runnable is wrapped in a
 * Message tagged WHAT_RUN, and the handler unwraps and runs it. post always waits DELAY_MS (16
 * ms); postDelayed uses the caller's delay.
 */
package com.melderio.eventship.view;

import android.os.Handler;
import android.os.Message;

public class MainThreadPoster {

    private static final int WHAT_RUN = 1000;
    public static final int DELAY_MS = 16;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that first initializes this class.
     */
    private static final Handler handler = new MainThreadHandler();

    private MainThreadPoster() {
        throw new UnsupportedOperationException();
    }

    public static void post(Runnable r) {
        Message message = new Message();
        message.what = WHAT_RUN;
        message.obj = r;
        handler.sendMessageDelayed(message, DELAY_MS);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        Message message = new Message();
        message.what = WHAT_RUN;
        message.obj = r;
        handler.sendMessageDelayed(message, delayMs);
    }

    private static class MainThreadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RUN:
                    // A message with a null obj is ignored.
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    }
}
