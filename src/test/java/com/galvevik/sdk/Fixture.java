/*
 * Test helpers for PaymentController: a processing server seeded with one merchant account, a
 * reader bonded through Robolectric's Bluetooth shadows, reader-SDK cards of each kind, and a
 * listener that turns callbacks into a queue of strings. A test extends ServerTest to get a fresh
 * server with the controller pointed at it before each test. It then reads what the controller
 * reported from a Recorder with next, expect or until, in the order the events arrived.
 */
package com.galvevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.dspread.xpos.QPOSService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.processing.ProcessingServer;

/** A processing server with the merchant's account, paired readers, cards, and a listener that records. */
public final class Fixture {
    /**
     * server() registers LOGIN and PASSWORD, and serverFor sets them on the controller; READER is
     * the Bluetooth address that pairReader bonds.
     */
    public static final String LOGIN = "cashier:coffee", PASSWORD = "secret", READER = "00:11:22:33:44:55";
    /**
     * Application entries in "AID:label" form; the VISA AID is the one listed under "aid" in the
     * account's terminal config, and the MIR AID is not.
     */
    public static final String VISA = "A0000000031010:VISA CREDIT", MIR = "A0000006581010:MIR";

    /**
     * The varargs become the applications the card offers, so passing more than one lets a test
     * exercise application selection.
     */
    public static QPOSService.Card chip(String pin, String... applications) {
        return new QPOSService.Card(QPOSService.Card.Kind.CHIP, "4276380012345678", "IVANOV/IVAN", "2812", pin, false, applications);
    }

    /**
     * cdcvm tells whether the card was verified on the consumer device; with false, the reader
     * handler's contactless limit check applies.
     */
    public static QPOSService.Card contactless(boolean cdcvm) {
        return new QPOSService.Card(QPOSService.Card.Kind.CONTACTLESS, "4000123412341234", "PETROV/P", "2907", null, cdcvm, VISA);
    }

    /**
     * A magnetic-stripe card with no PIN and no applications, carrying the PAN the test gives.
     */
    public static QPOSService.Card swipe(String pan) {
        return new QPOSService.Card(QPOSService.Card.Kind.SWIPE, pan, "GIFT", "3001", null, false);
    }

    /**
     * CurrencyCode is sent as the string "643", the ISO numeric code of the Russian rouble;
     * TerminalConfig carries the global limits, terminal tags, AID list and CAPK list.
     */
    public static JSONObject account() throws Exception {
        return new JSONObject()
                .put("ID", 7)
                .put("ClientName", "Coffee House")
                .put("BankName", "First Bank")
                .put("ClientLegalName", "Coffee House LLC")
                .put("ClientPhone", "+7 900 000-00-00")
                .put("ClientWeb", "coffee.example")
                .put("CurrencyCode", "643")
                .put("Acquirers", new JSONObject().put("CARD", new JSONObject().put("A1", "First Bank")))
                .put("Limit", 5000)
                .put("TerminalConfig", new JSONObject()
                        .put("global", new JSONObject().put("visa_nocdcvm_limit", 100000).put("ttk_terminal_limit", 300000))
                        .put("terminal", new JSONObject().put("9F35", "22").put("9F33", "E0F0C8"))
                        .put("aid", new org.json.JSONArray().put(new JSONObject().put("9F06", "A0000000031010")))
                        .put("capk", new org.json.JSONArray().put("A000000003|92")));
    }

    public static ProcessingServer server() throws Exception {
        ProcessingServer server = new ProcessingServer();
        server.addAccount(LOGIN, PASSWORD, account());
        return server;
    }

    /** A server that the controller is pointed at, with the merchant's credentials set. */
    public static ProcessingServer serverFor(PaymentController controller) throws Exception {
        ProcessingServer server = server();
        controller.setProcessingHost(server.url());
        controller.setCredentials(LOGIN, PASSWORD);
        return server;
    }

    /** Tests of the controller pointed at a fresh server; the reader is taken away after each. */
    public abstract static class ServerTest {
        /**
         * The controller is a shared singleton, so anything a test leaves set carries into the
         * next; stopServer clears the reader type for that reason.
         */
        protected final PaymentController controller = PaymentController.getInstance();
        protected Context context;
        protected ProcessingServer server;

        @Before
        public void startServer() throws Exception {
            context = RuntimeEnvironment.getApplication();
            server = serverFor(controller);
        }

        @After
        public void stopServer() {
            // Null reader type and settings take the reader away before the server shuts down.
            controller.setReaderType(context, null, null);
            server.close();
        }
    }

    /** Pairs the reader and switches Bluetooth on. */
    public static void pairReader() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set is replaced, so READER becomes the only paired device.
        shadowOf(adapter).setEnabled(true);
        Set<android.bluetooth.BluetoothDevice> devices = new HashSet<>();
        devices.add(ShadowBluetoothDevice.newInstance(READER));
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** Records what the controller reports and answers its questions. */
    public static class Recorder implements PaymentControllerListener {
        private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Answers that tests set before a flow runs; volatile so values set by the test thread are
         * seen where the callbacks run.
         */
        public volatile int application;
        public volatile PaymentController.PaymentInputType inputType;
        public volatile boolean confirmSchedule = true;
        public volatile PaymentResultContext result;
        public volatile List<Map.Entry<Date, Double>> steps;

        /** The next event, running the main thread's work meanwhile; fails after 10 seconds without one. */
        public String next() throws InterruptedException {
            String event = null;
            // Each turn runs the main looper's pending work and then polls for 10 ms, so at most
            // 1000 polls are made before the assertion fails.
            for (int waited = 0; event == null && waited < 10_000; waited += 10) {
                shadowOf(Looper.getMainLooper()).idle();
                event = events.poll(10, TimeUnit.MILLISECONDS);
            }
            assertNotNull("no event", event);
            return event;
        }

        public void expect(String... expected) throws InterruptedException {
            for (String e : expected) assertEquals(e, next());
        }

        /** Skips events up to the one that starts with prefix. */
        public String until(String prefix) throws InterruptedException {
            // Loops until a match; since each next fails after 10 seconds without an event, the
            // loop ends in failure once events stop.
            for (String e = next(); ; e = next()) if (e.startsWith(prefix)) return e;
        }

        private void add(String event) {
            events.add(event);
        }

        @Override
        public void onTransactionStarted(String tranId) {
            add("STARTED");
        }

        @Override
        public void onFinished(PaymentResultContext result) {
            this.result = result;
            add("FINISHED");
        }

        @Override
        public void onError(PaymentController.PaymentError error, String response, int responseCode) {
            // Only the error kind is recorded; response and code are dropped.
            add("ERROR " + error);
        }

        @Override
        public void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params) {
            add(event.name());
        }

        @Override
        public int onSelectApplication(List<String> applications) {
            add("SELECT " + applications);
            // application defaults to 0, which picks the first entry.
            return application;
        }

        @Override
        public boolean onBLCheck(String name, String token) {
            return false;
        }

        @Override
        public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String response, int code) {
            add("SCHEDULE_FAILED " + error);
            // Returns false after recording the failure.
            return false;
        }

        @Override
        public void onSwitchedToCNP() {
        }

        @Override
        public boolean onCancellationTimeout() {
            return false;
        }

        @Override
        public void onBarcodeScanned(String barcode) {
        }

        @Override
        public void onPinRequest() {
            add("PIN_REQUEST");
        }

        @Override
        public void onPinEntered() {
            add("PIN_ENTERED");
        }

        @Override
        public void onReaderConfigUpdate(String config, Hashtable<String, Object> params) {
        }

        @Override
        public void onInjectFinished(boolean success) {
        }

        @Override
        public void onReaderConfigFinished(boolean success) {
        }

        @Override
        public void onAutoConfigFinished(boolean success, String config, boolean defaultConfig) {
        }

        @Override
        public void onBatteryState(double percent) {
            // The percentage is truncated, so 87.9 is recorded as "BATTERY 87".
            add("BATTERY " + (int) percent);
        }

        @Override
        public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> available) {
            add("INPUT_TYPE " + available);
            // inputType is null until a test sets it.
            return inputType;
        }

        @Override
        public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount) {
            this.steps = steps;
            // Three steps totalling 1500.0 are recorded as "CONFIRM_SCHEDULE 3 1500.0".
            add("CONFIRM_SCHEDULE " + steps.size() + " " + totalAmount);
            return confirmSchedule;
        }
    }
}
