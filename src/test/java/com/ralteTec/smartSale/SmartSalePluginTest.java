package com.ralteTec.smartSale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.ralteTec.smartSale.plugin.BthDevice;
import com.ralteTec.smartSale.plugin.device.Request;
import com.ralteTec.smartSale.plugin.device.Socket;
import com.sysanex.front.CordovaHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.terminal.BankHost;
import standin.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SmartSalePluginTest {
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
    private CordovaHost host;
    private BankHost bankHost;
    private Terminal terminal;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        bankHost = new BankHost();
        terminal = new Terminal(bankHost.address());
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
        bankHost.close();
    }

    private CordovaHost.Result call(String action, Object... args) {
        return host.result(host.exec("SmartSale", action, args));
    }

    private String tcpDevice(int port) throws Exception {
        return call("createTcpDevice", "127.0.0.1", port).json().getString("deviceId");
    }

    private static JSONObject field(String encoding, String value) throws Exception {
        JSONObject field = new JSONObject().put("encoding", encoding);
        return value == null ? field : field.put("value", value);
    }

    private static String value(JSONObject response, int index) throws Exception {
        return response.getJSONObject(Integer.toString(index)).optString("value", null);
    }

    private static JSONObject sale() throws Exception {
        return new JSONObject()
                .put("25", field("ASCII", "1"))
                .put("0", field("ASCII", "1500"))
                .put("19", field("CP866", "Оплата заказа"))
                .put("20", field("CP1251", "Чек №5"))
                .put("21", field("Binary", "\u0000\u0080\u00ff"))
                .put("13", field("ASCII", null))
                .put("39", field("ASCII", null));
    }

    @Test
    public void devicesAreCreatedListedAndDeleted() throws Exception {
        String tcp = tcpDevice(5000);
        String bt = call("createBtDevice", "00:11:22:33:44:55").json().getString("deviceId");

        JSONObject devices = call("listActiveDevices").json();
        assertEquals("tcp", devices.getJSONObject(tcp).getString("type"));
        assertEquals(5000, devices.getJSONObject(tcp).getInt("port"));
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(bt).getString("mac"));

        assertTrue(call("deleteDevice", tcp).ok);
        assertFalse(call("listActiveDevices").json().has(tcp));
        CordovaHost.Result missing = call("invoke", tcp, sale());
        assertFalse(missing.ok);
        assertEquals("Device '" + tcp + "' not found", missing.json().getString("message"));
    }

    @Test
    public void saleRunsThroughWaitAndHostRelayWithEveryEncoding() throws Exception {
        CordovaHost.Result result = call("invoke", tcpDevice(terminal.port()), sale());

        assertTrue(result.toString(), result.ok);
        JSONObject response = result.json();
        assertEquals("1", value(response, 25));
        assertEquals("00", value(response, 39));
        assertEquals("AUTH 1 1500", value(response, 13));
        assertEquals("Оплата заказа", value(response, 19));
        assertEquals("Чек №5", value(response, 20));
        assertEquals("\u0000\u0080\u00ff", value(response, 21));
        // On the line the texts are in their code pages.
        assertArrayEquals("Оплата заказа".getBytes(Charset.forName("IBM866")), terminal.requests.get(0).get(19));
        assertArrayEquals("Чек №5".getBytes(Charset.forName("windows-1251")), terminal.requests.get(0).get(20));
    }

    @Test
    public void failedHostRelayDeclines() throws Exception {
        bankHost.close();
        JSONObject response = call("invoke", tcpDevice(terminal.port()), sale()).json();
        assertEquals("05", value(response, 39));
    }

    @Test
    public void longMessagesTravelAsMultiplePacketsBothWays() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 40000; i++) big.append((char) (i % 256));
        JSONObject request = new JSONObject()
                .put("25", field("ASCII", "26"))
                .put("80", field("Binary", big.toString()))
                .put("81", field("Binary", big.toString()))
                .put("72", field("ASCII", "5000"));

        JSONObject response = call("invoke", tcpDevice(terminal.port()), request).json();

        assertEquals(80000, terminal.requests.get(0).get(80).length + terminal.requests.get(0).get(81).length);
        assertEquals(big.toString(), value(response, 81));
        String filler = value(response, 72);
        assertEquals(5000, filler.length());
        assertEquals(4875 % 251, filler.charAt(4875));
    }

    @Test
    public void framingOfThisSideReadsItsOwnPacketsAndEmptyFields() throws Exception {
        // A message of 137 packets from one plugin socket to another, each packet confirmed.
        byte[] message = new byte[140_000];
        for (int i = 0; i < message.length; i++) message[i] = (byte) (i % 253);
        try (ServerSocket server = new ServerSocket(0); java.net.Socket a = new java.net.Socket("127.0.0.1", server.getLocalPort());
             java.net.Socket b = server.accept()) {
            Socket sender = new Socket(a.getInputStream(), a.getOutputStream(), 2000, 2000);
            java.util.concurrent.FutureTask<Void> sent = new java.util.concurrent.FutureTask<>(() -> {
                sender.send(message);
                return null;
            });
            new Thread(sent).start();
            assertArrayEquals(message, new Socket(b.getInputStream(), b.getOutputStream(), 2000, 2000).read());
            sent.get(10, TimeUnit.SECONDS);
        }

        // A reply whose last field is empty keeps that field.
        Request reply = Request.fromJson(new JSONObject().put("90", field("ASCII", null)))
                .parse(new byte[] {39, 2, 0, '0', '0', 90, 0, 0});
        assertEquals("", value(reply.toJson(), 90));
    }

    @Test
    public void damagedPacketsAreResentAfterNak() throws Exception {
        terminal.corruptIncoming = 1;
        terminal.corruptOutgoing = 1;
        JSONObject request = new JSONObject().put("25", field("ASCII", "26")).put("39", field("ASCII", null));

        CordovaHost.Result result = call("invoke", tcpDevice(terminal.port()), request);

        assertEquals("00", value(result.json(), 39));
        assertEquals(1, terminal.naksSent);
        assertEquals(1, terminal.naksReceived);
    }

    @Test
    public void errorsCarryTheirCodesAndTimeoutsApplyToTheNextExchange() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int refusedPort = closed.getLocalPort();
        closed.close();
        CordovaHost.Result refused = call("invoke", tcpDevice(refusedPort), sale());
        assertFalse(refused.ok);
        assertEquals("RalteTecError", refused.json().getString("__object_type__"));
        assertEquals("smart-sale-acquiring-error.connection-failed", refused.json().getString("code"));

        terminal.silent = true;
        String device = tcpDevice(terminal.port());
        JSONObject defaults = call("getTimeouts", device).json();
        assertEquals(5000, defaults.getInt("timeout1"));
        assertEquals(45000, defaults.getInt("timeout2"));
        assertTrue(call("setTimeouts", device, 1000, 300).ok);
        assertEquals(300, call("getTimeouts", device).json().getInt("timeout2"));

        host = new CordovaHost(); // a fresh plugin has no cool-down from the refused call
        device = tcpDevice(terminal.port());
        call("setTimeouts", device, 1000, 300);
        long start = System.nanoTime();
        CordovaHost.Result silence = call("invoke", device, sale());
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 3000);
        assertEquals("smart-sale-acquiring-error.timeout", silence.json().getString("code"));
    }

    @Test
    public void bluetoothListsSerialPortDevicesAndRunsTheExchange() throws Exception {
        Field field = BthDevice.class.getDeclaredField("btAdapter");
        field.setAccessible(true);
        BluetoothAdapter adapter = (BluetoothAdapter) field.get(null);
        BluetoothDevice terminalDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(terminalDevice).setName("Terminal");
        shadowOf(terminalDevice).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SPP)});
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        BluetoothDevice unscanned = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"); // no service records cached
        shadowOf(adapter).setBondedDevices(Set.of(terminalDevice, headset, unscanned));

        shadowOf(adapter).setEnabled(false);
        CordovaHost.Result disabled = call("listPairedBtDevices");
        assertEquals("smart-sale-acquiring-error.bt-adapter-disabled", disabled.json().getString("code"));

        shadowOf(adapter).setEnabled(true);
        JSONObject paired = call("listPairedBtDevices").json();
        assertEquals(1, paired.length());
        assertEquals("00:11:22:33:44:55", paired.getJSONObject("Terminal").getString("mac"));

        String device = call("createBtDevice", "00:11:22:33:44:55").json().getString("deviceId");
        RfcommDeviceShadow.SOCKETS.clear();
        String invoke = host.exec("SmartSale", "invoke", device, sale());
        BluetoothSocket socket = RfcommDeviceShadow.SOCKETS.poll(10, TimeUnit.SECONDS);
        ShadowBluetoothSocket line = shadowOf(socket);
        InputStream fromApp = line.getOutputStreamSink();
        terminal.serve(fromApp, line.getInputStreamFeeder());

        JSONObject response = host.result(invoke).json();
        assertEquals("AUTH 1 1500", value(response, 13));
        assertEquals("Оплата заказа", value(response, 19));
    }
}
