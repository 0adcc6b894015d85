/*
 * Callback interface through which a reader reports connection changes, card events, PIN pad
 * activity, EMV results, battery level and the outcomes of initialization and configuration to the
 * app. A few callbacks return a value to the reader: onProcessOnline a String, onSelectApplication
 * an int and onBLCheck a boolean. The enums name the events, PIN keys and transaction results that
 * these callbacks carry.
 */
package com.galvevik.sdk.hardware.reader;

import java.util.List;

public interface ReaderListener {

    enum ReaderEvent {
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT,
        TAP_AGAIN,
        TRY_ANOTHER_INTERFACE,
        SEE_PHONE
    }

    enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    /**
     * The codes fall into three bands: negative values, 1 and 20 to 43, and 2001 to 2014.
     * ERROR(20) is declared before APPROVED(1), so ordinal() and the values() order don't follow
     * the numeric codes; use getValue to get the code.
     */
    enum TransactionResult {
        BLOCKLISTED(-4),
        NFC_LIMIT_EXCEEDED(-3),
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),

        ERROR(20),
        APPROVED(1),
        TERMINATED(30),
        DECLINED(31),
        CONDITION_NOT_SATISFIED(32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),

        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014);

        private int mValue;

        TransactionResult(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans every constant in turn; an unknown code such as 0 or 44 returns null, so callers
         * must check the result before using it.
         */
        public static TransactionResult fromInt(int value) {
            for (TransactionResult result : TransactionResult.values()) {
                if (result.getValue() == value) {
                    return result;
                }
            }

            return null;
        }
    }

    void onConnectionChanged(boolean inserted);
    String onProcessOnline(String requestKey);
    void onHashPanReceived(String requestKey, String hashPan);
    void onPanReceived(String encryptedPan);

    int onSelectApplication(List<String> availableAids);

    void onEMVInserted();
    void onEMVFinished(TransactionResult result, String resultStr);
    void onCardSwiped(String encryptedPan);
    void onNFCDetected();

    void onPinEntered(String encryptedPin);
    void onPinRequest();
    void onPinPadPressed(PinPadKeyCode keyCode);
    void onPinTimeout();

    void onScanned(String data);

    void onWaitingForCard();
    void onWaitingForCardCanceled();
    void onError();

    void onEvent(ReaderEvent event);
    void onBatteryStatus(int percent);

    boolean onBLCheck(String blName, String blVersion);

    void onStartInit();
    void onStopInit(boolean success, ReaderInfo info);

    void onReaderConfigFinished(boolean success, String msg);
    void onAutoConfigFinished(String id, boolean success);
    void onAutoConfigError();
    void onReturnGetRsaPkResult(boolean success, String msg);
    void onReturnInjectSessionKeyResult(boolean success);
}
