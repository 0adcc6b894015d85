/*
 * Checks that Invoker.invoke turns a method name plus arguments tagged as {type, value} JSON into
 * a call on a printer, and answers with a tagged JSON result. Each test passes its arguments
 * through invoke, which puts the method name first so the arguments start at index 1, asserts an
 * OK status and parses the message. Setters and getters share the printer's state, so a value set
 * by one call is read back by the next.
 */
package com.ralteTec.atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.atol.drivers10.fptr.IFptr;
import standin.atol.FiscalPrinter;

@RunWith(RobolectricTestRunner.class)
public class InvokerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh printer and no
     * settings or parameters carry over.
     */
    private final IFptr printer = FiscalPrinter.create();

    private static JSONObject arg(String type, Object value) throws Exception {
        return new JSONObject().put("type", type).put("value", value);
    }

    /** Invokes with the arguments after a leading element, as callers pass them from index 1. */
    private JSONObject invoke(String method, JSONObject... args) throws Exception {
        JSONArray data = new JSONArray().put(method);
        for (JSONObject a : args) data.put(a);
        PluginResult result = Invoker.invoke(printer, method, 1, data);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void paramsOfEveryTypeGoInAndComeBackTagged() throws Exception {
        Object[][] cases = {
                {"BOOL", true, "getParamBool"},
                {"INT", 70000, "getParamInt"},
                {"DOUBLE", 12.5, "getParamDouble"},
                {"STRING", "Кассир", "getParamString"},
                {"DATETIME", "2026-12-16T10:15:30.250", "getParamDateTime"},
        };
        // Each type is stored under its own id, 1000 to 1004, so one case cannot hide another's
        // value.
        int id = 1000;
        for (Object[] c : cases) {
            // A setter answers with just the VOID tag and no value.
            assertEquals("{\"type\":\"VOID\"}", invoke("setParam", arg("INT", id), arg((String) c[0], c[1])).toString());
            JSONObject back = invoke((String) c[2], arg("INT", id++));
            assertEquals(c[0], back.getString("type"));
            assertEquals(c[1].toString(), back.get("value").toString());
        }
        invoke("setUserParam", arg("INT", 7), arg("BYTEARRAY", new JSONArray("[1,200,255]")));
        // Bytes come back signed: 200 becomes 200 - 256 = -56, and 255 becomes -1.
        assertEquals("[1,-56,-1]", invoke("getParamByteArray", arg("INT", 7)).getJSONArray("value").toString());
    }

    @Test
    public void echoReencodesItsArgument() throws Exception {
        // The expected 1 is the low 32 bits of 4294967297, which is 2^32 + 1.
        assertEquals(1, invoke("echo", arg("INT", 4294967297L)).getLong("value"));
        assertEquals("[-56]", invoke("echo", arg("BYTEARRAY", new JSONArray("[200]"))).getJSONArray("value").toString());
        assertEquals("2026-01-02T03:04:05.006", invoke("echo", arg("DATETIME", "2026-01-02T03:04:05.006")).getString("value"));
    }

    @Test
    public void settingsDriverActionsAndState() throws Exception {
        assertEquals(0, invoke("setSettings", arg("STRING", "{\"Port\":\"5\"}")).getInt("value"));
        invoke("setSingleSetting", arg("STRING", "Model"), arg("STRING", "67"));
        // The single setting is added after the existing key instead of replacing the whole
        // settings object.
        assertEquals("{\"Port\":\"5\",\"Model\":\"67\"}", invoke("getSettings").getString("value"));
        assertEquals("5", invoke("getSingleSetting", arg("STRING", "Port")).getString("value"));
        assertEquals("{\"type\":\"INT\",\"value\":0}", invoke("open").toString());
        assertEquals(true, invoke("isOpened").getBoolean("value"));
        assertEquals(0, invoke("logWrite", arg("STRING", "info"), arg("INT", 1), arg("STRING", "text")).getInt("value"));
    }

    @Test
    public void wrongTagsAndUnknownMethodsFail() {
        // An argument whose tag differs from the type the method takes, or a VOID tag with no
        // value, fails with an exception rather than with an error result.
        assertEquals("Invalid value type", assertThrows(Exception.class,
                () -> invoke("getParamInt", arg("STRING", "1"))).getMessage());
        assertEquals("Invalid data type", assertThrows(Exception.class,
                () -> invoke("echo", new JSONObject().put("type", "VOID"))).getMessage());
        assertEquals("Unexpected method name", assertThrows(Exception.class, () -> invoke("print")).getMessage());
    }
}
