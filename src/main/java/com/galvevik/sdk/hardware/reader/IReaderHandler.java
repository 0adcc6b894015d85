package com.galvevik.sdk.hardware.reader;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A card reader as PaymentController drives it. The reader reports through the ReaderListener it
 * is given.
 */
public interface IReaderHandler {
    enum TransactionType {
        SALE,
        REFUND
    }

    void setListener(ReaderListener listener);

    /** Connects the reader; it reports the connection and its initialisation to the listener. */
    void start();

    /** Cancels any card wait and disconnects the reader. */
    void stop();

    boolean isConnected();

    /**
     * Sets what the next card is read for: the amount in the currency's units and the currency's
     * ISO numeric code and decimals.
     */
    void setTransaction(BigDecimal amount, int currencyCode, int decimals, TransactionType type);

    /** Waits for a card for the transaction set last. */
    void requestInsertCard();

    /** Stops waiting for a card or reading one. */
    void cancel();

    /** True when the reader takes any accepted card by itself; otherwise the input type is chosen first. */
    boolean isNoTup();

    /** Reader options; "NOTUP" (Boolean) sets the single-card mode of isNoTup. */
    void setParams(Map<String, Object> params);
}
