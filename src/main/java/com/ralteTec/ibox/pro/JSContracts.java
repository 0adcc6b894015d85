/*
 * Defines the contract between the Cordova plugin and its JavaScript side. It holds the method
 * names and argument positions, and the error names, including a mapping from the SDK's
 * PaymentError values. It also builds the JSON payloads sent back to JavaScript: callback events
 * and results such as transactions, device lists, acquirer lists and auth info. Each payload class
 * extends JSONObject and fills itself in its constructor, so an instance can be passed straight on
 * as JSON. A JSONException inside a builder is logged and swallowed, which leaves a partly filled
 * object rather than failing the call. DeviceConfig is the exception: it parses JSON coming in and
 * lets its exception propagate.
 */
package com.ralteTec.ibox.pro;

import android.bluetooth.BluetoothDevice;

import com.ralteTec.common.Logger;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.PaymentResultContext;
import com.galvevik.sdk.entities.Account;
import com.galvevik.sdk.entities.Format;
import com.galvevik.sdk.entities.TransactionItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSContracts {
    private static final String LOG_TAG = "ibox-pro.js-contracts";
    /**
     * Shared by every nested builder for logging swallowed JSONExceptions. Any nested class
     * touching LOG triggers JSContracts initialisation first, so the static block below has
     * already run.
     */
    private static final Logger LOG;

    static
    {
        LOG = Logger.get(LOG_TAG);
    }

    /**
     * Values written to the "type" field of each callback object. JavaScript can tell the callback
     * kinds apart only by this field. These constants are private, but Java still lets the sibling
     * nested classes of JSContracts read them.
     */
    static class CallbackTypes {
        private static final String READER_EVENT = "readerEventCallback";
        private static final String SHOW_APPLICATION_SELECT_DIALOG =
                "showApplicationSelectDialogCallback";
        private static final String SHOW_PAYMENT_INPUT_TYPE_SELECT_DIALOG =
                "showPaymentInputTypeSelectDialogCallback";
    }

    /**
     * String codes reported to JavaScript on failure. Codes prefixed IBOX_PRO_ mirror SDK
     * PaymentError constants one to one through ResolveErrorName. Codes prefixed PLUGIN_ are not
     * produced by that mapping, except PLUGIN_ERROR.
     */
    public static class ErrorNames {
        public static final String IBOX_PRO_CONNECTION_ERROR = "IBOX_PRO_CONNECTION_ERROR";
        public static final String IBOX_PRO_SERVER_ERROR = "IBOX_PRO_SERVER_ERROR";
        public static final String IBOX_PRO_TRANSACTION_NULL_OR_EMPTY =
                "IBOX_PRO_TRANSACTION_NULL_OR_EMPTY";
        public static final String IBOX_PRO_TTK_FAILED = "IBOX_PRO_TTK_FAILED";
        public static final String IBOX_PRO_EXT_APP_FAILED = "IBOX_PRO_EXT_APP_FAILED";
        public static final String IBOX_PRO_BLOCKLISTED = "IBOX_PRO_BLOCKLISTED";
        public static final String IBOX_PRO_NO_SUCH_TRANSACTION = "IBOX_PRO_NO_SUCH_TRANSACTION";

        public static final String IBOX_PRO_INVALID_INPUT_TYPE = "IBOX_PRO_INVALID_INPUT_TYPE";
        public static final String IBOX_PRO_INVALID_AMOUNT = "IBOX_PRO_INVALID_AMOUNT";

        public static final String IBOX_PRO_EMV_ERROR = "IBOX_PRO_EMV_ERROR";
        public static final String IBOX_PRO_EMV_TERMINATED = "IBOX_PRO_EMV_TERMINATED";
        public static final String IBOX_PRO_EMV_DECLINED = "IBOX_PRO_EMV_DECLINED";
        public static final String IBOX_PRO_EMV_CANCEL = "IBOX_PRO_EMV_CANCEL";
        public static final String IBOX_PRO_EMV_CARD_ERROR = "IBOX_PRO_EMV_CARD_ERROR";
        public static final String IBOX_PRO_EMV_CARD_BLOCKED = "IBOX_PRO_EMV_CARD_BLOCKED";
        public static final String IBOX_PRO_EMV_DEVICE_ERROR = "IBOX_PRO_EMV_DEVICE_ERROR";
        public static final String IBOX_PRO_EMV_CARD_NOT_SUPPORTED =
                "IBOX_PRO_EMV_CARD_NOT_SUPPORTED";
        public static final String IBOX_PRO_EMV_ZERO_TRAN_EMV = "IBOX_PRO_EMV_ZERO_TRAN_EMV";
        public static final String IBOX_PRO_EMV_NOT_ALLOWED = "IBOX_PRO_EMV_NOT_ALLOWED";

        public static final String IBOX_PRO_NFC_NOT_ALLOWED = "IBOX_PRO_NFC_NOT_ALLOWED";
        public static final String IBOX_PRO_NFC_LIMIT_EXCEEDED = "IBOX_PRO_NFC_LIMIT_EXCEEDED";
        public static final String IBOX_PRO_SWIPE_NOT_ALLOWED = "IBOX_PRO_SWIPE_NOT_ALLOWED";
        public static final String IBOX_PRO_RESUBMIT_FAILED = "IBOX_PRO_RESUBMIT_FAILED";
        public static final String IBOX_PRO_DEFERRED_FAILED = "IBOX_PRO_DEFERRED_FAILED";
        public static final String IBOX_PRO_INTERNAL_ERROR = "IBOX_PRO_INTERNAL_ERROR";

        public static final String PLUGIN_ERROR = "PLUGIN_ERROR";
        public static final String PLUGIN_UNKNOWN_DIALOG_ID = "PLUGIN_UNKNOWN_DIALOG_ID";
        public static final String PLUGIN_ACQUIRER_NOT_SPECIFIED = "PLUGIN_ACQUIRER_NOT_SPECIFIED";
        public static final String PLUGIN_NOT_AUTHORIZED = "PLUGIN_NOT_AUTHORIZED";
        public static final String PLUGIN_TOO_MUCH_TRANSACTIONS =
                "PLUGIN_TOO_MUCH_TRANSACTIONS";
        public static final String PLUGIN_DEVICE_NOT_CONFIGURED = "PLUGIN_DEVICE_NOT_CONFIGURED";
        public static final String PLUGIN_PERMISSION_NOT_GRANTED =
                "PLUGIN_PERMISSION_NOT_GRANTED";
        public static final String PLUGIN_INVALID_CREDENTIALS = "PLUGIN_INVALID_CREDENTIALS";

        /**
         * Maps an SDK PaymentError to its string code by a plain switch. For example, EMV_DECLINED
         * yields "IBOX_PRO_EMV_DECLINED". Passing null throws NullPointerException, because Java
         * switches on an enum reference.
         */
        public static String ResolveErrorName(final PaymentController.PaymentError error) {
            switch (error) {
                case CONNECTION_ERROR:
                    return IBOX_PRO_CONNECTION_ERROR;
                case SERVER_ERROR:
                    return IBOX_PRO_SERVER_ERROR;
                case TRANSACTION_NULL_OR_EMPTY:
                    return IBOX_PRO_TRANSACTION_NULL_OR_EMPTY;
                case TTK_FAILED:
                    return IBOX_PRO_TTK_FAILED;
                case EXT_APP_FAILED:
                    return IBOX_PRO_EXT_APP_FAILED;
                case BLOCKLISTED:
                    return IBOX_PRO_BLOCKLISTED;
                case NO_SUCH_TRANSACTION:
                    return IBOX_PRO_NO_SUCH_TRANSACTION;
                case INVALID_INPUT_TYPE:
                    return IBOX_PRO_INVALID_INPUT_TYPE;
                case INVALID_AMOUNT:
                    return IBOX_PRO_INVALID_AMOUNT;
                case EMV_ERROR:
                    return IBOX_PRO_EMV_ERROR;
                case EMV_TERMINATED:
                    return IBOX_PRO_EMV_TERMINATED;
                case EMV_DECLINED:
                    return IBOX_PRO_EMV_DECLINED;
                case EMV_CANCEL:
                    return IBOX_PRO_EMV_CANCEL;
                case EMV_CARD_ERROR:
                    return IBOX_PRO_EMV_CARD_ERROR;
                case EMV_CARD_BLOCKED:
                    return IBOX_PRO_EMV_CARD_BLOCKED;
                case EMV_DEVICE_ERROR:
                    return IBOX_PRO_EMV_DEVICE_ERROR;
                case EMV_CARD_NOT_SUPPORTED:
                    return IBOX_PRO_EMV_CARD_NOT_SUPPORTED;
                case EMV_ZERO_TRAN_EMV:
                    return IBOX_PRO_EMV_ZERO_TRAN_EMV;
                case EMV_NOT_ALLOWED:
                    return IBOX_PRO_EMV_NOT_ALLOWED;
                case NFC_NOT_ALLOWED:
                    return IBOX_PRO_NFC_NOT_ALLOWED;
                case NFC_LIMIT_EXCEEDED:
                    return IBOX_PRO_NFC_LIMIT_EXCEEDED;
                case SWIPE_NOT_ALLOWED:
                    return IBOX_PRO_SWIPE_NOT_ALLOWED;
                case RESUBMIT_FAILED:
                    return IBOX_PRO_RESUBMIT_FAILED;
                case DEFERRED_FAILED:
                    return IBOX_PRO_DEFERRED_FAILED;
                case INTERNAL_ERROR:
                    return IBOX_PRO_INTERNAL_ERROR;
                // Any PaymentError constant without its own case, including ones an SDK update
                // might add, collapses to the generic PLUGIN_ERROR. To expose a new error
                // distinctly, a constant and a case must both be added.
                default:
                    return PLUGIN_ERROR;
            }
        }
    }

    /**
     * Names of the plugin actions, each paired with the positions of its arguments in the call's
     * argument list. Changing a NAME or an index here changes the contract with the JavaScript
     * side.
     */
    public static class Methods {
        public static class Auth {
            public final static String NAME = "auth";
            /**
             * Zero-based positions, so login is the first argument and password the second.
             */
            public final static int LOGIN_ARG_INDEX = 0;
            public final static int PASSWORD_ARG_INDEX = 1;
        }

        public static class Logout {
            public final static String NAME = "logout";
        }

        public static class ResolveInputTypeSelectDialog {
            public final static String NAME = "resolveInputTypeSelectDialog";
            public final static int DIALOG_ID_ARG_INDEX = 0;
            public final static int DIALOG_RESULT_ARG_INDEX = 1;
        }

        public static class ResolveSelectApplicationSelectDialog {
            public final static String NAME = "resolveSelectApplicationSelectDialog";
            public final static int DIALOG_ID_ARG_INDEX = 0;
            public final static int DIALOG_RESULT_ARG_INDEX = 1;
        }

        public static class ListenPluginCallbacks {
            public final static String NAME = "listenPluginCallbacks";
        }

        public static class Pay {
            public final static String NAME = "pay";
            /**
             * Both refund and pay actions put the sum at position 0. The second argument differs
             * per action: a transaction id for pay and refund by id, an RRN for refund by RRN.
             */
            public final static int SUM_ARG_INDEX = 0;
            public final static int TRANSACTION_ID_ARG_INDEX = 1;
        }

        public static class RefundByRRN {
            public final static String NAME = "refundByRRN";
            public final static int SUM_ARG_INDEX = 0;
            public final static int RRN_ARG_INDEX = 1;
        }

        public static class RefundByTransactionId {
            public final static String NAME = "refundByTransactionId";
            public final static int SUM_ARG_INDEX = 0;
            public final static int TRANSACTION_ID_ARG_INDEX = 1;
        }

        public static class ListAcquirers {
            public final static String NAME = "listAcquirers";
        }

        public static class SetAcquirer {
            public final static String NAME = "setAcquirer";
            public final static int ACQUIRER_CODE_ARG_INDEX = 0;
        }

        public static class ListDevices {
            public final static String NAME = "listDevices";
        }

        public static class ConfigureDevice {
            public final static String NAME = "configureDevice";
            public final static int DEVICE_ADDRESS_ARG_INDEX = 0;
            public final static int DEVICE_CONFIG_ARG_INDEX = 1;
        }
    }

    /**
     * Common root of every callback payload. It guarantees the "type" field is set first, so
     * subclasses only add their own fields.
     */
    static class CallbackBase
            extends JSONObject {
        private static final String TYPE_FIELD_KEY = "type";

        protected CallbackBase(String type) {
            // Key and value are non-null constants in practice. Even so, org.json declares the
            // checked exception, so it is caught and logged here.
            try {
                this.put(TYPE_FIELD_KEY, type);
            } catch (JSONException ex) {
                LOG.error("Build callback base json failed", ex);
            }
        }
    }

    /**
     * Payload that asks JavaScript to let the user choose a payment input type. The result has the
     * shape {type, dialogId, inputTypes:[{key,name}], selected}.
     */
    public static class ShowPaymentInputTypeSelectDialogCallback
            extends CallbackBase {
        private static final String INPUT_TYPES_FIELD_KEY = "inputTypes";
        private static final String SELECTED_FIELD_KEY = "selected";
        private static final String DIALOG_ID_FIELD_KEY = "dialogId";

        private static final String ENTRY_KEY_FIELD_KEY = "key";
        private static final String ENTRY_NAME_FIELD_KEY = "name";

        /**
         * Builds one list entry. The key is the item's position in the list and the name is the
         * enum constant's name(), not a localised label.
         */
        private static JSONObject Entry(
                final int key,
                final PaymentController.PaymentInputType item) throws JSONException {
            JSONObject res = new JSONObject();

            res.put(ENTRY_KEY_FIELD_KEY, key);
            res.put(ENTRY_NAME_FIELD_KEY, item.name());

            return res;
        }

        /**
         * items must be non-null, since items.size() is called outside the try. currentItemId is
         * written as given, without checking it against the list range. For example, two items A
         * and B with currentItemId 1 produce inputTypes [{key:0,name:"A"},{key:1,name:"B"}] and
         * selected 1.
         */
        public ShowPaymentInputTypeSelectDialogCallback(
                final String dialogID,
                final List<PaymentController.PaymentInputType> items,
                final int currentItemId) {
            super(CallbackTypes.SHOW_PAYMENT_INPUT_TYPE_SELECT_DIALOG);

            try {
                // dialogId is stored before the list is built. If building an entry fails, the
                // object still carries type and dialogId but no inputTypes or selected.
                this.put(DIALOG_ID_FIELD_KEY, dialogID);

                JSONArray jsonItems = new JSONArray();

                for (int i = 0; i < items.size(); i++) {
                    jsonItems.put(Entry(i, items.get(i)));
                }

                this.put(INPUT_TYPES_FIELD_KEY, jsonItems);
                this.put(SELECTED_FIELD_KEY, currentItemId);
            } catch (JSONException ex) {
                LOG.error("Build show input type select dialog callback json failed", ex);
            }
        }
    }

    /**
     * Payload that asks JavaScript to choose among application names, shaped as {type, dialogId,
     * applications:[{key,name}], selected}. It mirrors the input-type dialog, but the entries
     * carry the strings as given.
     */
    public static class ShowApplicationSelectDialogCallback
            extends CallbackBase {
        private static final String APPLICATIONS_LIST_FIELD_KEY = "applications";
        private static final String SELECTED_FIELD_KEY = "selected";
        private static final String DIALOG_ID_FIELD_KEY = "dialogId";

        private static final String ENTRY_KEY_FIELD_KEY = "key";
        private static final String ENTRY_NAME_FIELD_KEY = "name";

        private static JSONObject Entry(
                final int key,
                final String item) throws JSONException {
            JSONObject res = new JSONObject();

            res.put(ENTRY_KEY_FIELD_KEY, key);
            res.put(ENTRY_NAME_FIELD_KEY, item);

            return res;
        }

        public ShowApplicationSelectDialogCallback(
                final String dialogID,
                final List<String> items,
                final int currentItemId) {
            super(CallbackTypes.SHOW_APPLICATION_SELECT_DIALOG);

            try {
                // Unlike the input-type callback, the list is built before any field is put. A
                // failed entry therefore leaves only the "type" field set.
                JSONArray jsonItems = new JSONArray();

                for (int i = 0; i < items.size(); i++) {
                    jsonItems.put(Entry(i, items.get(i)));
                }

                this.put(DIALOG_ID_FIELD_KEY, dialogID);
                this.put(APPLICATIONS_LIST_FIELD_KEY, jsonItems);
                // selected is passed through unchecked. It may lie outside 0..items.size()-1, and
                // an empty list yields an empty applications array.
                this.put(SELECTED_FIELD_KEY, currentItemId);
            } catch (JSONException ex) {
                LOG.error("Build show application select dialog callback json failed", ex);
            }
        }
    }

    /**
     * Event names that can be sent in a ReaderEventCallback. They are plain strings, not SDK enum
     * names.
     */
    public static class ReaderEvents {
        public static final String INITIALIZING = "INITIALIZING";
        public static final String INITIALIZED = "INITIALIZED";
        public static final String INIT_FAILED = "INIT_FAILED";
        public static final String CONNECTED = "CONNECTED";
        public static final String DISCONNECTED = "DISCONNECTED";
        public static final String PROCESSING = "PROCESSING";
        public static final String WAITING_CARD = "WAITING_CARD";
        public static final String PIN_REQUESTED = "PIN_REQUESTED";
        public static final String PIN_ENTERED = "PIN_ENTERED";
        public static final String COMPLETED = "COMPLETED";
        public static final String FAILED = "FAILED";
    }

    /**
     * Payload of the form {type:"readerEventCallback", event}. The event string is written as
     * given, with no check against ReaderEvents.
     */
    public static class ReaderEventCallback
            extends CallbackBase {
        private static final String EVENT_FIELD_KEY = "event";

        public ReaderEventCallback(
                final String event) {
            super(CallbackTypes.READER_EVENT);
            try {
                this.put(EVENT_FIELD_KEY, event);
            } catch (JSONException ex) {
                LOG.error("Build event callback json failed", ex);
            }
        }
    }

    /**
     * Incoming device settings parsed from JavaScript. The object holds a single required flag.
     */
    public static class DeviceConfig {
        private static final String DEVICE_CONFIG_AUTO_NFC_FIELD_KEY = "autoNfc";

        public final boolean autoNfc;

        public DeviceConfig(final JSONObject config) throws JSONException {
            // getBoolean throws JSONException when "autoNfc" is missing or is not a boolean or a
            // "true"/"false" string. This constructor declares that exception instead of logging
            // it, so the caller gets the failure.
            this.autoNfc = config.getBoolean(DEVICE_CONFIG_AUTO_NFC_FIELD_KEY);
        }
    }

    /**
     * Result of listing readers, shaped as {bluetooth:[{name,address}], usb:[{name,address}]}. The
     * usb array always holds exactly one fixed entry, whatever Bluetooth devices are passed.
     */
    public static class DevicesList
            extends JSONObject {
        private static final String BLUETOOTH_DEVICES_FIELD_KEY = "bluetooth";
        private static final String USB_DEVICES_FIELD_KEY = "usb";

        private static final String DEVICE_NAME_FIELD_KEY = "name";
        private static final String DEVICE_ADDRESS_FIELD_KEY = "address";

        private static final String USB_DEVICE_NAME = "USB";

        /**
         * The address doubles as the display name when name is null or empty. For example, a
         * Bluetooth device with no name and address "00:11:22:33:44:55" gets that address as its
         * name too.
         */
        private static JSONObject DeviceInfo(final String name, final String address) {
            JSONObject res = new JSONObject();

            try {
                res.put(
                        DEVICE_NAME_FIELD_KEY,
                        (name == null || name.isEmpty()) ? address : name);
                res.put(DEVICE_ADDRESS_FIELD_KEY, address);
            } catch (JSONException ex) {
                LOG.error("Build device info json failed", ex);
            }

            return res;
        }

        /**
         * bluetoothDevices must be non-null. An empty list yields an empty bluetooth array, while
         * the USB entry is still present.
         */
        public DevicesList(final ArrayList<BluetoothDevice> bluetoothDevices) {
            JSONArray bluetooth = new JSONArray();
            // BluetoothDevice.getName() can return null, which is why DeviceInfo falls back to the
            // address.
            for (final BluetoothDevice device : bluetoothDevices) {
                bluetooth.put(DeviceInfo(device.getName(), device.getAddress()));
            }

            JSONArray usb = new JSONArray();
            // Configuring this address makes the controller reach the reader over USB.
            usb.put(DeviceInfo(USB_DEVICE_NAME, PaymentController.USB_READER_ADDRESS));

            try {
                this.put(BLUETOOTH_DEVICES_FIELD_KEY, bluetooth);
                this.put(USB_DEVICES_FIELD_KEY, usb);
            } catch (JSONException ex) {
                LOG.error("Build devices list json failed", ex);
            }
        }
    }

    /**
     * Successful payment result sent to JavaScript, holding card number, cardholder, RRN,
     * signature flag and a nested slipData object for a printed receipt.
     */
    public static class Transaction
            extends JSONObject {
        private static final String CARD_NUMBER_FIELD_KEY = "cardNumber";
        private static final String CARD_HOLDER_FIELD_KEY = "cardHolder";
        private static final String RRN_FIELD_KEY = "rrn";
        private static final String REQUIRES_SIGNATURE_FIELD_KEY = "requiresSignature";
        private static final String SLIP_DATA_FIELD_KEY = "slipData";

        /**
         * Reads every value from the SDK objects before writing anything. A missing transaction
         * item or card fails here with an exception, not through the logged JSONException path.
         */
        public Transaction(Account account, PaymentResultContext result) {
            TransactionItem transactionItem = result.getTransactionItem();
            final String cardHolder = transactionItem.getCardholderName();
            final String rrn = transactionItem.getRRN();
            final String cardNumber = transactionItem.getCard().getPanMasked();
            boolean requiresSignature = result.isRequiresSignature();

            SlipData slipData = new SlipData(account, transactionItem);

            try {
                // JSONObject.put with a null value removes the key instead of storing null. A
                // transaction without a cardholder name or RRN therefore simply lacks that field.
                this.put(CARD_NUMBER_FIELD_KEY, cardNumber);
                this.put(CARD_HOLDER_FIELD_KEY, cardHolder);
                this.put(RRN_FIELD_KEY, rrn);
                this.put(REQUIRES_SIGNATURE_FIELD_KEY, requiresSignature);
                this.put(SLIP_DATA_FIELD_KEY, slipData);
            } catch (JSONException ex) {
                LOG.error("Build transaction json failed", ex);
            }
        }

        /**
         * Receipt data with every value pre-formatted as text. Amounts and dates are rendered on
         * the device using the default locale.
         */
        private static final class SlipData
                extends JSONObject {
            private static final String DATE_FORMAT = "dd.MM.yy";
            private static final String TIME_FORMAT = "HH:mm";

            private static final String TITLE_FIELD_KEY = "title";
            private static final String DATE_STRING_FIELD_KEY = "dateString";
            private static final String TIME_STRING_FIELD_KEY = "timeString";
            private static final String INVOICE_FIELD_KEY = "invoice";
            private static final String OPERATION_FIELD_KEY = "operation";
            private static final String TERMINAL_NAME_FIELD_KEY = "terminalName";
            private static final String CARD_STRING_FIELD_KEY = "cardString";
            private static final String EVM_DATA_FIELD_KEY = "evmData";
            private static final String SUM_STRING_FIELD_KEY = "sumString";
            private static final String COMMISSION_STRING_FIELD_KEY = "commissionString";
            private static final String STATE_FIELD_KEY = "state";
            private static final String APPROVAL_CODE_FIELD_KEY = "approvalCode";

            /**
             * Builds a DecimalFormat from the transaction format's pattern and the locale's
             * symbols, then forces exactly two fraction digits with the separator always shown.
             * Extra digits are rounded with DecimalFormat's default HALF_EVEN mode. For example,
             * 12.5 in a locale whose decimal separator is a comma gives "12,50" for a simple "0"
             * pattern.
             */
            private static String getFormattedAmount(
                    final Double amount,
                    final Locale locale,
                    final Format format) {
                final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
                final DecimalFormat decimalFormat = new DecimalFormat(
                        format.getAmountFormat(),
                        decimalFormatSymbols);

                // These setters override whatever fraction settings the SDK pattern carries. A
                // pattern with no decimals still prints two, and one with three is cut to two.
                decimalFormat.setDecimalSeparatorAlwaysShown(true);
                decimalFormat.setMaximumFractionDigits(2);
                decimalFormat.setMinimumFractionDigits(2);

                return decimalFormat.format(amount);
            }

            public SlipData(final Account account, final TransactionItem transactionItem) {
                // Five header lines in fixed order: bank name, client name, legal name, phone and
                // web. The receipt side relies on this position order, not on keys.
                JSONArray title = new JSONArray();
                title.put(account.getBankName());
                title.put(account.getClientName());
                title.put(account.getClientLegalName());
                title.put(account.getClientPhone());
                title.put(account.getClientWeb());

                // The device's default locale is used both for the date and time strings and for
                // the amount symbols, so the same transaction can render differently on devices
                // with different settings.
                final Locale currentLocale = Locale.getDefault();

                // Two-digit day, month and year separated by dots, followed separately by a
                // 24-hour hour:minute time. Both are taken from the same transaction date.
                final String dateString = new SimpleDateFormat(
                        DATE_FORMAT,
                        currentLocale).format(transactionItem.getDate());
                final String timeString = new SimpleDateFormat(
                        TIME_FORMAT,
                        currentLocale).format(transactionItem.getDate());

                Format format = transactionItem.getFormat();

                // The IIN and the masked PAN joined by one space.
                final String cardString = String.format(
                        "%s %s",
                        transactionItem.getCard().getIin(),
                        transactionItem.getCard().getPanMasked());

                // The EMV tag map is copied into its own JSON object. If a put fails midway, the
                // entries copied so far are kept and the slip is still built.
                JSONObject evmData = new JSONObject();
                try {
                    // A null EMV map yields an empty object rather than a missing field.
                    if (transactionItem.getEMVData() != null) {
                        for (final Map.Entry<String, String> entry : transactionItem.getEMVData()
                                .entrySet()) {
                            evmData.put(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (JSONException ex) {
                    LOG.error("Build slip evm data json failed", ex);
                }

                try {
                    this.put(TITLE_FIELD_KEY, title);
                    this.put(DATE_STRING_FIELD_KEY, dateString);
                    this.put(TIME_STRING_FIELD_KEY, timeString);
                    this.put(INVOICE_FIELD_KEY, transactionItem.getInvoice());
                    this.put(OPERATION_FIELD_KEY, transactionItem.getOperation());
                    this.put(TERMINAL_NAME_FIELD_KEY, transactionItem.getTerminalName());
                    this.put(CARD_STRING_FIELD_KEY, cardString);
                    this.put(EVM_DATA_FIELD_KEY, evmData);
                    this.put(
                            SUM_STRING_FIELD_KEY,
                            getFormattedAmount(transactionItem.getAmount(), currentLocale, format));
                    // The commission is always formatted from 0.0, so it prints as zero with two
                    // decimals in the transaction's format.
                    this.put(
                            COMMISSION_STRING_FIELD_KEY,
                            getFormattedAmount(0.0, currentLocale, format));
                    // The state's display text from the SDK is used here, not a state code.
                    this.put(STATE_FIELD_KEY, transactionItem.getStateDisplay());
                    this.put(APPROVAL_CODE_FIELD_KEY, transactionItem.getApprovalCode());
                } catch (JSONException ex) {
                    LOG.error("Build slip data json failed", ex);
                }
            }
        }
    }

    /**
     * Payload returned after login. It carries only the account's client name, and the key is
     * removed if that name is null.
     */
    public static class AuthInfo
            extends JSONObject {
        private static final String CLIENT_NAME_FIELD_KEY = "clientName";

        public AuthInfo(final Account account) {
            try {
                this.put(CLIENT_NAME_FIELD_KEY, account.getClientName());
            } catch (JSONException ex) {
                LOG.error("Build auth info json failed", ex);
            }
        }
    }

    /**
     * Result of listing acquirers, shaped as {acquirers:[{name,code}]}. Map keys become codes and
     * map values become names, in the map's own iteration order.
     */
    public static class AcquirersList
            extends JSONObject {
        private static final String ACQUIRERS_FIELD_KEY = "acquirers";

        private static final String ACQUIRER_NAME_FIELD_KEY = "name";
        private static final String ACQUIRER_CODE_FIELD_KEY = "code";

        /**
         * The argument order is code then name, matching entry key then value at the call site.
         * Swapping them would silently swap the fields.
         */
        private static JSONObject AcquirerInfo(final String code, final String name)
                throws JSONException {
            JSONObject res = new JSONObject();

            res.put(ACQUIRER_NAME_FIELD_KEY, name);
            res.put(ACQUIRER_CODE_FIELD_KEY, code);

            return res;
        }

        public AcquirersList(final Map<String, String> acquirersList) {
            JSONArray obj = new JSONArray();

            try {
                // A null map is treated as empty, so JavaScript always receives an acquirers
                // array.
                if (acquirersList != null) {
                    for (final Map.Entry<String, String> entry : acquirersList.entrySet()) {
                        obj.put(AcquirerInfo(entry.getKey(), entry.getValue()));
                    }
                }

                this.put(ACQUIRERS_FIELD_KEY, obj);
            } catch (JSONException ex) {
                LOG.error("Build acquirers  list json failed", ex);
            }
        }
    }
}
