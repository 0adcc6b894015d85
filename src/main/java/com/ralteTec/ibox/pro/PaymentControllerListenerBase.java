/*
 * Turns payment SDK listener callbacks into log lines and reader-event names, which it forwards
 * through a PluginInstance so the JavaScript side can follow transaction and reader progress. The
 * status callbacks (start, finish, error, PIN and reader events) log first and then call
 * sendReaderEvent. The two selection callbacks block on the PluginInstance dialog methods and pass
 * the answer back to the SDK. Callbacks the plugin does not use are left empty or return false.
 * The logger is protected and is created under the tag given to the constructor.
 */
package com.ralteTec.ibox.pro;

import com.ralteTec.common.Logger;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.PaymentControllerListener;
import com.galvevik.sdk.PaymentResultContext;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class PaymentControllerListenerBase implements PaymentControllerListener {

    /**
     * Receives every forwarded event and answers both selection requests. It is set once in the
     * constructor.
     */
    private final PluginInstance _pluginInstance;
    protected final Logger _log;

    public PaymentControllerListenerBase(PluginInstance pluginInstance, String logTag) {

        _pluginInstance = pluginInstance;
        _log = Logger.get(logTag);
    }

    @Override
    public void onTransactionStarted(String tranId) {

        // A null id is allowed. It only drops the quoted id from the message.
        String msg = tranId != null
                ? String.format("Transaction '%s' started", tranId)
                : "Transaction started";

        _log.info(msg);

        _pluginInstance.sendReaderEvent(JSContracts.ReaderEvents.PROCESSING);
    }


    @Override
    public void onFinished(PaymentResultContext result) {

        String msg = String.format("Transaction '%s' completed", result.getTranId());
        _log.info(msg);

        _pluginInstance.sendReaderEvent(JSContracts.ReaderEvents.COMPLETED);
    }

    @Override
    public void onError(PaymentController.PaymentError paymentError, String response, int responseCode) {

        // The response text goes before the code in brackets. With no response this gives e.g.
        // "NAME (null[0])".
        String errDescription = String.format("%s (%s[%d])", paymentError.name(), response == null ? "null" : response, responseCode);
        _log.error("Transaction error", errDescription);

        _pluginInstance.sendReaderEvent(JSContracts.ReaderEvents.FAILED);
    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params) {

        String msg = params != null
                ? String.format("Reader event '%s': %s", event.name(), params)
                : String.format("Reader event '%s'", event.name());

        _log.info(msg);

        String resultEventName;
        // Only the events listed below are forwarded. Any other event is logged above, and the
        // default branch returns before sendReaderEvent.
        switch (event) {

            case CONNECTED:
                resultEventName = JSContracts.ReaderEvents.CONNECTED;
                break;

            case DISCONNECTED:
                resultEventName = JSContracts.ReaderEvents.DISCONNECTED;
                break;

            case START_INIT:
                resultEventName = JSContracts.ReaderEvents.INITIALIZING;
                break;

            case INIT_FAILED:
                resultEventName = JSContracts.ReaderEvents.INIT_FAILED;
                break;

            case INIT_SUCCESSFULLY:
                resultEventName = JSContracts.ReaderEvents.INITIALIZED;
                break;

            case WAITING_FOR_CARD:
                resultEventName = JSContracts.ReaderEvents.WAITING_CARD;
                break;

            // Contactless and chip starts both report the same PROCESSING event that
            // onTransactionStarted sends.
            case NFC_TRANSACTION_STARTED:
            case EMV_TRANSACTION_STARTED:
                resultEventName = JSContracts.ReaderEvents.PROCESSING;
                break;

            default:
                return;
        }

        _pluginInstance.sendReaderEvent(resultEventName);
    }

    @Override
    public int onSelectApplication(List<String> applicationsList) {

        _log.info("Select applications request");

        // Blocks until the JavaScript side resolves the dialog. As Plugin implements it, -1 comes
        // back when no listener is registered, the wait is interrupted or the chosen index is out
        // of range.
        return _pluginInstance.showApplicationSelectDialog(applicationsList);
    }

    @Override
    public boolean onBLCheck(String blPackageName, String blToken) {
        return false;
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String response, int responseCode) {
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
    public void onBarcodeScanned(String barcode) { }

    @Override
    public void onPinRequest() {

        _pluginInstance.sendReaderEvent(JSContracts.ReaderEvents.PIN_REQUESTED);
    }

    @Override
    public void onPinEntered() {

        _pluginInstance.sendReaderEvent(JSContracts.ReaderEvents.PIN_ENTERED);}

    @Override
    public void onReaderConfigUpdate(String config, Hashtable<String, Object> params) { }

    @Override
    public void onInjectFinished(boolean success) { }

    @Override
    public void onReaderConfigFinished(boolean success) { }

    @Override
    public void onAutoConfigFinished(boolean success, String config, boolean defaultConfig) { }

    @Override
    public void onBatteryState(double percent) { }

    @Override
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> availableList) {

        _log.info("Input type select request");

        // Waits for the dialog in the same way as application selection. Null comes back when no
        // listener is registered, the wait is interrupted or the index is out of range.
        return _pluginInstance.showInputTypeSelectDialog(availableList);
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount) {
        return false;
    }
}
