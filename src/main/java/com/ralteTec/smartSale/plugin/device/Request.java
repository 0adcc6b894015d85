/*
 * Holds numbered fields, each with an encoding name, a text value and its bytes, and moves them
 * between JSON and packet bytes. fromJson reads an object keyed by decimal indexes, such as "3"
 * mapped to {encoding, value}, and toJson writes the same shape back. serialize writes every field
 * that has bytes through PacketBuilder, without a CRC. parse reads a reply through PacketReader
 * and decodes each field with the encoding this request gives for the same index. A field without
 * a value acts as a placeholder that only names the encoding expected in a reply.
 */
package com.ralteTec.smartSale.plugin.device;

import com.ralteTec.common.Encoding;
import com.ralteTec.common.Logger;
import com.ralteTec.smartSale.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    private static final Logger LOG = Logger.get(Plugin.class.getPackage().getName());

    //***********************************************************************************
    //*********************************  KEY WORDS SECTION  *****************************
    //***********************************************************************************

    private static final String ENCODING_FIELD_KEY = "encoding";
    private static final String VALUE_FIELD_KEY = "value";

    //***********************************************************************************
    //************************************  DTO SECTION  ********************************
    //***********************************************************************************
    private static class Field {

        /**
         * Value or bytes may be null for a placeholder; the put methods derive one from the other
         * using the field's encoding.
         */
        public final int index;
        public final String encName;
        public final String value;
        public final byte[] bytes;

        public Field(int index, String encName, String value, byte[] bytes) {
            this.index = index;
            this.encName = encName;
            this.value = value;
            this.bytes = bytes;
        }
    }

    //***********************************************************************************
    //******************************  NONE STATIC FIELDS  *******************************
    //***********************************************************************************
    private final Map<Integer, Field> _fields;


    /**
     * Uses the given map directly; fromJson and parse both pass freshly built maps.
     */
    private Request(Map<Integer, Field> fields) {
        _fields = fields;
    }

    public Request() {
        this(new HashMap<Integer, Field>());
    }

    //***********************************************************************************
    //****************************  JSON CONVERTION UTILS  ******************************
    //***********************************************************************************
    private static Field fieldFromJson(int fieldIndex, JSONObject json) throws JSONException {

        byte[] bytes = null;


        // encoding is required, so a missing key throws JSONException. value is optional; without
        // it, bytes stay null, so the field is not sent but still sets the encoding that parse
        // uses for that index.
        String encName = json.getString(ENCODING_FIELD_KEY);
        String value = null;
        if (json.has(VALUE_FIELD_KEY)) {
            value = json.getString(VALUE_FIELD_KEY);
            bytes = Encoding.resolve(encName).getBytes(value);
        }

        return new Field(fieldIndex, encName, value, bytes);
    }

    private static JSONObject fieldToJson(Field field) throws JSONException {

        JSONObject fieldJsonObj = new JSONObject();
        fieldJsonObj.put(ENCODING_FIELD_KEY, field.encName);
        // A null value makes org.json drop the key, so a placeholder comes out as encoding only,
        // the same shape fromJson accepts.
        fieldJsonObj.put(VALUE_FIELD_KEY, field.value);

        return fieldJsonObj;
    }

    public static Request fromJson(JSONObject json) throws JSONException {

        Map<Integer, Field> fields = new HashMap<Integer, Field>();


        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            Field f;
            int fieldIdx;

            try {
                // Keys must be unsigned decimal integers: "7" gives 7, while "-1" or "abc" throws,
                // and that key is skipped with a warning.
                fieldIdx = Integer.parseUnsignedInt(key);
            }
            catch (Exception ignore) {
                String message = String.format("Invalid field name '%s'. Integer value representation expected", key);
                LOG.warn(message);
                continue;
            }

            // A value that is not a JSON object throws JSONException and aborts the whole
            // conversion.
            JSONObject fieldJsonObj = json.getJSONObject(key);
            f = fieldFromJson(fieldIdx, fieldJsonObj);
            // Keys that parse to the same index, such as "7" and "07", replace one another; which
            // one wins depends on the key order org.json returns.
            fields.put(f.index, f);

        }

        return new Request(fields);
    }

    //***********************************************************************************
    //***********************************  API SECTION  *********************************
    //***********************************************************************************

    public boolean has(int fieldIdx) {
        return _fields.containsKey(fieldIdx);
    }

    /**
     * Adds a placeholder with no value or bytes that only names the encoding expected for that
     * index in a reply.
     */
    public Request put(int fieldIdx, Encoding encoding) {
        Field field = new Field(fieldIdx, encoding.name, null, null);
        _fields.put(fieldIdx, field);
        return this;
    }

    public Request putString(int fieldIdx) {
        return putString(fieldIdx, Encoding.ASCII, null);
    }

    public Request putString(int fieldIdx, String value) {
        return putString(fieldIdx, Encoding.ASCII, value);
    }

    public Request putString(int fieldIdx, Encoding encoding, String value) {

        // A null value gives a placeholder; otherwise the bytes are encoded now, so serialize
        // needs no conversion later.
        byte[] bytes = value != null ? encoding.getBytes(value) : null;
        Field f = new Field(fieldIdx, encoding.name, value, bytes);
        _fields.put(fieldIdx, f);
        return this;
    }

    public Request putBytes(int fieldIdx) {
        return putBytes(fieldIdx, Encoding.Binary, null);
    }

    public Request putBytes(int fieldIdx, byte[] bytes) {
        return putBytes(fieldIdx, Encoding.Binary, bytes);
    }

    public Request putBytes(int fieldIdx, Encoding encoding, byte[] bytes) {
        // The bytes are kept as given, and the text value is derived from them with the encoding.
        String value = bytes != null ? encoding.getString(bytes) : null;
        Field f = new Field(fieldIdx, encoding.name, value, bytes);
        _fields.put(fieldIdx, f);
        return this;
    }

    public byte[] getBytes(int fieldIdx) {
        Field f = _fields.get(fieldIdx);
        if (f == null) return null;

        return f.bytes;
    }

    public String getString(int fieldIdx) {
        Field f = _fields.get(fieldIdx);
        if (f == null) return null;

        return f.value;
    }

    public String getString(int fieldIdx, Encoding encoding) {
        Field f = _fields.get(fieldIdx);
        if (f == null) return null;

        return encoding.getString(f.bytes);
    }


    public byte[] serialize() {

        PacketBuilder pb = new PacketBuilder();

        // Iteration follows the HashMap, so field order in the packet is not the order in which
        // fields were added. Example: putBytes(3, {0x10, 0x20}) yields 03 02 00 10 20.
        for (Field f : _fields.values()) {
            if (f.bytes != null) {
                pb.writeField(f.index, f.bytes);
            }
        }

        return pb.flush();
    }

    /**
     * Uses this request as a template: a reply field whose index also appears here is decoded with
     * that field's encoding, and any other with Binary. Reading stops at the first incomplete
     * field but keeps the fields read before it. The result is a new Request, and this one is
     * unchanged.
     */
    public Request parse(byte[] packet) {

        PacketReader pr = new PacketReader(packet);
        Map<Integer, Field> fields = new HashMap<Integer, Field>();

        int fieldIdx = 0;
        while (pr.hasData()) {

            PacketReader.FieldData fieldData = pr.readField();
            if (fieldData == null) break;


            fieldIdx = fieldData.index;

            Field field = _fields.get(fieldIdx);
            String encName =
                    field != null ? field.encName :
                            Encoding.Binary.name;
            String value = Encoding.resolve(encName).getString(fieldData.bytes);

            // If an index appears twice in the packet, the later occurrence is kept.
            field = new Field(fieldIdx, encName, value, fieldData.bytes);
            fields.put(fieldIdx, field);
        }

        return new Request(fields);
    }

    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        JSONObject fieldJsonObj;

        for (Field field : _fields.values()) {

            fieldJsonObj = fieldToJson(field);
            // Keys are decimal index strings, matching what fromJson parses.
            json.put(Integer.toString(field.index), fieldJsonObj);

        }

        return json;

    }

    /**
     * Placeholders, which lack bytes or a value, are left out.
     */
    public FieldInfo[] enumerateFields() {
        ArrayList<FieldInfo> result = new ArrayList<FieldInfo>();
        for (Field field : _fields.values()) {
            if ((field.bytes != null) & (field.value != null)) {
                result.add(new FieldInfo(field.index, field.bytes, field.value));
            }
        }

        return result.toArray(new FieldInfo[result.size()]);
    }


    /**
     * Snapshot of one filled field; the byte array is the same one the request holds, not a copy.
     */
    public static class FieldInfo {

        public final int index;
        public final byte[] bytes;
        public final String value;

        public FieldInfo(int index, byte[] bytes, String value) {
            this.index = index;
            this.bytes = bytes;
            this.value = value;
        }
    }
}
