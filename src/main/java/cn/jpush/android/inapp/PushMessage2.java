package cn.jpush.android.inapp;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.PushContext;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.storage.AppDirectories;
import cn.jpush.android.storage.FileUtils;
import cn.jpush.android.storage.HttpUtil;
import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.PushDeviceHelper;
import cn.jpush.android.storage.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushMessage2 implements Serializable   {
    private static final String[] STRINGS;
    
    public List<PushMessage2> children;
    public int delay;
    public String downloadPath;
    public int duration;
    public int height;
    public int maxCount;
    public int priorityLevel;
    public int styleId;
    public int threshold;
    public String buttonText;
    public String category;
    public String hint;
    public String sound;
    public String fallbackUrl;
    public String tag;
    public String iconUrl;
    public String imageUrl;
    public String linkUrl;
    public String sourceTag;  
    public String msgId; 
    public String msgKey; 
    public String payload;
    public String richContent;
    public boolean autoDownload;
    public boolean cancelable;
    public boolean closeable;
    public boolean required;
    public boolean isReady;  
    public boolean optional;  
    public boolean resumable;
    public boolean silent;  
    public boolean hasResources;  
    public boolean sent;
    public List<String> resourceUrls;
    public int downloadRetry;
    public int kind;
    public int messageType;
    public int timeoutSeconds;
    public int version;
    public int maxRetries;
    public String title; 
    public String extraText;
    public String templateName;
    public String pageTitle;
    public String summary;
    
    public static PushMessage2 resolveResources(Context context, PushMessage2 msg) {
        boolean success = false;
        if(msg.resourceUrls != null && msg.resourceUrls.size()>0) {
            msg.localFiles = new ArrayList<String>();
            success = true;
            for (String url : msg.resourceUrls) {
                if(StringUtils.isEmpty(url)){
                    Logger.error();
                    success = false;
                    break;
                }
                
                byte bytes[] = HttpUtil.downloadBytes(url, 5, 5000L, 4);
                if (bytes == null) {
                    (new StringBuilder(STRINGS[4])).append(url).toString();
                    Logger.warn();
                    ServiceInterface.reportStatusDetail(msg.msgId, 1020, PushDeviceHelper.describeUrl(context, url), context);
                    success = false;
                    break;
                }
                try {
                    String fileName = url.substring(url.lastIndexOf("") + 1);
                    String dir = String.valueOf(AppDirectories.ensureFilesSubDir(context, msg.msgId));
                    String tmpPath = (new StringBuilder()).append(dir).append(fileName).toString();
                    if (isInsideDir(dir, tmpPath) && FileUtils.writeBytes(tmpPath, bytes, context)) { 
                        msg.localFiles.add(tmpPath);
                        (new StringBuilder(STRINGS[2])).append(tmpPath).toString();
                        Logger.verbose();
                        continue;
                    }
                    Logger.error();
                    success = false;
                    break;
                } catch(IOException e) {
                    Logger.logException();
                    success = false;
                    break;
                }
            }
        } else {
            Logger.error();
        }
        
        if (success) {
            Logger.info();
            return msg;
        } else {
            Logger.warn();        
            ServiceInterface.reportStatus(msg.msgId, 1014, context);
            return null;
        }
    } 

    static String downloadResource(String url, String fileKey, String fileName, Context context) {
        (new StringBuilder(STRINGS[3])).append(url).toString();
        Logger.verbose();
        if(!MessageHandler.isValidUrl(url) || context == null || TextUtils.isEmpty(fileKey) 
        		|| TextUtils.isEmpty(fileName))
            return "";
        
        byte bytes[] = HttpUtil.downloadBytes(url, 5, 5000L, 4);
        try {
            if (bytes == null) {
                ServiceInterface.reportStatusDetail(fileKey, 1020, PushDeviceHelper.describeUrl(context, url), context);
            } else {
                String dir = String.valueOf(AppDirectories.ensureFilesSubDir(context, fileKey));
                String tmpPath = (new StringBuilder()).append(dir).append(fileName).toString();
                if (!isInsideDir(dir, tmpPath)) {
                    Logger.error();
                    return "";
                }
                FileUtils.writeBytes(tmpPath, bytes, context);               
                (new StringBuilder(STRINGS[2])).append(tmpPath).toString();
                Logger.verbose();
                return tmpPath;
            }
        } catch(IOException e) {
            Logger.logIoException();
        }
        
        return "";
    }
    
    static boolean downloadResourceList(ArrayList<String> resourceUrls, Context context, String baseUrl, 
    		String fileKey, boolean useAbsDir) {
        boolean success = true;
        (new StringBuilder(STRINGS[1])).append(baseUrl).toString();
        Logger.verbose();
        if (!MessageHandler.isValidUrl(baseUrl) || context == null || resourceUrls.size() <= 0
            || TextUtils.isEmpty(fileKey))
            return true;
        
        for(String resourceUrl : resourceUrls) {
            // entries with the absolute prefix are downloaded as they are, others relative to baseUrl
            String fullUrl;
            if(resourceUrl == null || resourceUrl.startsWith(STRINGS[0]))
                fullUrl = resourceUrl;
            else
                fullUrl = (new StringBuilder()).append(baseUrl).append(resourceUrl).toString();
            byte bytes[] = HttpUtil.downloadBytes(fullUrl, 5, 5000L, 4);
            if (bytes != null) {
                try {
                    String tmpPath;
                    String dir;
                    if (resourceUrl.startsWith(STRINGS[0]))
                        resourceUrl = FileUtils.getFileName(resourceUrl);
                    if (! useAbsDir)
                    	dir = String.valueOf(AppDirectories.ensureFilesSubDir(context, fileKey));
                    else
                    	dir = String.valueOf(AppDirectories.getDataDirectory(context, fileKey));
                    tmpPath = (new StringBuilder()).append(dir).append(resourceUrl).toString();
                    if (!isInsideDir(dir, tmpPath)) {
                        Logger.error();
                        success = false;
                        continue;
                    }
                    FileUtils.writeBytes(tmpPath, bytes, context);
                    (new StringBuilder(STRINGS[2])).append(tmpPath).toString();
                    Logger.verbose();
                } catch(IOException e) {
                    Logger.logException();
                    success = false;
                }
            } else {
                ServiceInterface.reportStatusDetail(fileKey, 1020, PushDeviceHelper.describeUrl(context, fullUrl), context);
                success = false;
            }
        }
        
        return success;
    }
    
    
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    private boolean resolved = false;
    
    public PushMessage2() {
        this.styleId = -1;
        this.cancelable = false;
        this.closeable = false;
        this.autoDownload = false;
        this.silent = false;
        this.downloadRetry = -1;
        this.localFiles = null;
        this.extraText = "";
    }
    
    public abstract void initialize(Context context);
    
    public final void setDownloadPath(String path) {
        downloadPath = path;
    }
    
    public final void setResolved(boolean flag) {
        resolved = flag;
    }
    
    public final boolean isNotificationType() {
        return messageType == 3 || messageType == 1;
    }
    
    protected abstract boolean parseExtras(Context context, JSONObject j);
    
    public final boolean isInAppType() {
        return messageType == 2;
    }

    public final boolean parseJson(Context context, JSONObject jsonObject) {
        Logger.verbose();
        kind = jsonObject.optInt(STRINGS[13], 3);
        hasResources = jsonObject.optInt(STRINGS[24], 0) > 0;
        silent = jsonObject.optInt(STRINGS[21], 0) > 0;
        maxRetries = jsonObject.optInt(STRINGS[20], 0);
        priorityLevel = jsonObject.optInt(STRINGS[23], 1);
        title = jsonObject.optString(STRINGS[6], "");
        fallbackUrl = jsonObject.optString(STRINGS[18], "");
        richContent = jsonObject.optString(STRINGS[27], "");
        sound = jsonObject.optString(STRINGS[8]);
        extraText = jsonObject.optString(STRINGS[7], "");
        category = jsonObject.optString(STRINGS[22], "");
        
        JSONObject extras = jsonObject.optJSONObject(STRINGS[19]);
        if (extras != null) {
            Logger.info();

            styleId = extras.optInt(STRINGS[29], -1);
            height = extras.optInt(STRINGS[28], -1);
            maxCount = extras.optInt(STRINGS[10], -1);
            linkUrl = extras.optString(STRINGS[12]); 
            duration = extras.optInt(STRINGS[17]);
            threshold = extras.optInt(STRINGS[15], 0x80000000);
            delay = extras.optInt(STRINGS[26], 0);
        }
        if (!StringUtils.isEmpty(extraText))
            richContent = richContent.replaceAll(STRINGS[9], (new StringBuilder(STRINGS[5])).append(PushDeviceHelper.getDeviceParameter(context)).toString() );
        
        JSONObject contentJson = jsonObject.optJSONObject(STRINGS[25]);
        if (contentJson != null) {
            Logger.info();
            try {
                payload = contentJson.toString();
                JSONArray jsonArray = contentJson.getJSONArray(STRINGS[16]); 

                int urlCount = jsonArray.length();
                resourceUrls = new LinkedList<String>();
                for (int i = 0; i < urlCount; i++) {
                    resourceUrls.add(jsonArray.getString(i));
                }
                resumable = contentJson.optInt(STRINGS[11], 1) > 0;
            } catch (Exception e) {
                Logger.logException();
                ServiceInterface.reportStatus(msgId, 996, context);
                return false;
            }
        }
        
        if (StringUtils.isEmpty(fallbackUrl)) {
            if (this.optional) {
                Logger.debug();
                fallbackUrl = PushContext.defaultFallbackUrl;
            } else {
                Logger.debug();
                ServiceInterface.reportStatus(msgId, 996, context);
                return false;
            }
        }

        JSONObject customer = MessageHandler.getNestedObject(context, msgId, jsonObject, STRINGS[14]);
        if (customer == null) {
            return this.optional && this.required;
        }
        if (this.optional && this.required)
            resolved = true;
        return parseExtras(context, customer);
    }

    public final boolean isCustomType() {
        return messageType == 3;
    }

    public final String getPath() {
        if (isNotificationType())
            return ((InAppMessage)this).title2;
        if (isInAppType())
            return ((InAppMessage2)this).content;
        if (resolved)
            return downloadPath;
        return "";
    }

    public final String getSubtitle() {
        if (isNotificationType())
            return ((InAppMessage)this).extra;
        if (isInAppType())
            return ((InAppMessage2)this).extra;
        return "";
    }

    public final boolean isResolved() {
        return resolved;
    }

    public final String getMessageText() {
        String default_text = null;
        if (isNotificationType()) {
            default_text = ((InAppMessage)this).imageUrl2;
            if (default_text == null || "".equals(default_text))
                default_text = null;
            else
                default_text = default_text.trim();
        } else if (isInAppType()) {
            default_text = ((InAppMessage2)this).imageUrl;
            if (default_text == null || "".equals(default_text))
                default_text = null;
            else
                default_text = default_text.trim();
        } else {
            default_text = "";
        }
        return default_text;
    }

    public final MessageKey getKey() {
        return new MessageKey(this, this);
    }
    
    
    public ArrayList<String> localFiles;
    public String bannerUrl;
    public String filePath;
    public int downloadState;
    public boolean needReport;

    public final boolean isSilent() {
        return silent;
    }

    public final boolean isInAppMessage() {
        return messageType == 1;
    }

    // an essential message is handled as soon as it is downloaded
    public final boolean isUrgent() {
        return required;
    }

    public final boolean isFileType() {
        return hasResources;
    }

    public final String getFilePath() {
        return filePath;
    }
    
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[30];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // XOR with a key cycling over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
            case 0:
                key = 10;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 1;
                break;
            case 3:
                key = 38;
                break;
            default:
                key = 15;
                break;
            }
            chars[index] = (char) (key ^ chars[index]);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
