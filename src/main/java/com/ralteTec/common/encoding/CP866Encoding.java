/*
 * Single-byte DOS Cyrillic code page, built from the platform's IBM866 charset.
 */
package com.ralteTec.common.encoding;

public final class CP866Encoding extends CodePageEncoding {

    public CP866Encoding() { super(NAME, "IBM866"); }

    public static final String NAME = "CP866";
}
