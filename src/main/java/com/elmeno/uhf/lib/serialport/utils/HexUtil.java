/*
 * Static helpers that convert between bytes, hex strings and ints, and split byte streams on
 * delimiter sequences. Hex output is lowercase with two digits per byte, and hex input is read two
 * characters per byte. Ints are packed in both big-endian and little-endian order, and a few
 * helpers set, clear or test bit 7 of a byte. The only shared field is the log tag; some methods
 * also print to standard output or the Android log as a side effect.
 */
package com.elmeno.uhf.lib.serialport.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HexUtil {
    /**
     * Tag for the Android log call in hex2bytes.
     */
    private static final String TAG = HexUtil.class.getSimpleName();

    /**
     * @return the byte array decoded or null if the data could not be decoded.
     */
    public static byte[] decodeHex(final char[] data) {

        final int len = data.length;

        // An odd character count throws instead of returning null; only an illegal hex character
        // leads to the null result.
        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        // Two characters make one byte, so 4 characters give a 2-byte array.
        final byte[] out = new byte[len >> 1];

        // two characters from the hex value.
        try {
            for (int i = 0, j = 0; j < len; i++) {
                // The first character of each pair is the high nibble: for "a5", 10 << 4 = 160,
                // then 160 | 5 = 165, stored as byte -91 (0xA5).
                int f = toDigit(data[j], j) << 4;
                j++;
                f = f | toDigit(data[j], j);
                j++;
                out[i] = (byte) (f & 0xFF);
            }
        } catch (Exception e) {
            return null;
        }

        return out;
    }

    /**
     * Converts a hexadecimal character to an integer.
     *
     * @param ch    A character to convert to an integer digit
     * @param index The index of the character in the source
     * @return An integer
     * @throws Exception Thrown if ch is an illegal hex character
     */
    protected static int toDigit(final char ch, final int index) throws Exception {
        // Character.digit with radix 16 accepts both upper and lower case and returns -1 for
        // anything else.
        final int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new Exception("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

    public final static String byte2HexString(byte bytes) {
        return bytes2HexString(new byte[]{bytes});
    }

    public final static String bytes2HexString(byte[] bytes) {
        String ret = null;
        // Null or zero-length input returns null, not an empty string.
        if (bytes != null && bytes.length > 0) {
            StringBuffer buf = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns negative bytes into 0 to 255, so (byte) -1 becomes "ff"
                // rather than a sign-extended value.
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                // Single-digit values get a leading zero, so 0x0A gives "0a" and every byte takes
                // exactly two characters.
                if (hex.length() < 2) {
                    buf.append(0);
                }
                buf.append(hex);
            }
            ret = buf.toString();
        }
        return ret;
    }

    public final static byte[] hex2bytes(String hexString) {
        // Every call writes the input to the Android log.
        Log.i(TAG, "hex2bytes: " + hexString);
        if (hexString == null) {
            return null;
        }
        char[] hex = hexString.toCharArray();

        // The input is read two characters per byte, so its length must be even: "1a2b" gives
        // {0x1A, 0x2B}.
        int length = hexString.length() / 2;
        byte[] rawValue = new byte[length];
        for (int i = 0, j = 0; i < hexString.length(); i += 2, j++) {
            rawValue[j] = (byte) Integer.parseInt("" + hex[i] + hex[i + 1], 16);
        }
        return rawValue;
    }

    public final static byte hex2byte(final String hexString) {
        byte[] bytes = hex2bytes(hexString);
        if (bytes != null) {
            return bytes[0];
        } else {
            // Null input gives -128 (0x80), and otherwise only the first decoded byte is returned.
            return -128;
        }
    }

    public static int byte2int(byte bytes) {
        return bytes2int(new byte[]{bytes});
    }

    public static int bytes2int(byte[] bytes) {
        int ret = 0;
        if (bytes == null) {
            return ret;
        }
        // Big-endian accumulation: {0x01, 0x02} gives 1 << 8 + 2 = 258. With more than four bytes
        // the earliest ones are shifted out, so only the last four count.
        for (byte aByte : bytes) {
            ret <<= 8;
            ret += (aByte & 0xFF);
        }
        return ret;
    }

    public static int littleEndian4BytesToInt(byte[] tagMemResultBytes) {
        if (tagMemResultBytes == null) {
            return 0;
        }
        // Inputs longer than four bytes return -1 and null returns 0, so callers cannot tell these
        // apart from real values.
        if (tagMemResultBytes.length > 4) {
            return -1;
        }
        int ret = 0;
        for (int i = 0; i < tagMemResultBytes.length; i++) {
            // i << 3 is i * 8, so byte i lands at bit 8i: {0x01, 0x02} gives 0x0201 = 513.
            ret |= ((tagMemResultBytes[i] & 0xff) << (i << 3));
        }
        return ret;
    }

    public static byte[] setHighest1(byte[] in) {
        if (in != null) {
            byte highestBit = -0x80; // 1000 0000
            System.out.println(highestBit);
            // Sets bit 7 of the first byte in place, e.g. 0x12 becomes 0x92; the caller's array is
            // modified and the same array is returned.
            in[0] = (byte)(in[0] | highestBit);
            return in;
        }
        return in;
    }

    public static String int2ByteStr(int in) {
        return byte2HexString(intToByte(in));
    }

    /**
     * 分割byte
     */
    public static List<byte[]> splitBytes(byte[] data, byte[]... delimiters) {
        // The printing here only reports the input; the split itself starts below.
        if (data != null) {
            String hex = bytes2HexString(data);
            System.out.println("bytes is " + hex);
        }
        if (delimiters != null) {
            for (byte[] delimiter : delimiters) {
                System.out.println("delimiter " + bytes2HexString(delimiter) + " asc is " + new String(delimiter));
            }
        }
        List<byte[]> result = new ArrayList<>();
        int last = 0;
        // At each position the delimiters are tried in the order given, and the first one that
        // fully matches wins. Delimiters are dropped from the output, and two delimiters in a row
        // give an empty piece. For example, data 41 0D 0A 42 split on {0D, 0A} gives [41] and
        // [42].
        for (int i = 0; data != null && i < data.length; i++) {
            for (byte[] delimiter : delimiters) {
                if (data[i] == delimiter[0]) {
                    boolean matched = true;
                    for (int j = 1; j < delimiter.length; j++) {
                        // A delimiter that would run past the end of the data counts as no match.
                        if (i + j >= data.length || data[i + j] != delimiter[j]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        result.add(Arrays.copyOfRange(data, last, i));
                        last = i + delimiter.length;
                        // The search goes on after the delimiter, never inside it.
                        i = last - 1;
                        break;
                    }
                }
            }
        }
        // The tail is added only when bytes remain, so data ending in a delimiter gets no trailing
        // empty piece.
        if (data != null && last < data.length) {
            result.add(Arrays.copyOfRange(data, last, data.length));
        }
        return result;
    }

    /**
     * 分割byte
     */
    public static List<byte[]> splitBytesWithDelimiters(byte[] data, byte[]... delimiters) {
        List<byte[]> result = new ArrayList<>();
        int last = 0;
        // Unlike splitBytes, data must be non-null here.
        for (int i = 0; i < data.length; i++) {
            for (byte[] delimiter : delimiters) {
                if (data[i] == delimiter[0]) {
                    boolean matched = true;
                    for (int j = 1; j < delimiter.length; j++) {
                        if (i + j >= data.length || data[i + j] != delimiter[j]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        // Each piece keeps its delimiter at the end: 41 0D 0A 42 split on {0D, 0A}
                        // gives [41 0D 0A] and [42].
                        result.add(Arrays.copyOfRange(data, last, i + delimiter.length));
                        last = i + delimiter.length;
                        i = last - 1;
                        break;
                    }
                }
            }
        }
        if (last < data.length) {
            result.add(Arrays.copyOfRange(data, last, data.length));
        }
        return result;
    }


    public static boolean isArrayEmpty(byte[] data) {
        // True for both null and zero-length arrays.
        return !(data != null && data.length > 0);
    }

    /**
     * bytes的逆序
     */
    public static byte[] reverseByteOrder(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - i - 1];
        }
        return reversed;
    }

    /**
     * 小端序
     */
    public static byte[] reverseByteOrder(byte[] bytes, boolean isLittle) {
        // With isLittle true the same array is returned, not a copy; otherwise a new reversed
        // array is made.
        if (isLittle) return bytes;
        return reverseByteOrder(bytes);
    }

    public static byte[] addItemTo4Bytes(byte[]... data) {
        int value = 0;
        for (byte[] arr : data) {
            for (byte item : arr) {
                // Sums the unsigned values of every byte in every array, e.g. {0xFF, 0x01} sums to
                // 256.
                value += (item & 0xFF);
            }
        }
        // Big-endian four bytes of the sum, so 256 gives 00 00 01 00.
        return new byte[]{(byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }

    public static byte[] intTo2Bytes(int value) {
        byte[] des = new byte[2];
        // Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}.
        des[1] = (byte) (value & 0xFF);
        des[0] = (byte) ((value >> 8) & 0xFF);
        return des;
    }

    public static byte[] intTo2BytesLittleEndian(int value) {
        byte[] des = new byte[2];
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        des[0] = (byte) (value & 0xFF);
        des[1] = (byte) ((value >> 8) & 0xFF);
        return des;
    }

    public static byte[] intTo4Bytes(int value) {
        byte[] des = new byte[4];
        des[3] = (byte) (value & 0xFF);
        des[2] = (byte) ((value >> 8) & 0xFF);
        des[1] = (byte) ((value >> 16) & 0xFF);
        des[0] = (byte) ((value >> 24) & 0xFF);
        return des;
    }

    public static byte[] intTo4BytesLittleEndian(int value) {
        byte[] des = new byte[4];
        des[0] = (byte) (value & 0xFF);
        des[1] = (byte) ((value >> 8) & 0xFF);
        des[2] = (byte) ((value >> 16) & 0xFF);
        des[3] = (byte) ((value >> 24) & 0xFF);
        return des;
    }

    public static byte intToByte(int value) {
        // Keeps only the low 8 bits: 300 gives 0x2C, which int2ByteStr renders as "2c".
        return (byte) (value & 0xFF);
    }

    /**
     * 最高位是否为1
     */
    public static boolean lOfTLVIs2(byte tag) {
        // True when bit 7 is set: 0x81 gives true, 0x7F gives false.
        return (byte) 0x80 == ((byte) (tag & 0x80));
    }

    public static byte setHighestBit0(byte b) {
        // 0x92 becomes 0x12, while the other seven bits stay unchanged.
        b = (byte) (b & 0x7f);// 最高位置0
        return b;
    }
}
