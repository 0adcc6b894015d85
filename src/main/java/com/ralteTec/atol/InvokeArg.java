/*
 * Holds one typed value and converts it to and from a JSON object of the form {"type": name,
 * "value": v}, where name is a ValueType constant name. The typed constructors build values on the
 * Java side and the JSONObject constructor decodes incoming ones. The accessor methods return the
 * value only when the tag matches and throw otherwise, and Json() encodes the value back. The
 * static helpers combine decoding one array element with one accessor.
 */
package com.ralteTec.atol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvokeArg {
    private static final String TYPE_KEY = "type";
    private static final String VALUE_KEY = "value";
    /**
     * The pattern has no time zone, so text is read and written in the JVM default zone, to the
     * millisecond. SimpleDateFormat is not thread-safe, so each use holds its lock.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Each static helper decodes the object at idx and demands the named type. A wrong tag, an
     * unknown type name or an idx past the end throws; for example, [{"type":"INT","value":7}]
     * with idx 0 gives Int 7.
     */
    public static String String(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).String();
    }

    public static int Int(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).Int();
    }

    public static long Long(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).Long();
    }

    public static boolean Bool(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).Bool();
    }

    public static double Double(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).Double();
    }

    public static Date DateTime(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).DateTime();
    }

    public static byte[] ByteArray(JSONArray array, int idx) throws Exception {
        return new InvokeArg(array.getJSONObject(idx)).ByteArray();
    }

    /**
     * The boxed class of _value follows _type: Boolean, Long, Double, String, Date or byte[], and
     * null for VOID. The accessors cast on that basis.
     */
    public final ValueType _type;
    public final Object _value;

    public ValueType getType() { return _type; }

    public InvokeArg() {
        _type = ValueType.VOID;
        _value = null;
    }

    public InvokeArg(boolean val) {
        _type = ValueType.BOOL;
        _value = val;
    }

    /**
     * The int is widened to Long so that INT always holds a Long, which lets Int() and Long()
     * share one cast.
     */
    public InvokeArg(int val) {
        _type = ValueType.INT;
        _value = (long)val;
    }

    public InvokeArg(long val) {
        _type = ValueType.INT;
        _value = val;
    }

    public InvokeArg(double val) {
        _type = ValueType.DOUBLE;
        _value = val;
    }

    public InvokeArg(String val) {
        _type = ValueType.STRING;
        _value = val;
    }

    public InvokeArg(Date val) {
        _type = ValueType.DATETIME;
        _value = val;
    }

    public InvokeArg(byte[] val) {
        _type = ValueType.BYTEARRAY;
        _value = val;
    }

    public InvokeArg(JSONObject json) throws Exception {
        // Enum valueOf throws IllegalArgumentException for a name that is not a ValueType
        // constant, before the switch is reached.
        _type = ValueType.valueOf(json.getString(TYPE_KEY));
        switch (_type) {
            case BOOL:
                _value = json.getBoolean(VALUE_KEY);
                return;
            case INT:
                _value = json.getLong(VALUE_KEY);
                return;
            case DOUBLE:
                _value = json.getDouble(VALUE_KEY);
                return;
            case STRING:
                _value = json.getString(VALUE_KEY);
                return;
            case DATETIME:
                String str = json.getString(VALUE_KEY);
                synchronized (DATE_FORMAT) {
                    // Text that does not fit the pattern throws ParseException.
                    _value = DATE_FORMAT.parse(str);
                }
                return;
            case BYTEARRAY:
                JSONArray array = json.getJSONArray(VALUE_KEY);
                int len = array.length();
                byte[] buf = new byte[len];
                for (int i = 0; i < len; ++i)
                    buf[i] = (byte)array.getInt(i);
                _value = buf;
                return;
        }
        // Any type without a case above ends here, VOID included, so a VOID object cannot be
        // decoded by this constructor.
        throw new Exception("Invalid data type");
    }

    public String String() throws Exception {
        if (_type != ValueType.STRING) throw new Exception("Invalid value type");
        return (String) _value;
    }

    public int Int() throws Exception {
        if (_type != ValueType.INT) throw new Exception("Invalid value type");
        // Narrowing keeps the low 32 bits, so a stored 4294967297 returns 1.
        return (int)((long)((Long) _value));
    }

    public long Long() throws Exception {
        if (_type != ValueType.INT) throw new Exception("Invalid value type");
        return (Long) _value;
    }

    public boolean Bool() throws Exception {
        if (_type != ValueType.BOOL) throw new Exception("Invalid value type");
        return (Boolean) _value;
    }

    public double Double() throws Exception {
        if (_type != ValueType.DOUBLE) throw new Exception("Invalid value type");
        return (Double) _value;
    }

    public Date DateTime() throws Exception {
        if (_type != ValueType.DATETIME) throw new Exception("Invalid value type");
        return (Date)_value;
    }

    public byte[] ByteArray() throws Exception {
        if (_type != ValueType.BYTEARRAY) throw new Exception("Invalid value type");
        return (byte[]) _value;
    }

    public JSONObject Json() throws Exception{
        JSONObject result = new JSONObject();
        result.put(TYPE_KEY, _type.name());
        switch (_type) {
            case BOOL:
                result.put(VALUE_KEY, ((Boolean)_value).booleanValue());
                return result;
            case INT:
                result.put(VALUE_KEY, ((Long)_value).longValue());
                return result;
            case DOUBLE:
                result.put(VALUE_KEY, ((Double)_value).doubleValue());
                return result;
            case STRING:
                result.put(VALUE_KEY, _value);
                return result;
            case DATETIME:
                synchronized (DATE_FORMAT) {
                    result.put(VALUE_KEY, DATE_FORMAT.format((Date)_value));
                }
                return result;
            case BYTEARRAY:
                byte[] array = (byte[])_value;
                int len = array.length;
                JSONArray arr = new JSONArray();
                for (int i = 0; i < len; i++)
                    arr.put(array[i]);
                result.put(VALUE_KEY, arr);
                return result;
            // VOID carries no value key, only the type name.
            case VOID:
                return result;
        }
        throw new Exception("Invalid type");
    }
}
