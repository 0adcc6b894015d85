/*
 * Drives a card reader built into the same device over a serial UART link, and adds an on-screen
 * PIN pad on top of the QPOS handling in the base class. Each reader callback returns at once
 * unless the handler is running. PIN prompts and key presses arrive on the reader's thread and are
 * posted to the main looper, where the pad is shown, updated or closed. The pinPadCancelled flag
 * is set when a negative key code arrives and cleared on each card request or PIN prompt, so the
 * CANCEL transaction result that follows is reported as a keypad cancel.
 */
package com.galvevik.sdk.hardware.reader.qpos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.ReaderListener;
import com.galvevik.sdk.ui.PinPadArgs;
import com.galvevik.sdk.ui.PinPadController;

import java.util.Hashtable;
import java.util.List;

public class QPOSD20Handler extends QPOSHandler {

    private final PinPadController pinPadController;
    /**
     * Written on the reader thread and read in later callbacks, so it is volatile.
     */
    private volatile boolean pinPadCancelled = false;

    public QPOSD20Handler(Context context, ReaderListener listener) {
        pinPadController = new PinPadController();

        mContext = context;

        pos = getService(context);
        pos.setD20Trade(true);
        pos.setContext(context);

        // Calls the base class directly because this class overrides setNoTup with an empty body,
        // so the mode is set once here and later setNoTup calls have no effect.
        super.setNoTup(true);
        setListener(listener);
    }

    @Override
    protected QPOSService getService(Context context) {
        return QPOSService.getInstance(context, QPOSService.CommunicationMode.UART);
    }

    @Override
    protected void connect() {
        // The device address must be set before openUart, which opens the serial port at this
        // fixed path.
        pos.setDeviceAddress("/dev/ttyS1");
        pos.openUart();
    }

    @Override
    protected void disconnect() {
        pos.closeUart();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public void requestInsertCard() {
        if (!isRunning()) {
            return;
        }
        // Clears any cancel left from an earlier transaction so a later CANCEL result is not taken
        // for a keypad cancel.
        pinPadCancelled = false;
        super.requestInsertCard();
    }

    @Override
    public void onQposRequestPinResult(List<String> dataList, int offLinePinRetry) {
        if (!isRunning()) {
            return;
        }
        pinPadCancelled = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    readerListener.onPinRequest();
                }
                // Runs after onPinRequest, so listeners hear of the prompt before the pad appears.
                pinPadController.showPinPad(getContext(), new PinPadArgs(true, true), pos);
            }
        });
    }

    @Override
    public void onReturnGetPinInputResult(final int num) {
        if (!isRunning()) {
            return;
        }
        // A negative num marks the cancel at once, on the reader's thread, so the CANCEL
        // transaction result that follows is reported as a keypad cancel.
        if (num < 0) {
            pinPadCancelled = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A non-negative num is a digit press. A negative num closes the pad.
                if (num >= 0) {
                    pinPadController.setInput(getContext(), num);
                    if (readerListener != null) {
                        readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_NUM);
                    }
                } else {
                    pinPadController.dismiss(getContext());
                }
            }
        });
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if (!isRunning()) {
            return;
        }
        // A trade result ends PIN entry, so an open pad is closed before the base class reports
        // the result.
        if (pinPadController.isShowing()) {
            pinPadController.dismiss(getContext());
        }
        super.onDoTradeResult(result, decodeData);
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        if (!isRunning()) {
            return;
        }

        // The flag is cleared on the first result after it is set, so it applies to that result
        // only; a result other than CANCEL still goes to the base class.
        if (pinPadCancelled) {
            pinPadCancelled = false;
            if (result == QPOSService.TransactionResult.CANCEL) {
                if (PaymentController.DEBUG) {
                    Log.d("QPOS", "onRequestTransactionResult : " + result);
                }
                if (readerListener != null) {
                    readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
                }
                // Returns without calling the base class, so a keypad cancel is reported only as a
                // KEY_CANCEL press.
                return;
            }
        }
        super.onRequestTransactionResult(result);
    }

    @Override
    public void onError(QPOSService.Error error) {
        if (!isRunning()) {
            return;
        }
        if (pinPadController.isShowing()) {
            pinPadController.dismiss(getContext());
        }
        super.onError(error);
    }

    @Override
    protected void setNoTup(boolean state) {
    }

    @Override
    protected boolean isDSeries() {
        return true;
    }
}
