// Stand-in for the Umeng social SDK's QZone share content (com.umeng.socialize.media).
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
