/*
 * Decodes one fixed-layout, little-endian tag inventory record into nested holder objects. The
 * layout is an EPC block, then CRC, XPC and TID blocks gated by flag bytes, then a counted list of
 * transaction replies. The constructor pre-creates all ten reply holders so that parser, which
 * builds a fresh instance per record, can fill slots in place. Arrays are fixed-size and are
 * always filled to full width, with the length bytes stored beside them.
 */
package aidc.uhf.pda.args_comm;

public class NLInvTagT {

    /**
     * Byte capacities of the fixed fields; parser copies these full widths whatever the length
     * bytes say, so the input must contain every byte of them.
     */
    public static final int MAX_TAG_TID_LEN = 12;
    public static final int MAX_TAG_PC_LEN = 2;
    public static final int MAX_TAG_EPC_LEN = 64;
    public static final int MAX_TAG_XPC_LEN = 4;

    public class NLInvTagEpcT {

        public byte[] pc = new byte[MAX_TAG_PC_LEN];
        public byte[] epc = new byte[MAX_TAG_EPC_LEN];
        /**
         * Stored exactly as read; unlike tidLength it is not clamped to the epc array size.
         */
        public byte epcLength = 0;
        public byte q = 0;
        public int timestamp = 0;
        public int freq = 0;
        public byte antenna = 0;
        public byte target;
        public short rssi;
        public short rfPhaseBegin = 0;
        public short rfPhaseEnd = 0;
    }

    public class NLInvTagCrcT {

        public short storedCrc = 0;
    }

    public class NLInvTagXpcT {

        public short xpcW1 = 0;
        public short xpcW2 = 0;
    }

    public class NLInvTagTidT {

        public byte[] tid = new byte[MAX_TAG_TID_LEN];
        public byte tidLength = 0;
    }

    public class NLInvTagTransReplyT {

        public byte orderEnabled;
        public byte reply;
        public byte errorCode;
        public byte transactionStatus;
        public short rssi;
        public short rfPhaseBegin;
        public short rfPhaseEnd;
        /**
         * Always receives MAX_TAG_EPC_LEN bytes; len is kept as read and is not checked against
         * this size.
         */
        public byte[] data = new byte[MAX_TAG_EPC_LEN];
        public byte len = 0;
    }

    public NLInvTagEpcT mEpcInfo = new NLInvTagEpcT();
    public byte mReadCnt = 0;
    /**
     * When a validity flag is false, the matching info object keeps its zero defaults.
     */
    public boolean mCrcValid = false;
    public NLInvTagCrcT mCrcInfo = new NLInvTagCrcT();
    public boolean mXpcValid = false;
    public NLInvTagXpcT mXpcInfo = new NLInvTagXpcT();
    public boolean mTidValid = false;
    public NLInvTagTidT mTidInfo = new NLInvTagTidT();
    public byte mCntReply = 0;
    /**
     * Ten fixed slots; mCntReply tells how many of them parser filled.
     */
    public NLInvTagTransReplyT[] mTransReply = new NLInvTagTransReplyT[10];


    /**
     * Fills every slot, so parser can assign into reply fields without null checks.
     */
    public NLInvTagT(){
        for(int i = 0; i < 10; i++){
            mTransReply[i] = new NLInvTagTransReplyT();
        }
    }

    public static  NLInvTagT parser(byte[] inbuff){
        NLInvTagT info =new NLInvTagT();

        // A read count of 0 is stored as 1.
        info.mReadCnt = inbuff[0];
        if(info.mReadCnt == 0)
        {
            info.mReadCnt = 1;
        }
        // Layout: bytes 1-4 timestamp, 5-8 frequency, 9 antenna, 10 target, 11-16 three shorts, 17
        // q, 18-19 PC, 20 EPC length, 21-84 EPC.
        info.mEpcInfo.timestamp = NLApisModule.bytes4IntLE(inbuff, 1);
        info.mEpcInfo.freq = NLApisModule.bytes4IntLE(inbuff, 5);
        info.mEpcInfo.antenna = inbuff[9];
        info.mEpcInfo.target = inbuff[10];
        info.mEpcInfo.rssi = NLApisModule.bytes2ShortLE(inbuff, 11);
        info.mEpcInfo.rfPhaseBegin = NLApisModule.bytes2ShortLE(inbuff, 13);
        info.mEpcInfo.rfPhaseEnd = NLApisModule.bytes2ShortLE(inbuff, 15);
        info.mEpcInfo.q = inbuff[17];
        System.arraycopy(inbuff, 18, info.mEpcInfo.pc, 0, MAX_TAG_PC_LEN);
        info.mEpcInfo.epcLength = inbuff[20];
        System.arraycopy(inbuff, 21, info.mEpcInfo.epc, 0, MAX_TAG_EPC_LEN);
        // The flag bytes 85-87 sit right after the 64-byte EPC field (21 + 64 = 85).
        info.mCrcValid = inbuff[85] != 0;
        info.mXpcValid = inbuff[86] != 0;
        info.mTidValid = inbuff[87] != 0;
        if( info.mCrcValid ){
            info.mCrcInfo.storedCrc = NLApisModule.bytes2ShortLE(inbuff, 88);
        }
        if( info.mXpcValid )
        {
            info.mXpcInfo.xpcW1 = NLApisModule.bytes2ShortLE(inbuff, 90);
            info.mXpcInfo.xpcW2 = NLApisModule.bytes2ShortLE(inbuff, 92);
        }
        if( info.mTidValid )
        {
            info.mTidInfo.tidLength = inbuff[94];
            System.arraycopy(inbuff, 95, info.mTidInfo.tid, 0, MAX_TAG_TID_LEN);
            // Clamped only after the copy; e.g. a length byte of 20 becomes 12.
            if( info.mTidInfo.tidLength > MAX_TAG_TID_LEN )
            {
                info.mTidInfo.tidLength = MAX_TAG_TID_LEN;
            }
        }


        // The reply list starts at 108 whether or not the optional blocks were flagged, since
        // their bytes occupy fixed positions up to 106 and byte 107 holds the count.
        int ptemp = 108;
        // Masked so the count reads unsigned; 0xFF gives 255, which is then cut to 10.
        int cntReply = inbuff[107] & 0xFF;
        if( cntReply > info.mTransReply.length )
        {
            cntReply = info.mTransReply.length;
        }
        // Four single bytes, three shorts and one length byte make 11, plus 64 data bytes: 75 per
        // entry.
        int replyEntryLen = 11 + MAX_TAG_EPC_LEN;
        // Limits the count to whole entries present; e.g. a 258-byte buffer allows (258 - 108) /
        // 75 = 2, and fewer than 75 trailing bytes allow 0.
        int availReply = Math.max(0, (inbuff.length - ptemp) / replyEntryLen);
        if( cntReply > availReply )
        {
            cntReply = availReply;
        }
        info.mCntReply = (byte)cntReply;
        for( int i = 0; i < info.mCntReply; i++ )
        {
            // ptemp advances field by field, so entry i starts at 108 + 75 * i.
            info.mTransReply[i].orderEnabled = inbuff[ptemp++];
            info.mTransReply[i].reply = inbuff[ptemp++];
            info.mTransReply[i].errorCode = inbuff[ptemp++];
            info.mTransReply[i].transactionStatus = inbuff[ptemp++];
            info.mTransReply[i].rssi = NLApisModule.bytes2ShortLE(inbuff, ptemp);
            ptemp +=2;
            info.mTransReply[i].rfPhaseBegin = NLApisModule.bytes2ShortLE(inbuff, ptemp);
            ptemp +=2;
            info.mTransReply[i].rfPhaseEnd = NLApisModule.bytes2ShortLE(inbuff, ptemp);
            ptemp +=2;

            info.mTransReply[i].len = inbuff[ptemp++];
            System.arraycopy(inbuff, ptemp, info.mTransReply[i].data, 0, MAX_TAG_EPC_LEN);
            ptemp += MAX_TAG_EPC_LEN;
        }
        return info;
    }
}
