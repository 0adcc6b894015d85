/*
 * Encodes each character as one 7-bit ASCII byte. A char above 127, or a byte above 127 when
 * decoding, becomes 0.
 */
package com.ralteTec.common.encoding;

import com.ralteTec.common.Encoding;

public final class AsciiEncoding extends Encoding.SingleBytePerCharEncoding {

    public AsciiEncoding() { super(NAME); }

    public static final String NAME = "ASCII";

    @Override
    protected byte getByte(char ch) {
        return (byte)((ch > 127) ? 0 : ch);
    }

    @Override
    protected char getChar(byte b) {
        int i = b & 0xFF;
        return (char)((i > 127) ? 0 : i);
    }
}
