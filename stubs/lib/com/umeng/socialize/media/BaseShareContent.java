// Stand-in for the Umeng social SDK's per-platform share content (com.umeng.socialize.media).
package com.umeng.socialize.media;

public class BaseShareContent implements UMediaObject {

    /**
     * These setters keep nothing, whereas in the real SDK they set the text, title and link that a
     * platform shares.
     */
    public void setShareContent(String shareContent) {
    }

    public void setTitle(String title) {
    }

    public void setTargetUrl(String targetUrl) {
    }
}
