/*
 * Turns JSON text into beans by reflection. The public methods parse the text and hand each object
 * to the private readEntity, which creates the bean through its no-argument constructor and sets
 * each non-static field whose name is a key. Any parse, type or reflection failure comes out as a
 * JSONException.
 */
package com.melderio.eventship.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Fills beans from the server's JSON. Each JSON key is matched to the bean's own field of the same
 * name (the beans use the server's names, e.g. user_id). Keys without a field, and fields of types
 * other than String and the numbers, are left alone; a field missing from the JSON keeps its
 * default.
 */
public class JsonUtils {

    public static <T> T readEntity(String json, Class<T> clazz) throws JSONException {
        return readEntity(new JSONObject(json), clazz);
    }

    /**
     * json is a JSON array of objects; the list keeps their order.
     */
    public static <T> ArrayList<T> readEntityList(String json, Class<T> clazz) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object throws JSONException.
            list.add(readEntity(array.getJSONObject(i), clazz));
        }
        return list;
    }

    private static <T> T readEntity(JSONObject json, Class<T> clazz) throws JSONException {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            // getDeclaredFields returns only the class's own fields, so fields inherited from a
            // superclass are never filled.
            for (Field field : clazz.getDeclaredFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (ReflectUtil.isStringType(type)) {
                    // A JSON null sets a String field to null; for the number types below it is
                    // skipped and the field keeps its value.
                    field.set(entity, json.isNull(name) ? null : json.getString(name));
                } else if (json.isNull(name)) {
                    continue;
                } else if (ReflectUtil.isIntType(type)) {
                    // A value that cannot be read as the field's type throws JSONException and
                    // ends the whole read, not just this field.
                    field.set(entity, json.getInt(name));
                } else if (ReflectUtil.isLongType(type)) {
                    field.set(entity, json.getLong(name));
                } else if (ReflectUtil.isShortType(type)) {
                    // The value is read as an int and narrowed, so 70000 becomes 4464.
                    field.set(entity, (short) json.getInt(name));
                } else if (ReflectUtil.isFloatType(type)) {
                    // Narrowing from double may lose precision.
                    field.set(entity, (float) json.getDouble(name));
                } else if (ReflectUtil.isDoubleType(type)) {
                    field.set(entity, json.getDouble(name));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            // The beans all have a public no-argument constructor.
            throw new JSONException(clazz.getName() + ": " + e);
        }
    }
}
