/*
 * Provides a map lookup that treats a null map like a map with no entries.
 */
package com.melderio.eventship.util;

import java.util.Map;

public class MapUtils {

    /**
     * Returns null when the map is null or holds no value for the key.
     */
    public static <K, V> V getValue(Map<K, V> map, K key) {
        return map == null ? null : map.get(key);
    }
}
