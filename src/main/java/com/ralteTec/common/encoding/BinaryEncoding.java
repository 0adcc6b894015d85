/*
 * Maps each char to its low 8 bits and each byte back to a char from 0 to 255, so char 0x141
 * encodes as 0x41.
 */
package com.ralteTec.common.encoding;

import com.ralteTec.common.Encoding;

public final class BinaryEncoding extends Encoding.SingleBytePerCharEncoding {

    public BinaryEncoding() { super(NAME); }

    public static final String NAME = "BIN";

    @Override
    protected byte getByte(char ch) {
        return (byte)(ch & 0xFF);
    }

    @Override
    protected char getChar(byte b) {
        return (char)(b & 0xFF);
    }
}
