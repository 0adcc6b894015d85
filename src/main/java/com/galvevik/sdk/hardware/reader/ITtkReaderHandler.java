/*
 * Defines a reader handler whose sale, refund and void_ calls take no arguments, so transaction
 * type, currency, stan, rrn, date, amount, pan and track2 reach it only through
 * setTransactionData. Those calls return a PaymentOperationResult carrying an rrn, while
 * settlement returns a plain Result.
 */
package com.galvevik.sdk.hardware.reader;

import java.math.BigDecimal;

public interface ITtkReaderHandler {
    /**
     * A separate type with the same shape as the Result in IExternalAppReaderHandler. It defaults
     * to failure, an empty message and code 0, and its setters return Result, so call setRrn
     * before chaining them.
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

    public static class PaymentOperationResult extends Result {
        String rrn;

        public String getRrn()  { return rrn; }
        public PaymentOperationResult setRrn(String rrn) {
            this.rrn = rrn;
            return this;
        }
    }

    public void start();
    public void pause();
    public void stop();
    public void setListener(ReaderListener listener);

    public void setTransactionData(String hexTransactionType, int currency, String stan, String rrn, String date, BigDecimal authAmount, String pan, String track2);
    public Result settlement(String date);

    public PaymentOperationResult sale();
    public PaymentOperationResult refund();
    public PaymentOperationResult void_();

    public boolean isConnected();

    ISettings getSettings();
    boolean setSettings(ISettings settings);
}
