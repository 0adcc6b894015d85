/*
 * Shows a PinPadView as a full-screen dialog that cannot be cancelled. withDelButton and
 * randomizeNums return this, so options can be chained after construction, and getPinPadView gives
 * callers the view to pass input to.
 */
package com.galvevik.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

class PinPadDialog extends Dialog {
    private final PinPadView pinPadView;

    public PinPadDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The back key and touches outside cannot close the dialog; only dismiss() closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        pinPadView = new PinPadView(getContext());
        setContentView(pinPadView);
    }

    public PinPadDialog withDelButton() {
        pinPadView.drawDelButton();
        return this;
    }

    public PinPadDialog randomizeNums() {
        pinPadView.randomizeNums();
        return this;
    }

    public PinPadView getPinPadView() {
        return pinPadView;
    }
}
