/*
 * Holds transmit/receive settings read from fixed offsets after tl. The output level, sensitivity
 * and antenna take one byte each at tl to tl + 2, the alternate-antenna interval takes two bytes
 * at tl + 3, and rfu takes one byte at tl + 5, six bytes in all. When getTLVs() is non-null,
 * toBean fills them as HexUtil strings, and valueOfTLV2Bytes joins them in the same order. The
 * builder sets the raw bytes and the five strings.
 */
package com.elmeno.uhf.lib.serialport.bean.payload;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public class TxRxCfgPayload extends AbsPayload {
    String txOutputLevel;

    String rxSensitivity;
    String usedAntenna;
    String alternateAntennaInterval;
    String rfu;

    public String getTxOutputLevel() {
        return txOutputLevel;
    }

    public void setTxOutputLevel(String txOutputLevel) {
        this.txOutputLevel = txOutputLevel;
    }

    public String getRxSensitivity() {
        return rxSensitivity;
    }

    public void setRxSensitivity(String rxSensitivity) {
        this.rxSensitivity = rxSensitivity;
    }

    public String getUsedAntenna() {
        return usedAntenna;
    }

    public void setUsedAntenna(String usedAntenna) {
        this.usedAntenna = usedAntenna;
    }

    public String getAlternateAntennaInterval() {
        return alternateAntennaInterval;
    }

    public void setAlternateAntennaInterval(String alternateAntennaInterval) {
        this.alternateAntennaInterval = alternateAntennaInterval;
    }

    public String getRfu() {
        return rfu;
    }

    public void setRfu(String rfu) {
        this.rfu = rfu;
    }

    @Override
    public String valueOfTLV2Bytes() {
        // The field order mirrors the byte order read in toBean, so a parsed payload is written
        // back in frame order; null fields appear as the text "null".
        return txOutputLevel + rxSensitivity + usedAntenna + alternateAntennaInterval + rfu;
    }

    @Override
    public void toBean() {
        if (getTLVs() != null) {
            txOutputLevel = HexUtil.byte2HexString(payLoadContent[tl + 0]);
            rxSensitivity = HexUtil.byte2HexString(payLoadContent[tl + 1]);
            usedAntenna = HexUtil.byte2HexString(payLoadContent[tl + 2]);
            // The interval is the only multi-byte field, so it goes through subOfOriginByte while
            // the others index payLoadContent directly; its two bytes stay in frame order as one
            // string.
            alternateAntennaInterval = HexUtil.bytes2HexString(subOfOriginByte(tl + 3, 2));
            // rfu sits at tl + 5 because the interval takes tl + 3 and tl + 4; for tl = 2 the six
            // bytes read are indices 2 through 7.
            rfu = HexUtil.byte2HexString(payLoadContent[tl + 5]);

        }
    }

    public final static class TxRxCfgBuilder {
        private byte[] originByte;
        private int tl;
        private String txOutputLevel;
        private String rxSensitivity;
        private String usedAntenna;
        private String alternateAntennaInterval;
        private String rfu;

        private TxRxCfgBuilder() {
        }

        public static TxRxCfgBuilder aTxRxCfg() {
            return new TxRxCfgBuilder();
        }

        public TxRxCfgBuilder withOriginByte(byte[] originByte) {
            this.originByte = originByte;
            return this;
        }

        public TxRxCfgBuilder withTl(int tl) {
            this.tl = tl;
            return this;
        }

        public TxRxCfgBuilder withTxOutputLevel(String txOutputLevel) {
            this.txOutputLevel = txOutputLevel;
            return this;
        }

        public TxRxCfgBuilder withRxSensitivity(String rxSensitivity) {
            this.rxSensitivity = rxSensitivity;
            return this;
        }

        public TxRxCfgBuilder withUsedAntenna(String usedAntenna) {
            this.usedAntenna = usedAntenna;
            return this;
        }

        public TxRxCfgBuilder withAlternateAntennaInterval(String alternateAntennaInterval) {
            this.alternateAntennaInterval = alternateAntennaInterval;
            return this;
        }

        public TxRxCfgBuilder withRfu(String rfu) {
            this.rfu = rfu;
            return this;
        }

        /**
         * Each setter only assigns its own field, so toBean on the result parses whatever
         * withOriginByte supplied.
         */
        public TxRxCfgPayload build() {
            TxRxCfgPayload txRxCfg = new TxRxCfgPayload();
            txRxCfg.setPayLoadContent(originByte);
            txRxCfg.setTxOutputLevel(txOutputLevel);
            txRxCfg.setRxSensitivity(rxSensitivity);
            txRxCfg.setUsedAntenna(usedAntenna);
            txRxCfg.setAlternateAntennaInterval(alternateAntennaInterval);
            txRxCfg.setRfu(rfu);
            return txRxCfg;
        }
    }
}
