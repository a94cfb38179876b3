/*
 * Static helpers for empty and blank checks and for converting between strings, ASCII bytes and
 * lowercase hex text.
 */
package com.paypal.merchant.sdk.internal.logging;

import java.nio.charset.Charset;

/**
 * String helpers.
 */
public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim drops spaces and control characters, so a string of only a tab counts as blank but
        // not as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return the ASCII bytes of the string
     */
    public static byte[] toBytes(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * @return the bytes as lowercase hex, two characters a byte
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and & 0x0f gives
            // 10, digit 'a'; the low nibble then gives 'b'.
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * @return the text whose character codes the hex pairs give
     */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        // Reads two characters at a time, so "414" yields "A" and a trailing odd character is
        // ignored; a pair that is not hex throws NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
