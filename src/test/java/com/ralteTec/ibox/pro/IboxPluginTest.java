/*
 * Drives the IboxPro plugin through CordovaHost exec calls against a local processing server from
 * Fixture and a paired card reader. Tests that pay call auth and configureDevice first, mostly
 * through ready, while one listener registered in setUp receives the reader events and dialog
 * requests. A card operation is started with exec, its events are awaited in order, a card is
 * presented through QPOSService, and only then is the operation's own result read.
 * PaymentController is a singleton, so tearDown clears its state for the next test.
 */
package com.ralteTec.ibox.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.Fixture;
import com.galvevik.sdk.PaymentController;
import com.sysanex.front.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.processing.ProcessingServer;

@RunWith(RobolectricTestRunner.class)
public class IboxPluginTest {
    /**
     * All six permissions are granted in setUp, and the permission test checks that a request asks
     * for every one of them at once.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    private CordovaHost host;
    private ProcessingServer server;
    private String listener;

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
        // A second account, owner, with two card acquirers keyed A1 and B2, so the plugin has to
        // be told which one to use.
        server.addAccount("owner", "pass", Fixture.account().put("ID", 8).put("Acquirers",
                new JSONObject().put("CARD", new JSONObject().put("A1", "First Bank").put("B2", "Second Bank"))));
        Fixture.pairReader();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        host = start();
        listener = host.exec("IboxPro", "listenPluginCallbacks");
    }

    @After
    public void tearDown() {
        // The controller is a singleton shared by every test, so its state is cleared here rather
        // than left for the next one.
        PaymentController.getInstance().disable();
        PaymentController.getInstance().setReaderType(RuntimeEnvironment.getApplication(), null, null);
        server.close();
    }

    /** The app as it starts, its processing-host preference pointing at the stand-in. */
    private CordovaHost start() {
        CordovaHost started = new CordovaHost();
        started.webView.getPreferences().set("IboxProProcessingHost", server.url());
        return started;
    }

    private JSONObject call(String action, Object... args) {
        return host.result(host.exec("IboxPro", action, args)).json();
    }

    private void ok(String action, Object... args) throws Exception {
        JSONObject result = call(action, args);
        assertTrue(action + ": " + result, result.getBoolean("success"));
    }

    private String failure(String action, Object... args) throws Exception {
        JSONObject result = call(action, args);
        assertFalse(result.getBoolean("success"));
        return result.getString("name");
    }

    /** The next callback the listener gets: a reader event's name, or a dialog request. */
    private JSONObject callback() {
        CordovaHost.Result result = host.result(listener);
        // Events arrive as results that keep the listener's callback open.
        assertTrue(result.keep);
        return result.json();
    }

    private void expectEvents(String... events) throws Exception {
        for (String event : events) assertEquals(event, callback().getString("event"));
    }

    private void ready(boolean autoNfc) throws Exception {
        ok("auth", Fixture.LOGIN, Fixture.PASSWORD);
        ok("configureDevice", Fixture.READER, new JSONObject().put("autoNfc", autoNfc));
    }

    private JSONObject swipePayment(double sum, String externalId) throws Exception {
        // The pay callback is left pending while the events are awaited; its result is read only
        // after the card has been processed.
        String pay = host.exec("IboxPro", "pay", sum, externalId);
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED", "WAITING_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        expectEvents("PROCESSING", "COMPLETED");
        return host.result(pay).json();
    }

    @Test
    public void authLogoutAndEveryListenerGetsTheEvents() throws Exception {
        String second = host.exec("IboxPro", "listenPluginCallbacks");
        assertEquals("Coffee House", call("auth", Fixture.LOGIN, Fixture.PASSWORD).getString("clientName"));
        // A failed auth answers with success false and an error name rather than with an
        // exception.
        assertEquals("PLUGIN_INVALID_CREDENTIALS", failure("auth", Fixture.LOGIN, "wrong"));
        assertEquals("PLUGIN_NOT_AUTHORIZED", failure("pay", 10.0, "x"));

        ready(true);
        String pay = host.exec("IboxPro", "pay", 10.0, "x");
        expectEvents("CONNECTED");
        // The second listener gets the same CONNECTED event, so events go to every registered
        // listener.
        assertEquals("CONNECTED", host.result(second).json().getString("event"));
        expectEvents("INITIALIZING", "INITIALIZED", "WAITING_CARD");
        // Presenting no card cancels the payment.
        QPOSService.present(null);
        assertEquals("IBOX_PRO_EMV_CANCEL", host.result(pay).json().getString("name"));

        ok("logout");
        assertEquals("PLUGIN_NOT_AUTHORIZED", failure("pay", 10.0, "x"));
        ok("auth", Fixture.LOGIN, Fixture.PASSWORD);
        // After logout and a new auth, the device has to be configured again.
        assertEquals("PLUGIN_DEVICE_NOT_CONFIGURED", failure("pay", 10.0, "x"));
        server.close();
        // With the server closed, auth reports a connection error.
        assertEquals("IBOX_PRO_CONNECTION_ERROR", failure("auth", Fixture.LOGIN, Fixture.PASSWORD));
    }

    @Test
    public void devicesAndAcquirers() throws Exception {
        JSONObject devices = call("listDevices");
        assertEquals(Fixture.READER, devices.getJSONArray("bluetooth").getJSONObject(0).getString("name"));
        // USB readers are listed with the fixed address usb_mode.
        assertEquals("usb_mode", devices.getJSONArray("usb").getJSONObject(0).getString("address"));

        ready(true);
        // Configuring the fixture reader sets the controller's reader type to P17.
        assertEquals(PaymentController.ReaderType.P17, PaymentController.getInstance().getReaderType());
        JSONArray acquirers = call("listAcquirers").getJSONArray("acquirers");
        assertEquals("{\"name\":\"First Bank\",\"code\":\"A1\"}", acquirers.getJSONObject(0).toString());
        swipePayment(10, "single");
        // The payment used A1 without any setAcquirer call.
        assertEquals("A1", server.transactions().get(0).getString("AcquirerCode"));

        // A new host needs its own listener, since callback() reads from the listener field.
        host = start();
        listener = host.exec("IboxPro", "listenPluginCallbacks");
        ok("auth", "owner", "pass");
        assertEquals(2, call("listAcquirers").getJSONArray("acquirers").length());
        // With two acquirers and none chosen, pay fails with ACQUIRER_NOT_SPECIFIED until
        // setAcquirer picks B2.
        assertEquals("PLUGIN_ACQUIRER_NOT_SPECIFIED", failure("pay", 10.0, "x"));
        ok("setAcquirer", "B2");
        ok("configureDevice", Fixture.READER, new JSONObject().put("autoNfc", true));
        swipePayment(10, "chosen");
        // The server keeps transactions in arrival order, so index 1 is the second payment.
        assertEquals("B2", server.transactions().get(1).getString("AcquirerCode"));
    }

    @Test
    public void payAnswersTheDialogsAndReturnsCardRrnAndSlip() throws Exception {
        // With autoNfc off, the plugin asks through a dialog callback which input type to use
        // before it waits for a card.
        ready(false);
        String pay = host.exec("IboxPro", "pay", 1250.5, "order-1");
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED");
        JSONObject inputTypes = callback();
        assertEquals("showPaymentInputTypeSelectDialogCallback", inputTypes.getString("type"));
        assertEquals("CHIP", inputTypes.getJSONArray("inputTypes").getJSONObject(1).getString("name"));
        // A dialog id the plugin did not issue is refused, and the real dialog stays open to be
        // answered next.
        assertEquals("PLUGIN_UNKNOWN_DIALOG_ID", failure("resolveInputTypeSelectDialog", "no-such-dialog", 1));
        ok("resolveInputTypeSelectDialog", inputTypes.getString("dialogId"), 1);
        expectEvents("WAITING_CARD");
        QPOSService.present(Fixture.chip("1234", Fixture.VISA, Fixture.MIR));
        expectEvents("PROCESSING");
        JSONObject applications = callback();
        assertEquals(Fixture.MIR, applications.getJSONArray("applications").getJSONObject(1).getString("name"));
        // The card offers two applications and index 1 picks the second, which is the one shown as
        // APP on the slip.
        ok("resolveSelectApplicationSelectDialog", applications.getString("dialogId"), 1);
        expectEvents("PIN_REQUESTED", "PIN_ENTERED", "PROCESSING", "COMPLETED");

        JSONObject result = host.result(pay).json();
        assertEquals("427638******5678", result.getString("cardNumber"));
        assertEquals("IVANOV/IVAN", result.getString("cardHolder"));
        assertEquals(server.transactions().get(0).getString("RRN"), result.getString("rrn"));
        assertFalse(result.getBoolean("requiresSignature"));
        JSONObject slip = result.getJSONObject("slipData");
        assertEquals("[\"First Bank\",\"Coffee House\",\"Coffee House LLC\",\"+7 900 000-00-00\",\"coffee.example\"]",
                slip.getJSONArray("title").toString());
        // 1250.5 is formatted with a comma between thousands and two decimals: 1,250.50.
        assertEquals("1,250.50", slip.getString("sumString"));
        assertEquals("0.00", slip.getString("commissionString"));
        assertEquals("427638 427638******5678", slip.getString("cardString"));
        assertEquals("MIR", slip.getJSONObject("evmData").getString("APP"));
        // The slip date is three two-digit groups separated by dots.
        assertTrue(slip.getString("dateString").matches("\\d\\d\\.\\d\\d\\.\\d\\d"));

        String declined = host.exec("IboxPro", "pay", 6000.0, "order-2");
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED");
        ok("resolveInputTypeSelectDialog", callback().getString("dialogId"), 2);
        expectEvents("WAITING_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        assertEquals("IBOX_PRO_EMV_DECLINED", host.result(declined).json().getString("name"));

        // The FAILED event is read only after the declined result, and it must be taken before the
        // next payment's events.
        expectEvents("FAILED");
        String chipRefused = host.exec("IboxPro", "pay", 10.0, "order-3");
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED");
        ok("resolveInputTypeSelectDialog", callback().getString("dialogId"), 2);
        expectEvents("WAITING_CARD");
        QPOSService.present(Fixture.chip("1234", Fixture.VISA));
        // A chip card offering only the first application is refused, unlike the two-application
        // card above where the second was chosen.
        assertEquals("IBOX_PRO_EMV_NOT_ALLOWED", host.result(chipRefused).json().getString("name"));
    }

    @Test
    public void refundsCancelWhenTheServerAllowsElseReturn() throws Exception {
        ready(true);
        swipePayment(100, "order-7");
        String refund = host.exec("IboxPro", "refundByTransactionId", 100.0, "order-7");
        // A refund by external id on the same day needs no card: there is no WAITING_CARD event,
        // and the server records a CANCEL.
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED", "PROCESSING", "COMPLETED");
        assertTrue(host.result(refund).json().getBoolean("success"));
        assertEquals("CANCEL", server.transactions().get(1).getString("Operation"));

        String rrn = swipePayment(80, "order-8").getString("rrn");
        // After the day is closed, the refund by RRN waits for a card and is recorded as a RETURN
        // for part of the sum, 30 of 80.
        server.closeDay();
        String byRrn = host.exec("IboxPro", "refundByRRN", 30.0, rrn);
        expectEvents("CONNECTED", "INITIALIZING", "INITIALIZED", "WAITING_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        expectEvents("PROCESSING", "COMPLETED");
        assertTrue(host.result(byRrn).json().getBoolean("success"));
        // Index 3 counts payment, cancel, payment, return in the order they reached the server.
        assertEquals("RETURN", server.transactions().get(3).getString("Operation"));

        assertEquals("IBOX_PRO_NO_SUCH_TRANSACTION", failure("refundByTransactionId", 1.0, "order-0"));
        swipePayment(5, "twice");
        swipePayment(6, "twice");
        // Two payments with the same external id make a refund by that id ambiguous, and it fails
        // instead of picking one.
        assertEquals("PLUGIN_TOO_MUCH_TRANSACTIONS", failure("refundByTransactionId", 1.0, "twice"));
    }

    private void answerPermissions(int[] results) {
        // Each permission request must name all six permissions.
        assertEquals(PERMISSIONS.length, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions.length);
        host.answerPermissions(results);
    }

    @Test
    public void missingPermissionsAreRequestedAndTheActionRunsWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        String devices = host.exec("IboxPro", "listDevices");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this answers every
        // permission as granted.
        answerPermissions(new int[PERMISSIONS.length]);
        assertTrue(host.result(devices).json().has("usb"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        String pay = host.exec("IboxPro", "pay", 10.0, "x");
        int[] denied = new int[PERMISSIONS.length];
        // One denied permission, here fine location at index 2, is enough for the pending action
        // to fail.
        denied[2] = PackageManager.PERMISSION_DENIED;
        answerPermissions(denied);
        assertEquals("PLUGIN_PERMISSION_NOT_GRANTED", host.result(pay).json().getString("name"));
    }

    @Test
    public void controllerSessionIsKeptAcrossSaveAndRestore() throws Exception {
        ready(true);
        swipePayment(100, "order-9");
        Bundle saved = new Bundle();
        host.cordova.onSaveInstanceState(saved);
        // Marking the bundle as waiting on the IboxPro plugin makes the restored host route the
        // activity result to that plugin.
        saved.putString("callbackService", "IboxPro"); // the plugin was waiting for an activity result

        PaymentController controller = PaymentController.getInstance();
        // Clearing the credentials and reader type means the checks below pass only if the restore
        // puts them back.
        controller.setCredentials(null, null);
        controller.setReaderType(RuntimeEnvironment.getApplication(), null, null);
        // The activity comes back and the result the plugin waited for arrives.
        new CordovaHost(saved).cordova.onActivityResult(1, Activity.RESULT_CANCELED, null);

        assertEquals(PaymentController.ReaderType.P17, controller.getReaderType());
        // Finding order-9 shows that a lookup against the server works again after the restore.
        assertEquals(1, controller.getTransactionByExtID(RuntimeEnvironment.getApplication(), "order-9").getTransactions().size());
    }
}
