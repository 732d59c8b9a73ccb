// Stand-in for the Umeng social SDK's WeChat moments share content (com.umeng.socialize.weixin.media).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {

    /**
     * Ignores the image, whereas the real class shares it to WeChat moments.
     */
    public CircleShareContent(UMImage image) {
    }
}
