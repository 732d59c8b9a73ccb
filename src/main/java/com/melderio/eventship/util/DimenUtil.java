/*
 * Reads a dimension resource into one shared TypedValue under its lock and truncates the number
 * without unit conversion, so 12.5dp gives 12, not pixels.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.util.TypedValue;

public class DimenUtil {
    private static TypedValue typedValue = new TypedValue();
    public static int getDimensionValue(Context ctx, int dimensionId) {
        synchronized (typedValue) {
            TypedValue tv = typedValue;
            ctx.getResources().getValue(dimensionId, tv, true);
            return (int)TypedValue.complexToFloat(tv.data);
        }
    }
    
    
}
