/*
 * Declares what a payment listener needs from the plugin: blocking selection dialogs and
 * forwarding reader events.
 */
package com.ralteTec.ibox.pro;

import com.galvevik.sdk.PaymentController;

import java.util.List;

interface PluginInstance {

    int showApplicationSelectDialog(List<String> applicationsList);
    PaymentController.PaymentInputType showInputTypeSelectDialog(List<PaymentController.PaymentInputType> availableList);

    void sendReaderEvent(String eventName);
}
