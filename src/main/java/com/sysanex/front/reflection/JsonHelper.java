/*
 * Converts Java objects and arrays into org.json values by reflection. convertToJSONArray and
 * putToJSONArray handle arrays and boxed scalars, recursing into nested arrays.
 * convertToJSONObject walks an object's declared instance fields and calls back into the array
 * path for array fields, so the two paths recurse into each other.
 */
package com.sysanex.front.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    public static JSONArray convertToJSONArray(Object[] array) {
        // A null array yields null rather than an empty JSON array.
        if (array == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (Object item : array) {
            putToJSONArray(json, item);
        }
        return json;
    }

    public static JSONObject convertToJSONObject(Object object) {
        if (object == null) {
            return null;
        }
        // An existing JSONObject is returned as is, so results that are already JSON are not
        // walked.
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        }
        JSONObject json = new JSONObject();

        // Only fields declared by the object's own class are read, not inherited ones; each field
        // has its own try block, so one failure is logged and skipped without losing the rest.
        for (Field field : object.getClass().getDeclaredFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldClass = field.getType();
                if (fieldClass.isArray()) {
                    // The cast requires an array of references; a primitive array field throws
                    // here and is left out.
                    json.put(field.getName(), convertToJSONArray((Object[]) field.get(object)));
                }
                else {
                    String className = fieldClass.getName();

                    if (className.equals("java.lang.Integer") || className.equals("java.lang.Byte") || className.equals("java.lang.Short") ||
                            className.equals("int") || className.equals("byte") || className.equals("short")) {
                        json.put(field.getName(), ((Number) field.get(object)).intValue());
                    }
                    else if (className.equals("java.lang.Long") || className.equals("long")) {
                        json.put(field.getName(), ((Number) field.get(object)).longValue());
                    }
                    else if (className.equals("java.lang.String")) {
                        json.put(field.getName(), field.get(object).toString());
                    }
                    else if (className.equals("java.lang.Boolean") || className.equals("boolean")) {
                        json.put(field.getName(), field.get(object));
                    }
                    else if (fieldClass.getPackage() != null && fieldClass.getPackage().getName().startsWith("com.shtrih")) {
                        json.put(field.getName(), convertToJSONObject(field.get(object)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    private static void putToJSONArray(JSONArray json, Object item) {
        // item must be non-null, since its class is read before any check.
        String className = item.getClass().getName();
        if (item.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            for (Object element : (Object[]) item) {
                putToJSONArray(jsonArray, element);
            }
            json.put(jsonArray);
        }
        else if (className.equals("java.lang.Integer") || className.equals("java.lang.Byte") || className.equals("java.lang.Short") || className.equals("java.lang.Long")) {
            // Long items also go through intValue, which keeps only their low 32 bits.
            json.put(((Number) item).intValue());
        }
        else if (className.equals("java.lang.String")) {
            json.put(item.toString());
        }
        else if (className.equals("java.lang.Boolean")) {
            json.put(((Boolean) item).booleanValue());
        }
        else {
            json.put(convertToJSONObject(item));
        }
    }
}
