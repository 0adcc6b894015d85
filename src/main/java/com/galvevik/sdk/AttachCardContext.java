/*
 * Serializable, chainable holder for a card-attach request. Callers set currency, acquirer code
 * and the deferred flag through the public setters. AttachCardOperation fills in the input type,
 * reader type, reader info and reader data through the package-private ones as the card is read.
 * Serialization also needs every non-null field value to be serializable itself.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.hardware.reader.ReaderInfo;

import java.io.Serializable;

public class AttachCardContext implements Serializable {

	private static final long serialVersionUID = -6342012222801223727L;
	
	private PaymentController.Currency currency;
	private String acquirerCode;
	private boolean deferred;
	private PaymentController.PaymentInputType inputType;
	private String readerData;
	private PaymentController.ReaderType deferredReaderType;
	private ReaderInfo readerInfo;
	
	public AttachCardContext() {
		
	}
	
	public AttachCardContext setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
		return this;
	}

	public PaymentController.Currency getCurrency() {
		return currency;
	}
	
	public String getAcquirerCode() {
		return acquirerCode;
	}
	
	public AttachCardContext setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
		return this;
	}
	
	public boolean isDeferred() {
		return deferred;
	}
	
	public AttachCardContext setDeferred(boolean deferred) {
		this.deferred = deferred;
		return this;
	}
	
	/**
	 * Unlike AbstractOperation.setReaderData, this keeps the reader type as well, in
	 * deferredReaderType.
	 */
	AttachCardContext setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
		this.deferredReaderType = readerType;
		this.readerInfo = readerInfo;
		this.readerData = readerData;
		return this;
	}
	
	String getReaderData() {
		return readerData;
	}
	
	PaymentController.ReaderType getDeferredReaderType() {
		return deferredReaderType;
	}
	
	PaymentController.PaymentInputType getInputType() {
		return inputType;
	}
	
	ReaderInfo getReaderInfo() {
		return readerInfo;
	}
	
	AttachCardContext setInputType(PaymentController.PaymentInputType inputType) {
		this.inputType = inputType;
		return this;
	}
	
}
