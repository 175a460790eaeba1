/*
 * Turns tag-access requests into the ASCII payload that BaseCMD frames and sends. Each concrete
 * command joins a filter string with a detail string. The filter picks tags by password, memory
 * area, bit range and hex value. The detail is built from letter-suffixed fields. The detail
 * classes form a chain in which each level adds one field getter (timeout "T", antenna "N", area
 * "X", start word "Y"). Read, write, kill and lock each choose their getters and fix their order.
 * Ordinals and integers are written as decimal digits and byte arrays as hex, each ended by its
 * marker letter.
 */
package com.elmeno.uhf.lib.adapters.newland.urf520;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;

public abstract class TagOperation extends URF520CMDs.BaseCMD {
    /**
     * Rendered first in every payload. TagKill passes a TagOperationFilterKill here, which
     * switches the access marker from "W" to "K".
     */
    protected TagOperationFilter filter;


    public TagOperation(TagOperationFilter filter, ICommunication communication) {
        super(communication);
        this.filter = filter;
    }

    /**
     * Filter text always precedes detail text. For example, a read of TID word 0, length 6, with
     * the one-argument filter gives "<pwd hex>W0M32P96L<v hex>V2X0Y6Z1000T1N".
     */
    @Override
    String data() {
        return getFilter()+
                getDetail();
    }

    protected String getFilter() {
        return filter.toString();
    }

    /**
     * Implementations return fields already suffixed with their marker letters; the order of
     * concatenation is the order the reader receives.
     */
    protected abstract String getDetail();

    //X""Y""Z""T""N
    public static class WriteOperationDetail extends TagOperationDetail_RW {
        /**
         * Written as hex plus "Z", in the slot a read uses for its word count.
         */
        private byte[] valueWord;

        public WriteOperationDetail(int timeout, int antId, URF520CMDs.MemoryArea M, int startWord, byte[] valueWord) {
            super(timeout, antId,  M, startWord);
            this.valueWord = valueWord;
        }

        public WriteOperationDetail(URF520CMDs.MemoryArea M, int startWord, byte[] valueWord) {
            // Shorter constructors here and below default to timeout 1000 and antenna 1.
            this(1000, 1, M, startWord,valueWord);
        }

        protected String getValueWord(){
            return HexUtil.bytes2HexString(valueWord) + "Z";
        }
    }

    //X""Y""Z""T""N
    public static class ReadOperationDetail extends TagOperationDetail_RW {
        /**
         * Sent in decimal before "Z", so 6 becomes "6Z".
         */
        private int lenWord;

        public ReadOperationDetail(int timeout, int antId, URF520CMDs.MemoryArea M, int startWord, int lenWord) {
            super(timeout, antId,  M, startWord);
            this.lenWord = lenWord;
        }

        public ReadOperationDetail(URF520CMDs.MemoryArea M, int startWord, int lenWord) {
            this(1000, 1, M, startWord,lenWord);
        }

        protected String getLenWord(){
            return lenWord + "Z";
        }
    }


    //X""T""N
    static class TagOperationDetail_RWL extends TagOperationDetail {
        /**
         * Sent as its ordinal (RFU 0, EPC 1, TID 2, USER 3), so reordering MemoryArea changes the
         * wire value.
         */
        private URF520CMDs.MemoryArea M;

        public TagOperationDetail_RWL(int timeout, int antId, URF520CMDs.MemoryArea M) {
            super(timeout, antId);
            this.M = M;
        }

        protected String getM(){
            return M.ordinal() + "X";
        }
    }

    //X""Y""T""N
    static class TagOperationDetail_RW extends TagOperationDetail_RWL {
        /**
         * Decimal word offset, so 0 becomes "0Y".
         */
        private int startWord;

        public TagOperationDetail_RW(int timeout, int antId, URF520CMDs.MemoryArea M, int startWord) {
            super(timeout, antId, M);
            this.startWord = startWord;
        }

        protected String getStartWord(){
            return startWord + "Y";
        }
    }
    //T""N
    static class TagOperationDetail {
        /**
         * Sent as "<to>T", e.g. 1000 gives "1000T". It is private, so subclasses reach it only
         * through getTO().
         */
        private int to;
        private int antId;

        public TagOperationDetail(int to, int antId) {
            this.to = to;
            this.antId = antId;
        }

        protected String getTO(){
            return to + "T";
        }

        protected String getAntId(){
            return antId + "N";
        }
    }

    public static class TagOperationFilterKill extends TagOperationFilter{
        public TagOperationFilterKill(URF520CMDs.MemoryAreaFilter m, int startBit, int lenBit, byte[] v, byte[] pwd) {
            super(m, startBit, lenBit, v, pwd);
        }

        /**
         * Copies another filter's fields into this class so that toString() selects "K", since
         * that choice rests on the runtime class name.
         */
        public TagOperationFilterKill(TagOperationFilter filter){
            this(filter.m, filter.startBit, filter.lenBit, filter.v, filter.pwd);
        }
    }

    public static class TagOperationFilterInv extends TagOperationFilter{
        /**
         * Appended after the base filter text as "1R" or "0R".
         */
        boolean isReverse;


        public TagOperationFilterInv(URF520CMDs.MemoryAreaFilter m, int startBit, int lenBit, byte[] v, byte[] pwd, boolean isReverse) {
            super(m, startBit, lenBit, v, pwd);
            this.isReverse = isReverse;
        }

        public TagOperationFilterInv(TagOperationFilter filter, boolean isReverse){
            this(filter.m, filter.startBit, filter.lenBit, filter.v, filter.pwd, isReverse);
        }

        @Override
        public String toString() {
            return super.toString() + (isReverse?1:0) + "R";
            //[PWD]"W"[M]"M"[Startbit-bit]"P"[LenBit-bit][L][Value Hex][V][R]
        }
    }

    //[PWD]"W"[M]"M"[Startbit-bit]”P”[LenBit-bit]”L”[Value HEX]”V”
    public static class TagOperationFilter{
        /**
         * Sent as its ordinal before "M"; MemoryAreaFilter numbers EPC from 0, unlike MemoryArea
         * in the detail.
         */
        URF520CMDs.MemoryAreaFilter m;//0 – EPC area ; 1 – TID area ;2 - USER area
        int startBit;
        int lenBit;
        public byte[] v;
        public byte[] pwd;

        public TagOperationFilter(URF520CMDs.MemoryAreaFilter m, int startBit, int lenBit, byte[] v, byte[] pwd) {
            this.m = m;
            this.startBit = startBit;
            this.lenBit = lenBit;
            this.v = v;
            this.pwd = pwd;
        }

        public TagOperationFilter(byte[] v) {
            // Starts at bit 32 of EPC with length 6*2*8 = 96 bits, the size of a 12-byte v. The
            // length is fixed here, not taken from v.length.
            this(URF520CMDs.MemoryAreaFilter.EPC, 32 , 6 * 2 * 8, v, new byte[]{0, 0, 0, 0});
        }

        @Override
        public String toString() {
            // "K" is chosen only when the runtime class's simple name is exactly
            // TagOperationFilterKill; base and Inv filters get "W". The one-argument constructor
            // yields "<pwd hex>W0M32P96L<v hex>V".
            return HexUtil.bytes2HexString(pwd) + (TagOperationFilterKill.class.getSimpleName().equals(getClass().getSimpleName())?"K":"W") + m.ordinal() + "M" + startBit + "P" + lenBit + "L" + HexUtil.bytes2HexString(v) + "V";
        }
    }

    public static class TagRead extends TagOperation{

        ReadOperationDetail detail;
        public TagRead(TagOperationFilter filter, ReadOperationDetail detail, ICommunication communication) {
            super(filter, communication);
            this.detail = detail;
        }

        @Override
        protected String getDetail() {
            // Read order is area, start word, word count, timeout, antenna, e.g.
            // ReadOperationDetail(TID, 0, 6) gives "2X0Y6Z1000T1N".
            return detail.getM() + detail.getStartWord() + detail.getLenWord() + detail.getTO() + detail.getAntId();
        }

        @Override
        String tagSubTag() {
            return "URFTRD";
        }
    }
    public static class TagWrite extends TagOperation{

        WriteOperationDetail detail;

        public TagWrite(TagOperationFilter filter, WriteOperationDetail detail, ICommunication communication) {
            super(filter, communication);
            this.detail = detail;
        }


        @Override
        protected String getDetail() {
            // Same layout as a read, with hex data in the "Z" slot, e.g. USER at word 0 gives
            // "3X0Y<hex>Z1000T1N".
            return detail.getM() + detail.getStartWord() + detail.getValueWord() + detail.getTO() + detail.getAntId();
        }

        @Override
        String tagSubTag() {
            return "URFTWR";
        }
    }

    public static class KillOperationDetail extends TagOperationDetail {

        public KillOperationDetail(int timeout, int antId) {
            super(timeout, antId);
        }

        public KillOperationDetail() {
            // A kill detail holds only timeout and antenna, so this default yields "1000T1N".
            this(1000, 1);
        }
    }

    public static class TagKill extends TagOperation{

        KillOperationDetail detail;
        /**
         * Accepts only a kill filter, so this payload always carries the "K" marker.
         */
        public TagKill(TagOperationFilterKill filterKill, KillOperationDetail detail, ICommunication communication) {
            super(filterKill, communication);
            this.detail = detail;
        }

        @Override
        protected String getDetail() {
            return detail.getTO() + detail.getAntId();
        }

        @Override
        String tagSubTag() {
            return "URFTKL";
        }
    }

    /**
     * Sent by ordinal in the lock "Y" slot: LOCK 0, UNLOCK 1, LOCK_PEM 2, UNLOCK_PEM 3.
     */
    public enum LockOperator{
        LOCK, UNLOCK, LOCK_PEM, UNLOCK_PEM
    }

    /**
     * Sent by ordinal in the lock "X" slot: EPC 0, USER 1, ACCESS_PWD 2, KILL_PWD 3. This
     * numbering differs from MemoryArea.
     */
    public enum MemoryAreaLock{
        EPC, USER, ACCESS_PWD, KILL_PWD
    }

    public static class LockOperationDetail extends TagOperationDetail {

        private MemoryAreaLock target;
        private LockOperator operator;

        public LockOperationDetail(int timeout, int antId, MemoryAreaLock target, LockOperator operator) {
            super(timeout, antId);
            this.target = target;
            this.operator = operator;
        }

        public LockOperationDetail(MemoryAreaLock target, LockOperator operator) {
            this(1000, 1, target, operator);
        }

        protected String getMemoryAreaLock(){
            return target.ordinal() + "X";
        }
        /**
         * Private, yet TagLock can call it because both are nested in TagOperation.
         */
        private String getLockType(){
            return operator.ordinal() + "Y";
        }
    }
    public static class TagLock extends TagOperation{
        LockOperationDetail detail;
        public TagLock(TagOperationFilter filter, LockOperationDetail detail, ICommunication communication) {
            super(filter, communication);
            this.detail = detail;
        }

        @Override
        protected String getDetail() {
            // USER with UNLOCK, for instance, yields "1X1Y1000T1N" after the filter text.
            return detail.getMemoryAreaLock() + detail.getLockType() + detail.getTO() + detail.getAntId();
        }

        @Override
        String tagSubTag() {
            return "URFTLK";
        }
    }
}
