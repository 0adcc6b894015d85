package com.galvevik.sdk;

/**
 * A PaymentController call that can't go ahead in the controller's current state.
 */
public class PaymentControllerException extends Exception {
    private static final long serialVersionUID = -1948264393506214703L;

    public PaymentControllerException(String message) {
        super(message);
    }
}
