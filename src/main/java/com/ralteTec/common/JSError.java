package com.ralteTec.common;

/**
 * Subclass of RalteTecError with message-only and cause-only constructors.
 */
public class JSError extends RalteTecError {
    public JSError(String message) { super(message); }
    public JSError(Throwable cause) { super(cause); }
}
