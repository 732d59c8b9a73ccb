// Stand-in for the Umeng social SDK's Sina Weibo share content (com.umeng.socialize.media).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent(UMImage image) {
        super(SHARE_MEDIA.SINA, image);
    }
}
