package com.sysanex.front;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.Fixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.processing.ProcessingServer;
import standin.terminal.BankHost;
import standin.terminal.Terminal;

/**
 * The start command: runs the steps of a JSON file (-Dcalls=path; by default the README's examples)
 * through the Cordova host and prints every result as it arrives. A step is a plugin call, which
 * waits for its first result unless "wait" is false; a stand-in ("standIn": terminal, processing or
 * reader); or a card presented once the reader waits for one. "as" names a step, "after" waits for
 * the named call's first result, and an argument "$name.key" is the key of the named step's result
 * (the next unused one of a kept callback). Permission prompts are answered as a user who allows.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsFileTest {
    private CordovaHost host;
    private final Map<String, String> labels = new LinkedHashMap<>();
    private final Map<String, String> named = new HashMap<>();
    private final Map<String, JSONObject> standIns = new HashMap<>();
    private final Map<String, Integer> printed = new HashMap<>();
    private final Set<CordovaHost.Result> used = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Closeable> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private boolean allOk = true;

    @Test
    public void runsCallsFile() throws Exception {
        String given = System.getProperty("calls");
        for (String file : given != null ? new String[] {given}
                : new String[] {"examples/calls.json", "examples/smartsale.json", "examples/iboxpro.json"}) {
            boolean ok = new CallsFileTest().runFile(file);
            // A file of the user's may hold calls that fail; every call of the README's examples is answered OK.
            if (given == null) assertTrue(file, ok);
        }
    }

    /** Runs the file's steps; true when every call was answered and every answer was OK. */
    private boolean runFile(String path) throws Exception {
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        host = new CordovaHost();
        try {
            for (int i = 0; i < steps.length(); i++) run(steps.getJSONObject(i));
            boolean complete = await(() -> labels.keySet().stream().noneMatch(id -> host.pending(id).isEmpty()));
            CordovaHost.sleep(500);
            tick();
            return complete && allOk;
        } finally {
            for (Closeable standIn : started) standIn.close();
        }
    }

    private void run(JSONObject step) throws Exception {
        String after = step.optString("after", null);
        if (after != null && !await(() -> !host.pending(named.get(after)).isEmpty()))
            throw new AssertionError("no answer to " + after);
        if (step.has("standIn")) {
            standIns.put(step.optString("as"), standIn(step));
        } else if (step.has("card")) {
            if (!await(QPOSService::waitsForCard)) throw new AssertionError("the reader waits for no card");
            JSONObject card = step.getJSONObject("card");
            JSONArray apps = card.optJSONArray("applications");
            String[] applications = new String[apps == null ? 0 : apps.length()];
            for (int a = 0; a < applications.length; a++) applications[a] = apps.getString(a);
            QPOSService.present(new QPOSService.Card(QPOSService.Card.Kind.valueOf(card.getString("kind")),
                    card.getString("pan"), card.optString("holder", "CARD/HOLDER"), card.optString("expiry", "3012"),
                    card.optString("pin", null), card.optBoolean("cdcvm"), applications));
        } else {
            JSONArray args = step.optJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.length()];
            for (int a = 0; a < values.length; a++) values[a] = resolve(args.get(a));
            String id = host.exec(step.getString("service"), step.getString("action"), values);
            labels.put(id, step.getString("service") + "." + step.getString("action"));
            if (step.has("as")) named.put(step.getString("as"), id);
            if (step.optBoolean("wait", true)) await(() -> !host.pending(id).isEmpty());
        }
    }

    private JSONObject standIn(JSONObject step) throws Exception {
        switch (step.getString("standIn")) {
            case "terminal":
                String bankHost = step.optString("bankHost", null);
                if (bankHost == null) {
                    BankHost echo = new BankHost();
                    started.add(echo);
                    bankHost = echo.address();
                }
                Terminal terminal = new Terminal(bankHost);
                started.add(terminal);
                return new JSONObject().put("port", terminal.port());
            case "processing":
                ProcessingServer server = new ProcessingServer();
                started.add(server);
                JSONArray accounts = step.getJSONArray("accounts");
                for (int a = 0; a < accounts.length(); a++) {
                    JSONObject account = accounts.getJSONObject(a);
                    server.addAccount(account.getString("login"), account.getString("password"), account.getJSONObject("account"));
                }
                host.webView.getPreferences().set("IboxProProcessingHost", server.url());
                return new JSONObject().put("url", server.url());
            case "reader":
                Fixture.pairReader();
                return new JSONObject().put("address", Fixture.READER);
            default:
                throw new IllegalArgumentException("No stand-in " + step.getString("standIn"));
        }
    }

    private Object resolve(Object arg) throws Exception {
        if (!(arg instanceof String) || !((String) arg).startsWith("$")) return arg;
        String[] reference = ((String) arg).substring(1).split("\\.", 2);
        Object[] value = new Object[1];
        if (!await(() -> (value[0] = lookup(reference[0], reference[1])) != null))
            throw new AssertionError("no value for " + arg);
        return value[0];
    }

    private Object lookup(String name, String key) {
        if (standIns.containsKey(name)) return standIns.get(name).opt(key);
        for (CordovaHost.Result result : host.pending(named.get(name))) {
            if (result.json() == null || !result.json().has(key) || used.contains(result)) continue;
            if (result.keep) used.add(result);
            return result.json().opt(key);
        }
        return null;
    }

    /** Runs the host until the condition holds; false after the timeout. */
    private boolean await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + CordovaHost.TIMEOUT_MS; System.currentTimeMillis() < end; CordovaHost.sleep(5)) {
            tick();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Answers a new permission prompt by allowing, and prints the results that arrived. */
    private void tick() {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
            host.answerPermissions(new int[request.requestedPermissions.length]);
        }
        host.poll();
        labels.forEach((id, label) -> {
            List<CordovaHost.Result> results = host.pending(id);
            for (int r = printed.getOrDefault(id, 0); r < results.size(); r++) {
                allOk &= results.get(r).ok;
                System.out.printf("%s -> %s%n", label, results.get(r));
            }
            printed.put(id, results.size());
        });
    }
}
