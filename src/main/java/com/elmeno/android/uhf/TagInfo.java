/*
 * A tag record for callers of the older reader API. It holds the same fields as
 * com.elmeno.uhf.lib.TagInfo, and its protocol enum carries numeric codes 0 to 3. Every field is
 * set in one constructor call and stays public for direct reading.
 */
package com.elmeno.android.uhf;

/**
 * A tag in the form of the older reader API.
 */
public class TagInfo {

    public enum SL_TagProtocol {
        SL_TAG_PROTOCOL_NONE(0),
        SL_TAG_PROTOCOL_GEN2(1),
        SL_TAG_PROTOCOL_ISO180006B(2),
        SL_TAG_PROTOCOL_GB(3);

        private final int value;

        SL_TagProtocol(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Looks up the constant by its numeric code with a linear scan, so valueOf(3) gives
         * SL_TAG_PROTOCOL_GB and valueOf(4) throws IllegalArgumentException; this overload sits
         * beside the enum's own valueOf(String).
         */
        public static SL_TagProtocol valueOf(int value) {
            for (SL_TagProtocol protocol : values()) {
                if (protocol.value == value) {
                    return protocol;
                }
            }
            throw new IllegalArgumentException("no protocol " + value);
        }
    }

    public byte AntennaID;
    public int Frequency;
    public long TimeStamp;
    public short EmbededDatalen;
    public byte[] EmbededData;
    public byte[] Res;
    public short Epclen;
    public byte[] PC;
    public byte[] CRC;
    public byte[] EpcId;
    public int Phase;
    public SL_TagProtocol protocol;
    public int ReadCnt;
    public int RSSI;

    /**
     * Array arguments are stored as given, not copied, so later changes the caller makes to them
     * show through this object.
     */
    public TagInfo(byte antennaID, int frequency, long timeStamp, short embededDatalen, byte[] embededData,
                   byte[] res, short epclen, byte[] pc, byte[] crc, byte[] epcId, int phase,
                   SL_TagProtocol protocol, int readCnt, int rssi) {
        AntennaID = antennaID;
        Frequency = frequency;
        TimeStamp = timeStamp;
        EmbededDatalen = embededDatalen;
        EmbededData = embededData;
        Res = res;
        Epclen = epclen;
        PC = pc;
        CRC = crc;
        EpcId = epcId;
        Phase = phase;
        this.protocol = protocol;
        ReadCnt = readCnt;
        RSSI = rssi;
    }
}
