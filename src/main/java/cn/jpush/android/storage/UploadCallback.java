package cn.jpush.android.storage;

/**
 * Given with a report upload; ReportCache takes it but calls nothing on it.
 */
public interface UploadCallback {
}
