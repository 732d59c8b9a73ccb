/*
 * Turns emotion names in message text into inline images for views that can show spans, or into
 * plain text for views that can't. Both methods read the same name-to-drawable map from the
 * MyApplication singleton. When that map is null they return the text unchanged. Null content is
 * treated as empty text.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.melderio.eventship.activity.MyApplication;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emotions are written in message text as their names in brackets, e.g. "[呲牙]", the keys of
 * MyApplication.getEmojiMap(). Text in brackets that is no such key stays as it is.
 */
public class MessageFormatter {
    /**
     * Matches one bracketed run with no brackets inside, e.g. in "[[呲牙]" it matches "[呲牙]".
     */
    private static final Pattern EMOTION = Pattern.compile("\\[[^\\[\\]]+\\]");

    /**
     * The text with each emotion name shown as its image, scaled to width by height pixels.
     */
    public static CharSequence formatEmotions(Context context, String content, int width, int height) {
        SpannableString text = new SpannableString(StringUtil.nullToEmpty(content));
        Map<String, Integer> emotions = MyApplication.getInstance().getEmojiMap();
        // With no emotion map loaded, names stay as plain text.
        if (emotions == null) {
            return text;
        }
        Matcher matcher = EMOTION.matcher(text);
        while (matcher.find()) {
            Integer resId = emotions.get(matcher.group());
            if (resId != null) {
                // A bracketed run counts only when it is a key in the map, e.g. "[abc]" with no
                // such key gets no span.
                Drawable drawable = context.getResources().getDrawable(resId);
                // A Drawable has zero bounds until they are set, and without bounds the ImageSpan
                // would draw nothing.
                drawable.setBounds(0, 0, width, height);
                // The span covers the name but does not remove its characters, so the text keeps
                // its length and copying still yields "[呲牙]".
                text.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Plain text of a message, for views that show no images (notifications, the feed list).
     * Emotion names stay as text when keepEmotions is true and are removed otherwise.
     */
    public static String format(Context context, String content, boolean keepEmotions) {
        String text = StringUtil.nullToEmpty(content);
        Map<String, Integer> emotions = MyApplication.getInstance().getEmojiMap();
        if (keepEmotions || emotions == null) {
            return text;
        }
        // Each name is removed as a literal string wherever it occurs, e.g. "hi[呲牙]!" becomes
        // "hi!". Bracketed text that is not a key stays.
        for (String name : emotions.keySet()) {
            text = text.replace(name, "");
        }
        return text;
    }
}
