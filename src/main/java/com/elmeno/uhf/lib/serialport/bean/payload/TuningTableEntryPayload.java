/*
 * Decodes a single tuning-table entry laid out as fixed-width fields after offset tl: entry 1
 * byte, freq 4, applyCapValues 2, cIn 2, cLen 2, cOut 2 and IQ 8, 21 bytes in all. When getTLVs()
 * is non-null, toBean slices the fields in that order and keeps each one as a HexUtil string.
 * valueOfTLV2Bytes rejoins them in the same order. The builder sets only the seven strings and no
 * raw content.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class TuningTableEntryPayload extends AbsPayload {
    String entry;
    String freq;
    String applyCapValues;
    String cIn;
    String cLen;
    String cOut;
    String IQ;

    @Override
    public String valueOfTLV2Bytes() {

        // The concatenation order must match the field order in toBean so that a parsed entry is
        // written back in its frame layout; a null field becomes the text "null".
        return entry + freq + applyCapValues + cIn + cLen + cOut + IQ;
    }

    @Override
    public void toBean() {

        if (getTLVs() != null) {
            entry = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            // Each offset is written as the sum of the widths before it, so adding or resizing a
            // field means changing every later offset.
            freq = HexUtil.bytes2HexString(subOfOriginByte(tl + 1, 4));
            applyCapValues = HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 4, 2));
            cIn = HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 4 + 2, 2));
            cLen = HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 4 + 2 + 2, 2));
            cOut = HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 4 + 2 + 2 + 2, 2));
            // IQ starts at tl + 13, that is 1 + 4 + 2 + 2 + 2 + 2; with tl = 2 it covers indices
            // 15 through 22, so payLoadContent needs at least tl + 21 bytes.
            IQ = HexUtil.bytes2HexString(subOfOriginByte(tl + 1 + 4 + 2 + 2 + 2 + 2, 8));
        }
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getFreq() {
        return freq;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }

    public String getApplyCapValues() {
        return applyCapValues;
    }

    public void setApplyCapValues(String applyCapValues) {
        this.applyCapValues = applyCapValues;
    }

    /**
     * The accessor names keep the field's lowercase c (getcIn, setcIn), unlike the builder's
     * withCIn, and callers must use this spelling.
     */
    public String getcIn() {
        return cIn;
    }

    public void setcIn(String cIn) {
        this.cIn = cIn;
    }

    public String getcLen() {
        return cLen;
    }

    public void setcLen(String cLen) {
        this.cLen = cLen;
    }

    public String getcOut() {
        return cOut;
    }

    public void setcOut(String cOut) {
        this.cOut = cOut;
    }

    public String getIQ() {
        return IQ;
    }

    public void setIQ(String IQ) {
        this.IQ = IQ;
    }

    public static final class TuningTableEntryPayloadBuilder {
        private String entry;
        private String freq;
        private String applyCapValues;
        private String cIn;
        private String cLen;
        private String cOut;
        private String IQ;

        private TuningTableEntryPayloadBuilder() {
        }

        public static TuningTableEntryPayloadBuilder aTuningTableEntryPayload() {
            return new TuningTableEntryPayloadBuilder();
        }

        public TuningTableEntryPayloadBuilder withEntry(String entry) {
            this.entry = entry;
            return this;
        }

        public TuningTableEntryPayloadBuilder withFreq(String freq) {
            this.freq = freq;
            return this;
        }

        public TuningTableEntryPayloadBuilder withApplyCapValues(String applyCapValues) {
            this.applyCapValues = applyCapValues;
            return this;
        }

        public TuningTableEntryPayloadBuilder withCIn(String cIn) {
            this.cIn = cIn;
            return this;
        }

        public TuningTableEntryPayloadBuilder withCLen(String cLen) {
            this.cLen = cLen;
            return this;
        }

        public TuningTableEntryPayloadBuilder withCOut(String cOut) {
            this.cOut = cOut;
            return this;
        }

        public TuningTableEntryPayloadBuilder withIQ(String IQ) {
            this.IQ = IQ;
            return this;
        }

        /**
         * The setters run in a different order from the fields, but each one only assigns its own
         * field, so the result is the same.
         */
        public TuningTableEntryPayload build() {
            TuningTableEntryPayload tuningTableEntryPayload = new TuningTableEntryPayload();
            tuningTableEntryPayload.setEntry(entry);
            tuningTableEntryPayload.setFreq(freq);
            tuningTableEntryPayload.setApplyCapValues(applyCapValues);
            tuningTableEntryPayload.setIQ(IQ);
            tuningTableEntryPayload.setcLen(cLen);
            tuningTableEntryPayload.setcOut(cOut);
            tuningTableEntryPayload.setcIn(cIn);
            return tuningTableEntryPayload;
        }
    }
}
