/*
 * Both read overloads feed their byte counts into advance, which keeps the running total and calls
 * the listener on whatever thread is reading. For example, with totalLength 200000, after 50000
 * bytes the listener gets 0.25.
 */
package com.melderio.eventship.view.TouchView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that reports to its listener after every read how much of totalLength has
 * been read.
 */
public class ProgressInputStream extends BufferedInputStream {

    public interface ProgressListener {
        void onProgress(float progressFloat, long sizeRead, long totalLength);
    }

    private final long totalLength;
    /**
     * Cumulative count of bytes returned to callers; it only grows.
     */
    private long sizeRead;
    private ProgressListener listener;

    public ProgressInputStream(InputStream in, int bufferSize, long totalLength) {
        super(in, bufferSize);
        this.totalLength = totalLength;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // End of stream (-1) adds nothing and sends no callback.
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        // A read of zero or -1 returns without calling the listener, so callbacks come only when
        // bytes arrive.
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    private void advance(int n) {
        sizeRead += n;
        if (listener != null) {
            // An unknown length (-1) reports 0 until the end.
            listener.onProgress(totalLength > 0 ? (float) sizeRead / totalLength : 0f, sizeRead, totalLength);
        }
    }
}
