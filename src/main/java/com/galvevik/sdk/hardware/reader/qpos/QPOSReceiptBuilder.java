/*
 * Sets the receipt bitmap for this reader to a total width of 375 on a white background; all other
 * layout comes from BitmapReceiptBuilder.
 */
package com.galvevik.sdk.hardware.reader.qpos;

import android.graphics.Color;

import com.galvevik.sdk.BitmapReceiptBuilder;

class QPOSReceiptBuilder extends BitmapReceiptBuilder {

    @Override
    public int getTotalWidth() {
        return 375;
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
