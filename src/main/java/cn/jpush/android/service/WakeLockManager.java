/*
 * Holds one app-wide wake lock reference in an eagerly created singleton. Callers store it and
 * read it back through getInstance; nothing here acquires, releases or locks it.
 */
package cn.jpush.android.service;

import android.os.PowerManager;

/**
 * Keeps the one wake lock PushDeviceHelper acquires and releases.
 */
public final class WakeLockManager {
    private static final WakeLockManager instance = new WakeLockManager();
    private PowerManager.WakeLock wakeLock;

    public static WakeLockManager getInstance() {
        return instance;
    }

    public void setWakeLock(PowerManager.WakeLock lock) {
        wakeLock = lock;
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }
}
