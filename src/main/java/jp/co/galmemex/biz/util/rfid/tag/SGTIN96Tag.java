package jp.co.galmemex.biz.util.rfid.tag;

import java.math.BigInteger;
import java.util.Map;

/**
 * GS1 SGTIN-96: header 0x30, filter (3 bits), partition (3 bits), company prefix and item
 * reference (44 bits split by the partition), serial (38 bits).
 */
public class SGTIN96Tag extends Tag {
    public static final int HEADER = 0x30;
    /** Company prefix bits and digits for partitions 0 to 6; the item reference takes the rest. */
    private static final int[] PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};
    private static final int[] PREFIX_DIGITS = {12, 11, 10, 9, 8, 7, 6};

    private final int filter;
    private final int partition;
    private final String companyPrefix;
    private final String itemReference;
    private final long serial;

    private SGTIN96Tag(int filter, int partition, String companyPrefix, String itemReference, long serial) {
        this.filter = filter;
        this.partition = partition;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serial = serial;
    }

    /**
     * Decodes a 24-digit hex EPC. Returns null when it is not an SGTIN-96 or its partition is
     * not 0 to 6.
     */
    public static SGTIN96Tag parse(String epc) {
        if (epc == null || epc.length() != 24 || !epc.matches("[0-9a-fA-F]+")) {
            return null;
        }
        BigInteger bits = new BigInteger(epc, 16);
        if (bits.shiftRight(88).intValue() != HEADER) {
            return null;
        }
        int filter = bits.shiftRight(85).intValue() & 0x7;
        int partition = bits.shiftRight(82).intValue() & 0x7;
        if (partition > 6) {
            return null;
        }
        int prefixBits = PREFIX_BITS[partition];
        int itemBits = 44 - prefixBits;
        long prefix = bits.shiftRight(82 - prefixBits).longValue() & ((1L << prefixBits) - 1);
        long item = bits.shiftRight(38).longValue() & ((1L << itemBits) - 1);
        long serial = bits.longValue() & ((1L << 38) - 1);
        int prefixDigits = PREFIX_DIGITS[partition];
        return new SGTIN96Tag(filter, partition,
                String.format("%0" + prefixDigits + "d", prefix),
                String.format("%0" + (13 - prefixDigits) + "d", item),
                serial);
    }

    @Override
    public void writeToJSON(Map<String, Object> json) {
        json.put("filter", filter);
        json.put("partition", partition);
        json.put("companyPrefix", companyPrefix);
        json.put("itemReference", itemReference);
        json.put("serial", serial);
    }
}
