/*
 * Adapts a RegularPaymentContext to the AbstractOperation contract for scheduled payments.
 * requestSteps sends the context's schedule fields to the step API, stepsConfirmed records whether
 * those steps were accepted, and isPrepared combines that flag with the context's managed state.
 * submit sends the same schedule fields, plus reader data inherited from the superclass, to the
 * schedule submit API. The context is held by reference, so changes made to it after construction
 * affect every later call.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;

import java.io.Serializable;

class ScheduleOperation extends AbstractOperation {

    /**
     * Starts false, and nothing in this class sets it except setStepsConfirmed.
     */
    private boolean stepsConfirmed;
    private RegularPaymentContext regPaymentContext;

    ScheduleOperation(SessionData sessionData, RegularPaymentContext regPaymentContext) {
        super(sessionData);
        this.regPaymentContext = regPaymentContext;
    }

    RegularPaymentContext getContext() {
        return regPaymentContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return regPaymentContext.getCurrency();
    }

    @Override
    double getAmount() {
        // Returns a constant 1 rather than the schedule amount; the real amount goes to the API
        // straight from the context in requestSteps and submit.
        return 1d; // fake
    }

    @Override
    String getDescription() {
        return null;
    }

    @Override
    int getERN() {
        // Always 0 here, and neither API call in this class passes an ERN.
        return 0;
    }

    /**
     * Returns the step API result for the context's current values; it does not change
     * stepsConfirmed, so the caller has to record confirmation separately.
     */
    APIClient.APIScheduleStepResult requestSteps(Context context) {
        return APIClient.Schedule.Step.get(context, getSessionData(), regPaymentContext.getRepeatType(),
                regPaymentContext.getAmount(), regPaymentContext.getMonth(),
                regPaymentContext.getMonth(), regPaymentContext.getDay(), regPaymentContext.getHour(),
                regPaymentContext.getMinute(), regPaymentContext.getStartDate(),
                regPaymentContext.getEndDate(), regPaymentContext.getDayOfWeek(),
                regPaymentContext.getArbitraryDays(), regPaymentContext.getRepeatCount(),
                regPaymentContext.getEndType());
    }

    boolean isStepsConfirmed() {
        return stepsConfirmed;
    }

    void setStepsConfirmed(boolean stepsConfirmed) {
        this.stepsConfirmed = stepsConfirmed;
    }

    boolean isPrepared() {
        // A managed context counts as prepared even if the steps were never confirmed.
        return isStepsConfirmed() || regPaymentContext.isManaged();
    }

    @Override
    String getAcquirerCode(){
        return regPaymentContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {

        // Input type and reader fields come from inherited operation state, and the rest come from
        // the context as it stands at the moment of the call.
        return APIClient.Schedule.submit(context, getSessionData(),
                regPaymentContext.getAmount(),
                regPaymentContext.getDescription(),
                getInputType(),
                getReaderTypeString(),
                getReaderData(),
                getReaderInfo(),
                regPaymentContext.getReceiptEmail(),
                regPaymentContext.getReceiptPhone(),
                regPaymentContext.getImagePath(),
                regPaymentContext.getRepeatType(),
                regPaymentContext.getMonth(),
                regPaymentContext.getMonth(),
                regPaymentContext.getDay(),
                regPaymentContext.getHour(),
                regPaymentContext.getMinute(),
                regPaymentContext.getStartDate(),
                regPaymentContext.getEndDate(),
                regPaymentContext.getDayOfWeek(),
                regPaymentContext.getArbitraryDays(),
                regPaymentContext.getRepeatCount(),
                regPaymentContext.getEndType(),
                regPaymentContext.getPaymentProductCode(),
                regPaymentContext.getPaymentProductTextData(),
                regPaymentContext.getPaymentProductImageData(),
                regPaymentContext.getExtID(),
                regPaymentContext.getExtTranData()
        );
    }

    @Override
    Serializable getOperationContext() {
        return regPaymentContext;
    }
}
