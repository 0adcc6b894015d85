/*
 * Converts between strings and bytes under a named character set, with one shared instance per
 * supported set and resolve mapping a name to an instance. Subclasses implement the two ranged
 * conversions; the shorter overloads derive the range from the offset. SingleBytePerCharEncoding
 * implements both by mapping each char to exactly one byte and back.
 */
package com.ralteTec.common;

import com.ralteTec.common.encoding.AsciiEncoding;
import com.ralteTec.common.encoding.BinaryEncoding;
import com.ralteTec.common.encoding.CP1251Encoding;
import com.ralteTec.common.encoding.CP866Encoding;

public abstract class Encoding {
    public static Encoding ASCII = new AsciiEncoding();
    public static Encoding Binary = new BinaryEncoding();
    public static Encoding CP866 = new CP866Encoding();
    public static Encoding CP1251 = new CP1251Encoding();

    public final String name;
    public Encoding(String name) {
        this.name = name;
    }

    public abstract byte[] getBytes(String data, int offset, int length);

    public byte[] getBytes(String data) {
        return getBytes(data, 0);
    }
    public byte[] getBytes(String data, int offset) {
        // The length runs from offset to the end of the string, so getBytes("abc", 1) converts
        // "bc".
        return getBytes(data, offset, data.length() - offset);
    }

    public abstract String getString(byte[] bytes, int offset, int length);

    public String getString(byte[] bytes) {
        return getString(bytes, 0);
    }
    public String getString(byte[] bytes, int offset) {
        return getString(bytes, offset, bytes.length - offset);
    }

    public abstract static class SingleBytePerCharEncoding extends Encoding {
        public SingleBytePerCharEncoding(String name) {
            super(name);
        }

        protected abstract byte getByte(char ch);
        protected abstract char getChar(byte byt);

        @Override
        public final byte[] getBytes(String data, int offset, int length) {
            // The length is clamped to the chars left after offset, so a too-large length yields a
            // shorter array instead of an exception.
            final int resulting_length = Math.min(data.length() - offset, length);
            final byte[] result = new byte[resulting_length];
            for (int i = 0; i < resulting_length; i++) {
                result[i] = getByte(data.charAt(i + offset));
            }
            return result;
        }

        @Override
        public final String getString(byte[] bytes, int offset, int length) {
            // The output has one char per input byte, clamped to the bytes left after offset.
            final int resulting_length = Math.min(bytes.length - offset, length);
            final char[] result = new char[resulting_length];
            for (int i = 0; i < resulting_length; i++) {
                result[i] = getChar(bytes[i + offset]);
            }
            return new String(result);
        }
    }

    public static Encoding resolve(String encoding) {
        // A null name throws NullPointerException, because a switch on a null String does.
        switch (encoding) {
            case "ASCII": return Encoding.ASCII;
            case "CP866": return Encoding.CP866;
            case "CP1251": return Encoding.CP1251;
            case "Binary":
            // Any unrecognized name falls through to Binary instead of failing.
            default: return Encoding.Binary;
        }
    }
}
