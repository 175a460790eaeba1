/*
 * Stand-in for the external-service protocol stack library, which no package registry serves.
 * Hex text to bytes and back.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

public class BinaryConverter {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** "0A1b" gives {0x0A, 0x1B}; text that is not whole hex bytes throws IllegalArgumentException. */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("not a hex byte string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex byte string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /** Upper-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
