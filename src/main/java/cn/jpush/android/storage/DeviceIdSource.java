/*
 * Five constants, one for each origin a resolved device id is tagged with.
 */
package cn.jpush.android.storage;

/**
 * Where PushDeviceHelper.resolveDeviceId found the device id.
 */
public enum DeviceIdSource {
    STORED, SETTINGS, SD_CARD, FALLBACK, GENERATED
}
