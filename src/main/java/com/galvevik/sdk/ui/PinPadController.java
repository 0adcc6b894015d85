/*
 * Keeps at most one PIN pad open at a time and routes input and dismissal to it. showPinPad
 * registers an initialization receiver and starts PinPadActivity. When the pad reports its key
 * layout, the layout goes to the handler only if that handler is a QPOSService. setInput and
 * dismiss do nothing unless a pad is showing, and they use dlgPin when it is set, otherwise
 * broadcasts to the activity.
 */
package com.galvevik.sdk.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.dspread.xpos.QPOSService;

public class PinPadController {
    private PinPadDialog dlgPin;
    private PinPadActivity.PinPadViewInitializedReceiver pinPadViewInitializedReceiver;
    private boolean isShowing;

    private static final int PIN_TIMEOUT_SECONDS = 30;

    /**
     * Unwraps ContextThemeWrapper layers until an Activity or Service is found; any other context
     * is returned as is.
     */
    private static Context getRootContext(Context context) {
        if (context instanceof Activity || context instanceof Service)
            return context;
        if (context instanceof ContextThemeWrapper)
            return getRootContext(((ContextThemeWrapper) context).getBaseContext());

        return context;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void showPinPad(Context context, PinPadArgs args, Object handler) {
        // A second call while a pad is open returns at once, leaving the first pad and its
        // receiver in place.
        if (isShowing) return;

        isShowing = true;
        pinPadViewInitializedReceiver = new PinPadActivity.PinPadViewInitializedReceiver() {
            @Override
            protected void onPinInitialized(String pinPadInfo) {
                if (handler instanceof QPOSService)
                    ((QPOSService) handler).pinMapSync(pinPadInfo, PIN_TIMEOUT_SECONDS);
            }
        };

        // The receiver is registered before the activity starts, so it is already listening when
        // the pad sends its layout.
        pinPadViewInitializedReceiver.register(context);
        context.startActivity(PinPadActivity.Build(context, args));
    }

    public void setInput(Context context, int input) {
        if (!isShowing) return;

        if (dlgPin != null)
            dlgPin.getPinPadView().setInput(input);
        else
            PinPadActivity.sendInput(context, input);
    }

    public void dismiss(Context context) {
        if (!isShowing) return;

        if (dlgPin != null) {
            dlgPin.dismiss();
            dlgPin = null;
        } else {
            // This pairs with the register call in showPinPad; resetting isShowing below lets the
            // next showPinPad run.
            context.unregisterReceiver(pinPadViewInitializedReceiver);
            pinPadViewInitializedReceiver = null;

            PinPadActivity.sendDismiss(context);
        }

        isShowing = false;
    }
}
