/*
 * Maps an event's stored sharing numbers to the Chinese texts shown for them. It also converts the
 * event's stored position into a coordinate.
 */
package com.melderio.eventship.util;

import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.LocationCoordinate;

/**
 * Texts for an event's sharing settings. The visibility value is the index into
 * getVisibilityOptions(): 0 private, 1 friends, 2 public read-only, 3 public by application,
 * 4 public free to attend. attendervisibility and relayable are 1 for on, 0 for off.
 */
public class VisibilityUtils {

    /**
     * The array order is the stored visibility code. Reordering or inserting here changes what
     * saved events mean.
     */
    private static final String[] VISIBILITY_OPTIONS = { "私密", "好友可见", "公开（仅查看）", "公开（申请参加）",
            "公开（自由参加）" };

    public static String[] getVisibilityOptions() {
        // Returns a copy, so callers that edit the array cannot change the shared texts.
        return VISIBILITY_OPTIONS.clone();
    }

    /** A value outside the options gives the private text. */
    public static String getVisibilityText(int visibility) {
        // For example, 7 or -1 becomes 0 and shows "私密".
        if (visibility < 0 || visibility >= VISIBILITY_OPTIONS.length) {
            visibility = 0;
        }
        return VISIBILITY_OPTIONS[visibility];
    }

    public static String getAttenderVisibilityText(int attenderVisibility) {
        // Any value other than 1, such as 0, 2 or -1, shows the off text.
        return attenderVisibility == 1 ? "参与者可查看参与人" : "参与者不可查看参与人";
    }

    /**
     * Any value other than 1 shows the off text.
     */
    public static String getRelayableText(int relayable) {
        return relayable == 1 ? "允许转发" : "不允许转发";
    }

    /** The event stores micro-degrees; the coordinate is in degrees. */
    public static LocationCoordinate toCoordinate(Events event) {
        // For example, a stored latitude of 39904200 becomes 39.9042 degrees.
        return new LocationCoordinate(event.getLatitude() / 1E6, event.getLongitude() / 1E6);
    }
}
