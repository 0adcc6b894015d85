/*
 * Exposes login, reader setup, card payments and refunds to a Cordova JavaScript layer: execute
 * reads each call's arguments and routes it to a private handler that drives one shared SDK
 * PaymentController. Session state lives in fields (the authenticated account, the chosen acquirer
 * code and the auto-NFC flag). Pay and both refund paths check the account, then the reader type,
 * then the acquirer before handing work to P17Listener.Invoke. JavaScript registers long-lived
 * callback contexts with ListenPluginCallbacks, and reader events and selection dialogs are pushed
 * to all of them. A dialog request stores a latch-backed entry under a random id and blocks until
 * a matching resolve call arrives; without registered listeners it returns its default at once.
 */
package com.ralteTec.ibox.pro;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;

import com.ralteTec.common.AsyncResult;
import com.ralteTec.common.RalteTecPlugin;
import com.galvevik.sdk.PaymentContext;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.ReversePaymentContext;
import com.galvevik.sdk.entities.APIAuthResult;
import com.galvevik.sdk.entities.APIGetHistoryResult;
import com.galvevik.sdk.entities.Account;
import com.galvevik.sdk.entities.TransactionItem;
import com.ralteTec.ibox.pro.JSContracts.ErrorNames;
import com.ralteTec.ibox.pro.JSContracts.Methods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin extends RalteTecPlugin implements PluginInstance {

    private static final String LOG_TAG = "ibox-pro.plugin";



    /**
     * Passed to the SDK as the client product code in pluginInitialize.
     */
    private static final String CLIENT_PRODUCT_CODE = "RalteTecCordovaPlugin";
    /**
     * A single controller shared by every handler. It is static, so it is not tied to one Plugin
     * object.
     */
    private static final PaymentController Controller = PaymentController.getInstance();


    /**
     * Builds the runtime permission list checked before device listing, payment and refunds. Phone
     * state and both location permissions are always included; the three Bluetooth permissions are
     * added only on Android 12 (VERSION_CODES.S, API 31) and above.
     */
    private static String[] GetPermissions() {

        final List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        return permissionsList.toArray(new String[0]);
    }



    /**
     * Contexts registered by ListenPluginCallbacks. As a set, it keeps one entry when the same
     * context is added twice, and nothing here removes entries.
     */
    private final HashSet<CallbackContext> _pluginCallbackContexts = new HashSet<>();
    /**
     * Pending application dialogs keyed by random UUID. An entry exists only while
     * showApplicationSelectDialog is waiting on it.
     */
    private final Map<String, ApplicationSelectDialogEntry> _appSelectDialogs = new HashMap<>();
    /**
     * Pending input-type dialogs, kept under the same rules as _appSelectDialogs.
     */
    private final Map<String, PaymentInputTypeSelectDialogEntry> _paymentInputTypeSelectDialogs = new HashMap<>();


    /**
     * Non-null only after a successful auth. ensureAuthorized tests it, and the code after that
     * check dereferences it.
     */
    private Account _account = null;
    /**
     * Set by setAcquirer, or by ensureAcquirerConfigured when the account has exactly one card
     * acquirer. Logout does not reset it.
     */
    private String _acquirerCode = null;
    /**
     * Copied from the device config in configureDevice and passed to every P17Listener.Invoke
     * call.
     */
    private boolean _p17AutoNfc = false;

    public Plugin() {
        super(LOG_TAG);
    }

    @Override
    protected void pluginInitialize() {

        super.pluginInitialize();

        // Applies the SDK settings when the plugin starts. The processing host comes from Cordova
        // preferences and is null when that preference is absent.
        PaymentController.getInstance().setSingleStepEMV(true);
        PaymentController.getInstance().setRepeatOnError(false);
        PaymentController.setClientProductCode(CLIENT_PRODUCT_CODE);
        PaymentController.getInstance().setProcessingHost(preferences.getString("IboxProProcessingHost", null));
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {

        // Passes the restored Bundle to the controller's onCreate; onSaveInstanceState below fills
        // such a Bundle.
        Controller.onCreate(cordova.getContext(), state);
    }

    public Bundle onSaveInstanceState() {

        Bundle state = new Bundle();
        Controller.onSaveInstanceState(state);
        return state;
    }

    /**
     * Cordova entry point. It reads positional arguments from jsArgs, then runs the handler
     * through the inherited execute overload with PLUGIN_ERROR as the error name. Returning false
     * tells Cordova the action was not handled: that happens for unknown methods and when argument
     * reading throws, each after a failure is sent on callbackContext.
     */
    public boolean execute(String methodName, final JSONArray jsArgs, final CallbackContext callbackContext) {

        _log.info(String.format("Method '%s' started", methodName));
        try {

            switch (methodName) {

                case Methods.ListenPluginCallbacks.NAME:

                    // No result is sent here; the context is kept so later sendPluginCallback
                    // calls can push events through it.
                    _pluginCallbackContexts.add(callbackContext);
                    return true;

                case Methods.Auth.NAME: {

                    final String login = jsArgs.getString(Methods.Auth.LOGIN_ARG_INDEX);
                    final String password = jsArgs.getString(Methods.Auth.PASSWORD_ARG_INDEX);

                    return execute(methodName, callbackContext, x -> auth(login, password, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.Logout.NAME:

                    return execute(methodName, callbackContext, x -> logout(callbackContext), ErrorNames.PLUGIN_ERROR);

                case Methods.ListDevices.NAME:

                    // When the permission check fails, the handler is skipped but true is still
                    // returned to Cordova.
                    if (!checkPermissions(methodName, jsArgs, callbackContext)) return true;

                    return execute(methodName, callbackContext, x -> listDevices(callbackContext), ErrorNames.PLUGIN_ERROR);

                case Methods.ConfigureDevice.NAME: {

                    final String address = jsArgs.getString(Methods.ConfigureDevice.DEVICE_ADDRESS_ARG_INDEX);
                    // getJSONObject throws if the argument is not an object, and that lands in the
                    // catch below before any handler runs.
                    final JSContracts.DeviceConfig config = new JSContracts.DeviceConfig(jsArgs.getJSONObject(Methods.ConfigureDevice.DEVICE_CONFIG_ARG_INDEX));

                    return execute(methodName, callbackContext, x -> configureDevice(address, config, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.ListAcquirers.NAME:

                    return execute(methodName, callbackContext, x -> listAcquirers(callbackContext), ErrorNames.PLUGIN_ERROR);

                case Methods.SetAcquirer.NAME: {

                    final String acquirerCode = jsArgs.getString(Methods.SetAcquirer.ACQUIRER_CODE_ARG_INDEX);

                    return execute(methodName, callbackContext, x -> setAcquirer(acquirerCode, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.Pay.NAME: {

                    if (!checkPermissions(methodName, jsArgs, callbackContext)) return true;

                    final double sum = jsArgs.getDouble(Methods.Pay.SUM_ARG_INDEX);
                    final String externalId = jsArgs.getString(Methods.Pay.TRANSACTION_ID_ARG_INDEX);

                    return execute(methodName, callbackContext, x -> pay(sum, externalId, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.RefundByTransactionId.NAME: {

                    if (!checkPermissions(methodName, jsArgs, callbackContext)) return true;

                    final double sum = jsArgs.getDouble(Methods.RefundByTransactionId.SUM_ARG_INDEX);
                    final String externalId = jsArgs.getString(Methods.RefundByTransactionId.TRANSACTION_ID_ARG_INDEX);

                    return execute(methodName, callbackContext, x -> refundByExtId(externalId, sum, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.RefundByRRN.NAME: {

                    if (!checkPermissions(methodName, jsArgs, callbackContext)) return true;

                    final double sum = jsArgs.getDouble(Methods.RefundByRRN.SUM_ARG_INDEX);
                    final String rrn = jsArgs.getString(Methods.RefundByRRN.RRN_ARG_INDEX);

                    return execute(methodName, callbackContext, x -> refundByRRN(rrn, sum, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.ResolveSelectApplicationSelectDialog.NAME: {

                    final String dialogId = jsArgs.getString(Methods.ResolveSelectApplicationSelectDialog.DIALOG_ID_ARG_INDEX);
                    final int selected = jsArgs.getInt(Methods.ResolveSelectApplicationSelectDialog.DIALOG_RESULT_ARG_INDEX);
                    return execute(methodName, callbackContext, x -> resolveSelectApplicationDialog(dialogId, selected, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                case Methods.ResolveInputTypeSelectDialog.NAME: {

                    final String dialogId = jsArgs.getString(Methods.ResolveInputTypeSelectDialog.DIALOG_ID_ARG_INDEX);
                    final int selected = jsArgs.getInt(Methods.ResolveInputTypeSelectDialog.DIALOG_RESULT_ARG_INDEX);
                    return execute(methodName, callbackContext, x -> resolveSelectInputTypeDialog(dialogId, selected, callbackContext), ErrorNames.PLUGIN_ERROR);
                }

                default:
                    AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_ERROR, String.format("Unknown method '%s'", methodName));
                    return false;
            }
        }
        catch (Exception ex) {

            // Reached e.g. when a jsArgs getter throws for a missing index or wrong type. The
            // error goes to the caller and false is returned below.
            _log.error("Execute failed", ex);
            AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_ERROR, ex);
        }

        return false;
    }

    /**
     * Called from the listener's onSelectApplication. It publishes the list under a fresh dialog
     * id and blocks the calling thread until resolveSelectApplicationDialog releases the entry,
     * then returns the chosen index. It returns -1 when no listener is registered, the wait is
     * interrupted or the index is out of range.
     */
    public int showApplicationSelectDialog(List<String> applications) {

        String dialogId = UUID.randomUUID().toString();

        try {

            final ApplicationSelectDialogEntry entry = new ApplicationSelectDialogEntry(applications);
            // Registered before the callback goes out, so a resolve that arrives immediately still
            // finds the entry.
            _appSelectDialogs.put(dialogId, entry);

            final JSContracts.ShowApplicationSelectDialogCallback callback = new JSContracts.ShowApplicationSelectDialogCallback(dialogId, applications, 0);

            if (sendPluginCallback(callback)) {

                // There is no timeout: only a resolve for this id or an interrupt ends the wait.
                return entry.await();
            }

            _log.warn("Callback listeners not found. Resolving dialog with default value");
            return ApplicationSelectDialogEntry.DEFAULT_RESULT;
        }
        catch (InterruptedException ex) {

            _log.error("Waiting application select dialog failed", ex);
            return ApplicationSelectDialogEntry.DEFAULT_RESULT;
        }
        finally {

            // Runs on every path, so a resolve sent after the wait has ended gets
            // PLUGIN_UNKNOWN_DIALOG_ID.
            _appSelectDialogs.remove(dialogId);
        }
    }

    /**
     * Follows the same protocol as showApplicationSelectDialog, but the answer is the input type
     * at the chosen index, with null as the default.
     */
    public PaymentController.PaymentInputType showInputTypeSelectDialog(List<PaymentController.PaymentInputType> allowedInputTypes) {

        String dialogId = UUID.randomUUID().toString();

        try {

            final PaymentInputTypeSelectDialogEntry entry = new PaymentInputTypeSelectDialogEntry(allowedInputTypes);
            _paymentInputTypeSelectDialogs.put(dialogId, entry);

            final JSContracts.ShowPaymentInputTypeSelectDialogCallback callback = new JSContracts.ShowPaymentInputTypeSelectDialogCallback(dialogId, allowedInputTypes, 0);
            if (sendPluginCallback(callback)) {

                return entry.await();
            }

            _log.warn("Callback listeners not found. Resolving dialog with default value");
            return PaymentInputTypeSelectDialogEntry.DEFAULT_RESULT;
        }
        catch (InterruptedException ex) {

            _log.error("Waiting payment method select dialog failed", ex);
            return PaymentInputTypeSelectDialogEntry.DEFAULT_RESULT;
        }
        finally {

            _paymentInputTypeSelectDialogs.remove(dialogId);
        }
    }

    /**
     * Wraps the event name in a callback object and sends it to all listeners. If none are
     * registered, the event is silently dropped.
     */
    public void sendReaderEvent(String eventName) {

        final JSContracts.ReaderEventCallback callback = new JSContracts.ReaderEventCallback(eventName);
        sendPluginCallback(callback);
    }

    /**
     * Delegates to the inherited check with the permission list for this Android version and the
     * error name to report.
     */
    private boolean checkPermissions(String methodName, JSONArray jsMethodArgs, final CallbackContext callbackContext) {

        return super.checkPermissions(methodName, jsMethodArgs, callbackContext, GetPermissions(), ErrorNames.PLUGIN_PERMISSION_NOT_GRANTED);
    }

    private void auth(String login, String password, final CallbackContext callbackContext) throws Exception {

        // Cleared first so that a failed or throwing auth leaves the plugin unauthorized.
        _account = null;

        Controller.setCredentials(login, password);

        final APIAuthResult authResult = Controller.auth(cordova.getContext());

        // A null result counts as a connection failure, separate from the rejected-credentials
        // case below.
        if (authResult == null) {

            _log.warn("Auth failed: connection error");
            AsyncResult.Failed(callbackContext, ErrorNames.IBOX_PRO_CONNECTION_ERROR);
            return;
        }

        if (!authResult.isValid()) {

            _log.warn("Auth failed: invalid credentials");
            AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_INVALID_CREDENTIALS);
            return;
        }

        _account = authResult.getAccount();

        _log.warn("Auth success");
        AsyncResult.Success(callbackContext, new JSContracts.AuthInfo(_account));
    }

    private void logout(CallbackContext callbackContext) throws Exception {

        _account = null;

        // Credentials and the reader setting are reset with nulls; _acquirerCode and _p17AutoNfc
        // keep their values.
        Controller.setCredentials(null, null);
        Controller.setReaderType(cordova.getContext(), null, null);

        AsyncResult.Success(callbackContext);
    }

    private void listDevices(final CallbackContext callbackContext) {

        // No auth check runs here; only the permission check in execute comes before this.
        final ArrayList<BluetoothDevice> devices = Controller.getBluetoothDevices(cordova.getContext());

        final JSContracts.DevicesList currentList = new JSContracts.DevicesList(devices);

        _log.info("List devices success");

        AsyncResult.Success(callbackContext, currentList);
    }

    private void configureDevice(String address, JSContracts.DeviceConfig config, final CallbackContext callbackContext)  throws Exception {

        // The reader type is always P17. Only the address comes from the caller, and autoNfc is
        // the only config value kept.
        Controller.setReaderType(cordova.getContext(), PaymentController.ReaderType.P17, address);
        _p17AutoNfc = config.autoNfc;

        _log.info(String.format("Reader P17 configured with address '%s'", address));

        AsyncResult.Success(callbackContext);
    }

    private void listAcquirers(final CallbackContext callbackContext) {

        if (!ensureAuthorized(callbackContext)) return;

        // Only card acquirers are listed. The map may be null when the account has none for CARD,
        // and it is passed on unchanged.
        final Map<String, String> typeAcquirers = _account.getAcquirersByMethods().get(PaymentController.PaymentMethod.CARD);

        final JSContracts.AcquirersList acquirersList = new JSContracts.AcquirersList(typeAcquirers);

        _log.info("List acquirers success");

        AsyncResult.Success(callbackContext, acquirersList);
    }

    private void setAcquirer(String acquirerCode, CallbackContext callbackContext) {

        // Stored with no validation or auth check, and ensureAcquirerConfigured accepts it as
        // given.
        _acquirerCode = acquirerCode;

        _log.info("Set acquirer success");
        AsyncResult.Success(callbackContext);
    }

    private void pay(double sum, String externalId, CallbackContext callbackContext) throws Exception {

        // The guard order matters: ensureAcquirerConfigured reads _account, so authorization must
        // be checked first. Each guard sends its own failure and ends the call.
        if (!ensureAuthorized(callbackContext)) return;
        if (!ensureReaderConfigured(callbackContext)) return;
        if (!ensureAcquirerConfigured(callbackContext)) return;

        // The currency always comes from the account's currency code, not from the caller.
        final PaymentController.Currency currency = PaymentController.Currency.getCurrencyByCode(_account.getCurrencyCode());
        final PaymentContext context = new PaymentContext();

        context.setMethod(PaymentController.PaymentMethod.CARD);
        context.setAmount(sum);
        context.setCurrency(currency);
        context.setExtID(externalId);

        // The code can still be null here when the account has no card acquirers, because
        // ensureAcquirerConfigured lets that case pass.
        if (_acquirerCode != null) context.setAcquirerCode(_acquirerCode);

        // %f prints six decimals in the default locale, e.g. 12.5 becomes 12.500000, or 12,500000
        // where a comma is the separator.
        _log.info(String.format(Locale.getDefault(), "Running payment. Method: %s, sum: %f, currency: %s, externalId: %s",
                context.getMethod().name(),
                context.getAmount(),
                context.getCurrency().name(),
                context.getExtID()));

        // The start call is wrapped in a lambda and handed to P17Listener.Invoke with the account,
        // the auto-NFC flag and the callback. This method sends no result itself.
        P17Listener.Invoke(this, _account, ()-> Controller.startPayment(cordova.getContext(), context), _p17AutoNfc, callbackContext);
    }

    private void refundByExtId(String externalId, double sum, CallbackContext callbackContext) throws Exception {

        if (!ensureAuthorized(callbackContext)) return;
        if (!ensureReaderConfigured(callbackContext)) return;
        if (!ensureAcquirerConfigured(callbackContext)) return;

        // Looks up the transaction by the external id that pay stores with setExtID. A null result
        // means the request did not complete.
        final APIGetHistoryResult baseTransactionResult = Controller.getTransactionByExtID(cordova.getContext(), externalId);

        if (baseTransactionResult == null) {

            _log.warn("RefundByExtId: connection error");
            AsyncResult.Failed(callbackContext, ErrorNames.IBOX_PRO_CONNECTION_ERROR);
            return;
        }

        final ArrayList<TransactionItem> transactions = baseTransactionResult.getTransactions();

        // Both zero matches and several matches fail; only a unique match is refunded.
        if (!ensureSingleTransaction(transactions, callbackContext)) return;

        refundTransaction(transactions.get(0), sum, callbackContext);
    }

    private void refundByRRN(String rrn, double sum, CallbackContext callbackContext) throws Exception {

        if (!ensureAuthorized(callbackContext)) return;
        if (!ensureReaderConfigured(callbackContext)) return;
        if (!ensureAcquirerConfigured(callbackContext)) return;

        final APIGetHistoryResult baseTransactionResult = Controller.getTransactionByRRN(cordova.getContext(), rrn);

        if (baseTransactionResult == null) {

            _log.warn("RefundByRRN: connection error");
            AsyncResult.Failed(callbackContext, ErrorNames.IBOX_PRO_CONNECTION_ERROR);
            return;
        }

        final ArrayList<TransactionItem> transactions = baseTransactionResult.getTransactions();

        if (!ensureSingleTransaction(transactions, callbackContext)) return;

        refundTransaction(transactions.get(0), sum, callbackContext);
    }

    /**
     * Shared by both refund paths. A transaction that can still be cancelled is cancelled,
     * otherwise a return is made, and the requested sum is set in both cases.
     */
    private void refundTransaction(TransactionItem baseTransaction, double sum, CallbackContext callbackContext) throws Exception {

        // Taken from the original transaction. It falls back to the account currency when the id
        // is not a Currency constant name.
        final PaymentController.Currency currency = resolveTransactionCurrency(baseTransaction);
        final PaymentController.ReverseAction action = baseTransaction.canCancel()
                ? PaymentController.ReverseAction.CANCEL
                : PaymentController.ReverseAction.RETURN;

        final ReversePaymentContext refundContext = new ReversePaymentContext();
        refundContext.setTransactionID(baseTransaction.getID());
        refundContext.setAction(action);
        refundContext.setReturnAmount(sum);
        refundContext.setCurrency(currency);

        _log.info(String.format(Locale.getDefault(),
                "Refund payment. TransactionId: %s, action: %s, sum: %f, currency: %s",
                refundContext.getTransactionID(),
                refundContext.getAction().name(),
                refundContext.getReturnAmount(),
                refundContext.getCurrency().name()));

        P17Listener.Invoke(this, _account, ()-> Controller.reversePayment(cordova.getContext(), refundContext), _p17AutoNfc, callbackContext);
    }

    /**
     * Returns false only when no context is registered, and the dialog methods fall back to their
     * defaults in that case.
     */
    private boolean sendPluginCallback(JSONObject data) {

        if (_pluginCallbackContexts.isEmpty()) return false;

        for (CallbackContext pluginCallbackContext : _pluginCallbackContexts) {

            final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            // Keep-callback leaves each context open, so later events can reuse it.
            pluginResult.setKeepCallback(true);

            pluginCallbackContext.sendPluginResult(pluginResult);
        }

        return true;
    }

    private boolean ensureAuthorized(CallbackContext callbackContext) {

        if (_account != null) return true;

        _log.warn("Plugin not authorized");

        AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_NOT_AUTHORIZED);
        return false;
    }

    private boolean ensureReaderConfigured(CallbackContext callbackContext) {

        final PaymentController.ReaderType readerType = Controller.getReaderType();

        if (readerType != null) return true;

        _log.warn("Device not configured");

        AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_DEVICE_NOT_CONFIGURED);
        return false;
    }

    /**
     * Returns true when a code is already set, when the account has no card acquirers (the code
     * then stays null), or when exactly one exists. With two or more, it fails with
     * PLUGIN_ACQUIRER_NOT_SPECIFIED.
     */
    private boolean ensureAcquirerConfigured(CallbackContext callbackContext) {

        if (_acquirerCode != null) return true;

        final Map<String, String> acquirers = _account.getAcquirersByMethods().get(PaymentController.PaymentMethod.CARD);

        if (acquirers == null || acquirers.isEmpty()) {

            _log.warn("Acquirers for CARD payment item not found");
            return true;
        }

        final int acquirersCount = acquirers.size();

        // A single available acquirer is selected automatically
        if (acquirersCount == 1) {

            final Map.Entry<String, String> entry = acquirers.entrySet().iterator().next();
            // Stored in the field, so this choice stays for later payments until setAcquirer
            // replaces it.
            _acquirerCode = entry.getKey();

            return true;
        }

        _log.warn("Acquirer not specified");

        AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_ACQUIRER_NOT_SPECIFIED);

        return false;
    }

    /**
     * Maps the match count to an outcome: 0 sends the no-such-transaction error, 1 passes, and 2
     * or more send the too-many-transactions error.
     */
    private boolean ensureSingleTransaction(ArrayList<TransactionItem> transactions, CallbackContext callbackContext) {

        switch (transactions.size()) {

            case 0:

                AsyncResult.Failed(callbackContext, ErrorNames.IBOX_PRO_NO_SUCH_TRANSACTION);
                return false;

            case 1:

                return true;

            default:

                AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_TOO_MUCH_TRANSACTIONS);
                return false;
        }
    }

    /**
     * Answers a pending application dialog by id; unknown or already finished ids fail. An
     * out-of-range index is not rejected here: this call still reports success and the waiting
     * side gets -1.
     */
    private void resolveSelectApplicationDialog(String dialogId, int selectedApplication, CallbackContext callbackContext) {

        final ApplicationSelectDialogEntry entry = _appSelectDialogs.get(dialogId);

        if (entry == null) {

            AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_UNKNOWN_DIALOG_ID);
            return;
        }

        entry.resolve(selectedApplication);

        AsyncResult.Success(callbackContext);
    }

    /**
     * Works like resolveSelectApplicationDialog for input-type dialogs; an out-of-range index
     * makes the waiting side get null.
     */
    private void resolveSelectInputTypeDialog(String dialogId, int selectedInputType, CallbackContext callbackContext) {

        final PaymentInputTypeSelectDialogEntry entry = _paymentInputTypeSelectDialogs.get(dialogId);

        if (entry == null) {

            AsyncResult.Failed(callbackContext, ErrorNames.PLUGIN_UNKNOWN_DIALOG_ID);
            return;
        }

        entry.resolve(selectedInputType);

        AsyncResult.Success(callbackContext);
    }

    private PaymentController.Currency resolveTransactionCurrency(TransactionItem baseTransaction) {

        final String transactionCurrencyId = baseTransaction.getCurrencyId();

        try {

            // valueOf needs the id to match a Currency constant name exactly, including case.
            return PaymentController.Currency.valueOf(transactionCurrencyId);
        }
        catch (IllegalArgumentException ex) {

            _log.error(String.format("Resolving currency '%s' failed", transactionCurrencyId), ex);
        }

        // Reached only after valueOf has thrown IllegalArgumentException and the error has been
        // logged.
        return PaymentController.Currency.getCurrencyByCode(_account.getCurrencyCode());
    }

    /**
     * One-shot handoff between the thread waiting in showApplicationSelectDialog and
     * resolveSelectApplicationDialog. With three applications, resolve(1) yields 1, while
     * resolve(5) or resolve(-2) leaves -1; the latch is released either way.
     */
    private static class ApplicationSelectDialogEntry {

        public static final int DEFAULT_RESULT = -1;
        /**
         * Count 1, so the first resolve releases the waiter; a later countDown has no further
         * effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        private final List<String> _applicationsList;
        private int _result = DEFAULT_RESULT;

        public ApplicationSelectDialogEntry(List<String> applicationsList) {

            _applicationsList = applicationsList;
        }

        public void resolve(int result) {

            if (result >= 0 && result < _applicationsList.size()) {

                _result = result;
            }

            // Must follow the write to _result: the countDown/await ordering is what makes that
            // value visible to the waiting thread.
            latch.countDown();
        }

        public int await() throws InterruptedException {

            latch.await();
            return _result;
        }
    }

    /**
     * Same handoff for input types, but resolve maps the index to a list element, e.g. index 1 of
     * [X, Y] yields Y, while an out-of-range index leaves null.
     */
    private static class PaymentInputTypeSelectDialogEntry {

        public static final PaymentController.PaymentInputType DEFAULT_RESULT = null;
        private final CountDownLatch latch = new CountDownLatch(1);

        private final List<PaymentController.PaymentInputType> _allowedInputTypes;
        private PaymentController.PaymentInputType _result = DEFAULT_RESULT;

        public PaymentInputTypeSelectDialogEntry(List<PaymentController.PaymentInputType> allowedInputTypes) {

            _allowedInputTypes = allowedInputTypes;
        }

        public void resolve(int result) {

            if (result >= 0 && result < _allowedInputTypes.size()) {

                _result = _allowedInputTypes.get(result);
            }

            latch.countDown();
        }

        public PaymentController.PaymentInputType await() throws InterruptedException {

            latch.await();
            return _result;
        }
    }
}
