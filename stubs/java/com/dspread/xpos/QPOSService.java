/*
 * Stand-in for the QPOS card-reader SDK (the reader is a device that can't be had here): the
 * members the SDK's QPOS handlers call. It opens and closes over the requested mode (a Bluetooth
 * address the adapter has paired, a USB device, a UART path) and reports the connection. On a trade
 * it plays back the card the test presents with present(): a chip card goes through application
 * selection, PIN entry (on the reader's keypad, or on the D20's screen pad whose key layout
 * pinMapSync brings) and the online step with the card's TLV; a contactless card goes online with
 * its TLV; a swiped card gives its track data. The online response the handler sends back decides
 * the transaction result. A trade with no card presented ends as NO_RESPONSE; a PIN that is never
 * keyed ends with a TIMEOUT error.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QPOSService {
    public enum CommunicationMode { BLUETOOTH, USB_OTG_CDC_ACM, UART }

    public enum UsbOTGDriver { CDCACM }

    public enum DoTradeResult { ICC, NFC_ONLINE, MCR, BAD_SWIPE, NO_RESPONSE }

    public enum TransactionResult { APPROVED, DECLINED, CANCEL, CARD_REMOVED, TERMINATED }

    public enum Error { TIMEOUT, UNKNOWN }

    public interface QPOSServiceListener {
        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onRequestNoQposDetected();

        void onQposInfoResult(Hashtable<String, String> info);

        void onRequestWaitingUser();

        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestSelectEmvApp(ArrayList<String> applications);

        void onQposRequestPinResult(List<String> dataList, int offlinePinRetry);

        void onReturnGetPinInputResult(int num);

        void onRequestOnlineProcess(String tlv);

        void onRequestTransactionResult(TransactionResult result);

        void onError(Error error);
    }

    /** A card as the test presents it to the reader. */
    public static final class Card {
        public enum Kind { CHIP, CONTACTLESS, SWIPE }

        final Kind kind;
        final String pan, holder, expiry, pin;
        final String[] applications;
        final boolean cdcvm;

        /**
         * applications are "AID:label" pairs (a swiped card has none); pin is the PIN the customer
         * keys, or null; cdcvm marks a contactless payment verified on the customer's phone.
         */
        public Card(Kind kind, String pan, String holder, String expiry, String pin, boolean cdcvm, String... applications) {
            this.kind = kind;
            this.pan = pan;
            this.holder = holder;
            this.expiry = expiry;
            this.pin = pin;
            this.cdcvm = cdcvm;
            this.applications = applications;
        }
    }

    private static final Card NO_CARD = new Card(Card.Kind.SWIPE, "", "", "", null, false);
    private static final Card CANCELLED = new Card(Card.Kind.SWIPE, "", "", "", null, false);
    private static QPOSService instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "qpos-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final LinkedBlockingQueue<Card> cards = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> keyLayouts = new LinkedBlockingQueue<>();
    private volatile QPOSServiceListener listener;
    private volatile CommunicationMode mode;
    private volatile boolean connected;
    private volatile boolean d20Trade;
    private volatile boolean waitingForCard;
    private volatile String deviceAddress;
    private volatile String address = "";
    private Card card;
    private String amount = "0";
    private int currencyCode;
    private String application;
    private boolean pinEntered;

    private static synchronized QPOSService current() {
        if (instance == null) instance = new QPOSService();
        return instance;
    }

    /** One reader service per process, as the SDK gives it. */
    public static QPOSService getInstance(Context context, CommunicationMode mode) {
        QPOSService service = current();
        service.mode = mode;
        service.d20Trade = false;
        return service;
    }

    /** The test's side: the card the customer presents next; null presents none. */
    public static void present(Card card) {
        current().cards.add(card == null ? NO_CARD : card);
    }

    /** The test's side: whether a trade waits for a card now. */
    public static boolean waitsForCard() {
        return current().waitingForCard;
    }

    /** The test's side: the reader is unplugged or switched off. */
    public static void unplug() {
        QPOSService service = current();
        service.cards.add(CANCELLED);
        service.worker.execute(service::disconnect);
    }

    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
    }

    public void setD20Trade(boolean d20Trade) {
        this.d20Trade = d20Trade;
    }

    // Connection

    /** Connects when the Bluetooth adapter has the address among its paired devices. */
    public void connectBluetoothDevice(String address) {
        worker.execute(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean paired = false;
            if (adapter != null && adapter.isEnabled())
                for (BluetoothDevice device : adapter.getBondedDevices()) paired |= device.getAddress().equals(address);
            if (paired) connected(address);
            else listener.onRequestNoQposDetected();
        });
    }

    public void disconnectBT() {
        worker.execute(this::disconnect);
    }

    public void setUsbSerialDriver(UsbOTGDriver driver) {
    }

    public void openUsb(UsbDevice device) {
        worker.execute(() -> connected(device.getDeviceName()));
    }

    public void closeUsb() {
        worker.execute(this::disconnect);
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void openUart() {
        worker.execute(() -> {
            if (deviceAddress == null) listener.onRequestNoQposDetected();
            else connected(deviceAddress);
        });
    }

    public void closeUart() {
        worker.execute(this::disconnect);
    }

    private void connected(String address) {
        this.address = address;
        connected = true;
        listener.onRequestQposConnected();
    }

    private void disconnect() {
        if (!connected) return;
        connected = false;
        listener.onRequestQposDisconnected();
    }

    /** A Bluetooth or USB reader tells its serial number and battery level; the D20 neither. */
    public void getQposInfo() {
        worker.execute(() -> {
            Hashtable<String, String> info = new Hashtable<>();
            info.put("firmwareVersion", "5.2.1");
            info.put("hardwareVersion", mode.name());
            if (mode != CommunicationMode.UART) {
                info.put("serialNumber", "QP" + Integer.toHexString(address.hashCode() & 0xFFFFFF).toUpperCase());
                info.put("batteryPercentage", "87");
            }
            listener.onQposInfoResult(info);
        });
    }

    // Trade

    /** Waits for the card the test presents; the amount is in the currency's units. */
    public void doTrade(String amount, int currencyCode, int timeoutSeconds) {
        cards.clear();
        worker.execute(() -> {
            if (!connected) {
                listener.onError(Error.UNKNOWN);
                return;
            }
            this.amount = amount;
            this.currencyCode = currencyCode;
            pinEntered = false;
            listener.onRequestWaitingUser();
            Card presented;
            waitingForCard = true;
            try {
                presented = cards.poll(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            } finally {
                waitingForCard = false;
            }
            if (presented == CANCELLED) return;
            if (presented == null || presented == NO_CARD) {
                listener.onDoTradeResult(DoTradeResult.NO_RESPONSE, null);
                return;
            }
            card = presented;
            application = card.applications.length > 0 ? card.applications[0] : null;
            if (d20Trade && card.pin != null && card.kind != Card.Kind.SWIPE && !enterPinOnScreen()) return;
            Hashtable<String, String> data = new Hashtable<>();
            switch (card.kind) {
                case SWIPE:
                    data.put("maskedPAN", card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4));
                    data.put("track2", card.pan + "=" + card.expiry + "101");
                    listener.onDoTradeResult(DoTradeResult.MCR, data);
                    break;
                case CONTACTLESS:
                    data.put("tlv", tlv());
                    listener.onDoTradeResult(DoTradeResult.NFC_ONLINE, data);
                    break;
                default:
                    listener.onDoTradeResult(DoTradeResult.ICC, null);
            }
        });
    }

    /** Stops waiting for a card; the trade ends with no result. */
    public void cancelTrade() {
        cards.add(CANCELLED);
        keyLayouts.add("");
        worker.execute(cards::clear);
    }

    public void doEmvApp() {
        worker.execute(() -> {
            if (card.applications.length > 1) listener.onRequestSelectEmvApp(new ArrayList<>(Arrays.asList(card.applications)));
            else continueEmv();
        });
    }

    public void selectEmvApp(int index) {
        worker.execute(() -> {
            application = card.applications[index];
            continueEmv();
        });
    }

    public void cancelSelectEmvApp() {
        worker.execute(() -> listener.onRequestTransactionResult(TransactionResult.CANCEL));
    }

    /** The customer keys the PIN on the reader's keypad, then the card goes online. */
    private void continueEmv() {
        if (card.pin != null && !pinEntered) {
            listener.onQposRequestPinResult(new ArrayList<>(), 3);
            for (int i = 1; i <= card.pin.length(); i++) listener.onReturnGetPinInputResult(i);
            pinEntered = true;
        }
        listener.onRequestOnlineProcess(tlv());
    }

    /**
     * The D20 asks the app to draw its PIN pad and waits for the pad's key layout; the customer
     * then touches the PIN's keys, each found by its digit in the layout.
     */
    private boolean enterPinOnScreen() {
        keyLayouts.clear();
        listener.onQposRequestPinResult(new ArrayList<>(), 3);
        String layout;
        try {
            layout = keyLayouts.poll(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        if (layout == null || layout.isEmpty()) {
            if (layout == null) listener.onError(Error.TIMEOUT);
            return false;
        }
        for (int i = 0; i < card.pin.length(); i++) {
            if (!layout.contains(card.pin.charAt(i) + ":")) {
                listener.onReturnGetPinInputResult(-1);
                listener.onRequestTransactionResult(TransactionResult.CANCEL);
                return false;
            }
            listener.onReturnGetPinInputResult(i + 1);
            touch();
        }
        pinEntered = true;
        return true;
    }

    /** The time a customer takes to touch a key. */
    private static void touch() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The key layout of the D20's PIN pad, as "digit:left,top,right,bottom" entries. */
    public void pinMapSync(String keyLayout, int timeoutSeconds) {
        keyLayouts.add(keyLayout);
    }

    /** "8A023030" (response code "00") approves; any other response declines. */
    public void sendOnlineProcessResult(String response) {
        worker.execute(() -> listener.onRequestTransactionResult(
                response != null && response.toUpperCase().contains("8A023030") ? TransactionResult.APPROVED : TransactionResult.DECLINED));
    }

    // The card's data as BER-TLV hex.
    private String tlv() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String aid = application == null ? "" : application.split(":")[0];
        tag(out, "5A", bcd(card.pan + (card.pan.length() % 2 == 0 ? "" : "F")));
        tag(out, "5F20", card.holder.getBytes());
        tag(out, "5F24", bcd(card.expiry + "31"));
        tag(out, "57", bcd((card.pan + "D" + card.expiry + "101").length() % 2 == 0 ? card.pan + "D" + card.expiry + "101"
                : card.pan + "D" + card.expiry + "101F"));
        tag(out, "9F06", bcd(aid));
        tag(out, "50", application == null ? new byte[0] : application.split(":")[1].getBytes());
        tag(out, "9F02", bcd(String.format("%012d", new BigDecimal(amount).movePointRight(2).longValue())));
        tag(out, "5F2A", bcd(String.format("%04d", currencyCode)));
        tag(out, "9F26", bcd(String.format("%016X", (card.pan + amount).hashCode() & 0xFFFFFFFFL)));
        if (card.kind == Card.Kind.CONTACTLESS) {
            // Card transaction qualifiers: "consumer device CVM performed" is bit 8 of byte 2.
            String ctq = card.cdcvm ? "0080" : "0000";
            tag(out, "9F6C", bcd(ctq));
            tag(out, "9F69", bcd("0100000000" + ctq));
        }
        if (pinEntered) tag(out, "99", bcd(String.format("%016X", ("PIN" + card.pin).hashCode() & 0xFFFFFFFFL)));
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static void tag(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] t = bcd(tag);
        out.write(t, 0, t.length);
        if (value.length > 127) out.write(0x81);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] bcd(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
