/*
 * Drives ReflectionSingleThreadExecutor against a Driver whose public methods it finds by name.
 * Each argument is the JSON text of a {"value": ...} object, converted to the parameter type: int,
 * enum by constant name, String[], int[] or byte[]. Results come back as JSON. Success sets
 * isSuccess and a typed field (intValue, boolValue, stringValue), an object's fields under result,
 * or out-arguments under outParams. Failures set isSuccess false and carry a detailedMessage.
 */
package com.sysanex.front.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionExecutorTest {
    public enum Mode { FAST, SLOW }

    /** A driver as the executor sees one: public methods called by name. */
    public static class Driver {
        public int add(int a, int b) {
            return a + b;
        }

        public boolean isFast(Mode mode) {
            return mode == Mode.FAST;
        }

        public String join(Mode mode, String[] parts) {
            return mode + ":" + String.join(",", parts);
        }

        public void status(String[] out) {
            out[0] = "ready";
        }

        public int print() {
            throw new IllegalStateException("paper out", null);
        }

        public int sum(int[] values, byte[] bytes) {
            return values[0] + values[1] + bytes[0];
        }

        public Counters counters() {
            return new Counters();
        }
    }

    /** A result object whose fields are boxed. */
    public static class Counters {
        Integer receipts = 3;
        Long total = 150L;
        Boolean open = true;
    }

    /**
     * The anonymous subclass's initializer sets createDriverTask, so the executor builds its
     * Driver through the no-argument constructor.
     */
    private final ReflectionSingleThreadExecutor<Driver, DriverResult> executor =
            new ReflectionSingleThreadExecutor<Driver, DriverResult>(Driver.class, new DriverResult.DriverResultBuilder()) {
                {
                    createDriverTask = Driver::new;
                }
            };

    /**
     * The array starts with the method name, followed by each argument's JSON text. For example,
     * add(2, 40) becomes ["add","{\"value\":2}","{\"value\":40}"]. The executor's answer is read
     * back by parsing its toString.
     */
    private JSONObject invoke(String method, Object... args) throws Exception {
        JSONArray array = new JSONArray().put(method);
        for (Object arg : args) array.put(arg.toString());
        return new JSONObject(executor.invokeMethod(method, InvokeArg.fromJsonArray(array)).toString());
    }

    private static JSONObject in(Object value) throws Exception {
        return new JSONObject().put("value", value);
    }

    @Test
    public void callsMethodsByNameWithConvertedArguments() throws Exception {
        JSONObject sum = invoke("add", in(2), in(40));
        assertTrue(sum.getBoolean("isSuccess"));
        assertEquals(42, sum.getInt("intValue"));
        assertTrue(invoke("isFast", in("FAST")).getBoolean("boolValue"));
        assertEquals("SLOW:a,b", invoke("join", in("SLOW"), in(new JSONArray("[\"a\",\"b\"]"))).getString("stringValue"));

        // The "out" flag makes the converted array an out-parameter. Because status writes into
        // out[0], the reply lists the array as [["ready"]].
        JSONObject status = invoke("status", in(new JSONArray("[\"\"]")).put("out", true));
        assertEquals("[[\"ready\"]]", status.getJSONArray("outParams").toString());
    }

    @Test
    public void primitiveArrayArgumentsAndBoxedResultFieldsConvert() throws Exception {
        // The int[] gives 40 + 2 and the byte[] gives 3, so the sum is 45.
        assertEquals(45, invoke("sum", in(new JSONArray("[40,2]")), in(new JSONArray("[3]"))).getInt("intValue"));
        JSONObject counters = invoke("counters").getJSONObject("result");
        assertEquals(3, counters.getInt("receipts"));
        assertEquals(150, counters.getLong("total"));
        assertTrue(counters.getBoolean("open"));
    }

    @Test
    public void failuresBecomeFailedResultsWithTheRootCause() throws Exception {
        // print throws with a null cause, so the reported message is the exception's own "paper
        // out".
        JSONObject thrown = invoke("print");
        assertFalse(thrown.getBoolean("isSuccess"));
        assertEquals(111, thrown.getInt("resultCode"));
        assertEquals("paper out", thrown.getString("detailedMessage"));

        assertEquals("Method not found: feed", invoke("feed").getString("detailedMessage"));
        // "TURBO" names no Mode constant, so the conversion fails before any call.
        assertEquals("Enum \"" + Mode.class.getName() + "\" doesn't contain value \"TURBO\"",
                invoke("isFast", in("TURBO")).getString("detailedMessage"));
        // A task run directly through execWithResult reports its exception message the same way.
        assertEquals("no driver", new JSONObject(executor.execWithResult(() -> {
            throw new IllegalStateException("no driver");
        }).toString()).getString("detailedMessage"));
    }
}
