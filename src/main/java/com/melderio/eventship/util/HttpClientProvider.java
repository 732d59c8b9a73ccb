/*
 * Builds, once, the Apache HttpClient that the whole process shares, with pooled plain-http
 * connections and the timeouts of HttpClient. A custom route planner passes each target host
 * through HttpClient.rewrite before the default planner picks the route.
 */
package com.melderio.eventship.util;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * One shared Apache HTTP client (QiniuHelper's policy requests). Every request is routed to the
 * host that HttpClient.rewrite gives, so the server setting applies here too; the request keeps
 * its path and query. It speaks plain http only: the Android jar carries old copies of
 * org.apache.http.conn.ssl classes that break the library's TLS socket factory.
 */
public class HttpClientProvider {

    private static org.apache.http.client.HttpClient instance;

    /**
     * synchronized so that two first callers cannot build two clients. The timeouts are copied
     * from HttpClient.timeoutMillis at this first call, so later changes to it do not reach this
     * client.
     */
    public static synchronized org.apache.http.client.HttpClient getInstance() {
        if (instance == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(HttpClient.timeoutMillis)
                    .setSocketTimeout(HttpClient.timeoutMillis)
                    .build();
            instance = HttpClients.custom()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(
                            RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                    .build()))
                    .setDefaultRequestConfig(config)
                    .setRoutePlanner(new DefaultRoutePlanner(null) {
                        @Override
                        public HttpRoute determineRoute(HttpHost host, HttpRequest request,
                                HttpContext context) throws HttpException {
                            // host.toURI() holds only the scheme, host and port, so with the
                            // server setting rewrite returns the server itself. Without the
                            // setting, the host is kept as it was.
                            return super.determineRoute(HttpHost.create(HttpClient.rewrite(host.toURI())),
                                    request, context);
                        }
                    })
                    .build();
        }
        return instance;
    }
}
