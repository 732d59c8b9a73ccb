// Stand-in for the Umeng social SDK's sign-in and share service (com.umeng.socialize.controller).
// Nothing leaves the machine: a sign-in completes at once with a new uid, which OauthHelper then
// reports as authenticated until deleteOauth; a share reports code 200. Results reach the
// listeners on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.utils.OauthHelper;

import java.util.UUID;

public class UMSocialService {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    /**
     * Drops the text, whereas the real service keeps it as the text of later shares.
     */
    public void setShareContent(String content) {
    }

    /**
     * Drops the media, whereas the real service attaches it to later shares.
     */
    public void setShareMedia(UMediaObject media) {
    }

    public void doOauthVerify(final Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        handler.post(new Runnable() {
            @Override
            public void run() {
                String uid = UUID.randomUUID().toString();
                OauthHelper.setUid(context, platform, uid);
                Bundle bundle = new Bundle();
                bundle.putString("uid", uid);
                listener.onComplete(bundle, platform);
            }
        });
    }

    public void deleteOauth(final Context context, SHARE_MEDIA platform,
            final SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        OauthHelper.setUid(context, platform, null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(200, new SocializeEntity());
            }
        });
    }

    public void directShare(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.SnsPostListener listener) {
        final SocializeEntity entity = new SocializeEntity();
        listener.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, 200, entity);
            }
        });
    }
}
