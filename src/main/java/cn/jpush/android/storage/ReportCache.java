/*
 * Keeps report entries as a JSON array inside one JSON object, held both in the static cache field
 * and in an app-private file, and posts them to a server in batches limited by size. submitAsync
 * and cacheObject queue entries on a single background worker. uploadCache merges new entries with
 * the cache, loading the file on first use. Offline, it saves the merged array and returns;
 * otherwise it splits the array into chunks, posts each one, and lets the response code decide
 * whether a chunk is dropped, the unsent rest saved or everything cleared. saveChunks,
 * removeChunk, trimCache and clearCache keep the field and the file in step.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.util.Base64;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {

    /**
     * Decoded once at class load. Code reads these by index: strings[1] is the JSON key of the
     * entry array, strings[2] the cache file name, and strings[4] and strings[25] charset names
     * used when counting bytes.
     */
    static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    static final String TAG = ReportCache.class.getSimpleName();

    /**
     * Fallback URL that getReportUrl returns when the host lookup fails; only setBaseUrl changes
     * it.
     */
    private static String baseUrl = "";
    private static String urlSuffix = decode("");

    /**
     * Built during static initialization from fields declared above it, so strings and urlSuffix
     * must stay earlier in the class or they would not yet be set here.
     */
    private static final String fullUrl = strings[31] + urlSuffix;

    /**
     * One worker thread, so queued tasks run one at a time, in the order they were submitted, off
     * the caller's thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    public static WeakReference<JSONObject> cacheRef = null;
    /**
     * In-memory copy of the cache file's object. Null means it has not been loaded yet or was
     * cleared, and uploadCache then reads it from the file.
     */
    public static JSONObject cache = null;
    /**
     * Monitor that saveToFile holds while writing, so two writes to a file cannot interleave.
     */
    private static Object lock = new Object();

    // Reverses the XOR scrambling applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five positions, so position 7 (7 % 5 = 2) uses 47. XOR with
            // the same key undoes itself, so one routine both scrambles and unscrambles, and the
            // result is interned.
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns null after a warning when str is empty, the start time is zero, the token is empty
     * or the digest is empty. Otherwise it returns the start time in decimal followed by the hex
     * digest.
     */
    public static String buildSign(Context context, String str) {
        if (StringUtils.isEmpty(str)) {
            Logger.warn();
            return null;
        }
        long s = PushDeviceHelper.getPushServiceStartTime(context);
        if (s == 0) {
            Logger.warn();
            return null;
        }
        String t = PushDeviceHelper.getPushServiceToken(context);
        if (StringUtils.isEmpty(t)) {
            Logger.warn();
            return null;
        }
        // The digest of the token sits between the start time and str, e.g. a start time of 1700
        // gives digest("1700" + digest(token) + str).
        String encodeMD5Hex = PushDeviceHelper.toHexDigestWithCharset(s + PushDeviceHelper.toHexDigestWithCharset(t) + str);
        return StringUtils.isEmpty(encodeMD5Hex) ? null : "" + s + encodeMD5Hex;
    }

    /**
     * The prefix and suffix are added only when missing, so passing in an earlier return value
     * leaves it unchanged.
     */
    public static String setBaseUrl(String baseUrl) {
        if (!baseUrl.startsWith(strings[15])) {
            baseUrl = strings[15] + baseUrl;
        }
        if (!baseUrl.endsWith(urlSuffix)) {
            baseUrl += urlSuffix;
        }
        // The parameter shadows the static field, so the assignment names the class.
        ReportCache.baseUrl = baseUrl;
        return baseUrl;
    }

    // Groups the entries, newest first, into chunks of at most 20480 bytes each and stops
    // early once the running total passes 204800 bytes.
    private static ArrayList<JSONArray> splitByBytes(JSONArray arr, int chunkSize) {
        JSONObject jsonObject;
        ArrayList<JSONArray> result = new ArrayList<>();
        JSONArray subArray = new JSONArray();
        int total = 0;
        int subTotal = 0;

        // Walks from the last index down to 0. An element that is not a JSON object is skipped and
        // is not counted in either total.
        if (arr != null && arr.length() > 0) {
            int i;
            for (i = arr.length() - 1; i >= 0; i--) {
                jsonObject = arr.optJSONObject(i);
                if (jsonObject != null) {
                    try {
                        // Sizes are byte lengths of each entry's JSON text; if encoding fails, the
                        // error is logged and the entry skipped.
                        int encodeLength = jsonObject.toString().getBytes(strings[4]).length;
                        total += encodeLength;
                        // total counts every entry visited. Once it passes 204800 at an index
                        // above 1, the loop breaks and all lower indexes are left out; index 1 or
                        // 0, if reached, is still taken even past the limit.
                        if (total <= 204800 || i <= 1) {
                            // An entry that does not fit closes the current chunk and opens the
                            // next. An entry over 20480 bytes still gets a chunk to itself, and if
                            // it is the first one visited, the chunk it closes is empty: a
                            // 30000-byte first entry yields [] then [entry].
                            if (subTotal + encodeLength <= 20480) {
                                subTotal += encodeLength;
                                subArray.put(jsonObject);
                            } else {
                                result.add(subArray);
                                subArray = new JSONArray();
                                subArray.put(jsonObject);
                                subTotal = encodeLength;
                            }
                        } else {
                            if (i > 1) {
                                break;
                            }
                            if (i == 1) {
                                subArray.put(jsonObject);
                                result.add(subArray);
                                return result;
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.getMessage();
                        Logger.error();
                    }
                }
            }
            // Adds the last open chunk. Null or empty input gives an empty list.
            if (subArray.length() > 0) {
                result.add(subArray);
            }
        }
        return result;
    }

    /**
     * Saving null data writes zero bytes, so the file is emptied, not deleted.
     */
    private static void clearCache(Context context) {
        cache = null;
        saveToFile(context, strings[2], null);
    }

    /**
     * Drops entries from index 0 upward until the cache's bytes plus newDataLength fit in 204800,
     * then saves. Nothing happens when cache is null.
     */
    public static void trimCache(Context context, int newDataLength) {
        if (cache != null) {
            // New data alone at or past the limit leaves no room, so the whole cache goes.
            if (newDataLength >= 204800) {
                clearCache(context);
            } else {
                int total = 0;
                int cacheLength = 0;
                try {
                    cacheLength = cache.toString().getBytes(strings[25]).length;
                } catch (UnsupportedEncodingException e) {
                }
                // cacheLength measures the whole object's text, keys included, so it is a little
                // more than the sum of the entries. It stays 0 if encoding fails.
                int needDelLength = cacheLength + newDataLength - 204800;
                if (needDelLength > 0) {
                    JSONArray arr = cache.optJSONArray(strings[1]);
                    if (arr != null && arr.length() > 0) {
                        try {
                            JSONArray arrTmp = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject str1 = arr.getJSONObject(i);
                                if (str1 != null) {
                                    // An entry is kept only once the bytes dropped before it reach
                                    // needDelLength. With entries of 50000, 60000 and 70000 bytes
                                    // and a need of 55000, the first two go (0 and 50000 are below
                                    // it) and the third stays.
                                    if (total >= needDelLength) {
                                        arrTmp.put(str1);
                                    }
                                    total += str1.toString().getBytes(strings[25]).length;
                                }
                            }
                            // If every entry was dropped, cache becomes null and the save below
                            // empties the file.
                            if (arrTmp.length() > 0) {
                                cache.put(strings[1], arrTmp);
                            } else {
                                cache = null;
                            }
                            saveToFile(context, strings[2], cache);
                        } catch (JSONException e) {
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues an UploadTask on the single worker and returns at once.
     */
    public static void submitAsync(Context context, final JSONArray arr, UploadCallback callback) {
        executor.execute(new UploadTask(context, arr, null));
    }

    /**
     * Wraps one object in a one-element array so it takes the same path.
     */
    public static void cacheObject(Context c, JSONObject obj) {
        JSONArray arr = new JSONArray();
        arr.put(obj);
        submitAsync(c, arr, null);
    }

    /**
     * Flattens the chunks still in the list into one array under strings[1] and saves cacheTemp,
     * fields from the last request included. Chunks hold entries in reverse index order, so the
     * saved array is reversed relative to the one that was split.
     */
    private static void saveChunks(Context context, JSONObject cacheTemp, ArrayList<JSONArray> chunks) {
        if (chunks == null || chunks.size() <= 0) {
            clearCache(context);
        }
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < chunks.size(); i++) {
            JSONArray chunk = chunks.get(i);
            for (int j = 0; j < chunk.length(); j++) {
                if (chunk.optJSONObject(j) != null) {
                    newArray.put(chunk.optJSONObject(j));
                }
            }
        }
        try {
            cacheTemp.put(strings[1], newArray);
        } catch (JSONException e) {
        }
        cache = cacheTemp;
        saveToFile(context, strings[2], cacheTemp);
    }

    /**
     * Runs after a chunk is sent or discarded. With one chunk left, everything is cleared;
     * otherwise curCacheArray is removed and the rest is flattened, saved and made current. An
     * empty list, or a null curCacheArray, changes nothing.
     */
    static void removeChunk(Context context, JSONObject cacheTemp, JSONArray curCacheArray, ArrayList<JSONArray> chunks) {
        if (chunks != null) {
            if (chunks.size() == 1) {
                cache = null;
                clearCache(context);
            } else if (curCacheArray != null && chunks.size() > 1) {
                chunks.remove(curCacheArray);
                JSONArray str1 = new JSONArray();
                for (int e = 0; e < chunks.size(); e++) {
                    JSONArray chunk = chunks.get(e);
                    for (int j = 0; j < chunk.length(); j++) {
                        if (chunk.optJSONObject(j) != null) {
                            str1.put(chunk.optJSONObject(j));
                        }
                    }
                }
                try {
                    cacheTemp.put(strings[1], str1);
                } catch (JSONException exception) {
                }
                cache = cacheTemp;
                saveToFile(context, strings[2], cache);
            }
        }
    }

    /**
     * Ignores null and swallows IOException, so a close failure cannot override the try block's
     * result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes cacheData's JSON text into the private file cacheFilePath, replacing its contents.
     * Returns true only if the write succeeds; an empty path or a null context returns false.
     */
    public static boolean saveToFile(Context context, String cacheFilePath, JSONObject cacheData) {
        if (StringUtils.isEmpty(cacheFilePath)) {
            Logger.warn();
            return false;
        }
        // Chooses only the label used in log text: the cache file or another file.
        boolean isCacheFile = cacheFilePath.equals(strings[2]);
        String fileName = isCacheFile ? strings[13] : strings[14];
        if (context == null) {
            new StringBuilder(strings[28]).append(fileName).toString();
            Logger.warn();
            return false;
        }
        synchronized (lock) {
            String content = "";
            if (cacheData != null) {
                content = cacheData.toString();
                if (isCacheFile) {
                    try {
                        new StringBuilder(strings[27]).append(cacheData.toString(1)).toString();
                        Logger.debug();
                    } catch (Exception e) {
                        new StringBuilder(strings[27]).append(cacheData.toString()).toString();
                        Logger.debug();
                    }
                }
            }

            FileOutputStream fos = null;

            try {
                // MODE_PRIVATE creates the file or truncates it, so each call rewrites the whole
                // file.
                fos = context.openFileOutput(cacheFilePath, Context.MODE_PRIVATE);
                fos.write(content.getBytes(strings[4]));
                return true;
            } catch (FileNotFoundException e) {
                new StringBuilder(strings[3]).append(fileName).append(strings[29]).append(e.getMessage()).toString();
                Logger.warn();
                return false;
            } catch (UnsupportedEncodingException e) {
                new StringBuilder(strings[9]).append(fileName).append(strings[26]).append(e.getMessage()).toString();
                Logger.warn();
                return false;
            } catch (IOException e) {
                new StringBuilder(strings[30]).append(fileName).append(strings[26]).append(e.getMessage()).toString();
                Logger.warn();
                return false;
            } finally {
                closeQuietly(fos);
            }
        }
    }

    /**
     * If resolving the host named by strings[0] throws, this returns the URL from setBaseUrl;
     * otherwise it returns fullUrl. The lookup runs on the calling thread.
     */
    public static String getReportUrl() {
        try {
            InetAddress.getByName(strings[0]);
        } catch (Exception e) {
            return baseUrl;
        }
        return fullUrl;
    }

    public static String encodeBase64(String str) {
        String ret = null;
        try {
            // Flag 10 is URL_SAFE (8) plus NO_WRAP (2). getBytes uses the default charset, and a
            // null str throws inside the try, so null is returned.
            ret = Base64.encodeToString(str.getBytes(), 10);
        } catch (Exception e) {
            Logger.error();
        }
        return ret;
    }

    /**
     * An empty path, null context, missing file, read error, empty text or invalid JSON each
     * returns null after a warning.
     */
    public static JSONObject loadFromFile(Context ctx, String cacheFilePath) {
        if (cacheFilePath == null || cacheFilePath.length() <= 0) {
            Logger.warn();
            return null;
        }
        String typeDesc = cacheFilePath.equals(strings[2]) ? strings[13] : strings[14];
        if (ctx == null) {
            new StringBuilder(strings[5]).append(typeDesc).toString();
            Logger.warn();
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(cacheFilePath);
            // The buffer is sized from available() plus one, and a single read fills it before the
            // whole buffer is decoded as strings[4].
            byte[] buffer = new byte[fis.available() + 1];
            fis.read(buffer);
            String json = new String(buffer, strings[4]);
            if (StringUtils.isEmpty(json)) {
                new StringBuilder(typeDesc).append(strings[11]).toString();
                Logger.warn();
                return null;
            } else {
                return new JSONObject(json);
            }
        } catch (FileNotFoundException e) {
            new StringBuilder(strings[3]).append(typeDesc).append(strings[10]).append(e.getMessage()).toString();
            Logger.warn();
            return null;
        } catch (UnsupportedEncodingException e) {
            new StringBuilder(strings[9]).append(typeDesc).append(strings[7]).append(e.getMessage()).toString();
            Logger.warn();
            return null;
        } catch (IOException e) {
            new StringBuilder(strings[12]).append(typeDesc).append(strings[7]).append(e.getMessage()).toString();
            Logger.warn();
            return null;
        } catch (JSONException e) {
            new StringBuilder(strings[8]).append(typeDesc).append(strings[6]).append(e.getMessage()).toString();
            Logger.warn();
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    // Appends the new entries to the cached ones and uploads them chunk by chunk, keeping
    // whatever could not be sent in the cache file.
    static void uploadCache(Context context, JSONArray arr, UploadCallback callback) {
        if (context == null) {
            Logger.warn();
            return;
        }
        if (arr == null || arr.length() <= 0) {
            Logger.warn();
            return;
        }
        String cacheFilePath = strings[2];
        // The file is read only when nothing is held in memory. If that load fails, a fresh object
        // is used.
        if (cache == null) {
            cache = loadFromFile(context, cacheFilePath);
        }
        JSONObject cacheTemp = cache;
        if (cacheTemp == null) {
            cacheTemp = new JSONObject();
        }
        // New entries are appended to the cached array itself, so a loaded cache grows in place.
        JSONArray cachedArray = cacheTemp.optJSONArray(strings[1]);
        if (cachedArray == null) {
            cachedArray = new JSONArray();
        }
        try {
            for (int i = 0; i < arr.length(); i++) {
                cachedArray.put(arr.get(i));
            }
            // Offline, the merged array is saved and nothing is sent.
            if (!PushDeviceHelper.isNetworkAvailable(context)) {
                cacheTemp.put(strings[1], cachedArray);
                saveToFile(context, strings[2], cacheTemp);
                return;
            }
        } catch (JSONException e) {
        }
        // Only entries inside splitByBytes' 204800-byte window reach chunks. Later saves write
        // back only what remains, so entries outside the window are not kept.
        ArrayList<JSONArray> chunks = splitByBytes(cachedArray, 20480);
        // Starts as a copy of chunks and shrinks as chunks are sent or dropped. It is what gets
        // written back, so the file holds unsent entries.
        ArrayList<JSONArray> remaining = new ArrayList<>();
        remaining.addAll(chunks);
        try {
            new StringBuilder(strings[23]).append(cachedArray.toString().getBytes(strings[25]).length).toString();
            Logger.warn();
        } catch (UnsupportedEncodingException e) {
        }
        new StringBuilder(strings[21]).append(chunks.size()).append(strings[17]).toString();
        Logger.warn();
        boolean stop = false;
        for (int i = 0; i < chunks.size(); i++) {
            JSONArray chunk = chunks.get(i);
            // Set by a 401 after the cache was cleared; the loop ends on the next pass.
            if (stop) {
                return;
            }
            // Empty chunks are removed without being posted.
            if (chunk.length() <= 0) {
                remaining.remove(chunk);
            } else {
                try {
                    // The request body is cacheTemp with its array replaced by this chunk. When
                    // cacheTemp is the cache object, memory holds only this chunk until the next
                    // save rewrites it.
                    cacheTemp.put(strings[1], chunk);
                } catch (JSONException e) {
                    new StringBuilder(strings[19]).append(e).toString();
                    Logger.warn();
                    removeChunk(context, cacheTemp, chunk, remaining);
                    continue;
                }
                try {
                    // These fields stay in cacheTemp and are saved along with it later.
                    cacheTemp.put(strings[24], "");
                    long uid = PushDeviceHelper.getPushServiceStartTime(context);
                    boolean ready;
                    if (uid == 0L) {
                        Logger.error();
                        ready = false;
                    } else {
                        cacheTemp.put(strings[20], uid);
                        String appKey = PushDeviceHelper.getAppKey(context);
                        if (StringUtils.isEmpty(appKey)) {
                            Logger.error();
                            ready = false;
                        } else {
                            cacheTemp.put(strings[16], appKey);
                            ready = true;
                        }
                    }
                    // Without a start time or app key, nothing is sent: all of remaining, this
                    // chunk included, is saved and the method returns.
                    if (!ready) {
                        saveChunks(context, cacheTemp, remaining);
                        return;
                    }
                } catch (Exception e) {
                    new StringBuilder(strings[18]).append(e).toString();
                    Logger.warn();
                    saveChunks(context, cacheTemp, remaining);
                    return;
                }
                if (cacheTemp != null) {
                    try {
                        new StringBuilder(strings[22]).append(cacheTemp.toString(1)).toString();
                        Logger.info();
                    } catch (JSONException e) {
                        new StringBuilder(strings[22]).append(cacheTemp.toString()).toString();
                        Logger.info();
                    }
                }
                // -5 to -2 and 200 discard the chunk. -1, 404, 429, 500 and any unlisted code save
                // remaining and go on to the next chunk. 401 clears everything and stops.
                switch (HttpUtil.postJson(context, cacheTemp, true)) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        removeChunk(context, cacheTemp, chunk, remaining);
                        break;
                    // The chunk stays in remaining, so later successes remove only their own
                    // chunks and this one remains in the file.
                    case -1:
                    case 404:
                    case 429:
                    case 500:
                        saveChunks(context, cacheTemp, remaining);
                        break;
                    case 200:
                        removeChunk(context, cacheTemp, chunk, remaining);
                        break;
                    // Empties both memory and file, dropping every entry, including chunks not yet
                    // tried.
                    case 401:
                        stop = true;
                        clearCache(context);
                        break;
                    default:
                        saveChunks(context, cacheTemp, remaining);
                        break;
                }
            }
        }
    }
}
