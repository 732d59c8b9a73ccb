/*
 * Stand-in for the image loader's configuration (short name e_2, builder a_2), handing on to the
 * served universal-image-loader 1.9.5 ImageLoaderConfiguration. Its downloader sends each network
 * request through HttpClient.rewrite, so images come from the server the eventship.server setting
 * names.
 */
package com.c.a.b;

import android.content.Context;

import com.c.a.a.a.b.c;
import com.c.a.b.a.g;
import com.melderio.eventship.util.HttpClient;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class e_2 {

    final ImageLoaderConfiguration configuration;

    private e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
            builder.imageDownloader(new BaseImageDownloader(context) {
                @Override
                protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                    return super.createConnection(HttpClient.rewrite(url), extra);
                }
            });
        }

        /** threadPriority */
        public a_2 b(int threadPriority) {
            builder.threadPriority(threadPriority);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory */
        public a_2 a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** diskCacheFileNameGenerator */
        public a_2 b(c fileNameGenerator) {
            builder.diskCacheFileNameGenerator(fileNameGenerator);
            return this;
        }

        /** diskCacheSize in bytes */
        public a_2 f(int maxCacheSize) {
            builder.diskCacheSize(maxCacheSize);
            return this;
        }

        /** tasksProcessingOrder */
        public a_2 a(g type) {
            builder.tasksProcessingOrder(QueueProcessingType.valueOf(type.name()));
            return this;
        }

        /** build */
        public e_2 c() {
            return new e_2(builder.build());
        }
    }
}
