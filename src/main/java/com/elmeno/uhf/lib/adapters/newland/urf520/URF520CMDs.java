/*
 * Encodes reader commands as byte frames and exchanges them over an ICommunication. BaseCMD does
 * all framing: it takes a subclass's sub-tag and payload, strips whitespace and converts the ASCII
 * text to hex. It then wraps that between a fixed prefix plus storage byte and a fixed suffix.
 * Finally it writes the bytes and returns what readNormalBuffer() gives back. Subclasses only
 * supply the two strings, mostly enum ordinals, "1"/"0" flags or joined toString() values.
 * Constructing the first command starts a thread running keepReading(), and the async inventory
 * commands raise flags passed to write().
 */
package com.elmeno.uhf.lib.adapters.newland.urf520;

import android.util.Log;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class URF520CMDs {
    public abstract static class BaseCMD {

        protected static final String TAG = "BaseCMD";
        /**
         * Used for every write and read, and on first construction also by the keepReading thread.
         */
        ICommunication mCommunication;
        abstract String data();
        abstract String tagSubTag();

        public ICommunication getCommunication() {
            return mCommunication;
        }

        /**
         * Passed unchanged to write(). In this file only StartInvAsync and StopInvAsync set them,
         * from inside tagSubTag().
         */
        boolean isStartInvCmd = false;
        boolean isStopInvCmd = false;


        /**
         * Spaces only separate the hex bytes visually; deleteWhitespace removes them before
         * hex2bytes.
         */
        final String prefix = "7E" + " " + "01" + " " + "30" + " " + "30" + " " + "30" + " " + "30" + " ";
        final String suffix = "3b" + " " + "03";
        /**
         * Hex byte placed between prefix and payload in every frame.
         */
        String storage = "23";
        String tag, subTag, data;
        byte[] mResponse;

        private String getCMD(String data){
            // Whitespace is stripped from the ASCII text before hex conversion and again from the
            // whole hex string. Version, for instance, gives "7E013030303023" + "515259535953" +
            // "3b03".
            String cmd = deleteWhitespace(prefix + storage + HexUtil.bytes2HexString(deleteWhitespace(tagSubTag() + data).getBytes(StandardCharsets.US_ASCII)) + suffix);
            Log.i(TAG, getClass().getSimpleName() + " | genCMD:" + cmd + " | ASCII:" + new String(HexUtil.hex2bytes(cmd)));
            return cmd;
        }

        public BaseCMD(ICommunication communication) {
            // Assigned before the thread below is created, so the thread sees this instance's
            // communication.
            this.mCommunication = communication;
            Log.i(TAG, "BaseCMD: " + String.format("mCommunication is null ? %s,ins is %s,KEEP_READING:%b", mCommunication == null ? "yes" : "no", getClass().getSimpleName(), KEEP_READING));
            // KEEP_READING is static, so only a command built while it is true starts the thread,
            // and the flag is cleared right after. Setting the public flag back to true makes the
            // next construction start another thread.
            if (KEEP_READING) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "run: start keep reading");
                        mCommunication.keepReading();
                    }
                });
                thread.start();
                KEEP_READING = false;
            }
        }

        /**
         * The three senders differ only in what follows the sub-tag: data(), "*", or nothing.
         */
        public byte[] setResponse(){
            return sendCMD(data());
        }
        public byte[] getResponse(){
            return sendCMD("*");
        }
        public byte[] getNoData(){
            return sendCMD(""); //直接回车
        }

        private byte[] sendCMD(String data) {
            // Arguments run left to right, so getCMD() calls tagSubTag() before the flags are
            // read. This is how StartInvAsync and StopInvAsync get their flag into this same
            // write.
            return sendCMD(HexUtil.hex2bytes(getCMD(data)), isStartInvCmd, isStopInvCmd);
        }

        public static boolean KEEP_READING = true;
        /**
         * Reads the reply right after writing and keeps it in mResponse, which the next send
         * overwrites.
         */
        public byte[] sendCMD(byte[] cmd, boolean isStartInv, boolean isStopInv) {
            mCommunication.write(cmd, isStartInv, isStopInv);
            mResponse = mCommunication.readNormalBuffer();
            Log.i(TAG, "getResp "
                    + HexUtil.bytes2HexString(mResponse)
                    + " ASCII:" + new String(mResponse)
                    + "- send cmd is : " + HexUtil.bytes2HexString(cmd) + " send ASCII:" + new String(cmd)
                    + String.format("data is [%s]", data));
            return mResponse;
        }


        String deleteWhitespace(String str){
            // Splits on runs of whitespace and rejoins, removing every space, tab and newline. A
            // leading space only adds an empty first piece.
            String[] split = str.split("\\s+");
            str = "";
            for (String s1: split) {
                str += s1;
            }
            return str;
        }
    }

    /**
     * The letter ends the SetGetRegionFreqs sub-tag, while SetGetRegion sends the ordinal instead,
     * NorthAmerica 0 through ALL 4.
     */
    public enum FreqRegion{
        NorthAmerica('A'),
        China_H('B'),
        Europe('C'),
        China_L('D'),
        ALL('E');
        char hopping;
        FreqRegion(char hopping){
            this.hopping = hopping;
        }

        char getHoppingSymbol(){
            return hopping;
        }
    }

    public enum TagProtocol{
        ISO18000_6C, ISO18000_6B, GB_T29768
    }

    public enum Session{
        S0, S1, S2, S3
    }

    public enum Target{
        A, B, AB, BA
    }

    public enum QMode{
        Dynamic, Static
    }

    /**
     * Ordinal equals the Q number, so _5 is sent as "5".
     */
    public enum QValue{
        _0,_1,_2,_3,_4,_5,_6,_7,_8,_9,_10,_11,_12,_13,_14,_15
    }

    public enum MemoryArea{
        RFU, EPC, TID, USER//0 – RFU area ; 1 – EPC area ; 2 - TID area ; 3 - USER area
    }

    //filter
    public enum MemoryAreaFilter{
        EPC, TID, USER//0 – EPC area ; 1 – TID area ;2 - USER area
    }

    /**
     * Sent by ordinal through SetInvMode: Normal 0, Mass 1, Few 2.
     */
    public enum InvMode{
        Normal, Mass, Few
    }

    //专用指令
    public static class QueryAnt extends BaseCMD{
        public QueryAnt(ICommunication communication) {
            super(communication);
        }

        @Override
        String data() {
            return "";
        }

        @Override
        String tagSubTag() {
            return "URFAQY";
        }
    }

    /**
     * With an empty payload, setResponse() and getNoData() send the same frame here, as they also
     * do for QueryAnt, CommonCmd and Version.
     */
    public static class QueryPdn extends BaseCMD{
        public QueryPdn(ICommunication communication) {
            super(communication);
        }

        @Override
        String data() {
            return "";
        }

        @Override
        String tagSubTag() {
            return "QRYPDN";
        }
    }

    /**
     * [0|1]n
     * 设置天线
     *  [0|1] – 0 Disable antenna ; 1 Enable antenna
     *  n – Antenna number
     */
    public static class AntEnable{
        /**
         * Rendered as "<1|0><antNumber>", e.g. enabled antenna '2' gives "12".
         */
        public boolean enable;
        public char antNumber;

        public AntEnable(boolean enable, char antNumber) {
            this.enable = enable;
            this.antNumber = antNumber;
        }

        @Override
        public String toString() {
            return (enable?"1":"0") + antNumber;
        }
    }
    public static class SetAntEnable extends BaseCMD{
        String ants = "";
        /**
         * Joins entries in list order with no separator. Enabling '1' and disabling '2' gives
         * "1102", and a null or empty list sends an empty payload.
         */
        public SetAntEnable(List<AntEnable> list, ICommunication communication) {
            super(communication);
            for(int i =0;list!= null && i < list.size();i++){
                ants += list.get(i).toString();
            }
        }

        @Override
        String data() {
            return ants;
        }

        @Override
        String tagSubTag() {
            return "URFANU";
        }
    }

    public static class SetGetAntPower extends BaseCMD{
        String antPowers = "";
        /**
         * Same joining with each AntPower's toString(); a null list leaves the payload empty.
         */
        public SetGetAntPower(List<Bean.AntPower> list, ICommunication communication) {
            super(communication);
            for(int i =0;list!= null && i < list.size();i++){
                antPowers += list.get(i).toString();
            }
        }

        @Override
        String data() {
            return antPowers;
        }

        @Override
        String tagSubTag() {
            return "URFAPW";
        }
    }



    public static class SetGetRegionFreqs extends BaseCMD{
        FreqRegion freqRegion;
        String freqS;

        public SetGetRegionFreqs(FreqRegion freqRegion, String freqS, ICommunication communication) {
            super(communication);
            this.freqRegion = freqRegion;
            this.freqS = freqS;
            Log.i(TAG, "SetGetRegionFreqs: construct1");
        }
        public SetGetRegionFreqs(FreqRegion freqRegion, ICommunication communication) {
            super(communication);
            this.freqRegion = freqRegion;
            Log.i(TAG, "SetGetRegionFreqs: construct2");
        }

        @Override
        String tagSubTag() {
            // Europe, for instance, gives sub-tag "URFHPC", and freqS follows as the payload.
            return "URFHP" + freqRegion.getHoppingSymbol();
        }

        @Override
        String data() {
            return freqS;
        }

        private String getRegion(){
            switch (freqRegion){
                case China_H:return "B";
                case China_L:return "D";
                case Europe:return "C";
                case NorthAmerica:return "A";
                case ALL:return "E";
                default:return "";
            }
        }
    }

    public static class SetGetRegion extends BaseCMD{
        /**
         * Without a region argument the payload is "0", the ordinal of NorthAmerica.
         */
        int region = 0;
        public SetGetRegion(ICommunication communication) {
            super(communication);
        }

        public SetGetRegion(FreqRegion region, ICommunication communication) {
            super(communication);
            this.region = region.ordinal();
        }

        @Override
        String data() {
            // Europe sends "2".
            return region + "";
        }

        @Override
        String tagSubTag() {
            return "URFFRE";
        }
    }

    public static class SetRssiWithTag extends EnableSetting{

        public SetRssiWithTag(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFTMA";
        }
    }

    public static class SetFreqWithTag extends EnableSetting{

        public SetFreqWithTag(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFTMC";
        }
    }

    public static class TakeTidWithTag extends EnableSetting{

        public TakeTidWithTag(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFTMG";
        }
    }

    public static class TagFilterEnable extends EnableSetting{

        public TagFilterEnable(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFITF";
        }
    }

    public static class TagFilterParam extends BaseCMD{
        /**
         * Sends the filter's toString(), so the "W"/"K" marker depends on its class.
         * TagFilterParamInv shares "URFIFP" and adds the "R" flag.
         */
        protected TagOperation.TagOperationFilter filter;
        public TagFilterParam(TagOperation.TagOperationFilter filter, ICommunication communication) {
            super(communication);
            this.filter = filter;
        }

        @Override
        String data() {
            return filter.toString();
        }

        @Override
        String tagSubTag() {
            return "URFIFP";
        }
    }

    public static class TagFilterParamInv extends BaseCMD{
        protected TagOperation.TagOperationFilterInv filter;
        public TagFilterParamInv(TagOperation.TagOperationFilterInv filter, ICommunication communication) {
            super(communication);
            this.filter = filter;
        }

        @Override
        String data() {
            return filter.toString();
        }

        @Override
        String tagSubTag() {
            return "URFIFP";
        }
    }

    public static class EmbeddedRead extends EnableSetting{

        public EmbeddedRead(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFIER";
        }
    }

    public static class EmbeddedReadParam extends BaseCMD{

        String accessPwd;
        MemoryArea memoryArea;
        int startAddress, len;
        public EmbeddedReadParam(String accessPwd, MemoryArea memoryArea, int startAddress, int len, ICommunication communication) {
            super(communication);
            this.accessPwd = accessPwd;
            this.memoryArea = memoryArea;
            this.startAddress = startAddress;
            this.len = len;
        }

        @Override
        //[PWD]"W"[M]"M"[Start word]"P"[Words length]"L"
        String data() {
            // Password "11223344" with USER, start 0 and length 4 gives "11223344W3M0P4L". The
            // password string is inserted as given.
            return accessPwd + "W" + memoryArea.ordinal() + "M" + startAddress + "P" + len + "L";
        }

        @Override
        String tagSubTag() {
            return "URFIRP";
        }
    }

    public static class StartInvSync extends BaseCMD{
        /**
         * Sent as decimal text, so the default payload is "1000".
         */
        private int mTimeout = 1000;

        public StartInvSync(ICommunication communication) {
            super(communication);
        }

        public StartInvSync(int timeout, ICommunication communication) {
            super(communication);
            this.mTimeout = timeout;
        }

        @Override
        String data() {
            return mTimeout + "";
        }

        @Override
        String tagSubTag() {
            return "URFISY";
        }
    }

    public static class StartInvAsync extends BaseCMD{
        public StartInvAsync(ICommunication communication) {
            super(communication);
        }

        @Override
        String tagSubTag() {
            // The flag is set as a side effect of building the sub-tag, so it applies to the frame
            // being built and stays set on this instance. Start and stop share "URFIST" and differ
            // by payload "1"/"0".
            isStartInvCmd = true;
            return "URFIST";
        }

        @Override
        String data() {
            return "1";
        }
    }

    public static class StopInvAsync extends BaseCMD{
        public StopInvAsync(ICommunication communication) {
            super(communication);
        }

        @Override
        String tagSubTag() {
            // Mirrors StartInvAsync with payload "0"; the stop flag reaches write() through the
            // same evaluation order.
            isStopInvCmd = true;
            return "URFIST";
        }

        @Override
        String data() {
            return "0";
        }
    }

    public static class FastIDEnable extends EnableSetting{
        public FastIDEnable(boolean enable, ICommunication communication) {
            super(enable, communication);
        }

        @Override
        String tagSubTag() {
            return "URFFID";
        }
    }

    public static class SetInvMode extends BaseCMD{
        InvMode invMode;
        public SetInvMode(InvMode invMode, ICommunication communication) {
            super(communication);
            this.invMode = invMode;
        }

        @Override
        String data() {
            return invMode.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFIMD";
        }
    }

    public static class SetGetRFMode extends BaseCMD{
        /**
         * Sent as decimal, so the no-index constructor sends "10".
         */
        int idx = 10;//default 10
        public SetGetRFMode(ICommunication communication) {
            super(communication);
        }

        public SetGetRFMode(int idx, ICommunication communication) {
            super(communication);
            this.idx = idx;
        }

        @Override
        String data() {
            return idx + "";
        }

        @Override
        String tagSubTag() {
            return "URFGRF";
        }
    }

    //通用指令
    public static class CommonCmd extends BaseCMD{
        public CommonCmd(ICommunication communication) {
            super(communication);
        }
        @Override
        String data() {
            return "";
        }

        /**
         * With both strings empty, the frame holds only prefix, storage and suffix, plus "*" when
         * sent through getResponse().
         */
        @Override
        String tagSubTag() {
            return "";
        }
    }

    public static class Version extends BaseCMD{
        public Version(ICommunication communication) {
            super(communication);
        }
        @Override
        String data() {
            return "";
        }

        @Override
        String tagSubTag() {
            return "QRYSYS";
        }
    }

    public abstract static class EnableSetting extends BaseCMD{
        /**
         * Payload is "1" or "0"; subclasses supply only the sub-tag.
         */
        boolean enable;
        public EnableSetting(boolean enable, ICommunication communication) {
            super(communication);
            this.enable = enable;
        }

        @Override
        String data() {
            return enable ? "1" : "0";
        }
    }

    public static class SetTagProtocol extends BaseCMD{
        TagProtocol tagProtocol;
        public SetTagProtocol(TagProtocol tagProtocol, ICommunication communication) {
            super(communication);
            this.tagProtocol = tagProtocol;
        }

        @Override
        String data() {
            // Ordinal: ISO18000_6C 0, ISO18000_6B 1, GB_T29768 2.
            return tagProtocol.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFPRO";
        }
    }

    public static class SetGetSession extends BaseCMD{
        Session session;
        public SetGetSession(Session session, ICommunication communication) {
            super(communication);
            this.session = session;
        }

        @Override
        String data() {
            // S0 to S3 are sent as "0" to "3".
            return session.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFGSE";
        }
    }

    public static class SetGetTarget extends BaseCMD{
        Target target;
        public SetGetTarget(Target target, ICommunication communication) {
            super(communication);
            this.target = target;
        }

        @Override
        String data() {
            // A 0, B 1, AB 2, BA 3.
            return target.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFGTA";
        }
    }

    public static class SetGetQMode extends BaseCMD{
        QMode qMode;
        public SetGetQMode(QMode qMode, ICommunication communication) {
            super(communication);
            this.qMode = qMode;
        }

        @Override
        String data() {
            // Dynamic 0, Static 1.
            return qMode.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFGQM";
        }
    }

    public static class SetGetQValue extends BaseCMD{
        QValue qValue;
        public SetGetQValue(QValue qValue, ICommunication communication) {
            super(communication);
            this.qValue = qValue;
        }

        @Override
        String data() {
            return qValue.ordinal() + "";
        }

        @Override
        String tagSubTag() {
            return "URFGQV";
        }
    }
}
