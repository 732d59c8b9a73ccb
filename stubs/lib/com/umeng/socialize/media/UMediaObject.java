// Stand-in for the Umeng social SDK's shareable media type (com.umeng.socialize.media).
package com.umeng.socialize.media;

public interface UMediaObject {
}
