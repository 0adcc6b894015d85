package com.galvevik.sdk;

import com.galvevik.sdk.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context for reverse payment (refund) operations.
 *
 * <p>Configures transaction ID, return amount, action type, and
 * optional receipt details or card input restrictions.</p>
 */
public class ReversePaymentContext implements Serializable{

    /**
     * Keep this value fixed so contexts serialized by earlier builds can still be deserialized;
     * changing it makes those instances unreadable.
     */
    private static final long serialVersionUID = 207416240386003887L;

    private String transactionID;
    private String receiptEmail;
    private String receiptPhone;
    private String acquirerCode;

    /**
     * Stored as text so getAuxData builds a new JSONObject on every call; changes made to a
     * returned object are not written back.
     */
    private String auxData; // JSON string
    private String extID;
    private String extTranData;
    private boolean suppressSignatureWaiting;
    private boolean skipFiscalization;
    private String fiscalRouteProfile;

    private PaymentController.ReverseAction action;
    private BigDecimal returnAmount;
    private PaymentController.Currency currency;
    private int ern;

    /**
     * Bitmask of CardInputMethod flags; per useCardInputMethod, 0 enables no input method.
     */
    private int cardInputMethodFlags; // flags for CardInputMethod

    /**
     * Returns the context to the constructor's state: card input goes back to All, not 0, which
     * would enable no method.
     */
    public void reset() {
        transactionID = null;
        receiptEmail = null;
        receiptPhone = null;

        action = null;
        returnAmount = null;
        currency = null;

        auxData = null;
        extID = null;
        extTranData = null;
        ern = 0;
        suppressSignatureWaiting = false;
        skipFiscalization = false;
        fiscalRouteProfile = null;
        acquirerCode = null;
        cardInputMethodFlags = PaymentController.CardInputMethod.All();
    }

    /**
     * Creates a default reverse payment context.
     */
    public ReversePaymentContext() {
        cardInputMethodFlags = PaymentController.CardInputMethod.All(); // All mean All-enabled.
    }

    /**
     * Creates a copy of the given reverse payment context.
     *
     * @param copy the reverse payment context to copy
     */
    public ReversePaymentContext(ReversePaymentContext copy) {
        // Aux data goes through getAuxData, so blank or malformed text in the source becomes null
        // in the copy. The amount goes through getReturnAmount, so it is truncated to the source
        // currency's scale and converted to double first.
        setTransactionID(copy.getTransactionID());
        setAction(copy.getAction());
        setCurrency(copy.getCurrency());
        setReturnAmount(copy.getReturnAmount());
        setAuxData(copy.getAuxData());
        setReceiptEmail(copy.getReceiptEmail());
        setReceiptPhone(copy.getReceiptPhone());
        setExtID(copy.getExtID());
        setExtTranData(copy.getExtTranData());
        setErn(copy.getErn());
        setSuppressSignatureWaiting(copy.isSuppressSignatureWaiting());
        setSkipFiscalization(copy.isSkipFiscalization());
        setFiscalRouteProfile(copy.getFiscalRouteProfile());
        setAcquirerCode(copy.getAcquirerCode());
        setCardInputMethodFlags(copy.getCardInputMethodFlags());
    }

    /**
     * Sets the transaction ID of the original payment to reverse.
     *
     * @param transactionID the transaction ID
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Returns the transaction ID of the original payment.
     *
     * @return the transaction ID
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * Sets the reverse action type.
     *
     * @param action the reverse action
     */
    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }

    /**
     * Returns the reverse action type.
     *
     * @return the reverse action
     */
    public PaymentController.ReverseAction getAction() {
        return action;
    }

    /**
     * Returns the currency for the reverse operation.
     *
     * @return the currency
     */
    public PaymentController.Currency getCurrency() {
        return currency;
    }

    /**
     * Sets the currency for the reverse operation.
     *
     * @param currency the currency
     */
    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    /**
     * Returns the return amount in the configured currency.
     *
     * @return the return amount or null
     */
    public Double getReturnAmount() {
        // Converting to double can add binary rounding; use getReturnAmountBig where the exact
        // amount matters.
        if (getReturnAmountBig() == null) return null;
        return getReturnAmountBig().doubleValue();
    }

    /**
     * Returns the return amount as a BigDecimal scaled to the currency precision.
     *
     * @return the return amount or null
     */
    public BigDecimal getReturnAmountBig() {
        // Scaling is applied on read, not on store, so changing the currency later changes what
        // this returns.
        if (returnAmount == null) return null;
        if (currency == null) return returnAmount;
        // DOWN truncates toward zero and a larger scale pads zeros: with getE() of 2, 10.129 gives
        // 10.12 and 10.5 gives 10.50.
        return returnAmount.setScale(currency.getE(), RoundingMode.DOWN);
    }

    /**
     * Sets the return amount for the reverse operation.
     *
     * @param returnAmount the return amount or null
     */
    public void setReturnAmount(Double returnAmount) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 is stored as 0.1,
        // not as its long binary expansion.
        if (returnAmount != null) this.returnAmount = BigDecimal.valueOf(returnAmount);
        else this.returnAmount = null;
    }

    /**
     * Sets the auxiliary data as a raw JSON string.
     *
     * @param auxData the auxiliary data JSON string
     */
    private void setAuxData(String auxData) {
        this.auxData = auxData;
    }

    /**
     * Sets the auxiliary data from a JSON object.
     *
     * @param auxData the auxiliary data JSON object
     */
    public void setAuxData(JSONObject auxData) {
        // Only the serialized text is kept; later changes to the passed object are not reflected.
        this.auxData = auxData == null ? null : auxData.toString();
    }

    /**
     * Returns the auxiliary data as a JSON object.
     *
     * @return the auxiliary data JSON object or null
     */
    public JSONObject getAuxData() {
        // Blank and malformed text both yield null, so callers cannot tell missing data from
        // unparseable data.
        if (auxData != null && auxData.trim().length() > 0)
            try {
                return new JSONObject(auxData);
            } catch (JSONException e) {
                return null;
            }
        else
            return null;
    }

    /**
     * Returns the customer receipt email address.
     *
     * @return the receipt email
     */
    public String getReceiptEmail() {
        return receiptEmail;
    }

    /**
     * Sets the customer receipt email address.
     *
     * @param receiptEmail the receipt email
     */
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    /**
     * Returns the customer receipt phone for SMS.
     *
     * @return the receipt phone
     */
    public String getReceiptPhone() {
        return receiptPhone;
    }

    /**
     * Sets the customer receipt phone for SMS.
     *
     * @param receiptPhone the receipt phone
     */
    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    /**
     * Returns the external transaction identifier.
     *
     * @return the external transaction ID
     */
    public String getExtID() {
        return extID;
    }

    /**
     * Sets the external transaction identifier.
     *
     * @param extID the external transaction ID
     */
    public void setExtID(String extID) {
        this.extID = extID;
    }

    /**
     * Sets the external transaction data.
     *
     * @param extTranData the external transaction data
     */
    public void setExtTranData(String extTranData) {
        this.extTranData = extTranData;
    }

    /**
     * Returns the external transaction data.
     *
     * @return the external transaction data
     */
    public String getExtTranData() {
        return extTranData;
    }

    /**
     * Returns the external reference number.
     *
     * @return the external reference number
     */
    public int getErn() {
        return ern;
    }

    /**
     * Sets the external reference number.
     *
     * @param ern the external reference number
     */
    public void setErn(int ern) {
        this.ern = ern;
    }

    /**
     * Checks whether signature waiting is suppressed.
     *
     * @return true if signature waiting is suppressed
     */
    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }

    /**
     * Sets whether signature waiting is suppressed.
     *
     * @param suppressSignatureWaiting true to suppress signature waiting
     * @return the reverse payment context
     */
    public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }

    /**
     * Checks whether fiscalization should be skipped.
     *
     * @return true if fiscalization is skipped
     */
    public boolean isSkipFiscalization() {
        return skipFiscalization;
    }

    /**
     * Sets whether fiscalization is skipped.
     *
     * @param skipFiscalization true to skip fiscalization
     * @return the reverse payment context
     */
    public ReversePaymentContext setSkipFiscalization(boolean skipFiscalization) {
        this.skipFiscalization = skipFiscalization;
        return this;
    }

    /**
     * Sets the fiscal route profile.
     *
     * @param fiscalRouteProfile the fiscal route profile name
     */
    public void setFiscalRouteProfile(String fiscalRouteProfile) {
        this.fiscalRouteProfile = fiscalRouteProfile;
    }

    /**
     * Returns the fiscal route profile.
     *
     * @return the fiscal route profile name
     */
    public String getFiscalRouteProfile() {
        return fiscalRouteProfile;
    }

    /**
     * Adds a purchase line to the auxiliary data.
     *
     * @param purchase the purchase line to add
     * @return true if the purchase was successfully added
     */
    public boolean putPurchase(Purchase purchase) {
        try {
            JSONObject aux = null;
            // Existing text that fails to parse is dropped, and the result holds only the new
            // purchase.
            if (auxData != null && auxData.trim().length() > 0)
                try {
                    aux = new JSONObject(auxData);
                } catch (JSONException e) {
                }
            if (aux == null)
                aux = new JSONObject();

            // If "Purchases" exists but is not an array, getJSONArray throws, the outer catch
            // returns false, and auxData stays unchanged.
            if (!aux.has("Purchases") || aux.getJSONArray("Purchases") == null)
                aux.put("Purchases", new JSONArray());

            JSONArray purchases = aux.getJSONArray("Purchases");
            if (purchases != null) {
                // A null purchase throws NullPointerException here; only JSONException is caught.
                purchases.put(purchase.getJSON());
                // auxData is rewritten only after a successful append, so any failure leaves the
                // previous text in place.
                auxData = aux.toString();
                return true;
            }

        } catch (JSONException je) {

        }
        return false;
    }

    /**
     * Adds an invoice tag to the auxiliary data.
     *
     * @param tagID    the invoice tag identifier
     * @param tagValue the invoice tag value
     * @return true if the tag was successfully added
     */
    public boolean putInvoiceTag(int tagID, Object tagValue) {
        try {
            JSONObject aux = null;
            // As in putPurchase, unparseable existing text is discarded and replaced by a new
            // object.
            if (auxData != null && auxData.trim().length() > 0)
                try {
                    aux = new JSONObject(auxData);
                } catch (JSONException e) {
                }
            if (aux == null)
                aux = new JSONObject();

            // A "Tags" value that is not an object makes getJSONObject throw, so the method
            // returns false and leaves auxData unchanged.
            if (!aux.has("Tags") || aux.getJSONObject("Tags") == null)
                aux.put("Tags", new JSONObject());

            JSONObject tags = aux.getJSONObject("Tags");
            if (tags != null) {
                // The key is the decimal text of tagID, so repeating an id overwrites its value;
                // in org.json a null value removes the key.
                tags.put(String.valueOf(tagID), tagValue);
                auxData = aux.toString();
                return true;
            }
        } catch (JSONException j) {

        }
        return false;
    }

    /**
     * Returns the acquirer code.
     *
     * @return the acquirer code
     */
    public String getAcquirerCode() {
        return acquirerCode;
    }

    /**
     * Sets the acquirer's code for the reverse operation.
     *
     * <p><u>WARNING!</u> Setting this field to incorrect value
     * can lead to unpredictable errors during the reverse payment operation.
     * <BR>In such case send this field as null or <b>DO NOT USE</b> this method at all.</p>
     * @param acquirerCode
     *          acquirer's code (BIN)
     * @return the reverse payment context
     */
    public ReversePaymentContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    /**
     * Restricts card input to NFC only, or resets it to all input methods.
     *
     * @param nfc true to allow only NFC input, false to allow all input methods
     * @deprecated Use {@link #setCardInputMethodFlags} instead.
     */
    @Deprecated
    public void setNFC(boolean nfc) {
        // Passing false does not restore an earlier flag combination; it resets to All.
        cardInputMethodFlags = nfc ? PaymentController.CardInputMethod.NFC.flag() : PaymentController.CardInputMethod.All();
    }

    /**
     * Returns whether NFC is the only enabled card input method.
     *
     * @return true if only NFC is enabled
     * @deprecated Use {@link #getCardInputMethodFlags} instead.
     */
    @Deprecated
    public boolean getNFC() {
        // True only when NFC is the sole flag; NFC combined with any other method returns false.
        return cardInputMethodFlags == PaymentController.CardInputMethod.NFC.flag();
    }

    //---------------------------------------- card input method flags

    /**
     * Sets the card input method flags for this payment context.<p/>
     * Multiple input methods can be combined using the OR operator on their flags.<p/>
     * {@code cardInputMethodFlags(CardInputMethod.All())} acts by default (reset input methods to All-enabled)
     * @param cardInputMethodFlags BitMap contains combination of card input methods
     * @return the ReversePaymentContext object with set flags of card input methods
     */
    public ReversePaymentContext setCardInputMethodFlags(int cardInputMethodFlags) {
        // No validation: any bit combination is stored as given, including 0.
        this.cardInputMethodFlags = cardInputMethodFlags;
        return this;
    }

    public int getCardInputMethodFlags() {
        return cardInputMethodFlags;
    }

    public boolean useCardInputMethod(PaymentController.CardInputMethod cardInputMethod) {
        // Every bit of the method's flag must be present for it to count as enabled.
        return (cardInputMethodFlags & cardInputMethod.flag()) == cardInputMethod.flag();
    }

}
