package cn.jpush.android.inapp;

import java.io.Serializable;
import java.util.List;

/**
 * The app an InAppMessage offers for download.
 */
public class InAppDetail implements Serializable {
    public final InAppMessage message;
    public String appId;
    public String appName;
    public String appVersion;
    public String appSize;
    public String packageName;
    public String developer;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public String downloadUrl;
    public boolean showInfo;
    public boolean hasScreenshots;
    public List<String> screenshots;

    public InAppDetail(InAppMessage message) {
        this.message = message;
    }
}
