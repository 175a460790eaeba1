/*
 * Describes one channel-list index and two Caps values. When getTLVs() is non-null, toBean reads
 * seven bytes from offset tl: one byte for the index, then two three-byte groups, each passed as a
 * HexUtil string to the Caps constructor. valueOfTLV2Bytes writes them back in the same order
 * using each Caps toString. The builder sets the raw bytes and the three fields.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.bean.Caps;
import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class TuningCapsPayload extends AbsPayload {
    String channelListIdx;
    Caps caps1;
    Caps caps2;

    public String getChannelListIdx() {
        return channelListIdx;
    }

    public void setChannelListIdx(String channelListIdx) {
        this.channelListIdx = channelListIdx;
    }

    public Caps getCaps1() {
        return caps1;
    }

    public void setCaps1(Caps caps1) {
        this.caps1 = caps1;
    }

    public Caps getCaps2() {
        return caps2;
    }

    public void setCaps2(Caps caps2) {
        this.caps2 = caps2;
    }

    @Override
    public String valueOfTLV2Bytes() {
        // Both Caps must be set: a null caps1 or caps2 throws NullPointerException here, while a
        // null index only shows up as the text "null".
        return channelListIdx + caps1.toString() + caps2.toString();
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            channelListIdx = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            caps1 = new Caps(HexUtil.bytes2HexString(subOfOriginByte(tl + 1, 3)));
            // The second group starts at tl + 4, which is one index byte plus the three bytes of
            // caps1; for tl = 2 the two spans are indices 3 to 5 and 6 to 8.
            caps2 = new Caps(HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 3, 3)));

        }
    }

    public final static class TuningCapsBuilder {
        private byte[] originByte;
        private String channelListIdx;
        private Caps caps1;
        private Caps caps2;

        private TuningCapsBuilder() {
        }

        public static TuningCapsBuilder aTuningCaps() {
            return new TuningCapsBuilder();
        }

        public TuningCapsBuilder withOriginByte(byte[] originByte) {
            this.originByte = originByte;
            return this;
        }

        public TuningCapsBuilder withChannelListIdx(String channelListIdx) {
            this.channelListIdx = channelListIdx;
            return this;
        }

        public TuningCapsBuilder withCaps1(Caps caps1) {
            this.caps1 = caps1;
            return this;
        }

        public TuningCapsBuilder withCaps2(Caps caps2) {
            this.caps2 = caps2;
            return this;
        }

        public TuningCapsPayload build() {
            TuningCapsPayload tuningCaps = new TuningCapsPayload();
            tuningCaps.setPayLoadContent(originByte);
            tuningCaps.setCaps2(caps2);
            tuningCaps.setChannelListIdx(channelListIdx);
            tuningCaps.setCaps1(caps1);
            return tuningCaps;
        }
    }
}
