// Stand-in for the Umeng social SDK's share record (com.umeng.socialize.bean): what was shared.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMediaObject;

public class SocializeEntity {

    private String descriptor;
    private String shareContent;
    private UMediaObject shareMedia;

    public SocializeEntity(String descriptor, String shareContent, UMediaObject shareMedia) {
        this.descriptor = descriptor;
        this.shareContent = shareContent;
        this.shareMedia = shareMedia;
    }

    public String getShareContent() {
        return shareContent;
    }

    public UMediaObject getShareMedia() {
        return shareMedia;
    }
}
