/*
 * Holds a one-byte length field and an eight-byte serial field, both as HexUtil strings. When
 * getTLVs() returns non-null, toBean fills both from the raw bytes at offset tl. valueOfTLV2Bytes
 * joins them in the same order, length first. The builder sets only the two strings, so a built
 * instance carries no raw content for toBean to read.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class NLSModInfoGetPayload extends AbsPayload {

    /**
     * 扩展的空间
     */

    private String len;
    //模块SN
    private String sn;

    @Override
    public String valueOfTLV2Bytes() {
        // The order matters, because swapping the operands would swap the two fields in the
        // output; a field that is still null is concatenated as the text "null".
        return len + sn;
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {

            // len is the byte at tl and sn the eight bytes from tl + 1, so the payload must hold
            // at least tl + 9 bytes.
            len = HexUtil.bytes2HexString(subOfOriginByte(tl + 0, 1));
            sn = HexUtil.bytes2HexString(subOfOriginByte(tl + 1, 8));
        }
    }

    public String getLen() {
        return len;
    }

    public void setLen(String len) {
        this.len = len;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }


    public static final class NLSModInfoGetPayloadBuilder {
        private String len;
        private String sn;


        private NLSModInfoGetPayloadBuilder() {
        }

        public static NLSModInfoGetPayloadBuilder aNLSModInfoGetPayload() {
            return new NLSModInfoGetPayloadBuilder();
        }


        public NLSModInfoGetPayloadBuilder withLen(String len) {
            this.len = len;
            return this;
        }

        public NLSModInfoGetPayloadBuilder withSn(String sn) {
            this.sn = sn;
            return this;
        }

        public NLSModInfoGetPayload build() {
            NLSModInfoGetPayload nLSModInfoGetPayload = new NLSModInfoGetPayload();
            nLSModInfoGetPayload.setLen(len);
            nLSModInfoGetPayload.setSn(sn);
            return nLSModInfoGetPayload;

        }
    }
}
