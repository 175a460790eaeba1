package com.elmeno.uhf.lib.serialport.bean.payload.iso6b;

import com.elmeno.uhf.lib.serialport.bean.payload.AbsPayload;
import com.elmeno.uhf.lib.serialport.utils.HexUtil;

/**
 * ISO6BSelect的数据载荷
 */
public class ISO6BSelectPayload extends AbsPayload {
    private String mode;

    private String group;

    private String address;

    private String bitMask;

    private String filter;

    @Override
    public String valueOfTLV2Bytes() {
        // The concatenation order is the field order and matches the byte offsets read in toBean.
        // A field that was never set is appended as the text "null".
        return mode + group + address + bitMask + filter;
    }

    @Override
    public void toBean() {
        // Fields are parsed only when TLVs are present; otherwise they keep their previous values.
        if (getTLVs() != null) {
            // Layout from offset tl: one byte each for mode, group, address and bitMask, then 8
            // filter bytes at tl+4, 12 bytes in all. Each single byte becomes two lowercase hex
            // characters, e.g. 0x0A gives "0a".
            mode = HexUtil.byte2HexString(payLoadContent[tl]);
            group = HexUtil.byte2HexString(payLoadContent[tl + 1]);
            address = HexUtil.byte2HexString(payLoadContent[tl + 2]);
            bitMask = HexUtil.byte2HexString(payLoadContent[tl + 3]);
            filter = HexUtil.bytes2HexString(subOfOriginByte(tl + 4, 8));
        }
    }

    /**
     * Getter method for property <tt>mode</tt>.
     * @return property value of mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * Setter method for property <tt>mode</tt>.
     * @param mode value to be assigned to property mode
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Getter method for property <tt>group</tt>.
     * @return property value of group
     */
    public String getGroup() {
        return group;
    }

    /**
     * Setter method for property <tt>group</tt>.
     * @param group value to be assigned to property group
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Getter method for property <tt>address</tt>.
     * @return property value of address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Setter method for property <tt>address</tt>.
     * @param address value to be assigned to property address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Getter method for property <tt>bitMask</tt>.
     * @return property value of bitMask
     */
    public String getBitMask() {
        return bitMask;
    }

    /**
     * Setter method for property <tt>bitMask</tt>.
     * @param bitMask value to be assigned to property bitMask
     */
    public void setBitMask(String bitMask) {
        this.bitMask = bitMask;
    }

    /**
     * Getter method for property <tt>filter</tt>.
     * @return property value of filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Setter method for property <tt>filter</tt>.
     * @param filter value to be assigned to property filter
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Fluent builder; start with anISO6BSelectPayload() and chain the with* calls.
     */
    public static final class ISO6BSelectPayloadBuilder {

        private String mode;

        private String group;

        private String address;

        private String bitMask;

        private String filter;

        private ISO6BSelectPayloadBuilder() {
        }

        public static ISO6BSelectPayloadBuilder anISO6BSelectPayload() {
            return new ISO6BSelectPayloadBuilder();
        }

        public ISO6BSelectPayloadBuilder withMode(String mode) {
            this.mode = mode;
            return this;
        }

        public ISO6BSelectPayloadBuilder withGroup(String group) {
            this.group = group;
            return this;
        }

        public ISO6BSelectPayloadBuilder withAddress(String address) {
            this.address = address;
            return this;
        }

        public ISO6BSelectPayloadBuilder withBitMask(String bitMask) {
            this.bitMask = bitMask;
            return this;
        }

        public ISO6BSelectPayloadBuilder withFilter(String filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Copies every field through the setters, so any field not supplied stays null in the
         * payload.
         */
        public ISO6BSelectPayload build() {
            ISO6BSelectPayload iSO6BSelectPayload = new ISO6BSelectPayload();
            iSO6BSelectPayload.setMode(mode);
            iSO6BSelectPayload.setGroup(group);
            iSO6BSelectPayload.setAddress(address);
            iSO6BSelectPayload.setBitMask(bitMask);
            iSO6BSelectPayload.setFilter(filter);
            return iSO6BSelectPayload;
        }
    }


}
