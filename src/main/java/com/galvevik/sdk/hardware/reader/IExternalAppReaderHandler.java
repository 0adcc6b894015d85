/*
 * Defines the contract for a card reader handler with sale, refund, void and card-linking
 * operations. Each operation takes a context object and reports back through
 * PaymentOperationResult. The handler also has start, pause and stop lifecycle calls, a
 * ReaderListener for events, and get and set calls for ISettings.
 */
package com.galvevik.sdk.hardware.reader;

import com.galvevik.sdk.AttachCardContext;
import com.galvevik.sdk.PaymentContext;
import com.galvevik.sdk.ReversePaymentContext;

public interface IExternalAppReaderHandler {
    /**
     * Holds an outcome and has chainable setters; a fresh instance reports failure with an empty
     * message and error code 0 until those are set.
     */
    public static class Result {
        boolean success = false;
        String errorMsg = "";
        int errorCode = 0;

        public boolean isSuccess()  { return success;  }
        public Result setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public String getErrorMsg()  { return errorMsg;  }
        public Result setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public Result setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
    }

    /**
     * The base setters return Result, so chain the subclass setters first, for example new
     * PaymentOperationResult().setResultTranID(id).setSuccess(true); otherwise the chain loses the
     * subclass type.
     */
    public static class PaymentOperationResult extends Result {
        String resultTranID;
        String panHash;

        public String getResultTranID()  { return resultTranID; }
        public PaymentOperationResult setResultTranID(String resultTranID) {
            this.resultTranID = resultTranID;
            return this;
        }

        public String getPanHash() {
            return panHash;
        }

        public PaymentOperationResult setPanHash(String panHash) {
            this.panHash = panHash;
            return this;
        }
    }

    public void start();
    public void pause();
    public void stop();
    public void setListener(ReaderListener listener);

    public PaymentOperationResult sale(PaymentContext paymentContext);
    public PaymentOperationResult refund(ReversePaymentContext paymentContext);
    public PaymentOperationResult void_(ReversePaymentContext paymentContext);
    public PaymentOperationResult createLinkedCard(AttachCardContext paymentContext);

    public boolean isConnected();

    ISettings getSettings();
    boolean setSettings(ISettings settings);
}
