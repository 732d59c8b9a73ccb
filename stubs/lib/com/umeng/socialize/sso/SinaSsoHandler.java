// Stand-in for the Umeng social SDK's Sina Weibo sign-in handler (com.umeng.socialize.sso).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler() {
        super(5650);
    }
}
