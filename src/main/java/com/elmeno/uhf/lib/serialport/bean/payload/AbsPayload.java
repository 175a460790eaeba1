package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

import java.util.Arrays;

/**
 * A payload whose bytes are one TLV item: a tag byte, then the length in one byte, or in two
 * when the top bit of the first is set (that bit cleared, high byte first), then the value.
 */
public abstract class AbsPayload {
    protected byte[] payLoadContent;
    /** The header length: where the value starts in payLoadContent. */
    protected int tl;

    public void setPayLoadContent(byte[] payLoadContent) {
        this.payLoadContent = payLoadContent;
    }

    /** The value of the TLV item, setting tl; null when the bytes hold no whole item. */
    public byte[] getTLVs() {
        if (payLoadContent == null || payLoadContent.length < 2) {
            return null;
        }
        int length;
        if (HexUtil.lOfTLVIs2(payLoadContent[1])) {
            if (payLoadContent.length < 3) {
                return null;
            }
            length = (HexUtil.setHighestBit0(payLoadContent[1]) << 8) | (payLoadContent[2] & 0xFF);
            tl = 3;
        } else {
            length = payLoadContent[1];
            tl = 2;
        }
        if (payLoadContent.length < tl + length) {
            return null;
        }
        return subOfOriginByte(tl, length);
    }

    public byte[] subOfOriginByte(int offset, int length) {
        return Arrays.copyOfRange(payLoadContent, offset, offset + length);
    }

    /** The fields as hex text, in their byte order. */
    public abstract String valueOfTLV2Bytes();

    /** Reads the fields from the value of the TLV item. */
    public abstract void toBean();
}
