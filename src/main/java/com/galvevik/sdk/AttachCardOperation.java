/*
 * Card-attach operation that copies every input type and reader data update into its
 * AttachCardContext, so the context returned by getOperationContext carries the read card data.
 * submit then creates a linked card through APIClient, unless the operation is deferred.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;
import com.galvevik.sdk.hardware.reader.ReaderInfo;

import java.io.Serializable;

class AttachCardOperation extends AbstractOperation {
	
	private AttachCardContext attachCardContext;
	
	AttachCardOperation(SessionData sessionData, AttachCardContext attachCardContext) {
		super(sessionData);
		this.attachCardContext = attachCardContext;
	}

	@Override
	boolean requireReader() {
		return true;
	}
	
	@Override
	void setInputType(PaymentController.PaymentInputType inputType) {
		super.setInputType(inputType);
		attachCardContext.setInputType(inputType);
	}
	
	@Override
	void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
		super.setReaderData(readerType, readerInfo, readerData);
		attachCardContext.setReaderData(readerType, readerInfo, readerData);
	}
	
	@Override
	boolean isDeferred() {
		// True only when the caller asked for deferral and the controller's current reader type
		// exists and supports offline use; with no reader type set, this returns false.
		return attachCardContext.isDeferred() && getReaderType() != null && getReaderType().offlineSupported();
	}
	
	@Override
	Serializable getOperationContext() {
		return attachCardContext;
	}
	
	@Override
	PaymentController.Currency getCurrency() {
		return attachCardContext.getCurrency();
	}
	
	@Override
	String getAcquirerCode() {
		return attachCardContext.getAcquirerCode();
	}
	
	@Override
	double getAmount() {
		return 1d;
	}
	
	@Override
	int getERN() {
		return 0;
	}
	
	@Override
	String getDescription() {
		return null;
	}
	
	@Override
	APIPaymentActionResult submit(Context context) {
		// When deferred, no request is made and null is returned, while the read data stays in the
		// context.
		if (isDeferred())
			return null;
		return APIClient.LinkedCard.Create(context, getSessionData(), getAccountID(), getReaderTypeString(), 
				getReaderData(), getReaderInfo(), getInputType(), attachCardContext.getAcquirerCode());
	}
	
}
