/*
 * Wraps the Apache HTTP client for three jobs: fetching a text response with retries, downloading
 * raw bytes with retries and a length check, and posting a signed, gzip-compressed JSON report.
 * Each request builds its own DefaultHttpClient, through createClient or inline, so no connection
 * pool is shared between calls. Header names, header values and log text come from the strings
 * table, which the static initializer fills once before any method can run. Text fetches report
 * failure through sentinel entries of that table, which isInvalidResponse recognises; byte
 * downloads report failure as null, and postJson as a negative code or a mapped HTTP status.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.jpush.android.service.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpUtil
{
    /**
     * Table of 39 entries filled by the static initializer; methods read it by fixed position, so
     * entries must keep their order.
     */
    private static final String[] strings;
    public static boolean busy = false;
    
    /**
     * Returns the response body on a 2xx status, or a sentinel string or null otherwise; callers
     * are expected to test the result with isInvalidResponse.
     */
    public static String fetchString(String url, int retryCount, long retryInterval) {
        String result = null;
        String message = strings[25] + url;
        Logger.debug();
        // An interval outside 200 to 60000 ms is replaced by 2000 ms, so 100 becomes 2000 while
        // 5000 is kept.
        if ((retryInterval < 200L) || (retryInterval > 60000L))
          retryInterval = 2000L;
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader(strings[31], strings[27]);
        int retry = 0;
        // Only a thrown exception or a missing status line leads to another attempt; any real
        // response, whatever its status, returns from inside the loop.
        while (true)
        {
          HttpResponse response;
          try
          {
            HttpUtil.busy = true;
            response = createClient().execute(httpGet);
            // A response without a status line is treated like a failed call, so reading the
            // status code below cannot fail on it.
            if ((response != null) && (response.getStatusLine() == null))
              response = null;
          }
          catch (Exception e)
          {
            Logger.failure();
            response = null;
          }
          if (response != null)
          {
            int statusCode = response.getStatusLine().getStatusCode();
            if ((statusCode >= 200) && (statusCode < 300))
            {
              HttpEntity entity = null;
              try
              {
                entity = response.getEntity();
                // The body is decoded with the charset in strings[6]; a read failure returns the
                // sentinel strings[22] instead of throwing.
                result = EntityUtils.toString(entity, strings[6]);
                if (result == null)
                {
                  Logger.failure();
                  result = strings[22];
                }
              }
              catch (Exception e)
              {
                Logger.readFailure();
                result = strings[22];
              }
              finally
              {
                // The entity is consumed in finally so the connection is released even when
                // reading the body failed.
                if ((response != null) && (entity != null))
                {
                  try
                  {
                    entity.consumeContent();
                  }
                  catch (IOException e)
                  {
                    Logger.releaseFailure();
                  }
                }
              }
              return result;
            }
            // 400 maps to strings[19] and 401, 404, 406, 408 and 409 map to strings[22]; any other
            // 4xx, such as 403, returns null because result is still unset, and isInvalidResponse
            // also treats that null as invalid.
            if ((statusCode >= 400) && (statusCode < 500))
            {
              if (400 == statusCode)
              {
                message = strings[35] + url;
                Logger.debug();
                return strings[19];
              }
              if (401 == statusCode)
              {
                message = strings[24] + url;
                Logger.debug();
                return strings[22];
              }
              if (404 == statusCode)
              {
                message = strings[34] + url;
                Logger.debug();
                return strings[22];
              }
              if (406 == statusCode)
              {
                message = strings[29] + url;
                Logger.debug();
                return strings[22];
              }
              if (408 == statusCode)
              {
                message = strings[30] + url;
                Logger.debug();
                return strings[22];
              }
              if (409 == statusCode)
              {
                message = strings[26] + url;
                Logger.debug();
                result = strings[22];
              }
              return result;
            }
            // Every 5xx status, for example 503, returns strings[22].
            if ((statusCode >= 500) && (statusCode < 600))
            {
              message = strings[28] + statusCode + strings[33] + url;
              Logger.debug();
              return strings[22];
            }
            // Any status outside 2xx, 4xx and 5xx, such as 302, also returns strings[22].
            message = strings[32] + statusCode + strings[33] + url;
            Logger.debug();
            return strings[22];
          }
          // The loop stops after five failed attempts, so with the default 2000 ms interval there
          // are at most four waits, about 8 s of sleeping plus the client timeouts.
          retry++;
          
          if (retry >= 5)
            break;
          try
          {
            // An interrupt only cuts this wait short; the interrupt is swallowed and the next
            // attempt still runs.
            Thread.sleep(retryInterval);
          }
          catch (InterruptedException e)
          {
          }
        }
        // After the last failed attempt the request is aborted and strings[20] is returned, a
        // different table entry from the status sentinels.
        httpGet.abort();
        return strings[20];
    }
    
    /**
     * Builds a new client for each call, using HTTP/1.1, the charset in strings[6], the user agent
     * in strings[18], TCP no-delay, and 30 s connection and read timeouts.
     */
    public static DefaultHttpClient createClient()
    {
      BasicHttpParams httpParams = new BasicHttpParams();
      HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(httpParams, strings[6]);
      HttpProtocolParams.setUserAgent(httpParams, strings[18]);
      HttpConnectionParams.setTcpNoDelay(httpParams, true);
      HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
      HttpConnectionParams.setSoTimeout(httpParams, 30000);
      return new DefaultHttpClient(httpParams);
    }
    
    /**
     * Starts one new thread per valid request to run the download; an empty URL or a null file
     * path skips the thread and reports failure to the listener on the calling thread.
     */
    public static synchronized void fetchAsync(String url, String filePath, DownloadCallback listener)
    {
      String message = strings[23] + url;
      Logger.verbose();
      if ((!TextUtils.isEmpty(url)) && (filePath != null))
        new Thread(new DownloadTask(url.trim(), filePath, listener)).start();
      else
        listener.onResult(false, "");
    }
    
    /**
     * True for null or empty text and for the table entries 19, 20, 21 and 22, which covers every
     * failure value that fetchString returns.
     */
    public static boolean isInvalidResponse(String response) {
      return (TextUtils.isEmpty(response)) || (response.equals(strings[22])) || (response.equals(strings[19])) || (response.equals(strings[20])) || (response.equals(strings[21]));
    }

    /**
     * Makes up to four calls to requestBytes, each with five attempts and a 5000 ms base interval,
     * so up to twenty attempts in all; the first non-null array is returned.
     */
    public static byte[] downloadBytes(String url, int retryCount, long retryInterval, int ignored) {
        for (int i = 0; i < 4; i++)
        {
          byte[] data = requestBytes(url, 5, 5000L);
          if (data != null)
            return data;
        }
        return null;
    }
    
    /**
     * Returns the body bytes only for status 200 with a positive length header that the body
     * reaches; every other outcome returns null.
     */
    private static byte[] requestBytes(String url,int retryCount, long retryInterval)
    {
        // A count outside 1 to 10 becomes 1, and an interval outside 200 to 60000 ms becomes 2000
        // ms.
        if ((retryCount <= 0) || (retryCount > 10))
          retryCount = 1;
      
        if ((retryInterval < 200L) || (retryInterval > 60000L))
          retryInterval = 2000L;
      
        String message = strings[37] + url;
        Logger.debug();
        HttpGet httpGet;
        try
        {
          // HttpGet rejects a malformed URL with an IllegalArgumentException, which is turned into
          // a null result before any network use.
          httpGet = new HttpGet(url);
        }
        catch (Exception e)
        {
          return null;
        }
        httpGet.addHeader(strings[31], strings[27]);
        int i = 0;
        while (true)
        {
          HttpResponse response;
          try
          {
            HttpUtil.busy = true;
            response = createClient().execute(httpGet);
          }
          catch (Exception e)
          {
            Logger.failure();
            response = null;
          }
          if (response != null)
          {
            int j = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; 204 or 206 fall through to the generic branch
            // below and return null.
            if (200 == j)
            {
              HttpEntity entity = null;
              try
              {
                entity = response.getEntity();
                if (entity == null)
                {
                  Logger.debug();
                  return null;
                }
                Header lengthHeader = response.getFirstHeader(strings[36]);
                String lengthValue;
                if (lengthHeader != null)
                  lengthValue = lengthHeader.getValue();
                else
                  lengthValue = null;
                int contentLength;
                // A non-numeric length header makes parseInt throw NumberFormatException, which
                // the catch below turns into null.
                if (lengthValue != null)
                  contentLength = Integer.parseInt(lengthValue);
                else
                  contentLength = 0;
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                // a missing or zero length header counts as a failed download
                if (contentLength == 0)
                {
                  Logger.debug();
                  return null;
                }
                // A body shorter than the header is rejected, but a longer one is accepted; with a
                // header of 1000, a 900-byte body returns null.
                if (data.length < contentLength)
                {
                  Logger.debug();
                  return null;
                }
                return data;
              }
              catch (Exception e)
              {
                Logger.failure();
                return null;
              }
              finally
              {
                // The entity is consumed in finally on every path, including the early null
                // returns inside try.
                if (entity != null)
                {
                  try
                  {
                    entity.consumeContent();
                  }
                  catch (IOException e)
                  {
                    Logger.failure();
                  }
                }
              }
            }
            if (400 == j)
            {
              message = strings[38] + url;
              Logger.debug();
              return null;
            }
            if (404 == j)
            {
              message = strings[34] + url;
              Logger.debug();
              return null;
            }
            message = strings[32] + j + strings[33] + url;
            Logger.debug();
            return null;
          }
          // As in fetchString, only a thrown exception brings the loop here; any HTTP response has
          // already returned.
          i++;
          
          // After retryCount failed attempts the request is aborted; with a count of 1 there is no
          // wait at all.
          if (i >= retryCount)
          {
            httpGet.abort();
            return null;
          }
          try
          {
            // The wait grows linearly with the attempt number; with 5000 ms the waits are 5, 10,
            // 15 and 20 s, 50 s before the fifth attempt.
            Thread.sleep(i * retryInterval);
          }
          catch (InterruptedException e)
          {
          }
        }
    }

      /**
       * Returns 200, 401, 404 or 429 as received, 500 for any 5xx status, and a negative code for
       * local or transport failures.
       */
      public static int postJson(Context context, JSONObject json, boolean gzipRequested)
      {
        String url = ReportCache.getReportUrl();
        // URLUtil.isHttpUrl accepts only the http scheme, so an https address also returns -1
        // before any network work.
        if (!URLUtil.isHttpUrl(url))
        {
          Logger.error();
          return -1;
        }
        BasicHttpParams httpParams = new BasicHttpParams();
        httpParams.setIntParameter("http.connection.timeout", 30000);
        httpParams.setIntParameter("http.socket.timeout", 30000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(url);
        // The network type is read only when the app holds the permission named in strings[7];
        // without it the request goes out with no proxy.
        if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(strings[7], context.getPackageName()))
        {
          ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(strings[11]);
          NetworkInfo info = connectivityManager.getActiveNetworkInfo();
          if (info != null)
          {
            // Wi-Fi connections never get a proxy; other connection types go through the
            // extra-info check below.
            boolean notWifi = info.getType() != ConnectivityManager.TYPE_WIFI;
            if (notWifi)
            {
              // use a proxy when the network's extra info matches one of the listed names
              String extraInfo = info.getExtraInfo();
              if ((extraInfo != null) && ((extraInfo.equals(strings[9])) || (extraInfo.equals(strings[5])) || (extraInfo.equals(strings[10]))))
                httpClient.getParams().setParameter(strings[14], new HttpHost(strings[13], 80));
            }
          }
        }
        String body = "";
        if (json != null)
          body = json.toString();
        // A null JSON object leaves the body empty, so it also returns -2 without sending
        // anything.
        if (StringUtils.isEmpty(body))
        {
          Logger.debug();
          return -2;
        }
        boolean signed = false;
        httpPost.addHeader(strings[2], strings[17]);
        httpPost.addHeader(strings[1], strings[15]);
        httpPost.addHeader(strings[16], PushDeviceHelper.getAppKey(context));
        // A request is sent only when both the signature and its Base64 form are non-empty;
        // failing either step returns -3.
        String sign = ReportCache.buildSign(context, body);
        if (StringUtils.isEmpty(sign))
          Logger.debug();
        else
        {
          String encodedSign = ReportCache.encodeBase64(sign);
          if (StringUtils.isEmpty(encodedSign))
            Logger.debug();
          else
          {
            // The header value is the prefix in strings[0] followed by the encoded signature.
            httpPost.addHeader(strings[3], strings[0] + encodedSign);
            signed = true;
          }
        }
        if (!signed)
        {
          Logger.debug();
          return -3;
        }
        try
        {
          // The body is always gzip-compressed into memory before sending, and the entity is
          // marked with the content encoding in strings[15].
          byte[] bodyBytes = body.getBytes(strings[6]);
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          OutputStream outputStream = new GZIPOutputStream(byteStream);
          outputStream.write(bodyBytes);
          // The gzip stream must be closed before toByteArray, because closing writes the final
          // block and trailer; reading the bytes earlier would yield a truncated stream.
          outputStream.close();
          byte[] gZipBytes = byteStream.toByteArray();
          byteStream.close();
          AbstractHttpEntity httpEntity = new ByteArrayEntity(gZipBytes);
          httpEntity.setContentEncoding(strings[15]);
          httpPost.setEntity(httpEntity);
        }
        catch (UnsupportedEncodingException e)
        {
          return -4;
        }
        catch (IOException e)
        {
          return -4;
        }
        String message;
        try
        {
          // Any status, including one the switch does not list, is logged with the prefix in
          // strings[8] before being mapped.
          int statusCode = httpClient.execute(httpPost).getStatusLine().getStatusCode();
          message = strings[8] + statusCode;
          Logger.debug();
          switch (statusCode)
          {
          case 200:
            return 200;
          case 401:
            Logger.warn();
            return 401;
          case 404:
            return 404;
          case 429:
            return 429;
          default:
            // Statuses are grouped by hundreds, so 503 becomes 500, while 302 or 400 become -5.
            return statusCode / 100 == 5 ? 500 : -5;
          }
        }
        catch (ClientProtocolException e)
        {
          message = strings[12] + e.getMessage();
          Logger.error();
        }
        catch (IOException e)
        {
          message = strings[4] + e.getMessage();
          Logger.error();
        }
        // Protocol and I/O errors both end here with -1, the same code as a rejected URL.
        return -1;
      }
    
    /**
     * Decodes one entry per loop pass and stores it at index: the starting itemId of -1 takes the
     * default branch and writes index 0, each itemId k then writes index k + 1, and itemId 37
     * writes index 38 and leaves the loop, giving all 39 entries in order.
     */
    static
    {
        String[] item = new String[39];
        int index = 0;
        int itemId = -1;
        String str = "";

        decode:
        while (true)
        {
          char[] value = str.toCharArray();

          // each character is XORed with a five-character rolling key
          int i = 0;
          do
          {
            char real = value[i];
            // The key position is i % 5, so characters 0, 5, 10 and so on share the same key
            // character.
            switch (i % 5)
            {
              case 0:
                value[i] = (char)(real ^ 'G');
                break;
              case 1:
                value[i] = (char)(real ^ '&');
                break;
              case 2:
                value[i] = (char)(real ^ 'S');
                break;
              case 3:
                value[i] = (char)(real ^ 'W');
                break;
              default:
                value[i] = (char)(real ^ 0x3B);
                break;
            }
            i++;
          }
          while (i < value.length);

          // Interning lets equal decoded entries share one String instance.
          String value_ = new String(value).intern();

          switch (itemId)
          {
            case 0:
              item[index] = value_;
              index = 2;
              itemId = 1;
              str = "";
            break;
            case 1:
              item[index] = value_;
              index = 3;
              itemId = 2;
              str = "";
            break;
            case 2:
              item[index] = value_;
              index = 4;
              itemId = 3;
              str = "";
              break;
            case 3:
              item[index] = value_;
              index = 5;
              itemId = 4;
              str = "";
              break;
            case 4:
              item[index] = value_;
              index = 6;
              itemId = 5;
              str = "";
              break;
            case 5:
              item[index] = value_;
              index = 7;
              itemId = 6;
              str = "";
              break;
            case 6:
              item[index] = value_;
              index = 8;
              itemId = 7;
              str = "";
              break;
            case 7:
              item[index] = value_;
              index = 9;
              itemId = 8;
              str = "";
              break;
            case 8:
              item[index] = value_;
              index = 10;
              itemId = 9;
              str = "";
              break;
            case 9:
              item[index] = value_;
              index = 11;
              itemId = 10;
              str = "";
              break;
            case 10:
              item[index] = value_;
              index = 12;
              itemId = 11;
              str = "";
              break;
            case 11:
              item[index] = value_;
              index = 13;
              itemId = 12;
              str = "";
              break;
            case 12:
              item[index] = value_;
              index = 14;
              itemId = 13;
              str = "";
              break;
            case 13:
              item[index] = value_;
              index = 15;
              itemId = 14;
              str = "";
              break;
            case 14:
              item[index] = value_;
              index = 16;
              itemId = 15;
              str = "";
              break;
            case 15:
              item[index] = value_;
              index = 17;
              itemId = 16;
              str = "";
              break;
            case 16:
              item[index] = value_;
              index = 18;
              itemId = 17;
              str = "";
              break;
            case 17:
              item[index] = value_;
              index = 19;
              itemId = 18;
              str = "";
              break;
            case 18:
              item[index] = value_;
              index = 20;
              itemId = 19;
              str = "";
              break;
            case 19:
              item[index] = value_;
              index = 21;
              itemId = 20;
              str = "";
              break;
            case 20:
              item[index] = value_;
              index = 22;
              itemId = 21;
              str = "";
              break;
            case 21:
              item[index] = value_;
              index = 23;
              itemId = 22;
              str = "";
              break;
            case 22:
              item[index] = value_;
              index = 24;
              itemId = 23;
              str = "";
              break;
            case 23:
              item[index] = value_;
              index = 25;
              itemId = 24;
              str = "";
              break;
            case 24:
              item[index] = value_;
              index = 26;
              itemId = 25;
              str = "";
              break;
            case 25:
              item[index] = value_;
              index = 27;
              itemId = 26;
              str = "";
              break;
            case 26:
              item[index] = value_;
              index = 28;
              itemId = 27;
              str = "";
              break;
            case 27:
              item[index] = value_;
              index = 29;
              itemId = 28;
              str = "";
              break;
            case 28:
              item[index] = value_;
              index = 30;
              itemId = 29;
              str = "";
              break;
            case 29:
              item[index] = value_;
              index = 31;
              itemId = 30;
              str = "";
              break;
            case 30:
              item[index] = value_;
              index = 32;
              itemId = 31;
              str = "";
              break;
            case 31:
              item[index] = value_;
              index = 33;
              itemId = 32;
              str = "";
              break;
            case 32:
              item[index] = value_;
              index = 34;
              itemId = 33;
              str = "";
              break;
            case 33:
              item[index] = value_;
              index = 35;
              itemId = 34;
              str = "";
              break;
            case 34:
              item[index] = value_;
              index = 36;
              itemId = 35;
              str = "";
              break;
            case 35:
              item[index] = value_;
              index = 37;
              itemId = 36;
              str = "";
              break;
            case 36:
              item[index] = value_;
              index = 38;
              itemId = 37;
              str = "";
              break;
            case 37:
              item[index] = value_;
              break decode;
            default:
              item[index] = value_;
              index = 1;
              itemId = 0;
              str = "";
            break;
            }

        }

        // The table is published only after all 39 entries are written, and busy is reset to false
        // as part of the same initialisation.
        strings = item;
        busy = false;
    }
}
