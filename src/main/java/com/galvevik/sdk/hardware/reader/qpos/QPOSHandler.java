/*
 * Bridges a QPOS card reader to the ReaderListener. start connects over Bluetooth to btAddress;
 * the connect callback marks the reader connected and asks for its info, and the info result ends
 * initialisation. setTransaction stores the amount, currency and decimals that requestInsertCard
 * and the contactless limit check read later, so it has to come before requestInsertCard. Trade
 * results go to the listener by card kind: chip cards enter the reader's EMV flow, and both chip
 * and contactless paths end in processOnline, which parses the TLV, reports any PIN block and
 * passes the listener's online answer back to the reader. setListener calls into pos, so the
 * service must be assigned before it runs.
 */
package com.galvevik.sdk.hardware.reader.qpos;

import android.content.Context;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.ConfigUtils;
import com.galvevik.sdk.hardware.reader.IReaderHandler;
import com.galvevik.sdk.hardware.reader.ReaderInfo;
import com.galvevik.sdk.hardware.reader.ReaderListener;
import com.galvevik.sdk.hardware.reader.Utils;
import com.galvevik.sdk.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A QPOS reader: connects it, reads its info, and turns the reader SDK's callbacks into the
 * ReaderListener's steps. Chip and contactless cards go online through the listener with the
 * card's TLV; a contactless card without cardholder verification on the consumer device is refused
 * above the terminal configuration's limit.
 */
abstract class QPOSHandler implements IReaderHandler, QPOSService.QPOSServiceListener {
    /**
     * Seconds that doTrade lets the reader wait for a card.
     */
    private static final int TRADE_TIMEOUT_SECONDS = 30;
    /**
     * processOnline keys parsed tags by the upper-case hex of the tag number, so tag 0x99 is found
     * under "99".
     */
    private static final String PIN_BLOCK_TAG = "99";

    /**
     * These fields are package-private and are not set in this class; every reader call goes
     * through pos, and connect() dials btAddress.
     */
    Context mContext;
    QPOSService pos;
    ReaderListener readerListener;
    String btAddress;

    /**
     * running follows start and stop, while connected changes only in the SDK's connect and
     * disconnect callbacks.
     */
    private volatile boolean running;
    private volatile boolean connected;
    private volatile boolean noTup;
    /**
     * Starts at zero, so requestInsertCard called before any setTransaction sends the amount "0";
     * decimals is read only by the contactless limit check.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private int currencyCode;
    private int decimals;

    protected abstract QPOSService getService(Context context);

    protected void connect() {
        pos.connectBluetoothDevice(btAddress);
    }

    protected void disconnect() {
        pos.disconnectBT();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * toPlainString sends the amount in currency units without exponent notation: new
     * BigDecimal("1E+2") goes out as "100" and 150.50 as "150.50".
     */
    public void requestInsertCard() {
        pos.doTrade(amount.toPlainString(), currencyCode, TRADE_TIMEOUT_SECONDS);
    }

    protected void setNoTup(boolean state) {
        noTup = state;
    }

    /** D-series readers are mains powered and have their own screen. */
    protected boolean isDSeries() {
        return false;
    }

    boolean isRunning() {
        return running;
    }

    Context getContext() {
        return mContext;
    }

    public void setListener(ReaderListener listener) {
        readerListener = listener;
        pos.initListener(this);
    }

    // IReaderHandler

    @Override
    public void start() {
        // running is raised before connecting; connected stays false until onRequestQposConnected
        // arrives.
        running = true;
        connect();
    }

    @Override
    public void stop() {
        running = false;
        // The trade is cancelled before the disconnect, so a pending card wait is ended as well.
        pos.cancelTrade();
        disconnect();
    }

    @Override
    public void setTransaction(BigDecimal amount, int currencyCode, int decimals, TransactionType type) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.decimals = decimals;
    }

    @Override
    public void cancel() {
        pos.cancelTrade();
    }

    @Override
    public boolean isNoTup() {
        return noTup;
    }

    @Override
    public void setParams(Map<String, Object> params) {
        // Only a Boolean changes the mode; a missing key or a value such as the string "true"
        // leaves it as it was.
        Object notUp = params.get("NOTUP");
        if (notUp instanceof Boolean) setNoTup((Boolean) notUp);
    }

    // Reader SDK callbacks

    @Override
    public void onRequestQposConnected() {
        // Order seen by the listener: connected, then initialisation started; getQposInfo later
        // ends initialisation in onQposInfoResult.
        connected = true;
        readerListener.onConnectionChanged(true);
        readerListener.onStartInit();
        pos.getQposInfo();
    }

    @Override
    public void onRequestQposDisconnected() {
        connected = false;
        readerListener.onConnectionChanged(false);
    }

    @Override
    public void onRequestNoQposDetected() {
        // With no reader found, the listener still gets the start and stop of initialisation, here
        // as a failure with null info.
        readerListener.onStartInit();
        readerListener.onStopInit(false, null);
    }

    /** A reader that reports no serial number gets the default one for its type. */
    @Override
    public void onQposInfoResult(Hashtable<String, String> info) {
        ReaderInfo readerInfo = new ReaderInfo();
        if (info.containsKey("firmwareVersion")) readerInfo.setFirmwareVersion(info.get("firmwareVersion"));
        if (info.containsKey("hardwareVersion")) readerInfo.setHardwareVersion(info.get("hardwareVersion"));
        if (info.containsKey("bootloaderVersion")) readerInfo.setBootloaderVersion(info.get("bootloaderVersion"));
        // A missing or empty serial falls back to the default for the controller's current reader
        // type.
        String serial = info.get("serialNumber");
        readerInfo.setSerialNumber(serial != null && !serial.isEmpty() ? serial
                : ReaderInfo.DefaultSerialNumber(mContext, PaymentController.getInstance().getReaderType()));
        // The percentage must be a plain integer string; a value Integer.parseInt rejects throws
        // before onStopInit is reached.
        if (!isDSeries() && info.containsKey("batteryPercentage"))
            readerListener.onBatteryStatus(Integer.parseInt(info.get("batteryPercentage")));
        readerListener.onStopInit(true, readerInfo);
    }

    @Override
    public void onRequestWaitingUser() {
        readerListener.onWaitingForCard();
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        // Results without a case below produce no listener call.
        switch (result) {
            // doEmvApp hands the chip to the reader's EMV flow; its requests come back through the
            // callbacks further down.
            case ICC:
                readerListener.onEMVInserted();
                pos.doEmvApp();
                break;
            // A contactless card arrives with its TLV under "tlv" and goes online at once, with
            // the limit check.
            case NFC_ONLINE:
                readerListener.onNFCDetected();
                processOnline(decodeData.get("tlv"), true);
                break;
            // A swipe passes only track 2 and has no online step here.
            case MCR:
                readerListener.onCardSwiped(decodeData.get("track2"));
                break;
            case BAD_SWIPE:
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
                break;
            case NO_RESPONSE:
                readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                break;
        }
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> applications) {
        // The listener returns an index; anything outside 0 to size-1 cancels selection, so with
        // two applications a return of 2 or -1 cancels.
        int selected = readerListener.onSelectApplication(applications);
        if (selected >= 0 && selected < applications.size()) pos.selectEmvApp(selected);
        else pos.cancelSelectEmvApp();
    }

    /** PIN entry on the reader's own keypad. */
    @Override
    public void onQposRequestPinResult(List<String> dataList, int offlinePinRetry) {
        // The listener only learns that PIN entry has begun; the digits stay on the reader.
        readerListener.onPinRequest();
    }

    @Override
    public void onReturnGetPinInputResult(int num) {
        // Any non-negative count is reported as KEY_NUM, for example 3, and a negative one as
        // KEY_CANCEL; the digit itself is never passed on.
        readerListener.onPinPadPressed(num >= 0 ? ReaderListener.PinPadKeyCode.KEY_NUM : ReaderListener.PinPadKeyCode.KEY_CANCEL);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        // The chip path goes online without the contactless limit check.
        processOnline(tlv, false);
    }

    /**
     * Tags are keyed by upper-case hex, so 0x9F02 becomes "9F02"; a tag seen twice keeps its last
     * value, and bad hex throws from Utils.hexStringToByteArray.
     */
    private void processOnline(String tlv, boolean contactless) {
        HashMap<String, String> tags = new HashMap<>();
        for (BerTLVTag tag : BerTLVTag.Parse(Utils.hexStringToByteArray(tlv)).getAll())
            tags.put(Integer.toHexString(tag.getTag()).toUpperCase(), tag.getHex());
        // The PIN block is reported before the limit check, so a refused contactless card can
        // still yield onPinEntered.
        if (tags.containsKey(PIN_BLOCK_TAG)) readerListener.onPinEntered(tags.get(PIN_BLOCK_TAG));
        // When ConfigUtils reports the amount over the limit, the trade is cancelled and finished
        // as NFC_LIMIT_EXCEEDED, and no online request reaches the listener.
        if (contactless && ConfigUtils.checkCDCVMOverLimit(mContext, tags, amount.doubleValue(), decimals)) {
            pos.cancelTrade();
            readerListener.onEMVFinished(ReaderListener.TransactionResult.NFC_LIMIT_EXCEEDED,
                    "Contactless amount over the limit without cardholder verification");
            return;
        }
        // The listener's reply to the raw TLV is sent back to the reader as the online result.
        pos.sendOnlineProcessResult(readerListener.onProcessOnline(tlv));
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        // Every SDK result without its own case maps to TERMINATED; the SDK's own name goes along
        // as the message, so APPROVED is sent with "APPROVED".
        ReaderListener.TransactionResult mapped;
        switch (result) {
            case APPROVED:
                mapped = ReaderListener.TransactionResult.APPROVED;
                break;
            case DECLINED:
                mapped = ReaderListener.TransactionResult.DECLINED;
                break;
            case CANCEL:
                mapped = ReaderListener.TransactionResult.CANCEL;
                break;
            case CARD_REMOVED:
                mapped = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
                break;
            default:
                mapped = ReaderListener.TransactionResult.TERMINATED;
        }
        readerListener.onEMVFinished(mapped, result.name());
    }

    /** The reader reports a timeout only while it waits for the PIN. */
    @Override
    public void onError(QPOSService.Error error) {
        // Other errors reach the listener with no detail.
        if (error == QPOSService.Error.TIMEOUT) readerListener.onPinTimeout();
        else readerListener.onError();
    }
}
