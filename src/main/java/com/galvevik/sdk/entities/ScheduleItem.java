/*
 * Reads a schedule entry's numeric ID and nested card object from JSON, returning 0 or null
 * instead of throwing when they are missing or malformed.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class ScheduleItem extends AbstractEntity {
    private static final long serialVersionUID = 8124687493877980744L;

    private static class Consts {
        private static final String ID = "ID";
        private static final String Card = "Card";
    }

    public ScheduleItem(JSONObject json) {
        super(json);
    }

    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Wraps the Card sub-object in a new TransactionItem.Card on each call. An absent, JSON-null
     * or non-object value gives null.
     */
    public TransactionItem.Card getCard() {
        try {
            if (getJSON().has(Consts.Card) && !getJSON().isNull(Consts.Card))
                return new TransactionItem.Card(getJSON().getJSONObject(Consts.Card));
        } catch (Exception e) {
        }
        return null;
    }
}
