/*
 * Gives typed access to a terminal configuration JSON with global, terminal, aid and capk
 * sections. Global, terminal and capk are wrapped or copied on their first successful read and
 * cached in a field; a failed read returns null without caching, so later calls try again.
 * Terminal and AID expose their entries as raw string tags through a shared holder. Global reuses
 * this class so it can answer getTtkTerminalLimit from its own JSON.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalConfig extends AbstractEntity {
    private Global global;
    private Terminal terminal;
    private List<AID> AIDs;
    private List<String> CAPKs;

    public static class Global extends TerminalConfig {
        public Global(JSONObject json) {
            super(json);
        }

        /**
         * Reads the limit from this section's own ttk_terminal_limit field instead of going
         * through another global section as the outer class does.
         */
        @Override
        public Long getTtkTerminalLimit() {
            if (getJSON() == null) return null;
            return getLong("ttk_terminal_limit", null);
        }
    }

    public static class Terminal extends AbstractTagsHolder {
        public Terminal(JSONObject json) {
            super(json);
        }
    }

    public static class AID extends AbstractTagsHolder {
        public AID(JSONObject json) {
            super(json);
        }
    }

    public TerminalConfig(JSONObject json) {
        super(json);
    }

    public Global getGlobal() {
        if (getJSON() == null) return null;
        try {
            if (global == null)
                global = new Global(getJSON().getJSONObject("global"));
            return global;
        } catch (Exception e) {
            return null;
        }
    }

    public Terminal getTerminal() {
        if (getJSON() == null) return null;
        try {
            if (terminal == null)
                terminal = new Terminal(getJSON().getJSONObject("terminal"));
            return terminal;
        } catch (Exception e) {
            return null;
        }
    }

    public List<AID> getAIDs() {
        if (getJSON() == null) return null;
        // The list from getEntityList is kept in AIDs and reused while it is non-null.
        if (AIDs == null) AIDs = getEntityList("aid", AID.class);
        return AIDs;
    }

    public List<String> getCAPKs() {
        try {
            if (getJSON() == null) return null;
            if (CAPKs == null) {
                // A missing or non-array capk key throws and returns null. Each element must read
                // as a string, or the whole call returns null.
                JSONArray capkArr = getJSON().getJSONArray("capk");
                if (capkArr != null) {
                    CAPKs = new ArrayList<>(capkArr.length());
                    for (int i = 0; i < capkArr.length(); i++) CAPKs.add(capkArr.getString(i));
                }
            }
            return CAPKs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getGlobal fills the global field, which is then read directly; a config without a global
     * section gives null.
     */
    public Long getTtkTerminalLimit() {
        if (getGlobal() == null) return null;
        return global.getTtkTerminalLimit();
    }

    /**
     * Shared by Terminal and AID: each JSON key is a tag id and its string value is the tag value.
     */
    private static abstract class AbstractTagsHolder extends AbstractEntity {
        public AbstractTagsHolder(JSONObject json) {
            super(json);
        }

        public String getTag(String tagId) {
            if (getJSON() == null) return null;
            return getString(tagId, null);
        }

        public Map<String, String> getAllTags() {
            if (getJSON() == null) return null;
            else {
                // Copies every key whose getTag result is non-null into a new map, so later
                // changes to the map do not touch the JSON.
                HashMap<String, String> result = new HashMap<>(getJSON().length());
                Iterator<String> keysIterator = getJSON().keys();
                while (keysIterator.hasNext()) {
                    String tagId = keysIterator.next();
                    String tagValue = getTag(tagId);
                    if (tagValue != null) result.put(tagId, tagValue);
                }
                return result;
            }
        }
    }
}
