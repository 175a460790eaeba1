/*
 * One inventoried tag that can cross process boundaries as an Android Parcelable. Its array fields
 * start as empty arrays and its protocol starts as NONE, so a record filled only in part still has
 * no null fields. writeToParcel and the Parcel constructor carry the fields in one fixed order,
 * and CREATOR rebuilds records and arrays of them on the receiving side.
 */
package com.elmeno.uhf.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One inventoried tag, as the reader reports it.
 */
public class TagInfo implements Parcelable {

    public enum TagProtocol {
        NONE(0), ISO18000_6C(1), ISO18000_6B(2), GB_T29768(3);

        private final int value;

        TagProtocol(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public byte AntennaID;
    public int Frequency;
    public long TimeStamp;
    public short EmbededDatalen;
    public byte[] EmbededData = new byte[0];
    public byte[] Res = new byte[0];
    public short Epclen;
    public byte[] PC = new byte[0];
    public byte[] CRC = new byte[0];
    public byte[] EpcId = new byte[0];
    public int Phase;
    public TagProtocol protocol = TagProtocol.NONE;
    public int ReadCnt;
    public int RSSI;

    public TagInfo() {
    }

    /**
     * Each read must match writeToParcel in order and width, or every later field is misread; the
     * short fields travel as ints and are narrowed back here.
     */
    protected TagInfo(Parcel in) {
        AntennaID = in.readByte();
        Frequency = in.readInt();
        TimeStamp = in.readLong();
        EmbededDatalen = (short) in.readInt();
        EmbededData = in.createByteArray();
        Res = in.createByteArray();
        Epclen = (short) in.readInt();
        PC = in.createByteArray();
        CRC = in.createByteArray();
        EpcId = in.createByteArray();
        Phase = in.readInt();
        // The protocol travels as its ordinal, not its value(), and values()[ordinal] restores it;
        // an ordinal outside 0..3 throws ArrayIndexOutOfBoundsException.
        protocol = TagProtocol.values()[in.readInt()];
        ReadCnt = in.readInt();
        RSSI = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(AntennaID);
        dest.writeInt(Frequency);
        dest.writeLong(TimeStamp);
        // Widened to int here, so the Parcel constructor must read an int and cast it back to
        // short.
        dest.writeInt(EmbededDatalen);
        dest.writeByteArray(EmbededData);
        dest.writeByteArray(Res);
        dest.writeInt(Epclen);
        dest.writeByteArray(PC);
        dest.writeByteArray(CRC);
        dest.writeByteArray(EpcId);
        dest.writeInt(Phase);
        dest.writeInt(protocol.ordinal());
        dest.writeInt(ReadCnt);
        dest.writeInt(RSSI);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TagInfo> CREATOR = new Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel in) {
            return new TagInfo(in);
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };
}
