package com.galvevik.sdk;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * What PaymentController reports while it runs an operation. The selection callbacks answer the
 * controller and may block until the user has chosen.
 */
public interface PaymentControllerListener {
    void onTransactionStarted(String tranId);

    void onFinished(PaymentResultContext result);

    void onError(PaymentController.PaymentError error, String response, int responseCode);

    void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params);

    /** Index of the chosen card application, or -1 to cancel. */
    int onSelectApplication(List<String> applications);

    boolean onBLCheck(String blPackageName, String blToken);

    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String response, int responseCode);

    void onSwitchedToCNP();

    boolean onCancellationTimeout();

    void onBarcodeScanned(String barcode);

    void onPinRequest();

    void onPinEntered();

    void onReaderConfigUpdate(String config, Hashtable<String, Object> params);

    void onInjectFinished(boolean success);

    void onReaderConfigFinished(boolean success);

    void onAutoConfigFinished(boolean success, String config, boolean defaultConfig);

    void onBatteryState(double percent);

    /** The input type to read the card with, or null to cancel. */
    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> available);

    /** Whether to create the schedule whose payments (date and amount) are listed. */
    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount);
}
