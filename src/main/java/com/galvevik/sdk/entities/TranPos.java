/*
 * Reads a position's ID, name and email from JSON, each with a fallback when the field is missing,
 * null or unreadable.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class TranPos extends AbstractEntity {
    private static class Consts {
        private static final String ID = "ID";
        private static final String Name = "Name";
        private static final String Email = "Email";
    }

    public TranPos(JSONObject json) {
        super(json);
    }

    /**
     * -1 marks a missing ID, so an ID of 0 stays distinguishable from no ID.
     */
    public int getID() {
        try {
            if (getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID))
                return getJSON().getInt(Consts.ID);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Name and email fall back to an empty string.
     */
    public String getName() {
        try {
            if (getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name))
                return getJSON().getString(Consts.Name);
        } catch (Exception e) {
        }
        return "";
    }

    public String getEmail() {
        try {
            if (getJSON().has(Consts.Email) && !getJSON().isNull(Consts.Email))
                return getJSON().getString(Consts.Email);
        } catch (Exception e) {
        }
        return "";
    }
}
