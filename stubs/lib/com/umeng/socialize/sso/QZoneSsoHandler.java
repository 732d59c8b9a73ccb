// Stand-in for the Umeng social SDK's QZone sign-in handler (com.umeng.socialize.sso).
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

    private String appId;
    private String appKey;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(5657);
        this.appId = appId;
        this.appKey = appKey;
    }
}
