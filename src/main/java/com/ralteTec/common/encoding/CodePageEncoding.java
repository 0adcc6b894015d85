package com.ralteTec.common.encoding;

import com.ralteTec.common.Encoding;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * A single-byte code page, with both directions read once from the platform's charset. A byte the
 * code page leaves undefined decodes as 0, and a char it lacks encodes as 0, as in AsciiEncoding.
 */
abstract class CodePageEncoding extends Encoding.SingleBytePerCharEncoding {
    private final char[] _chars = new char[256];
    private final HashMap<Character, Byte> _bytes = new HashMap<>();

    CodePageEncoding(String name, String charsetName) {
        super(name);
        final Charset charset = Charset.forName(charsetName);
        for (int i = 0; i < 256; i++) {
            final String decoded = new String(new byte[] { (byte) i }, charset);
            final char ch = decoded.length() == 1 && decoded.charAt(0) != '\uFFFD' ? decoded.charAt(0) : 0;
            _chars[i] = ch;
            _bytes.putIfAbsent(ch, (byte) i);
        }
    }

    @Override
    protected final byte getByte(char ch) {
        final Byte b = _bytes.get(ch);
        return b == null ? 0 : b;
    }

    @Override
    protected final char getChar(byte b) {
        return _chars[b & 0xFF];
    }
}
