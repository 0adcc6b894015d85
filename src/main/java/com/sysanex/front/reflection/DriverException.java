package com.sysanex.front.reflection;

/**
 * Failure of a driver call.
 */
class DriverException extends Exception {
    /**
     * The innermost cause of the chain, or the throwable itself when it has none. The reflection
     * and executor wrappers (InvocationTargetException, ExecutionException) are unwrapped this way.
     */
    static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
