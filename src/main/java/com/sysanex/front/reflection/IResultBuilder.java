/*
 * Turns either a call's return value or its exception into one result type.
 */
package com.sysanex.front.reflection;

public interface IResultBuilder<TResult>{
    TResult fromResult(Object result, Class<?> returnCls, Object[] outParams);
    TResult fromException(Exception ex);
}
