package com.ralteTec.atol;

/**
 * Tag of an InvokeArg value; the JSON "type" key holds the constant's name.
 */
public enum ValueType {
    VOID,
    BOOL,
    INT,
    DOUBLE,
    STRING,
    DATETIME,
    BYTEARRAY
}
