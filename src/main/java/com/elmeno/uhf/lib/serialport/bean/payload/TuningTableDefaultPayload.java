/*
 * Holds a profile byte and a four-byte frequency field as HexUtil strings. When getTLVs() is
 * non-null, toBean reads one byte at tl and the next four bytes from tl + 1. valueOfTLV2Bytes
 * joins profile then frequency. The builder sets only the two strings and leaves the raw content
 * unset.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class TuningTableDefaultPayload extends AbsPayload {

    String profile;
    String freq;

    @Override
    public String valueOfTLV2Bytes() {
        return profile + freq;
    }

    @Override
    public void toBean() {

        if (getTLVs() != null) {
            profile = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            // Five bytes are used in total; for tl = 2 the profile is index 2 and the frequency is
            // indices 3 through 6, kept in frame byte order and not converted to a number.
            freq = HexUtil.bytes2HexString(subOfOriginByte(tl + 1, 4));
        }
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getFreq() {
        return freq;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }


    public static final class TuningTableDefaultPayloadBuilder {
        private String profile;
        private String freq;


        private TuningTableDefaultPayloadBuilder() {
        }

        public static TuningTableDefaultPayloadBuilder aTuningTableDefaultPayload() {
            return new TuningTableDefaultPayloadBuilder();
        }


        public TuningTableDefaultPayloadBuilder withProfile(String profile) {
            this.profile = profile;
            return this;
        }

        public TuningTableDefaultPayloadBuilder withFreq(String freq) {
            this.freq = freq;
            return this;
        }

        public TuningTableDefaultPayload build() {
            TuningTableDefaultPayload tuningTableDefaultPayload = new TuningTableDefaultPayload();
            tuningTableDefaultPayload.setProfile(profile);
            tuningTableDefaultPayload.setFreq(freq);
            return tuningTableDefaultPayload;

        }
    }
}
