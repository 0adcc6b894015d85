package com.ralteTec.common.encoding;

import com.ralteTec.common.Encoding;

public final class CP866Encoding extends Encoding.SingleBytePerCharEncoding {

    public CP866Encoding() { super(NAME); }

    public static final String NAME = "CP866";

    private static final CodePage CODE_PAGE = new CodePage("IBM866");

    /**
     * Chars outside the code page encode as byte 0, as in AsciiEncoding.
     */
    @Override
    protected byte getByte(char ch) {
        return CODE_PAGE.getByte(ch);
    }

    @Override
    protected char getChar(byte b) {
        return CODE_PAGE.getChar(b);
    }
}
