/*
 * Compares last-modified times with the arguments swapped, which reverses the ascending order;
 * missing files report 0, so they sort last.
 */
package cn.jpush.android.storage;

import java.io.File;
import java.util.Comparator;

/**
 * Newest first, so the oldest file sorts last.
 */
public final class FileAgeComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
