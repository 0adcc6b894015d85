package com.galvevik.sdk.hardware.reader;

/**
 * Hex text conversions for reader data.
 */
public class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex digits, two per byte, with no separators.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            text[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(text);
    }

    /**
     * Reads hex digits in either case; whitespace is skipped. An odd count or another character
     * throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) throw new IllegalArgumentException("Odd number of hex digits");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Not a hex digit in " + hex);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
