/*
 * Runs a single card operation on the SDK payment controller and turns its outcome into exactly
 * one Cordova callback. Invoke creates the listener, passes reader parameters and registers it
 * before starting the session, so no early events are missed. Reader events are first passed to
 * the base class. Disconnects, failed initialisation, cancels and timeouts then become failures,
 * and a successful initialisation runs the caller's ready action. Both resolve and reject disable
 * the controller and detach this listener before answering, and a finished payment is reported as
 * a JSContracts.Transaction.
 */
package com.ralteTec.ibox.pro;

import com.ralteTec.common.AsyncResult;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.PaymentControllerException;
import com.galvevik.sdk.PaymentResultContext;
import com.galvevik.sdk.entities.Account;

import java.util.Hashtable;
import java.util.Map;

import org.apache.cordova.CallbackContext;

class P17Listener
        extends PaymentControllerListenerBase {
    private static final String LOG_TAG = "ibox-pro.p17-listener";

    private final Account _account;
    private final CallbackContext _callbackContext;

    /**
     * Taken from PaymentController.getInstance(), the same object Invoke configures and the one
     * resolve and reject shut down.
     */
    private final PaymentController _controller = PaymentController.getInstance();
    private ReaderReadyListener _readerReadyListener = null;

    /**
     * Action run once the reader reports successful initialisation, such as starting the actual
     * operation. A thrown exception turns into an INTERNAL_ERROR failure.
     */
    public interface ReaderReadyListener {
        void exec() throws Exception;
    }

    public P17Listener(final PluginInstance plugin,
            final Account account,
            final CallbackContext callbackContext) {
        super(plugin, LOG_TAG);

        this._account = account;
        this._callbackContext = callbackContext;
    }

    public void setReaderReadyListener(final ReaderReadyListener readerReadyListener) {
        this._readerReadyListener = readerReadyListener;
    }

    @Override
    public void onReaderEvent(final PaymentController.ReaderEvent event,
            final Map<String, String> parameters) {
        super.onReaderEvent(event, parameters);

        // Only the listed events end or advance the operation. Any other reader event is handled
        // by the base class alone.
        switch (event) {
            case DISCONNECTED:
                // A disconnect counts as a device error, with an empty message.
                reject(PaymentController.PaymentError.EMV_DEVICE_ERROR, "");
                break;
            case INIT_SUCCESSFULLY:
                // With no ready listener set, successful initialisation does nothing further and
                // the operation waits on later events.
                if (_readerReadyListener != null) {
                    try {
                        _readerReadyListener.exec();
                    } catch (Exception ex) {
                        _log.error("Reader ready listener failed", ex);
                        reject(PaymentController.PaymentError.INTERNAL_ERROR, ex.getMessage());
                    }
                }
                break;
            case INIT_FAILED:
            case PAYMENT_CANCELED:
            case CARD_TIMEOUT:
            case PIN_TIMEOUT:
                // Initialisation failure, user cancel and card or PIN timeouts are all reported to
                // JavaScript as IBOX_PRO_EMV_CANCEL.
                reject(PaymentController.PaymentError.EMV_CANCEL, "");
                break;
        }
    }

    @Override
    public void onFinished(final PaymentResultContext paymentResult) {
        super.onFinished(paymentResult);
        this.resolve(paymentResult);
    }

    @Override
    public void onError(final PaymentController.PaymentError pe, final String message,
            final int status) {
        super.onError(pe, message, status);
        this.reject(pe, message);
    }

    /**
     * The controller is shut down and this listener detached before the result is sent, so the
     * controller is released whether or not building the transaction JSON succeeds.
     */
    private void resolve(final PaymentResultContext paymentResult) {
        _controller.disable();
        _controller.setPaymentControllerListener(null);
        JSContracts.Transaction transaction = new JSContracts.Transaction(_account, paymentResult);
        AsyncResult.Success(_callbackContext, transaction);
    }

    /**
     * Follows the same teardown as resolve, then maps the SDK error to its JSContracts code. For
     * example, PIN_TIMEOUT ends up as "IBOX_PRO_EMV_CANCEL" with an empty message.
     */
    private void reject(final PaymentController.PaymentError pe, final String message) {
        _controller.disable();
        _controller.setPaymentControllerListener(null);
        final String errorName = JSContracts.ErrorNames.ResolveErrorName(pe);
        AsyncResult.Failed(_callbackContext, errorName, message);
    }

    public static void Invoke(final PluginInstance plugin, final Account account,
            final ReaderReadyListener readerReadyListener,
            boolean singleCardMode,
            final CallbackContext callbackContext) throws PaymentControllerException {
        final P17Listener listener = new P17Listener(plugin, account, callbackContext);
        listener.setReaderReadyListener(readerReadyListener);

        Hashtable<String, Object> customOptions = new Hashtable<String, Object>();
        // The single-card-mode flag is passed to the reader under the "NOTUP" key.
        customOptions.put("NOTUP", singleCardMode);

        listener._controller.setCustomReaderParams(customOptions);

        // The listener must be registered before initPaymentSession and enable, so that
        // initialisation events reach it.
        listener._controller.setPaymentControllerListener(listener);

        listener._controller.initPaymentSession();
        listener._controller.enable();
    }
}
