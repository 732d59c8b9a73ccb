// Stand-in for the Umeng social SDK's per-platform share content (com.umeng.socialize.media).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class BaseShareContent implements UMediaObject {

    private SHARE_MEDIA platform;
    private UMImage image;
    private String shareContent;
    private String title;
    private String targetUrl;

    public BaseShareContent(SHARE_MEDIA platform, UMImage image) {
        this.platform = platform;
        this.image = image;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
