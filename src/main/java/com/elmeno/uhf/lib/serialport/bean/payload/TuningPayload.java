/*
 * Holds four single-byte values, antenna, cin, clen and cout, as HexUtil strings. When getTLVs()
 * is non-null, toBean reads the bytes at tl through tl + 3 in that order. valueOfTLV2Bytes
 * concatenates them in the same order. The builder sets the raw bytes and the four strings. The
 * class carries the Deprecated annotation, so uses of it draw compiler deprecation warnings.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

/**
 * @deprecated 天线调谐参数
 */
@Deprecated
public class TuningPayload extends AbsPayload {
    String antenna;
    String cin;
    String clen;
    String cout;

    public String getAntenna() {
        return antenna;
    }

    public void setAntenna(String antenna) {
        this.antenna = antenna;
    }

    public String getCin() {
        return cin;
    }

    public void setCin(String cin) {
        this.cin = cin;
    }

    public String getClen() {
        return clen;
    }

    public void setClen(String clen) {
        this.clen = clen;
    }

    public String getCout() {
        return cout;
    }

    public void setCout(String cout) {
        this.cout = cout;
    }

    @Override
    public String valueOfTLV2Bytes() {
        // When all four fields come from toBean, the result holds one converted byte per field in
        // frame order; any field left null appears as the text "null".
        return antenna + cin + clen + cout;
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            antenna = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            cin = HexUtil.byte2HexString(payLoadContent[tl + 1]);
            clen = HexUtil.byte2HexString(payLoadContent[tl + 2]);
            // payLoadContent must hold at least tl + 4 bytes; for tl = 3 the reads are indices 3,
            // 4, 5 and 6.
            cout = HexUtil.byte2HexString(payLoadContent[tl + 3]);
        }
    }

    public final static class TuningBuilder {
        private byte[] originByte;
        private int tl;
        private String antenna;
        private String cin;
        private String clen;
        private String cout;

        private TuningBuilder() {
        }

        public static TuningBuilder aTuning() {
            return new TuningBuilder();
        }

        public TuningBuilder withOriginByte(byte[] originByte) {
            this.originByte = originByte;
            return this;
        }

        public TuningBuilder withTl(int tl) {
            this.tl = tl;
            return this;
        }

        public TuningBuilder withAntenna(String antenna) {
            this.antenna = antenna;
            return this;
        }

        public TuningBuilder withCin(String cin) {
            this.cin = cin;
            return this;
        }

        public TuningBuilder withClen(String clen) {
            this.clen = clen;
            return this;
        }

        public TuningBuilder withCout(String cout) {
            this.cout = cout;
            return this;
        }

        /**
         * The order of the setters does not matter, since each one only assigns its own field.
         */
        public TuningPayload build() {
            TuningPayload tuning = new TuningPayload();
            tuning.setPayLoadContent(originByte);
            tuning.setAntenna(antenna);
            tuning.setCin(cin);
            tuning.setClen(clen);
            tuning.setCout(cout);
            return tuning;
        }
    }
}
