/*
 * Represents an address byte followed by a value byte, both as HexUtil strings. When getTLVs() is
 * non-null, toBean takes the two adjacent bytes at tl and tl + 1 and logs them together with the
 * whole content. valueOfTLV2Bytes emits address then value, matching the order they were read in.
 * The builder passes the raw bytes and both strings to the new payload.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import android.util.Log;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class RegisterPayload extends AbsPayload {
    /**
     * Log tag for the parse trace that toBean writes.
     */
    private static final String TAG = "RegisterPayload";
    String address;
    String value;

    @Override
    public String valueOfTLV2Bytes() {
        return address + value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            address = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            value = HexUtil.byte2HexString(payLoadContent[tl + 1]);
            // The log dumps the full content, not just the two fields, so the bytes around tl can
            // be checked against the values that were picked.
            Log.i(TAG, String.format("address:%s,value:%s,originByte:%s", address, value, HexUtil.bytes2HexString(payLoadContent)));
        }
    }

    public final static class RegisterBuilder {
        private byte[] originByte;
        private int tl;
        private String address;
        private String value;

        private RegisterBuilder() {
        }

        public static RegisterBuilder aRegister() {
            return new RegisterBuilder();
        }

        public RegisterBuilder withOriginByte(byte[] originByte) {
            this.originByte = originByte;
            return this;
        }

        public RegisterBuilder withTl(int tl) {
            this.tl = tl;
            return this;
        }

        public RegisterBuilder withAddress(String address) {
            this.address = address;
            return this;
        }

        public RegisterBuilder withValue(String value) {
            this.value = value;
            return this;
        }

        public RegisterPayload build() {
            RegisterPayload register = new RegisterPayload();
            register.setPayLoadContent(originByte);
            register.setAddress(address);
            register.setValue(value);
            return register;
        }
    }
}
