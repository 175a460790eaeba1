/*
 * Carries one configuration byte as a HexUtil string. When getTLVs() is non-null, toBean reads the
 * single byte at offset tl of payLoadContent, and valueOfTLV2Bytes returns that string unchanged.
 * The builder passes the string and the raw bytes to the new payload.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class PaCfgPayload extends AbsPayload {
    String external;

    public String getExternal() {
        return external;
    }

    public void setExternal(String external) {
        this.external = external;
    }

    @Override
    public String valueOfTLV2Bytes() {
        return external;
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            // Indexes the array directly, so content shorter than tl + 1 bytes raises
            // ArrayIndexOutOfBoundsException.
            external = HexUtil.byte2HexString(payLoadContent[tl + 0]);

        }
    }

    public final static class PaCfgBuilder {

        private String external;
        private byte[] originByte;
        private int tl;

        private PaCfgBuilder() {
        }

        public static PaCfgBuilder aPaCfg() {
            return new PaCfgBuilder();
        }

        public PaCfgBuilder withExternal(String external) {
            this.external = external;
            return this;
        }

        public PaCfgBuilder withOriginByte(byte[] originByte) {
            this.originByte = originByte;
            return this;
        }

        public PaCfgBuilder withTl(int tl) {
            this.tl = tl;
            return this;
        }

        /**
         * The raw bytes set here are what toBean later parses; without withOriginByte, toBean has
         * no content to index.
         */
        public PaCfgPayload build() {
            PaCfgPayload paCfgPayload = new PaCfgPayload();
            paCfgPayload.setExternal(external);
            paCfgPayload.setPayLoadContent(originByte);
            return paCfgPayload;
        }
    }
}
