/*
 * Calls methods by name on a lazily created driver object, using JSON-derived arguments, and turns
 * each outcome into a result through the supplied builder. invokeMethod runs the whole sequence on
 * the base class's single worker thread: create the driver if needed, look up the method, convert
 * the arguments, invoke, gather out parameters and build the result. Any exception on that path,
 * including one from driver creation, is returned as a failure result rather than thrown.
 * Subclasses must set createDriverTask before the first call.
 */
package com.sysanex.front.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class ReflectionSingleThreadExecutor<TDriver, TResult> extends SingleThreadExecutor {
    private IResultBuilder<TResult> resultBuilder;
    private Class<TDriver> cls;
    private Method[] methods;

    protected TDriver driver;
    protected Callable<TDriver> createDriverTask;

    public ReflectionSingleThreadExecutor(Class<TDriver> cls, IResultBuilder<TResult> resultBuilder) {
        this.resultBuilder = resultBuilder;
        this.cls = cls;
        // Public methods, including inherited ones, are collected once here for lookup by name.
        this.methods  = cls.getMethods();
    }

    private void createDriver() throws Exception {
        if (driver != null) {
            return;
        }
        try {
            // A failed creation leaves driver null, so the next call tries again.
            driver = createDriverTask.call();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * args must hold at least one entry per method parameter; enums are matched by name, arrays
     * are built from JSON arrays, and other values pass through as parsed.
     */
    private Object[] buildRawInParams(Method method, InvokeArg[] args) throws Exception {
        Object[] rawParams = new Object[args.length];

        Class<?>[] paramTypes = method.getParameterTypes();
        for (int i =  0; i < paramTypes.length; ++i) {

            if (paramTypes[i].isEnum()) {
                rawParams[i] = parseEnum(paramTypes[i], args[i].getValue());
            }
            else if (paramTypes[i].isArray()) {
                rawParams[i] = parseArray(paramTypes[i].getComponentType(), args[i].getValue());
            }
            else {
                rawParams[i] = args[i].getValue();
            }
        }
        return rawParams;
    }

    private Object parseEnum(Class enumCls, Object name) throws Exception {
        Object[] enums = enumCls.getEnumConstants();

        for (Object o : enums) {
            // Matching uses each constant's toString, and name must be non-null.
            if (o.toString().equals(name.toString())) {
                return o;
            }
        }
        throw new Exception(String.format("Enum \"%s\" doesn't contain value \"%s\"", enumCls.getName(), name.toString()));
    }

    private Object parseArray(Class cls, Object arr) throws Exception {
        if (arr == null) {
            return null;
        }
        if (arr instanceof JSONArray) {
            JSONArray json = (JSONArray)arr;
            // Elements are stored as JSON returned them, numbers narrowed for a byte array. A
            // component type that rejects them throws IllegalArgumentException.
            Object objArr = Array.newInstance(cls, json.length());

            for (int i  = 0; i < json.length(); ++i) {
                Array.set(objArr, i, cls == byte.class ? ((Number) json.get(i)).byteValue() : json.get(i));
            }
            return objArr;
        }
        return arr;
    }

    private Method findMethod(String name) throws Exception {
        for (Method method : this.methods) {
            // Matching is by name only, so among overloads the first one returned by getMethods is
            // used.
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new Exception(String.format("Method not found: %s", name));
    }

    private Object[] buildOutParams(InvokeArg[] args, Object[] rawParams) {
        ArrayList<Object> list = null;

        for (int i = 0; i < args.length; ++i) {
            if (args[i].getOut()) {
                if (list == null) {
                    list = new ArrayList<Object>();
                }
                // rawParams[i] is the same object that was passed to invoke, so an array the
                // method filled comes back with its new contents.
                list.add(rawParams[i]);
            }
        }

        // Returns null rather than an empty array when no argument is marked out, which keeps the
        // outParams key out of the JSON.
        return list != null ? list.toArray() : null;
    }

    protected void ensureDriver() throws Exception {
        if (driver != null) {
            return;
        }
        createDriver();
    }

    public TResult invokeMethod(String name, InvokeArg[] args) {
        try {
            return exec(() -> {
                ensureDriver();
                Method method = findMethod(name);
                Object[] rawInParams = buildRawInParams(method, args);
                Object result = method.invoke(driver, rawInParams);
                Object[] outParams = buildOutParams(args, rawInParams);
                return resultBuilder.fromResult(result, method.getReturnType(), outParams);
            });
        }
        catch(Exception ex) {
            // Exceptions thrown on the worker thread arrive here wrapped by future.get.
            return resultBuilder.fromException(ex);
        }
    }

    /**
     * Runs a caller-built task on the same worker thread, so it is ordered with invokeMethod
     * calls, and maps any failure through the builder.
     */
    public TResult execWithResult(Callable<TResult> task) {
        try {
            return exec(task);
        }
        catch(Exception ex) {
            return resultBuilder.fromException(ex);
        }
    }
}
