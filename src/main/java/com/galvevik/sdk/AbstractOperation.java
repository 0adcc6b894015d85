/*
 * Base type for one card operation driven by a reader. It holds the session data plus the state
 * gathered while a card is read: input type, reader data and info, hashPan, last four digits and
 * the swipe-over-chip flag. Each subclass supplies its context object, currency, amount, acquirer
 * code and a submit call that sends it all to the server. The defaults accept every input type,
 * require a reader, run a SALE chip transaction and are not deferred. The reader type is read from
 * the PaymentController singleton on each call rather than kept per operation.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;
import com.galvevik.sdk.hardware.reader.IReaderHandler;
import com.galvevik.sdk.hardware.reader.ReaderInfo;

import java.io.Serializable;

abstract class AbstractOperation {

	private SessionData mSessionData;
	private PaymentController.PaymentInputType inputType;
	private String readerData;
	private ReaderInfo readerInfo;
	private String hashPan;
	private String last4digits;
	private boolean allowSwipeOverChip;
	
	AbstractOperation(SessionData sessionData) {
		mSessionData = sessionData;
	}
	
	/**
	 * Returns null, and the setter below discards its argument, unless a subclass overrides both.
	 */
	String getTransactionID() {
		return null;
	}
	void setTransactionID(String transactionID) {
		
	}
	
	abstract Serializable getOperationContext();
	
	boolean requireReader() {
		return true;
	}
	
	final SessionData getSessionData() {
		return mSessionData;
	}
	
	/**
	 * Returns 0 when the session data, its auth result or the account is missing, so callers get 0
	 * instead of a NullPointerException.
	 */
	final int getAccountID() {
		if (mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null) {
			return mSessionData.getAuthResult().getAccount().getID();
		} else {
			return 0;
		}
	}
	
	final PaymentController.ReaderType getReaderType() {
		return PaymentController.getInstance().getReaderType();
	}
	
	final String getReaderTypeString() {
		if (getReaderType() == null) {
			return null;
		} else {
			return getReaderType().getType();
		}
	}
	
	String getExtID() {
		return null;
	}
	
	String getExtOperationID() {
		return null;
	}
	
	void setExtOperationID(String eoID) {
		
	}
	
	String getExtTranData() {
		return null;
	}
	
	final void setAllowSwipeOverChip(boolean val) {
		allowSwipeOverChip = val;
	}
	
	final boolean isAllowSwipeOverChip() {
		return allowSwipeOverChip;
	}
	
	boolean acceptNFC() {
		return true;
	}
	
	boolean acceptEMV() {
		return true;
	}
	
	boolean acceptSwipe() {
		return true;
	}
	
	void setInputType(PaymentController.PaymentInputType inputType) {
		this.inputType = inputType;
	}
	
	PaymentController.PaymentInputType getInputType() {
		return inputType;
	}
	
	/**
	 * readerType is not stored at this level; an override that needs it, as in
	 * AttachCardOperation, must keep it itself.
	 */
	void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
		this.readerData = readerData;
		this.readerInfo = readerInfo;
	}
	
	final String getReaderData() {
		return readerData;
	}
	
	final ReaderInfo getReaderInfo() {
		return readerInfo;
	}
	
	abstract APIPaymentActionResult submit(Context context);

	abstract String getAcquirerCode();

	abstract PaymentController.Currency getCurrency();

	abstract double getAmount();

	abstract int getERN();

	abstract String getDescription();
	
	String getHashPan() {
		return hashPan;
	}
	
	void setHashPan(String hashPan) {
		this.hashPan = hashPan;
	}
	
	String getLast4digits() {
		return last4digits;
	}
	
	void setLast4digits(String last4digits) {
		this.last4digits = last4digits;
	}
	
	/**
	 * Each call goes through any subclass override, so AttachCardOperation also clears its
	 * context; last4digits and the swipe-over-chip flag keep their values.
	 */
	final void prepareRetry() {
		setInputType(null);
		setReaderData(null, null, null);
		setHashPan(null);
	}
	
	boolean isDeferred() {
		return false;
	}
	
	IReaderHandler.TransactionType getChipTransactionType() {
		return IReaderHandler.TransactionType.SALE;
	}
	
}
