/*
 * Wraps an NLSCfgCustom value for this payload type and moves it between the frame bytes and the
 * object. When getTLVs() is non-null, toBean builds the object from the 36-byte span at offset tl.
 * valueOfTLV2Bytes turns it back into text through its toString. The builder sets only the object
 * and leaves the raw content unset.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.bean.NLSCfgCustom;
import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class NLSCustomSetPayload extends AbsPayload {

    private NLSCfgCustom nlsCfgCustom;

    @Override
    public String valueOfTLV2Bytes() {
        // Throws NullPointerException if neither toBean nor the setter has supplied a value.
        return nlsCfgCustom.toString();
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            nlsCfgCustom = new NLSCfgCustom(HexUtil.bytes2HexString(subOfOriginByte(tl, 36)));
        }
    }

    public NLSCfgCustom getNlsCfgCustom() {
        return nlsCfgCustom;
    }

    public void setNlsCfgCustom(NLSCfgCustom nlsCfgCustom) {
        this.nlsCfgCustom = nlsCfgCustom;
    }

    public static final class NLSCustomSetPayloadBuilder {
        private NLSCfgCustom nlsCfgCustom;


        private NLSCustomSetPayloadBuilder() {
        }

        public static NLSCustomSetPayloadBuilder aNLSCustomSetPayload() {
            return new NLSCustomSetPayloadBuilder();
        }


        public NLSCustomSetPayloadBuilder withNlsCfgCustom(NLSCfgCustom nlsCfgCustom) {
            this.nlsCfgCustom = nlsCfgCustom;
            return this;
        }

        public NLSCustomSetPayload build() {
            NLSCustomSetPayload nLSCustomSetPayload = new NLSCustomSetPayload();
            nLSCustomSetPayload.setNlsCfgCustom(nlsCfgCustom);
            return nLSCustomSetPayload;
        }
    }
}
