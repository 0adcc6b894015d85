/*
 * Queues log entries as JSON objects and drains them all at once as a JSON array string; both
 * methods are synchronized, so no entry lands between the copy and the clear.
 */
package com.sysanex.front.log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Buffer {
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

    public synchronized void enqueue(String type, String message, String detailedMessage) {
        JSONObject item = new JSONObject();
        try {
            // The entry type is the key, as in {"warn":"text"}; the detail is added only when
            // non-empty.
            item.put(type, message);

            if (detailedMessage != null && !detailedMessage.isEmpty())
                item.put("detailedMessage", detailedMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.add(item);
    }

    public synchronized String dequeueAll() {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        items.clear();
        return array.toString();
    }
}
