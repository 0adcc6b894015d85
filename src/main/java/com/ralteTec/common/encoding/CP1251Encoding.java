/*
 * Single-byte Windows Cyrillic code page, built from the platform's windows-1251 charset.
 */
package com.ralteTec.common.encoding;

public final class CP1251Encoding extends CodePageEncoding {

    public CP1251Encoding() { super(NAME, "windows-1251"); }

    public static final String NAME = "CP1251";
}
