package com.galvevik.sdk.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entity backed by the JSON object the processing server sent. It is serialized as that JSON's
 * text.
 */
public abstract class AbstractEntity implements Serializable {
    private static final long serialVersionUID = -2186327915806547133L;

    private transient JSONObject json;

    public AbstractEntity(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }

    /** The server writes times in UTC as yyyy-MM-dd'T'HH:mm:ss. */
    public static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * def when the key is missing or JSON null.
     */
    protected String getString(String key, String def) {
        return json == null || json.isNull(key) ? def : json.optString(key, def);
    }

    protected double getDouble(String key, double def) {
        return json == null || json.isNull(key) ? def : json.optDouble(key, def);
    }

    protected Long getLong(String key, Long def) {
        if (json == null || json.isNull(key)) return def;
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            return def;
        }
    }

    protected int getInt(String key, int def) {
        return json == null || json.isNull(key) ? def : json.optInt(key, def);
    }

    protected boolean getBoolean(String key, boolean def) {
        return json == null || json.isNull(key) ? def : json.optBoolean(key, def);
    }

    /**
     * Null when the key is missing or JSON null.
     */
    protected JSONObject getObject(String key) {
        return json == null || json.isNull(key) ? null : json.optJSONObject(key);
    }

    /**
     * Each element of the array under key, built with the class's JSONObject constructor. Null when
     * the array is missing or an element can't be built.
     */
    protected <T extends AbstractEntity> List<T> getEntityList(String key, Class<T> cls) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null) return null;
        try {
            List<T> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++)
                list.add(cls.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
