// Stand-in for the Umeng social SDK's platform names (com.umeng.socialize.bean).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Three values only, whereas the real enum also names WEIXIN, QQ, SMS, EMAIL and other
     * platforms.
     */
    SINA, QZONE, WEIXIN_CIRCLE
}
