/*
 * Splits a byte stream from a reader module into frames and turns them into queued responses and
 * asynchronous callbacks. appendRaw stores bytes in a circular buffer, then parseRecvedBuffer
 * peeks at the buffer's head. A binary frame (four-byte marker, big-endian length, payload, XOR
 * byte) goes to procAsyncReportData, which walks type-size-value fields and reports tags,
 * summaries, VSWR results, log chunks and trigger events to the NLApisModule. A text frame ending
 * in ';' plus 0x03 goes to parseOneCmdItem, which splits it into UfcCmdItem entries queued in
 * cmdList. genUFCRequest builds outgoing text frames, and waitForResponse polls cmdList for the
 * item that answers a request.
 */
package aidc.uhf.pda.args_comm.proto_parser;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.NLInvTagT;
import aidc.uhf.pda.args_comm.NLUfcSummaryT;
import aidc.uhf.pda.args_comm.NLUrmExtGpiEventT;
import aidc.uhf.pda.args_comm.NLVswrResultT;
import aidc.uhf.pda.args_comm.pub_utils.CircleBuffer;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;
import aidc.uhf.pda.args_comm.pub_utils.PubUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UfcParser {

    static final byte NLUNIFORM_DATA_QRY_DEF = 38;
    static final byte NLUNIFORM_DATA_QRY_CUR = 42;
    static final byte NLUNIFORM_DATA_QRY_RANGE = 94;
    /**
     * Status characters that may end a response sub-item; parseOneCmdItem keeps the last character
     * in ack only when it equals one of these.
     */
    public static final byte NLUNIFORM_RES_ACK = 6,
            NLUNIFORM_RES_NAK = 21,
            NLUNIFORM_RES_ENQ = 5;
    /**
     * Storage prefix of a request: genUFCRequest inserts NLUNIFORM_STORE_TEMP when the request
     * starts with neither value, and waitForResponse skips the prefix when matching.
     */
    static final byte NLUNIFORM_STORE_SAVE = 64;
    static final byte NLUNIFORM_STORE_TEMP = 35;
    CircleBuffer mBufRecved;
    public static final int MAX_RES_ITEM = 1024;
    /**
     * Bounds both the window searched for a text-frame tail and the size of a request built by
     * genUFCRequest; a text frame with no tail inside this window is dropped.
     */
    public static final int MAX_LEN_UFC_REQ = 2048;
    /* 0x7e 0x01 0x30 0x30 0x30 0x30 */
    static final byte[] UFC_HEADER = {0x7e, 0x01, 0x30, 0x30, 0x30, 0x30};
    /**
     * Terminator of text frames in both directions: ';' followed by 0x03.
     */
    static final byte[] UFR_TAIL = {';', (byte) 0x03};
    static final byte[] UFR_HEADER = {0x02, 0x01, 0x30, 0x30, 0x30, 0x30};
    /**
     * Marker that opens a binary frame. It is followed by a big-endian payload length, the
     * payload, and one XOR byte over everything before it.
     */
    static final byte[] UFC_DATA_HDR = {(byte) 0xAA, (byte) 0x55, (byte) 0xBB, (byte) 0xCC};
    /**
     * FIFO of parsed response items: parseOneCmdItem adds to it, and getUfcResponse and
     * waitForResponse take from it.
     */
    List<UfcCmdItem> cmdList = new ArrayList<UfcCmdItem>();
    List<byte[]> dataList = new ArrayList<byte[]>();
    /**
     * The parse loop stops when fewer bytes than this are buffered, so a partial frame stays in
     * the buffer until more arrives.
     */
    static final int MIN_LEN_UFC_RES = 9;
	final private static String TAG = "UFC-SDK";

    /**
     * Result of one parse attempt at the buffer head. NO_READY returns to wait for bytes, ERROR
     * skips the header, OK has already consumed the frame, and NOTHING means the header did not
     * match.
     */
    enum FrameStatus{
        FS_NOTHING,
        FS_DATA_NO_READY,
        FS_DATA_ERROR,
        FS_DATA_OK,

        FS_CMD_NO_READY,
        FS_CMD_ERROR,
        FS_CMD_OK
    };
    public UfcParser(String module, int size){
        mBufRecved = new CircleBuffer(module + "_circleBuf", size);
    }

    /**
     * Drops buffered bytes and every queued response and data item together, so no half-parsed
     * frame survives.
     */
    public void reset(){
        mBufRecved.reset();
        cmdList.clear();
        dataList.clear();
    }

    public int appendRaw(NLApisModule apisMod, byte[] data, int offset, int length) {
        // If write stores fewer than length bytes, the short count is returned and no parsing runs
        // for this call.
        int total = mBufRecved.write(data, offset, length);
        if (total != length){
            return total;
        }
        parseRecvedBuffer( apisMod);
        return total;
    }

    /**
     * XOR of {@code length} bytes of {@code data} starting at {@code offset}.
     */
    public static byte getXor(byte[] data, int offset, int length) {
        // Example: bytes 0x01, 0x03 give 0x02; a length of zero gives 0.
        byte ret = 0;
        for (int i = 0; i < length; i++) {
            ret = (byte)(ret ^ data[i + offset]);
        }
        return ret;
    }
    private final static int MAX_PACKAGE_SIZE = 2048;
    /**
     * Scratch array reused by every peek and read in the parse loop. The next parse overwrites it,
     * so the decoders copy out whatever they keep.
     */
    byte[] frame = new byte[MAX_PACKAGE_SIZE];
    int frame_len = 0;

    /**
     * parse buffered frames and callback data model
     * @param apisMod
     */
    private void parseRecvedBuffer(NLApisModule apisMod) {
        // Each pass handles one frame or drops one byte. It returns early only when a header
        // matched but the rest of that frame has not arrived.
        while (mBufRecved.getLenAvailable() >= MIN_LEN_UFC_RES) {

            FrameStatus frameStatus = FrameStatus.FS_NOTHING;

            {
                mBufRecved.peek(this.frame, 0, MIN_LEN_UFC_RES);
                if(this.frame[0] != UFC_DATA_HDR[0] || !NLApisModule.arrayCompare(this.frame, 0, UFC_DATA_HDR, 0, UFC_DATA_HDR.length)){
                    frameStatus = FrameStatus.FS_NOTHING;
                }else{
                    byte[] dataHdr = UFC_DATA_HDR;
                    // Big-endian payload length; for example, bytes 0x00 0x05 give 5.
                    short nPayloadLen = (short)(((this.frame[dataHdr.length]&0xFF)<<8) + (this.frame[dataHdr.length+1]&0xFF) );
                    // Lengths outside 3..128 count as a false marker match. The four marker bytes
                    // are skipped below and scanning resumes after them.
                    if(nPayloadLen<3 || nPayloadLen >128) frameStatus = FrameStatus.FS_DATA_ERROR;
                    else {
                        // Example: payload length 5 gives 4 marker + 2 length + 5 + 1 XOR = 12
                        // bytes.
                        int nPkgLen = UFC_DATA_HDR.length + 2 + nPayloadLen + 1;
                        if (mBufRecved.getLenAvailable() < nPkgLen) {
                            frameStatus = FrameStatus.FS_DATA_NO_READY;
                        }
                        else {
                            mBufRecved.peek(this.frame, 0, nPkgLen);
                            // The checksum is the XOR of every byte from the marker through the
                            // payload and must equal the final byte.
                            byte nXor = getXor(this.frame, 0, nPkgLen-1);
                            if(nXor != this.frame[nPkgLen-1]) frameStatus = FrameStatus.FS_DATA_ERROR;
                            else{
                                frameStatus = FrameStatus.FS_DATA_OK;
                                // Bytes are consumed only here; earlier steps only peek, so an
                                // incomplete frame stays whole in the buffer.
                                mBufRecved.read(this.frame, 0, nPkgLen);
                                procAsyncReportData(apisMod, this.frame, nPkgLen);
                            }
                        }
                    }
                }

                if(FrameStatus.FS_DATA_NO_READY == frameStatus) return;
                if(FrameStatus.FS_DATA_ERROR == frameStatus) {
                    mBufRecved.incReadPos(UFC_DATA_HDR.length);
                }
                // A data frame taken or dropped ends this pass; the next pass starts at the next frame.
                if(FrameStatus.FS_NOTHING != frameStatus) continue;

            }

            frameStatus = FrameStatus.FS_NOTHING;
            {
                mBufRecved.peek(this.frame, 0, MIN_LEN_UFC_RES);
                if(this.frame[0] != UFR_HEADER[0] || !NLApisModule.arrayCompare(this.frame, 0, UFR_HEADER, 0, UFR_HEADER.length)){
                    frameStatus = FrameStatus.FS_NOTHING;
                }else{
                    int data_len = mBufRecved.getLenAvailable();

                    if (data_len > MAX_LEN_UFC_REQ){
                        data_len = MAX_LEN_UFC_REQ;
                    }
                    mBufRecved.peek(this.frame, 0, data_len);

                    // Looks for ';' 0x03 starting just after the header. i stops at data_len-2, so
                    // both tail bytes lie inside the peeked window.
                    for(int i=UFR_HEADER.length; i< data_len-1; i++){
                        if(NLApisModule.arrayCompare(this.frame, i, UFR_TAIL, 0, UFR_TAIL.length)){
                            frameStatus = FrameStatus.FS_CMD_OK;

                            // The tail starts at i, so i+2 is the whole frame length. The body
                            // handed on runs from the storage byte at index 6 up to the ';' at i.
                            mBufRecved.read(this.frame, 0, i+2);
                            parseOneCmdItem( apisMod, this.frame, UFR_HEADER.length, i);
                            break;
                        }
                    }

                    if(FrameStatus.FS_CMD_OK != frameStatus){
                        // With no tail in a full 2048-byte window, the header is skipped and the
                        // frame abandoned; with fewer bytes buffered, the loop returns and waits.
                        if(MAX_LEN_UFC_REQ == data_len) frameStatus = FrameStatus.FS_CMD_ERROR;
                        else frameStatus = FrameStatus.FS_CMD_NO_READY;
                    }
                }
            }

            // Neither header matched at the head, so one byte is dropped and the next pass tries
            // again from the following byte.
            if(FrameStatus.FS_NOTHING == frameStatus) mBufRecved.incReadPos(1);
            else if(FrameStatus.FS_CMD_NO_READY == frameStatus) return;
            else if(FrameStatus.FS_CMD_ERROR == frameStatus) {
                mBufRecved.incReadPos(UFR_HEADER.length);
            }
        }
    }

    //parse one cmd item
    private void parseOneCmdItem(NLApisModule apisMod, byte[] data, int begin, int end) {
        if(end < begin) return;
        if(null == data) return;
        if(data.length < end) return;

        String strRawFrame = "UFC-frame. ["+new String(data, begin, end-begin, StandardCharsets.UTF_8)+"]";
        LogSdk.w(TAG, strRawFrame );

        // Storage holds the decimal text of the first body byte; for example, byte value 35
        // becomes "35".
        String unif_storage = String.valueOf(data[begin]);
        // Covers body bytes begin+1 through end inclusive, so the string ends with the frame's
        // ';'. split drops the resulting empty trailing piece.
        String strResRaw = new String(data, begin+1, end-begin, StandardCharsets.UTF_8);
        if(strResRaw.length() <= 6){
            strResRaw = "invalid UFC-frame. ["+strResRaw+"]";
            LogSdk.e(TAG, strResRaw );
            return;
        }
        // Example: body "URFIST1" plus an ACK character and ';' gives one item, with category
        // "URF" and a single sub-item "IST1" plus ACK.
        String[] unif_items = strResRaw.split(";");
        for(int i=0;i<unif_items.length;i++){
            // An item needs a 3-character category plus a sub-item of at least 4 characters, hence
            // the minimum of 7.
            if(null == unif_items[i] || unif_items[i].length() < 7){
                strResRaw = "invalid UFC-Items. ["+unif_items[i]+"]";
                LogSdk.e(TAG, strResRaw );
                continue;
            }
            String unif_category = unif_items[i].substring(0,3);
            String[] unif_items_sub = unif_items[i].substring(3).split(",");
            for (int j=0;j<unif_items_sub.length;j++){
                if(null == unif_items_sub[j] || unif_items_sub[j].length() < 4){
                    strResRaw = "invalid UFC-Items-cmds. ["+ unif_items_sub[j] +"]";
                    LogSdk.e(TAG, strResRaw );
                    continue;
                }
                {
                    boolean bIsAck = false;
                    UfcCmdItem res_item = new UfcCmdItem();
                    res_item.storage = unif_storage;
                    // The first sub-item of an item followed the category, so it records ";";
                    // later ones followed a comma.
                    res_item.sep_char = (0 == j)?";":",";
                    res_item.cmd_tag = unif_category;
                    res_item.sub_tag = unif_items_sub[j].substring(0,3);
                    res_item.ack = unif_items_sub[j].substring(unif_items_sub[j].length()-1);
                    byte ack_byte = res_item.ack.getBytes()[0];
                    if(NLUNIFORM_RES_ACK == ack_byte||NLUNIFORM_RES_NAK == ack_byte||NLUNIFORM_RES_ENQ == ack_byte) bIsAck = true;
                    else res_item.ack = "";
                    // Example: "IST1" plus ACK gives sub_tag "IST", value "1" and val_len 1.
                    // Without a status character, everything after the tag is the value.
                    res_item.val_len = unif_items_sub[j].length()-3-(bIsAck?1:0);
                    res_item.value = unif_items_sub[j].substring(3,unif_items_sub[j].length()-(bIsAck?1:0));

                    // Items that isBleReport accepts are neither dispatched nor queued.
                    if(apisMod.isBleReport(res_item)) continue;

                    // An acknowledged URF/IST item reports event 121 when its value starts with
                    // "1", and event 113 with zero when it starts with "0".
                    if(res_item.cmd_tag.equals("URF") && res_item.sub_tag.equals("IST") && ack_byte == NLUNIFORM_RES_ACK){
                        if(res_item.value.startsWith("1")){
                            apisMod.onAsyncObject( 121, null);
                        }else if(res_item.value.startsWith("0")){
                            apisMod.onAsyncObject(113, (short)0);
                        }
                    }else if(res_item.cmd_tag.equals("URF") && (res_item.sub_tag.equals("GIA") || res_item.sub_tag.equals("GIB"))){
                        NLUrmExtGpiEventT obj = new NLUrmExtGpiEventT();
                        // GIA maps to input 0 and GIB to input 1; the level is 1 only when the
                        // value starts with "1".
                        obj.gpi_idx = (byte)(res_item.sub_tag.equals("GIA")?0:1);
                        obj.gpi_lvl = (byte)(res_item.value.startsWith("1")?1:0);
                        apisMod.onAsyncObject(116, obj);
                    }
                    // URF event items are queued as well, so waitForResponse can still match them.
                    cmdList.add(res_item);
                }
            }
        }
    }

    public UfcCmdItem getUfcResponse(){
        // Hands out the oldest item first; returns null when nothing is queued.
        if(cmdList.isEmpty()) return null;
        return cmdList.remove(0);
    }

    public byte[] getUfcAsyncData(){
        // Hands out the oldest entry of dataList first; returns null when the list is empty.
        if(dataList.isEmpty()) return null;
        return dataList.remove(0);
    }


    /**
     * Parses the type/size/value fields of an async report frame and forwards the results.
     * @param apisMod
     * @param pAsyncPkg
     * @param len
     */
    private void procAsyncReportData(NLApisModule apisMod, byte[] pAsyncPkg, int len){
        // The length field at offset 4 must equal the package size minus the 7 framing bytes
        // (marker, length and XOR).
        short nLen = NLApisModule.bytes2ShortBE(pAsyncPkg, 4);
        if(nLen != (len-7)){
            LogSdk.e(TAG,"invalid UFC-AsyncData. len="+nLen + " pkgLength=" + len);
            return;
        }
        NLInvTagT tagInfo = new NLInvTagT();
        NLUfcSummaryT summaryInfo = new NLUfcSummaryT();
        {
            // Fields start at index 7, one byte after the payload begins, and must end before the
            // XOR byte at nLen+6. Each field is a type byte, a size byte, then size value bytes.
            int next = 7;
            while(next < nLen + 6){
                int idx = next;
                byte nType = pAsyncPkg[idx];
                byte nSize = pAsyncPkg[++idx];
                idx++;
                // A size above 127 reads as negative. Such a size, or a field that runs past the
                // payload, stops the walk, but fields already decoded are still reported below.
                if(nSize < 0 || idx + nSize > nLen + 6){
                    LogSdk.e(TAG,"invalid UFC-AsyncData field. type="+nType + " size=" + nSize);
                    break;
                }
                // The next field's offset is fixed before the switch, so the cases may advance idx
                // freely.
                next = idx + nSize;

                NLInvTagT.NLInvTagEpcT epcInfo = tagInfo.mEpcInfo;
                switch(nType){
                    case 4: //NL_RFID_DATA_TYPE_EPC
                        // An EPC too large for the array is skipped. A stored EPC sets the read
                        // count to 1, so the tag is reported even without a read-count field.
                        if(nSize > epcInfo.epc.length) break;
                        tagInfo.mReadCnt = 1;
                        epcInfo.epcLength = nSize;
                        System.arraycopy(pAsyncPkg, idx, epcInfo.epc, 0, nSize);
                        break;
                    case 5: //NL_RFID_DATA_TYPE_TID
                        if(nSize > tagInfo.mTidInfo.tid.length) break;
                        tagInfo.mTidValid = true;
                        tagInfo.mTidInfo.tidLength = nSize;
                        System.arraycopy(pAsyncPkg, idx, tagInfo.mTidInfo.tid, 0, nSize);
                        break;
                    case 6: //NL_RFID_DATA_TYPE_XPC
                        tagInfo.mXpcValid = true;
                        tagInfo.mXpcInfo.xpcW1 = NLApisModule.bytes2ShortBE(pAsyncPkg, idx);
                        tagInfo.mXpcInfo.xpcW2 = NLApisModule.bytes2ShortBE(pAsyncPkg, idx+2);
                        break;
                    case 7: //NL_RFID_DATA_TYPE_CRC
                        tagInfo.mCrcValid = true;
                        tagInfo.mCrcInfo.storedCrc = NLApisModule.bytes2ShortBE(pAsyncPkg, idx);
                        break;
                    case 8: //NL_RFID_DATA_TYPE_PC
                        epcInfo.pc[0] = pAsyncPkg[idx]; epcInfo.pc[1] = pAsyncPkg[idx+1];
                        break;
                    case 9: //NL_RFID_DATA_TYPE_RSSI
                        epcInfo.rssi = pAsyncPkg[idx];
                        break;
                    case 10: //NL_RFID_DATA_TYPE_ANTENNA, 1byte
                        epcInfo.antenna = pAsyncPkg[idx];
                        break;
                    case 11: //NL_RFID_DATA_TYPE_FREQ, 4bytes
                        epcInfo.freq =NLApisModule.bytes4IntBE(pAsyncPkg, idx);
                        break;
                    case 12: //NL_RFID_DATA_TYPE_TIME
                        epcInfo.timestamp =NLApisModule.bytes4IntBE(pAsyncPkg, idx);
                        break;
                    case 13: //NL_RFID_DATA_TYPE_RF_PHASE
                        epcInfo.rfPhaseBegin = pAsyncPkg[idx]; epcInfo.rfPhaseEnd = pAsyncPkg[idx+1];
                        break;
                    case 14: //NL_RFID_DATA_TYPE_READ_COUNT
                        // Overrides any count set by an EPC field. A zero count, or a byte above
                        // 127 (negative), keeps the tag from being reported.
                        tagInfo.mReadCnt = pAsyncPkg[idx];
                        break;

                    case 0x10: //TYPE_TEMPERATURE
                        summaryInfo.temperature = NLApisModule.bytes2ShortBE(pAsyncPkg, idx);
                        break;

                    // These field types are accepted and skipped.
                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x15:
                    case 0x16:
                    case 0x17:
                    case 0x18:
                    case 0x19:
                    case 0x1A:
                    case 0x1B:
                    case 0x1C:
                    {

                    }
                    break;

                    case 29 /*NL_RFID_DATA_TYPE_INVENTORY_TIME: NL_URM_FIELD_TYPE_INV_SPAN*/:
                        summaryInfo.invSpanMs = NLApisModule.bytes4IntBE(pAsyncPkg, idx);
                        break;

                    case 32: //NL_RFID_DATA_TYPE_TARGET_SESSION
                        epcInfo.target = pAsyncPkg[idx];
                        break;
                    case 33: //NL_RFID_DATA_TYPE_Q_VALUE
                        epcInfo.q = pAsyncPkg[idx];
                        break;
                    case 34/*NL_RFID_DATA_TYPE_EVENT_SWR_RESULT*/:
                    {
                        NLVswrResultT vswrObj = new NLVswrResultT();
                        // Value layout: 4-byte frequency, 2-byte transmit power, 8 skipped bytes,
                        // 2-byte raw SWR, then a 1-byte antenna.
                        vswrObj.frequencyKhz = NLApisModule.bytes4IntBE(pAsyncPkg, idx); idx += 4;
                        vswrObj.txPowerCdbm = NLApisModule.bytes2ShortBE(pAsyncPkg, idx);idx += 2;

                        idx += 8;
                        int swrOrig = NLApisModule.bytes2ShortBE(pAsyncPkg, idx);idx += 2;
                        vswrObj.antenna = pAsyncPkg[idx];

                        // The raw value is converted only when the frequency is non-zero;
                        // otherwise swr keeps its initial value.
                        if(vswrObj.frequencyKhz != 0){
                            vswrObj.swr = UrmSWRConvert.nl_urm_trans_swr_urmxxx((short) swrOrig, vswrObj.txPowerCdbm);
                        }

                        apisMod.onAsyncObject(117, vswrObj);
                    }
                    break;
                    case 35/*NL_RFID_DATA_TYPE_LOG_CHUNK*/:
                    {
                        String strLogLevel = "Debug";
                        byte logLevel = pAsyncPkg[idx];
                        idx ++;
                        // The body length is little-endian, unlike the other multi-byte fields
                        // here.
                        int bodyLen = NLApisModule.bytes2ShortLE(pAsyncPkg, idx);
                        idx += 2;
                        if(bodyLen < 0 || idx + bodyLen > nLen + 6){
                            LogSdk.e(TAG,"invalid UFC-LogChunk. len="+bodyLen);
                            // This break leaves only the switch, so the field walk continues at
                            // next.
                            break;
                        }

                        String logContent = new String(pAsyncPkg, idx, bodyLen);
                        idx += bodyLen;

                        // Levels 0 to 4 map to bracketed names; any other level keeps the
                        // unbracketed "Debug".
                        if(logLevel == 0) strLogLevel = "[Info]";
                        else if(logLevel == 1) strLogLevel = "[Debug]";
                        else if(logLevel == 2) strLogLevel = "[Warn]";
                        else if(logLevel == 3) strLogLevel = "[Error]";
                        else if(logLevel == 4) strLogLevel = "[Fatal]";

                        // Example: level 2, nLen 40 and body "x" give "[Warn]@40[x]".
                        logContent = strLogLevel+"@"+String.valueOf(nLen)+"["+logContent+"]";
                        apisMod.onAsyncObject(111, logContent);
                    }
                    break;

                    case (byte)0xEE/*NL_RFID_DATA_TYPE_EVENT_INVTRIGGER_STATE*/:
                    {
                        apisMod.onAsyncObject( 113, NLApisModule.bytes2ShortBE(pAsyncPkg, idx));
                    }
                    break;
                    default:
                        // Types 0xF0..0xF9 are -16..-7 as signed bytes. Adding 16 maps them to
                        // reply slots 0..9; for example, 0xF3 goes to slot 3.
                        if( nType >= (byte)0xF0 && nType <= (byte)0xF9){
                            nType += 16;
                            if(nType >= tagInfo.mTransReply.length || nSize > tagInfo.mTransReply[nType].data.length) break;
                            // mCntReply becomes one past the highest slot filled, so a later
                            // caller can iterate 0..mCntReply-1.
                            if((nType+1) > tagInfo.mCntReply) tagInfo.mCntReply = (byte)(nType+1);
                            tagInfo.mTransReply[nType].orderEnabled = -1;
                            tagInfo.mTransReply[nType].len = nSize;
                            System.arraycopy(pAsyncPkg, idx, tagInfo.mTransReply[nType].data, 0, nSize);
                        }
                        break;
                }
            }
            // The tag is reported only when an EPC or read-count field left a positive count.
            if(tagInfo.mReadCnt > 0) {
                apisMod.onAsyncObject( 112, tagInfo);
            }
            // The summary is reported only when an inventory-span field gave a positive value.
            if(summaryInfo.invSpanMs > 0) {
                apisMod.onAsyncObject(114, summaryInfo);
            }
        }
    }

    public byte[] genUFCRequest(String unif_req){
        // A request longer than the space left after the header, prefix and tail makes arraycopy
        // throw.
        byte[] ret = new byte[MAX_LEN_UFC_REQ];
        int idx = 0;

        System.arraycopy(UFC_HEADER, 0, ret, 0, UFC_HEADER.length);
        idx+=UFC_HEADER.length;
        byte[] reqBytes = unif_req.getBytes();

        // An empty request throws here. A request whose first byte is neither storage value gets
        // NLUNIFORM_STORE_TEMP inserted before it.
        if (NLUNIFORM_STORE_SAVE != reqBytes[0] && NLUNIFORM_STORE_TEMP != reqBytes[0]) {
            ret[idx] = NLUNIFORM_STORE_TEMP;
            idx++;
        }

        System.arraycopy(reqBytes, 0, ret, idx, reqBytes.length);
        idx+=reqBytes.length;
        // If the request already ends in ';', only 0x03 is added. Example: "ABCDEF" gives header,
        // prefix, "ABCDEF", ';', 0x03, which is 15 bytes after trimming.
        if(reqBytes[reqBytes.length-1] == UFR_TAIL[0]  ){
            ret[idx] = UFR_TAIL[1]; idx++;
        }else{
            ret[idx] = UFR_TAIL[0]; idx++;
            ret[idx] = UFR_TAIL[1]; idx++;
        }
        ret = Arrays.copyOfRange(ret, 0, idx);
        return ret;
    }

    /**
     * cmdList is filled only through appendRaw, so bytes must keep arriving by that path while
     * this loop polls.
     */
    public UfcCmdItem waitForResponse(String unif_req, int timeout) {
        byte[] reqBytes = unif_req.getBytes();
        int offset = 0;
        if (NLUNIFORM_STORE_SAVE == reqBytes[0] || NLUNIFORM_STORE_TEMP == reqBytes[0]) {
            offset = 1;
        }
        // After any storage prefix, the request needs at least 6 characters: a 3-character
        // category, then a 3-character command.
        String category = unif_req.substring(offset, offset+3);
        String cmd = unif_req.substring(offset+3, offset+3+3);
        long tick = PubUtils.getSysTick();
        do{
            UfcCmdItem res = getUfcResponse();
            if(null == res){
                PubUtils.delayTicks(10);
            }else{
                // A queued item that does not match is removed and discarded, and the next item is
                // checked at once without a delay.
                if(res.cmd_tag.equals(category) && res.sub_tag.equals(cmd)){
                    return res;
                }
            }
        }while(PubUtils.getSpanTicks(tick) < timeout );
        // Reached once the elapsed ticks reach timeout without a match.
        return null;
    }
}
