package com.ralteTec.common.encoding;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Both directions of a single-byte charset, read once from the platform's charset. A byte the
 * charset leaves undefined decodes as 0, and a char it lacks encodes as 0.
 */
final class CodePage {
    private final char[] _chars = new char[256];
    private final HashMap<Character, Byte> _bytes = new HashMap<>();

    CodePage(String charsetName) {
        final Charset charset = Charset.forName(charsetName);
        for (int i = 0; i < 256; i++) {
            final String decoded = new String(new byte[] { (byte) i }, charset);
            final char ch = decoded.length() == 1 && decoded.charAt(0) != '\uFFFD' ? decoded.charAt(0) : 0;
            _chars[i] = ch;
            _bytes.putIfAbsent(ch, (byte) i);
        }
    }

    byte getByte(char ch) {
        final Byte b = _bytes.get(ch);
        return b == null ? 0 : b;
    }

    char getChar(byte b) {
        return _chars[b & 0xFF];
    }
}
