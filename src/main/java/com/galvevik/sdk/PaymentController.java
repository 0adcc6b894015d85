package com.galvevik.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvevik.sdk.entities.APIAuthResult;
import com.galvevik.sdk.entities.APIGetHistoryResult;
import com.galvevik.sdk.entities.APIPaymentActionResult;
import com.galvevik.sdk.entities.TerminalConfig;
import com.galvevik.sdk.hardware.reader.ConfigUtils;
import com.galvevik.sdk.hardware.reader.IReaderHandler;
import com.galvevik.sdk.hardware.reader.ReaderInfo;
import com.galvevik.sdk.hardware.reader.ReaderListener;
import com.galvevik.sdk.hardware.reader.qpos.QPOSD20Handler;
import com.galvevik.sdk.hardware.reader.qpos.QPOSMiniHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The SDK's entry point: the session with the processing server (credentials, auth, history), the
 * card reader, and the operations run through them. An operation reads the card with the reader
 * when it needs one, submits it to the server and reports to the PaymentControllerListener.
 */
public class PaymentController {
    public static final boolean DEBUG = false;

    /** The reader address that selects a P17 reader on USB instead of Bluetooth. */
    public static final String USB_READER_ADDRESS = "usb_mode";

    // Response codes (tag 8A) the reader gets back from the online step.
    private static final String ONLINE_APPROVED = "8A023030";
    private static final String ONLINE_DECLINED = "8A023035";

    // Error codes the processing server answers with.
    private static final int SERVER_NO_SUCH_TRANSACTION = 3;
    private static final int SERVER_INVALID_AMOUNT = 4;

    private static final String STATE_SESSION = "com.galvevik.sdk.session";
    private static final String STATE_READER_TYPE = "com.galvevik.sdk.readerType";
    private static final String STATE_READER_ADDRESS = "com.galvevik.sdk.readerAddress";

    private static PaymentController instance;
    private static String clientProductCode;

    public enum ReaderType {
        P17("QPOS_MINI", true),
        D20("QPOS_D20", false);

        private final String type;
        private final boolean offline;

        ReaderType(String type, boolean offline) {
            this.type = type;
            this.offline = offline;
        }

        /** The reader type as the processing server names it. */
        public String getType() {
            return type;
        }

        /** Whether card data read by this reader may be kept for a later submit. */
        public boolean offlineSupported() {
            return offline;
        }
    }

    public enum PaymentInputType {
        NFC,
        CHIP,
        SWIPE
    }

    public enum PaymentMethod {
        CARD
    }

    public enum Currency {
        RUB(643, 2),
        USD(840, 2),
        EUR(978, 2),
        KZT(398, 2),
        BYN(933, 2),
        JPY(392, 0);

        private final int code;
        private final int e;

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        /** ISO 4217 numeric code. */
        public int getCode() {
            return code;
        }

        /** Digits after the decimal point. */
        public int getE() {
            return e;
        }

        /** The amount cut to the currency's digits, as the reader shows it and the server takes it. */
        BigDecimal scale(double amount) {
            return BigDecimal.valueOf(amount).setScale(e, RoundingMode.DOWN);
        }

        /** The currency with the ISO numeric code, e.g. "643"; null for an unknown code. */
        public static Currency getCurrencyByCode(String code) {
            for (Currency currency : values())
                if (code != null && code.trim().equals(Integer.toString(currency.code))) return currency;
            return null;
        }
    }

    public enum ReverseAction {
        CANCEL,
        RETURN
    }

    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_FAILED,
        INIT_SUCCESSFULLY,
        WAITING_FOR_CARD,
        NFC_TRANSACTION_STARTED,
        EMV_TRANSACTION_STARTED,
        PAYMENT_CANCELED,
        CARD_TIMEOUT,
        PIN_TIMEOUT
    }

    public enum PaymentError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        TRANSACTION_NULL_OR_EMPTY,
        TTK_FAILED,
        EXT_APP_FAILED,
        BLOCKLISTED,
        NO_SUCH_TRANSACTION,
        INVALID_INPUT_TYPE,
        INVALID_AMOUNT,
        EMV_ERROR,
        EMV_TERMINATED,
        EMV_DECLINED,
        EMV_CANCEL,
        EMV_CARD_ERROR,
        EMV_CARD_BLOCKED,
        EMV_DEVICE_ERROR,
        EMV_CARD_NOT_SUPPORTED,
        EMV_ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED,
        NFC_NOT_ALLOWED,
        NFC_LIMIT_EXCEEDED,
        SWIPE_NOT_ALLOWED,
        RESUBMIT_FAILED,
        DEFERRED_FAILED,
        INTERNAL_ERROR
    }

    /** Card input methods as bit flags. */
    public enum CardInputMethod {
        NFC(1),
        CHIP(2),
        SWIPE(4);

        private final int flag;

        CardInputMethod(int flag) {
            this.flag = flag;
        }

        public int flag() {
            return flag;
        }

        public static int All() {
            int all = 0;
            for (CardInputMethod method : values()) all |= method.flag;
            return all;
        }
    }

    private final SessionData sessionData = new SessionData();
    private final ReaderEvents readerEvents = new ReaderEvents();
    private ReaderType readerType;
    private String readerAddress;
    private IReaderHandler reader;
    private ReaderInfo readerInfo;
    private volatile PaymentControllerListener listener;
    private volatile boolean enabled;
    private volatile AbstractOperation operation;
    private volatile APIPaymentActionResult approvedOnline;
    /** The input methods the running read accepts: contactless, chip, swipe. */
    private volatile boolean[] accepted = {true, true, true};
    private boolean singleStepEMV;
    private boolean repeatOnError;
    private Context context;

    private PaymentController() {
    }

    public static synchronized PaymentController getInstance() {
        if (instance == null) instance = new PaymentController();
        return instance;
    }

    public static void setClientProductCode(String code) {
        clientProductCode = code;
    }

    static String getClientProductCode() {
        return clientProductCode;
    }

    // Session

    /** A login of the form "user:instance" also names the account's instance. */
    public void setCredentials(String login, String password) {
        sessionData.setEmail(login);
        sessionData.setPassword(password);
        sessionData.setAuthResult(null);
    }

    /** The processing server's base URL, e.g. "https://host:port". */
    public void setProcessingHost(String host) {
        sessionData.setProcessing(host, false);
    }

    /**
     * Null when the server can't be reached. A valid result starts the session and brings the
     * terminal configuration's contactless limits.
     */
    public APIAuthResult auth(Context context) {
        this.context = context.getApplicationContext();
        APIAuthResult result = APIClient.auth(context, sessionData);
        sessionData.setAuthResult(result != null && result.isValid() ? result : null);
        if (sessionData.getAuthResult() != null) {
            TerminalConfig config = APIClient.terminalConfig(context, sessionData);
            try {
                if (config != null) ConfigUtils.setCDCVMLimits(context, config.getJSON());
            } catch (Exception e) {
                // a configuration without limits keeps the stored ones
                e.printStackTrace();
            }
        }
        return result;
    }

    /** Null when the server can't be reached. */
    public APIGetHistoryResult getTransactionByExtID(Context context, String extId) {
        return APIClient.History.find(context, sessionData, "ExtID", extId);
    }

    /** Null when the server can't be reached. */
    public APIGetHistoryResult getTransactionByRRN(Context context, String rrn) {
        return APIClient.History.find(context, sessionData, "RRN", rrn);
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
        this.singleStepEMV = singleStepEMV;
    }

    public void setRepeatOnError(boolean repeatOnError) {
        this.repeatOnError = repeatOnError;
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        this.listener = listener;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putSerializable(STATE_SESSION, new SessionData().assignFrom(sessionData));
        state.putString(STATE_READER_TYPE, readerType == null ? null : readerType.name());
        state.putString(STATE_READER_ADDRESS, readerAddress);
    }

    /** Restores what onSaveInstanceState kept; an empty state changes nothing. */
    public void onCreate(Context context, Bundle state) {
        if (state == null) return;
        SessionData saved = (SessionData) state.getSerializable(STATE_SESSION);
        if (saved != null) sessionData.assignFrom(saved);
        String type = state.getString(STATE_READER_TYPE);
        if (type != null) setReaderType(context, ReaderType.valueOf(type), state.getString(STATE_READER_ADDRESS));
    }

    // Reader

    /** Paired Bluetooth devices; none when Bluetooth is off or missing. */
    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return new ArrayList<>();
        return new ArrayList<>(adapter.getBondedDevices());
    }

    /**
     * P17 is reached over Bluetooth at the address, or over USB for USB_READER_ADDRESS; D20 over
     * its built-in port. A null type removes the reader.
     */
    public void setReaderType(Context context, ReaderType type, String address) {
        if (reader != null) reader.stop();
        reader = null;
        readerType = type;
        readerAddress = address;
        if (type == ReaderType.P17)
            reader = new QPOSMiniHandler(context.getApplicationContext(), address, readerEvents, USB_READER_ADDRESS.equals(address));
        else if (type == ReaderType.D20)
            reader = new QPOSD20Handler(context.getApplicationContext(), readerEvents);
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    /** "NOTUP" (Boolean): the reader takes any accepted card by itself instead of asking for the input type. */
    public void setCustomReaderParams(Hashtable<String, Object> params) throws PaymentControllerException {
        requireReader().setParams(params);
    }

    public void initPaymentSession() throws PaymentControllerException {
        requireReader();
        operation = null;
        approvedOnline = null;
    }

    /** Connects the reader; its connection and initialisation arrive as reader events. */
    public void enable() throws PaymentControllerException {
        IReaderHandler handler = requireReader();
        enabled = true;
        if (context != null) {
            Context app = context;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    LocationManager.getInstance().start(app);
                } catch (SecurityException e) {
                    // no location permission: operations go without a location
                    e.printStackTrace();
                }
            });
        }
        handler.start();
    }

    public void disable() {
        enabled = false;
        operation = null;
        if (reader != null) reader.stop();
        new Handler(Looper.getMainLooper()).post(() -> LocationManager.getInstance().stop());
    }

    private IReaderHandler requireReader() throws PaymentControllerException {
        if (reader == null) throw new PaymentControllerException("Reader not configured");
        return reader;
    }

    // Operations

    public void startPayment(Context context, PaymentContext paymentContext) {
        run(context, OperationFactory.getOperation(sessionData, paymentContext));
    }

    public void reversePayment(Context context, ReversePaymentContext reverseContext) {
        run(context, OperationFactory.getOperation(sessionData, reverseContext));
    }

    /** Reads a card and links it to the account; a deferred attach keeps the read data in the context. */
    public void attachCard(Context context, AttachCardContext attachCardContext) {
        run(context, OperationFactory.getOperation(sessionData, attachCardContext));
    }

    public void activateGiftCard(Context context, GiftCardActivationContext activationContext) {
        run(context, OperationFactory.getOperation(sessionData, activationContext));
    }

    public void startBalanceInquiry(Context context, Currency currency, String acquirerCode) {
        run(context, OperationFactory.getOperation(sessionData,
                new BalanceInquiryContext().setCurrency(currency).setAcquirerCode(acquirerCode)));
    }

    private void run(Context context, AbstractOperation op) {
        this.context = context.getApplicationContext();
        operation = op;
        approvedOnline = null;
        if (op instanceof ScheduleOperation && !((ScheduleOperation) op).isPrepared() && !confirmSchedule((ScheduleOperation) op))
            return;
        if (!op.requireReader()) {
            submit(op, false);
            return;
        }
        if (reader == null) {
            fail(PaymentError.EMV_DEVICE_ERROR, "Reader not configured", 0);
            return;
        }
        Currency currency = op.getCurrency();
        BigDecimal amount = currency.scale(op.getAmount());
        boolean nfc = op.acceptNFC(), emv = op.acceptEMV(), swipe = op.acceptSwipe();
        if (!reader.isNoTup()) {
            List<PaymentInputType> types = new ArrayList<>();
            if (nfc) types.add(PaymentInputType.NFC);
            if (emv) types.add(PaymentInputType.CHIP);
            if (swipe) types.add(PaymentInputType.SWIPE);
            PaymentControllerListener l = listener;
            PaymentInputType chosen = l == null ? null : l.onSelectInputType(types);
            if (chosen == null) {
                event(ReaderEvent.PAYMENT_CANCELED);
                return;
            }
            if (!types.contains(chosen)) {
                fail(PaymentError.INVALID_INPUT_TYPE, "Input type " + chosen + " not accepted", 0);
                return;
            }
            nfc = chosen == PaymentInputType.NFC;
            emv = chosen == PaymentInputType.CHIP;
            swipe = chosen == PaymentInputType.SWIPE;
        }
        accepted = new boolean[] {nfc, emv, swipe};
        reader.setTransaction(amount, currency.getCode(), currency.getE(), op.getChipTransactionType());
        reader.requestInsertCard();
    }

    /** Gets the schedule's payments from the server and asks the listener to confirm them. */
    private boolean confirmSchedule(ScheduleOperation op) {
        APIClient.APIScheduleStepResult steps = op.requestSteps(context);
        PaymentControllerListener l = listener;
        if (steps == null || !steps.isValid()) {
            PaymentError error = steps == null ? PaymentError.CONNECTION_ERROR : PaymentError.SERVER_ERROR;
            String message = steps == null ? "Processing server unreachable" : steps.getErrorMessage();
            int code = steps == null ? 0 : steps.getErrorCode();
            if (l != null) l.onScheduleCreationFailed(error, message, code);
            fail(error, message, code);
            return false;
        }
        if (l == null || !l.onConfirmSchedule(steps.getSteps(), steps.getTotalAmount())) {
            fail(PaymentError.EMV_CANCEL, "Schedule not confirmed", 0);
            return false;
        }
        op.setStepsConfirmed(true);
        return true;
    }

    /**
     * Submits the operation and reports its outcome; true when the server approved it. After a
     * chip's online step the outcome waits for the reader's completion unless EMV is single-step.
     */
    private boolean submit(AbstractOperation op, boolean online) {
        APIPaymentActionResult result = op.submit(context);
        if (operation != op) return false;
        if (result == null && op.isDeferred()) {
            finish(op, null);
            return true;
        }
        if (result == null) {
            fail(PaymentError.CONNECTION_ERROR, "Processing server unreachable", 0);
            return false;
        }
        if (!result.isValid()) {
            fail(serverError(result), result.getErrorMessage(), result.getErrorCode());
            return false;
        }
        started(result);
        if (online && !singleStepEMV) approvedOnline = result;
        else finish(op, result);
        return true;
    }

    private static PaymentError serverError(APIPaymentActionResult result) {
        if (result.getTransaction() != null) return PaymentError.EMV_DECLINED;
        switch (result.getErrorCode()) {
            case SERVER_NO_SUCH_TRANSACTION:
                return PaymentError.NO_SUCH_TRANSACTION;
            case SERVER_INVALID_AMOUNT:
                return PaymentError.INVALID_AMOUNT;
            default:
                return PaymentError.SERVER_ERROR;
        }
    }

    private void started(APIPaymentActionResult result) {
        PaymentControllerListener l = listener;
        if (l != null) l.onTransactionStarted(result.getTransaction() == null ? null : result.getTransaction().getID());
    }

    private void finish(AbstractOperation op, APIPaymentActionResult result) {
        if (operation != op) return;
        operation = null;
        approvedOnline = null;
        PaymentControllerListener l = listener;
        if (l != null)
            l.onFinished(new PaymentResultContext(result == null ? null : result.getTransaction(),
                    result != null && result.isRequiresSignature()));
    }

    private void fail(PaymentError error, String message, int code) {
        boolean reading = operation != null;
        operation = null;
        approvedOnline = null;
        if (reading && reader != null) reader.cancel();
        PaymentControllerListener l = listener;
        if (l != null) l.onError(error, message, code);
    }

    private void event(ReaderEvent event) {
        PaymentControllerListener l = listener;
        if (l != null) l.onReaderEvent(event, null);
    }

    /** Reads the card again after a failed read when the controller repeats on errors. */
    private boolean retry(AbstractOperation op) {
        if (!repeatOnError || op == null) return false;
        op.prepareRetry();
        reader.requestInsertCard();
        return true;
    }

    private static PaymentError emvError(ReaderListener.TransactionResult result) {
        switch (result) {
            case BLOCKLISTED:
                return PaymentError.BLOCKLISTED;
            case NFC_LIMIT_EXCEEDED:
                return PaymentError.NFC_LIMIT_EXCEEDED;
            case NFC_NOT_SUPPORTED:
                return PaymentError.NFC_NOT_ALLOWED;
            case EMV_NOT_ALLOWED:
                return PaymentError.EMV_NOT_ALLOWED;
            case TERMINATED:
                return PaymentError.EMV_TERMINATED;
            case DECLINED:
                return PaymentError.EMV_DECLINED;
            case CANCEL:
                return PaymentError.EMV_CANCEL;
            case CARD_BLOCKED:
            case APPLICATION_BLOCKED:
                return PaymentError.EMV_CARD_BLOCKED;
            case DEVICE_ERROR:
                return PaymentError.EMV_DEVICE_ERROR;
            case CARD_NOT_SUPPORTED:
            case NO_EMV_APPS:
                return PaymentError.EMV_CARD_NOT_SUPPORTED;
            case ZERO_TRAN_EMV:
                return PaymentError.EMV_ZERO_TRAN_EMV;
            case NOT_ICC:
            case INVALID_ICC_DATA:
            case MISSING_MANDATORY_DATA:
            case CAPK_FAIL:
            case SELECT_APP_FAIL:
            case ICC_CARD_REMOVED:
                return PaymentError.EMV_CARD_ERROR;
            default:
                return PaymentError.EMV_ERROR;
        }
    }

    /** The reader's reports, turned into the operation's steps and the listener's events. */
    private class ReaderEvents implements ReaderListener {
        @Override
        public void onConnectionChanged(boolean inserted) {
            if (inserted) event(PaymentController.ReaderEvent.CONNECTED);
            else if (enabled) {
                operation = null;
                event(PaymentController.ReaderEvent.DISCONNECTED);
            }
        }

        @Override
        public void onStartInit() {
            event(PaymentController.ReaderEvent.START_INIT);
        }

        @Override
        public void onStopInit(boolean success, ReaderInfo info) {
            readerInfo = info;
            event(success ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED);
        }

        @Override
        public void onWaitingForCard() {
            event(PaymentController.ReaderEvent.WAITING_FOR_CARD);
        }

        @Override
        public void onWaitingForCardCanceled() {
            operation = null;
            event(PaymentController.ReaderEvent.PAYMENT_CANCELED);
        }

        @Override
        public void onEMVInserted() {
            AbstractOperation op = operation;
            if (op == null) return;
            if (!accepted[1]) {
                fail(PaymentError.EMV_NOT_ALLOWED, "Chip not accepted", 0);
                return;
            }
            op.setInputType(PaymentInputType.CHIP);
            event(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
        }

        @Override
        public void onNFCDetected() {
            AbstractOperation op = operation;
            if (op == null) return;
            if (!accepted[0]) {
                fail(PaymentError.NFC_NOT_ALLOWED, "Contactless not accepted", 0);
                return;
            }
            op.setInputType(PaymentInputType.NFC);
            event(PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED);
        }

        @Override
        public void onCardSwiped(String trackData) {
            AbstractOperation op = operation;
            if (op == null) return;
            if (!accepted[2]) {
                fail(PaymentError.SWIPE_NOT_ALLOWED, "Swipe not accepted", 0);
                return;
            }
            op.setInputType(PaymentInputType.SWIPE);
            op.setReaderData(readerType, readerInfo, trackData);
            submit(op, false);
        }

        @Override
        public String onProcessOnline(String requestKey) {
            AbstractOperation op = operation;
            if (op == null) return ONLINE_DECLINED;
            op.setReaderData(readerType, readerInfo, requestKey);
            return submit(op, true) ? ONLINE_APPROVED : ONLINE_DECLINED;
        }

        @Override
        public void onEMVFinished(TransactionResult result, String resultStr) {
            AbstractOperation op = operation;
            if (op == null) return;
            if (result == TransactionResult.APPROVED && approvedOnline != null) {
                finish(op, approvedOnline);
                return;
            }
            if (result == TransactionResult.APPROVED) return;
            if (approvedOnline == null && result == TransactionResult.ICC_CARD_REMOVED && retry(op)) return;
            fail(emvError(result), resultStr, result.getValue());
        }

        @Override
        public void onEvent(ReaderListener.ReaderEvent event) {
            switch (event) {
                case CARD_TIMEOUT:
                    operation = null;
                    PaymentController.this.event(PaymentController.ReaderEvent.CARD_TIMEOUT);
                    break;
                case BAD_SWIPE:
                    if (!retry(operation)) fail(PaymentError.EMV_CARD_ERROR, "Bad swipe", 0);
                    break;
                default:
                    // the reader keeps waiting for the card
            }
        }

        @Override
        public void onPinRequest() {
            PaymentControllerListener l = listener;
            if (l != null) l.onPinRequest();
        }

        @Override
        public void onPinEntered(String encryptedPin) {
            PaymentControllerListener l = listener;
            if (l != null) l.onPinEntered();
        }

        @Override
        public void onPinPadPressed(PinPadKeyCode keyCode) {
            if (keyCode == PinPadKeyCode.KEY_CANCEL) fail(PaymentError.EMV_CANCEL, "PIN entry cancelled", 0);
        }

        @Override
        public void onPinTimeout() {
            operation = null;
            event(PaymentController.ReaderEvent.PIN_TIMEOUT);
        }

        @Override
        public int onSelectApplication(List<String> availableAids) {
            PaymentControllerListener l = listener;
            return l == null ? -1 : l.onSelectApplication(availableAids);
        }

        @Override
        public void onError() {
            if (operation != null) fail(PaymentError.EMV_DEVICE_ERROR, "Reader error", 0);
        }

        @Override
        public void onBatteryStatus(int percent) {
            PaymentControllerListener l = listener;
            if (l != null) l.onBatteryState(percent);
        }

        @Override
        public boolean onBLCheck(String blName, String blVersion) {
            PaymentControllerListener l = listener;
            return l != null && l.onBLCheck(blName, blVersion);
        }

        @Override
        public void onScanned(String data) {
            PaymentControllerListener l = listener;
            if (l != null) l.onBarcodeScanned(data);
        }

        @Override
        public void onHashPanReceived(String requestKey, String hashPan) {
            AbstractOperation op = operation;
            if (op != null) op.setHashPan(hashPan);
        }

        @Override
        public void onPanReceived(String encryptedPan) {
        }

        @Override
        public void onReaderConfigFinished(boolean success, String msg) {
            PaymentControllerListener l = listener;
            if (l != null) l.onReaderConfigFinished(success);
        }

        @Override
        public void onAutoConfigFinished(String id, boolean success) {
            PaymentControllerListener l = listener;
            if (l != null) l.onAutoConfigFinished(success, id, false);
        }

        @Override
        public void onAutoConfigError() {
            PaymentControllerListener l = listener;
            if (l != null) l.onAutoConfigFinished(false, null, false);
        }

        @Override
        public void onReturnGetRsaPkResult(boolean success, String msg) {
        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean success) {
            PaymentControllerListener l = listener;
            if (l != null) l.onInjectFinished(success);
        }
    }
}
