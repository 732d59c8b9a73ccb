/*
 * A plain mutable holder for an app's name, package, version name and version code.
 */
package cn.jpush.android.storage;

public final class AppInfo {
    public String name;
    public String packageName;
    public String versionName;
    public int versionCode;
}
