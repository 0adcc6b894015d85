/*
 * Maps each kind of request context to the operation that carries it out, with one overload per
 * context type.
 */
package com.galvevik.sdk;

class OperationFactory {
	/**
	 * Overloads are chosen by the argument's compile-time type, so this one checks the runtime
	 * type: a RegularPaymentContext goes to ScheduleOperation and anything else to
	 * PaymentOperation.
	 */
	static AbstractOperation getOperation(SessionData sessionData, PaymentContext paymentContext) {
		if (paymentContext instanceof RegularPaymentContext) {
			// The cast binds the call to the RegularPaymentContext overload rather than back to
			// this method.
			return getOperation(sessionData, (RegularPaymentContext)paymentContext);
		} else {
			return new PaymentOperation(sessionData, paymentContext);
		}
	}
	
	static AbstractOperation getOperation(SessionData sessionData, RegularPaymentContext paymentContext) {
		return new ScheduleOperation(sessionData, paymentContext);
	}
	
	static AbstractOperation getOperation(SessionData sessionData, ReversePaymentContext paymentContext) {
		return new ReverseOperation(sessionData, paymentContext);
	}
	
	static AbstractOperation getOperation(SessionData sessionData, AttachCardContext attachCardContext) {
		return new AttachCardOperation(sessionData, attachCardContext);
	}
	
	static AbstractOperation getOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
		return new BalanceOperation(sessionData, balanceInquiryContext);
	}
	
	static AbstractOperation getOperation(SessionData sessionData, GiftCardActivationContext giftCardActivationContext) {
		return new GiftCardActivationOperation(sessionData, giftCardActivationContext);
	}
}
