// Stand-in for the Umeng social SDK's Sina Weibo share content (com.umeng.socialize.media).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {

    /**
     * Ignores the image, whereas the real class sends it with the Sina Weibo post.
     */
    public SinaShareContent(UMImage image) {
    }
}
