/*
 * Sends blocking GET, form POST and multipart POST requests over HttpURLConnection and returns
 * each response body as a string. The public methods build their query or body, using encode, then
 * all go through execute. execute applies rewrite to the URL, sends the request, reads the whole
 * response, and maps timeouts to TIME_OUT and other I/O failures to null. timeoutMillis and the
 * server system property are read on every request, so changing either affects only later calls.
 */
package com.melderio.eventship.util;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls made from the request threads. Each returns the response body as UTF-8
 * text, TIME_OUT when connecting or reading timed out, or null on any other network failure.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    /** The body RequestHelper.isTimeout looks for. */
    public static final String TIME_OUT = "time_out";

    /** Java system property naming the server that gets every request, e.g. http://127.0.0.1:8765 */
    public static final String SERVER_PROPERTY = "eventship.server";

    /** Connect and read timeout of each request, in milliseconds. */
    public static int timeoutMillis = 20000;

    /**
     * With the server setting, the URL's scheme, host and port are replaced by the server's and
     * its path and query are kept: "https://api.x.example/user/login?a=1" gives
     * "http://127.0.0.1:8765/user/login?a=1". Without it, the URL is returned as written.
     */
    public static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        // A URL without a scheme separator is returned unchanged.
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.length();
        for (char c : new char[] { '/', '?', '#' }) {
            int i = url.indexOf(c, hostStart + 3);
            if (i >= 0 && i < pathStart) {
                pathStart = i;
            }
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }

    /**
     * The params are URL-encoded and appended to the URL as its query.
     */
    public static String get(String url, ContentValues params) {
        String query = encode(params);
        if (query.length() > 0) {
            // The query is joined with '&' when the URL already has a '?', so "/list?p=1" plus a=2
            // gives "/list?p=1&a=2". Null or empty params leave the URL untouched.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return execute("GET", url, null, null);
    }

    /**
     * The params are sent as an application/x-www-form-urlencoded body.
     */
    public static String post(String url, ContentValues params) {
        try {
            // execute catches its own exceptions, so the only IOException reaching this catch
            // comes from getBytes.
            return execute("POST", url, "application/x-www-form-urlencoded; charset=UTF-8",
                    encode(params).getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtils.logInfo(TAG, e.toString());
            return null;
        }
    }

    /**
     * multipart/form-data POST: every param as a text part, then filePaths[i] as a file part named
     * fileKeys[i], of type mimeTypes[i] (application/octet-stream when mimeTypes is null).
     */
    public static String uploadFiles(String url, ContentValues params, String[] filePaths,
            String[] fileKeys, String[] mimeTypes) {
        // The boundary must not occur inside any part; the nanoTime suffix makes it differ on each
        // call.
        String boundary = "----eventship" + System.nanoTime();
        // The whole body, files included, is built in memory before the connection opens, so each
        // file takes as much heap as its size.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.valueSet()) {
                    Object value = entry.getValue();
                    // Each text part is a boundary line, a Content-Disposition header naming the
                    // key, a blank line, then the value. A null value is sent as an empty part.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n")
                            .getBytes("UTF-8"));
                }
            }
            // filePaths must not be null, and fileKeys (and mimeTypes, when given) need an entry
            // for every path. A file that cannot be read ends the upload with null before anything
            // is sent.
            for (int i = 0; i < filePaths.length; i++) {
                File file = new File(filePaths[i]);
                String type = mimeTypes == null ? "application/octet-stream" : mimeTypes[i];
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + fileKeys[i] + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + type + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, body);
                } finally {
                    in.close();
                }
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary carries a trailing "--", which marks the end of the parts.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtils.logInfo(TAG, "uploadFiles:" + e.toString());
            return null;
        }
        return execute("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * Returns "" for null or empty params, and sends a null value as an empty one, "key=". Names
     * and values are both URL-encoded in UTF-8, with spaces turned into '+'.
     */
    private static String encode(ContentValues params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, Object> entry : params.valueSet()) {
                    Object value = entry.getValue();
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
                }
            } catch (IOException e) {
                // UTF-8 is always supported.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static String execute(String method, String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            // rewrite runs here, so all three kinds of request follow the server setting. The log
            // lines below still show the URL as it was given.
            conn = (HttpURLConnection) new URL(rewrite(url)).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // An error status still has a body, which the callers read for error_code.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when the server sent no body; that case is reported
            // as a failure.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try {
                copy(in, result);
            } finally {
                in.close();
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return result.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            LogUtils.logInfo(TAG, method + " " + url + ": " + e.toString());
            return TIME_OUT;
        } catch (IOException e) {
            LogUtils.logInfo(TAG, method + " " + url + ": " + e.toString());
            return null;
        } finally {
            if (conn != null) {
                // This runs on every path, including the early null return, so the connection is
                // always released.
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Reads until the end of the stream; the caller closes both streams.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
