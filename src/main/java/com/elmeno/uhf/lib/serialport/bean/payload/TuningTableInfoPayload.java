/*
 * Holds a profile byte and an entry-count byte, both as HexUtil strings. When getTLVs() is
 * non-null, toBean reads the two bytes at tl and tl + 1. valueOfTLV2Bytes joins them, profile
 * first. The builder sets only the two strings.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class TuningTableInfoPayload extends AbsPayload {

    String profile;
    String numEntries;

    @Override
    public String valueOfTLV2Bytes() {
        return profile + numEntries;
    }

    @Override
    public void toBean() {

        if (getTLVs() != null) {
            profile = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            // The count stays a string; a caller that needs it as a number has to parse it first.
            numEntries = HexUtil.byte2HexString(payLoadContent[tl + 1]);
        }
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getNumEntries() {
        return numEntries;
    }

    public void setNumEntries(String numEntries) {
        this.numEntries = numEntries;
    }

    public static final class TuningTableInfoPayloadBuilder {
        private String profile;
        private String numEntries;

        private TuningTableInfoPayloadBuilder() {
        }

        public static TuningTableInfoPayloadBuilder aTuningTableInfoPayload() {
            return new TuningTableInfoPayloadBuilder();
        }

        public TuningTableInfoPayloadBuilder withProfile(String profile) {
            this.profile = profile;
            return this;
        }

        public TuningTableInfoPayloadBuilder withNumEntries(String numEntries) {
            this.numEntries = numEntries;
            return this;
        }

        /**
         * No raw content is attached here, so calling toBean on the result has no bytes to read
         * from.
         */
        public TuningTableInfoPayload build() {
            TuningTableInfoPayload tuningTableInfoPayload = new TuningTableInfoPayload();
            tuningTableInfoPayload.setProfile(profile);
            tuningTableInfoPayload.setNumEntries(numEntries);
            return tuningTableInfoPayload;
        }
    }
}
