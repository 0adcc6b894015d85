package com.sysanex.front;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the plugin calls of a JSON file (-Dcalls=path, examples/calls.json by
 * default) through the Cordova host and prints every result each call gets.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsFileTest {
    @Test
    public void runsCallsFile() throws Exception {
        String given = System.getProperty("calls");
        String path = given == null ? "examples/calls.json" : given;
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        CordovaHost host = new CordovaHost();
        List<String> ids = new ArrayList<>();
        boolean allOk = true;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONArray args = call.optJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.length()];
            for (int a = 0; a < values.length; a++) values[a] = args.get(a);
            String id = host.exec(call.getString("service"), call.getString("action"), values);
            ids.add(id);
            CordovaHost.Result result = host.result(id);
            allOk &= result.ok;
            System.out.printf("%s.%s -> %s%n", call.getString("service"), call.getString("action"), result);
        }
        CordovaHost.sleep(500);
        for (int i = 0; i < ids.size(); i++)
            for (CordovaHost.Result later : host.pending(ids.get(i)))
                System.out.printf("%s.%s -> %s%n", calls.getJSONObject(i).getString("service"),
                        calls.getJSONObject(i).getString("action"), later);
        // A file of the user's may hold calls that fail; the example's calls all succeed.
        if (given == null) assertTrue("every call answered OK", allOk);
    }
}
