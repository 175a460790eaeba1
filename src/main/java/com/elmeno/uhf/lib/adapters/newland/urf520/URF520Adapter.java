/*
 * Maps the reader API onto a URF520 module reached through an NLApisModule serial link. Each
 * setting or tag operation becomes a URF520CMDs or TagOperation command, and stateOf and valueOf
 * turn the command's reply bytes into a READER_STATE or a value. The tag filter, embedded read,
 * Gen2 Q, session and target, antenna power and hop table are set in the module, and only the JSON
 * of the filter and embedded read is kept here. connect has to succeed first: it opens the device,
 * turns on the reading loop and asks the module for its version. Tag reports come back through
 * onAsyncObject and go out through the ResultSender one tag at a time.
 */
package com.elmeno.uhf.lib.adapters.newland.urf520;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.NLInvTagT;
import aidc.uhf.pda.args_comm.proto_parser.UfcParser;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elmeno.uhf.lib.TagInfo;
import com.elmeno.uhf.lib.UHFManager;
import com.elmeno.uhf.lib.UHFModuleInfo;
import com.elmeno.uhf.lib.UHFReader;
import com.elmeno.uhf.lib.adapters.ResultSender;
import com.elmeno.uhf.lib.adapters.UHFBaseAdapter;
import com.elmeno.uhf.lib.data.ConnectionInfo;
import com.elmeno.uhf.lib.serialport.utils.HexUtil;
import com.elmeno.uhf.lib.services.IOnUHFDeviceStateChangeListener;
import com.elmeno.uhf.lib.services.UHFSettingService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a URF520 reader module over a serial device with the URF520 command set. Settings that
 * the module does not hold go to the UHFSettingService.
 */
public class URF520Adapter extends UHFBaseAdapter {
    private static final String TAG = "URF520Adapter";
    /**
     * Used in place of a password when the caller gives none, and stored in mFilter so that no
     * caller's password is held between calls.
     */
    private static final byte[] NO_PASSWORD = {0, 0, 0, 0};
    /**
     * Matches one antenna in the text that Bean.AntPower.toString builds: "1A30R25W1E" gives antid
     * 1, read power 30, write power 25, enabled. getParam calls find() in a loop to take each
     * antenna of a reply that lists several.
     */
    private static final Pattern ANT_POWER = Pattern.compile("(\\d+)A(\\d+)R(\\d+)W([01])E");

    private final UHFSettingService mSettings;
    private IOnUHFDeviceStateChangeListener mStateListener;
    /**
     * Set by connect on the UHFConnect thread and read from caller threads. It becomes true only
     * after the module has answered the version query.
     */
    private volatile boolean mConnected;
    private String mDeviceName;
    /**
     * Stays null until loadModuleInfo gets an answer, and goes back to null when a later query
     * gets none.
     */
    private UHFModuleInfo mModuleInfo;
    /** The TAG_FILTER and TAG_EMBEDEDDATA settings as set, null while none is. */
    private String mFilterJson, mEmbeddedJson;
    /** The current TAG_FILTER as the filter clause of tag operations. */
    private TagOperation.TagOperationFilter mFilter;
    /**
     * Taken when startTagInventory is called and attached to every tag report under
     * extra_start_reading_time.
     */
    private long mInventoryStartTime;

    public URF520Adapter(Context context, UHFSettingService settings) {
        mSettings = settings;
        mResultSender = new ResultSender(context, settings);
        // Type 112 is a tag report and goes to onTagReported. Every other type falls through to
        // the base method, which only logs it.
        mApisModule = new NLApisModule() {
            @Override
            public void onAsyncObject(int type, Object obj) {
                if (type == 112) {
                    onTagReported((NLInvTagT) obj);
                } else {
                    super.onAsyncObject(type, obj);
                }
            }
        };
    }

    @Override
    public void destroy() {
        disconnect();
    }

    @Override
    public UHFReader.READER_STATE connect(String deviceName) {
        // Listeners hear CONNECTING before any I/O, then exactly one of CONNECT_FAIL or CONNECTED.
        notifyState(UHFManager.UHF_STATE_CONNECTING);
        mDeviceName = deviceName;
        if (!mApisModule.open(deviceName)) {
            notifyState(UHFManager.UHF_STATE_CONNECT_FAIL);
            return UHFReader.READER_STATE.CMD_FAILED_ERR;
        }
        // The first command built from here on starts the reading loop on this link.
        URF520CMDs.BaseCMD.KEEP_READING = true;
        // The version query also shows whether the module answers at all. With no reply the device
        // is closed again and TIMEOUT_ERR is returned, and mConnected stays false.
        if (loadModuleInfo() == null) {
            mApisModule.close();
            notifyState(UHFManager.UHF_STATE_CONNECT_FAIL);
            return UHFReader.READER_STATE.TIMEOUT_ERR;
        }
        mConnected = true;
        notifyState(UHFManager.UHF_STATE_CONNECTED);
        return UHFReader.READER_STATE.OK_ERR;
    }

    @Override
    public UHFReader.READER_STATE disconnect() {
        // The stop frame has to go out while the link is still open, because write on a closed
        // link returns without sending anything.
        if (mApisModule.isInInventory()) {
            stopTagInventory();
        }
        mApisModule.close();
        mConnected = false;
        // DISCONNECTED is broadcast even when no connection existed.
        notifyState(UHFManager.UHF_STATE_DISCONNECTED);
        return UHFReader.READER_STATE.OK_ERR;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return new ConnectionInfo(mDeviceName, mConnected);
    }

    /** Nothing to prepare: connect sets the link up. */
    @Override
    public void ready() {
    }

    @Override
    public UHFReader.READER_STATE setParam(String section, String key, String value) {
        // A value that fails to parse or is out of range for values()[n] throws before any command
        // is built. That throw, like bad JSON, is caught below and reported as INVALID_PARA.
        try {
            switch (section) {
                case "TAG_FILTER":
                    return setFilter(value);
                case "TAG_EMBEDEDDATA":
                    return setEmbeddedRead(value);
                case "POTL_GEN2_Q":
                    // value is the enum's ordinal as text, so "4" picks QValue.values()[4]; key is
                    // ignored for every section the module holds.
                    return stateOf(new URF520CMDs.SetGetQValue(URF520CMDs.QValue.values()[Integer.parseInt(value)], mApisModule));
                case "POTL_GEN2_SESSION":
                    return stateOf(new URF520CMDs.SetGetSession(URF520CMDs.Session.values()[Integer.parseInt(value)], mApisModule));
                case "POTL_GEN2_TARGET":
                    return stateOf(new URF520CMDs.SetGetTarget(URF520CMDs.Target.values()[Integer.parseInt(value)], mApisModule));
                // value is a JSON array such as [{"antid":1,"readPower":30,"writePower":25}]. A
                // missing enable counts as true, and a missing antid or power throws
                // JSONException.
                case "RF_ANTPOWER":
                    List<Bean.AntPower> powers = new ArrayList<>();
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject ant = array.getJSONObject(i);
                        powers.add(new Bean.AntPower(ant.getInt("antid"), ant.getInt("readPower"),
                                ant.getInt("writePower"), ant.optBoolean("enable", true)));
                    }
                    return stateOf(new URF520CMDs.SetGetAntPower(powers, mApisModule));
                case "FREQUENCY_HOPTABLE":
                    // A reply item cannot carry ',', so the table travels '/'-separated.
                    return stateOf(new URF520CMDs.SetGetRegionFreqs(URF520CMDs.FreqRegion.ALL,
                            value.replace(',', '/'), mApisModule));
                default:
                    // Only this branch uses key: the setting service stores it and the module is
                    // not involved.
                    mSettings.setParam(section, key, value);
                    return UHFReader.READER_STATE.OK_ERR;
            }
        } catch (RuntimeException | JSONException e) {
            Log.w(TAG, "setParam " + section + " failed", e);
            return UHFReader.READER_STATE.INVALID_PARA;
        }
    }

    @Override
    public String getParam(String section, String key, String defaultValue) {
        // The filter and embedded-read sections answer from the last JSON the module accepted. The
        // other module sections query the module on each call.
        String value;
        switch (section) {
            case "TAG_FILTER":
                return mFilterJson;
            case "TAG_EMBEDEDDATA":
                return mEmbeddedJson;
            case "POTL_GEN2_Q":
                // A missing or non-ACK reply makes valueOf return null, and the last line then
                // returns defaultValue.
                value = valueOf(new URF520CMDs.SetGetQValue(URF520CMDs.QValue._0, mApisModule).getResponse());
                break;
            case "POTL_GEN2_SESSION":
                value = valueOf(new URF520CMDs.SetGetSession(URF520CMDs.Session.S0, mApisModule).getResponse());
                break;
            case "POTL_GEN2_TARGET":
                value = valueOf(new URF520CMDs.SetGetTarget(URF520CMDs.Target.A, mApisModule).getResponse());
                break;
            case "RF_ANTPOWER":
                value = valueOf(new URF520CMDs.SetGetAntPower(null, mApisModule).getResponse());
                if (value != null) {
                    JSONArray array = new JSONArray();
                    // For example "1A30R25W1E2A25R20W0E" becomes
                    // [{"antid":1,"readPower":30,"writePower":25,"enable":true},{"antid":2,"readPower":25,"writePower":20,"enable":false}];
                    // text with no match gives "[]".
                    Matcher m = ANT_POWER.matcher(value);
                    try {
                        while (m.find()) {
                            array.put(new JSONObject().put("antid", Integer.parseInt(m.group(1)))
                                    .put("readPower", Integer.parseInt(m.group(2)))
                                    .put("writePower", Integer.parseInt(m.group(3)))
                                    .put("enable", "1".equals(m.group(4))));
                        }
                    } catch (JSONException e) {
                        return defaultValue;
                    }
                    value = array.toString();
                }
                break;
            case "FREQUENCY_HOPTABLE":
                value = valueOf(new URF520CMDs.SetGetRegionFreqs(URF520CMDs.FreqRegion.ALL, mApisModule).getResponse());
                // Undoes the '/' separator that setParam sends, so "a/b/c" is returned as "a,b,c".
                value = value == null ? null : value.replace('/', ',');
                break;
            default:
                return mSettings.getParam(section, key, defaultValue);
        }
        return value != null ? value : defaultValue;
    }

    @Override
    public Map<String, Object> getAllParams() {
        return mSettings.getAllParams();
    }

    @Override
    public String getUHFDeviceModel() {
        return "URF520";
    }

    @Override
    public UHFReader.READER_STATE startTagInventory() {
        // The time is taken before the start command, so it comes before every report of this run;
        // it is set even if the start fails.
        mInventoryStartTime = System.currentTimeMillis();
        return stateOf(new URF520CMDs.StartInvAsync(mApisModule));
    }

    @Override
    public UHFReader.READER_STATE stopTagInventory() {
        return stateOf(new URF520CMDs.StopInvAsync(mApisModule));
    }

    @Override
    public boolean isInInventory() {
        // Reads the link's flag, which NLApisModule.write sets or clears after writing a frame
        // flagged as start or stop.
        return mApisModule.isInInventory();
    }

    @Override
    public byte[] GetTagData(int bank, int startAddress, int dataLength, String password) {
        return GetTagDataByAnt(1, bank, startAddress, dataLength, password);
    }

    @Override
    public byte[] GetTagDataByAnt(int antennaID, int bank, int startAddress, int dataLength, String password) {
        // memoryArea throws IllegalArgumentException for a bank number with no BANK_TYPE, and
        // returns null for NONE.
        URF520CMDs.MemoryArea area = memoryArea(bank);
        if (area == null) {
            return null;
        }
        // The ACK value is hex text, so "1234ABCD" becomes {0x12, 0x34, 0xAB, 0xCD}. Any failed or
        // missing reply gives null.
        String hex = valueOf(new TagOperation.TagRead(filter(password),
                new TagOperation.ReadOperationDetail(1000, antennaID, area, startAddress, dataLength), mApisModule).setResponse());
        return hex == null ? null : HexUtil.hex2bytes(hex);
    }

    @Override
    public UHFReader.READER_STATE writeTagData(int bank, int startAddress, byte[] data, String password) {
        return writeTagDataByAnt(1, bank, startAddress, data, password);
    }

    @Override
    public UHFReader.READER_STATE writeTagDataByAnt(int antennaID, int bank, int startAddress, byte[] data, String password) {
        URF520CMDs.MemoryArea area = memoryArea(bank);
        // Data must be whole 16-bit words. Four bytes pass; three bytes, an empty array or null
        // return INVALID_PARA before anything is sent.
        if (area == null || data == null || data.length == 0 || data.length % 2 != 0) {
            return UHFReader.READER_STATE.INVALID_PARA;
        }
        return stateOf(new TagOperation.TagWrite(filter(password),
                new TagOperation.WriteOperationDetail(1000, antennaID, area, startAddress, data), mApisModule));
    }

    /** The EPC starts at word 2 of the EPC bank, after the CRC and the PC. */
    @Override
    public UHFReader.READER_STATE writeTagEpcEx(byte[] epcData, String password) {
        return writeTagEpcExByAnt(1, epcData, password);
    }

    @Override
    public UHFReader.READER_STATE writeTagEpcExByAnt(int antennaID, byte[] epcData, String password) {
        // For example, a 12-byte EPC is written as six words starting at word 2.
        return writeTagDataByAnt(antennaID, UHFReader.BANK_TYPE.EPC.value(), 2, epcData, password);
    }

    @Override
    public UHFReader.READER_STATE LockTag(int lockBank, int action, String password) {
        return LockTagByAnt(1, lockBank, action, password);
    }

    /**
     * Locks each object whose UHFReader.Lock_Obj bit is set. TID (bank 2) has no URF520 lock
     * area, so a lock that names it fails before anything is sent.
     */
    @Override
    public UHFReader.READER_STATE LockTagByAnt(int antennaID, int lockBank, int protectType, String password) {
        // A lock that names nothing (lockBank 0), or any protectType outside 0..3, is refused in
        // the same way as the TID bit (8).
        if (lockBank == 0 || (lockBank & UHFReader.Lock_Obj.LOCK_OBJECT_BANK2.value()) != 0
                || protectType < 0 || protectType > 3) {
            return UHFReader.READER_STATE.INVALID_PARA;
        }
        // protectType indexes this array in the order of UHFReader.Lock_Type's values 0 to 3.
        TagOperation.LockOperator operator = new TagOperation.LockOperator[]{TagOperation.LockOperator.UNLOCK,
                TagOperation.LockOperator.LOCK, TagOperation.LockOperator.UNLOCK_PEM, TagOperation.LockOperator.LOCK_PEM}[protectType];
        // The order of the rows is the order in which locks are sent: kill password, access
        // password, EPC, then user.
        Object[][] areas = {
                {UHFReader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD, TagOperation.MemoryAreaLock.KILL_PWD},
                {UHFReader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD, TagOperation.MemoryAreaLock.ACCESS_PWD},
                {UHFReader.Lock_Obj.LOCK_OBJECT_BANK1, TagOperation.MemoryAreaLock.EPC},
                {UHFReader.Lock_Obj.LOCK_OBJECT_BANK3, TagOperation.MemoryAreaLock.USER}};
        // One TagLock is sent for each bit that is set, so lockBank 5 (1|4) locks the kill
        // password and then the EPC bank. The first non-OK reply ends the loop and leaves the
        // earlier locks in place; bits outside these four send no command.
        for (Object[] area : areas) {
            if ((lockBank & ((UHFReader.Lock_Obj) area[0]).value()) != 0) {
                UHFReader.READER_STATE state = stateOf(new TagOperation.TagLock(filter(password),
                        new TagOperation.LockOperationDetail(1000, antennaID, (TagOperation.MemoryAreaLock) area[1], operator), mApisModule));
                if (state != UHFReader.READER_STATE.OK_ERR) {
                    return state;
                }
            }
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    @Override
    public UHFReader.READER_STATE destroyTag(String password) {
        return destroyTagByAnt(1, password);
    }

    /** The password is the kill password. */
    @Override
    public UHFReader.READER_STATE destroyTagByAnt(int antennaID, String password) {
        // The current filter, carrying this password, is wrapped as the kill command's filter
        // clause.
        return stateOf(new TagOperation.TagKill(new TagOperation.TagOperationFilterKill(filter(password)),
                new TagOperation.KillOperationDetail(1000, antennaID), mApisModule));
    }

    /** The URF520 link carries no firmware update. */
    @Override
    public UHFReader.READER_STATE doUpdateFirmware(String fullFilePath) {
        return UHFReader.READER_STATE.CMD_FAILED_ERR;
    }

    @Override
    public boolean isDeviceAvailable() {
        return mConnected;
    }

    @Override
    public UHFModuleInfo getUHFModuleInfo() {
        return mModuleInfo;
    }

    /** Asks the module for its version; null when it does not answer. */
    @Override
    public UHFModuleInfo loadModuleInfo() {
        // valueOf returns null for a missing or non-ACK reply, and that null clears mModuleInfo.
        String version = valueOf(new URF520CMDs.Version(mApisModule).getNoData());
        mModuleInfo = version == null ? null : new UHFModuleInfo(version);
        return mModuleInfo;
    }

    /** The module keeps no factory settings that this link can restore. */
    @Override
    public boolean restoreDefaultSettings() {
        return false;
    }

    @Override
    public void setOnUHFDeviceStateChangeListener(IOnUHFDeviceStateChangeListener callback) {
        mStateListener = callback;
    }

    /**
     * Runs on the caller's thread, which is the UHFConnect thread during connect.
     */
    private void notifyState(int state) {
        if (mStateListener != null) {
            mStateListener.onStateChanged(state);
        }
    }

    /** JSON {bank, fdata, flen, startaddr, isInvert}: the inventory filter, and the clause of tag operations. */
    private UHFReader.READER_STATE setFilter(String json) throws JSONException {
        // null turns the filter off. Local state is cleared only when the module accepts, so
        // getParam keeps reporting what the module holds.
        if (json == null) {
            UHFReader.READER_STATE state = stateOf(new URF520CMDs.TagFilterEnable(false, mApisModule));
            if (state == UHFReader.READER_STATE.OK_ERR) {
                mFilterJson = null;
                mFilter = null;
            }
            return state;
        }
        JSONObject obj = new JSONObject(json);
        URF520CMDs.MemoryAreaFilter area;
        // Only EPC, TID and USER can be filtered. RESERVED and NONE return INVALID_PARA, and a
        // number with no BANK_TYPE throws, which setParam reports as INVALID_PARA.
        switch (UHFReader.BANK_TYPE.valueOf(obj.getInt("bank"))) {
            case EPC: area = URF520CMDs.MemoryAreaFilter.EPC; break;
            case TID: area = URF520CMDs.MemoryAreaFilter.TID; break;
            case USER: area = URF520CMDs.MemoryAreaFilter.USER; break;
            default: return UHFReader.READER_STATE.INVALID_PARA;
        }
        // The stored filter carries NO_PASSWORD; filter(password) copies it with each operation's
        // own password.
        TagOperation.TagOperationFilter filter = new TagOperation.TagOperationFilter(area, obj.getInt("startaddr"),
                obj.getInt("flen"), HexUtil.hex2bytes(obj.getString("fdata")), NO_PASSWORD);
        // The filter parameters are sent first and then enabled. Nothing is stored unless both
        // replies are ACK, so when the enable fails, mFilterJson and mFilter keep their earlier
        // values.
        UHFReader.READER_STATE state = stateOf(new URF520CMDs.TagFilterParamInv(
                new TagOperation.TagOperationFilterInv(filter, obj.optInt("isInvert") != 0), mApisModule));
        if (state == UHFReader.READER_STATE.OK_ERR) {
            state = stateOf(new URF520CMDs.TagFilterEnable(true, mApisModule));
        }
        if (state == UHFReader.READER_STATE.OK_ERR) {
            mFilterJson = json;
            mFilter = filter;
        }
        return state;
    }

    /** JSON {bank, startaddr (word), bytecnt, accesspwd}: memory read with each inventoried tag. */
    private UHFReader.READER_STATE setEmbeddedRead(String json) throws JSONException {
        UHFReader.READER_STATE state;
        if (json == null) {
            state = stateOf(new URF520CMDs.EmbeddedRead(false, mApisModule));
        } else {
            JSONObject obj = new JSONObject(json);
            URF520CMDs.MemoryArea area = memoryArea(obj.getInt("bank"));
            if (area == null) {
                return UHFReader.READER_STATE.INVALID_PARA;
            }
            // bytecnt becomes words by integer division: 8 gives 4 words, and 5 gives 2, which
            // drops the odd byte. accesspwd defaults to eight zero digits.
            state = stateOf(new URF520CMDs.EmbeddedReadParam(obj.optString("accesspwd", "00000000"), area,
                    obj.getInt("startaddr"), obj.getInt("bytecnt") / 2, mApisModule));
            if (state == UHFReader.READER_STATE.OK_ERR) {
                state = stateOf(new URF520CMDs.EmbeddedRead(true, mApisModule));
            }
        }
        // After a successful disable this stores null, so getParam then returns null for the
        // section.
        if (state == UHFReader.READER_STATE.OK_ERR) {
            mEmbeddedJson = json;
        }
        return state;
    }

    /** The current filter with the given password; with no filter every tag matches. */
    private TagOperation.TagOperationFilter filter(String password) {
        // A password is hex text, so "12345678" becomes the four bytes 0x12, 0x34, 0x56, 0x78.
        byte[] pwd = password == null || password.isEmpty() ? NO_PASSWORD : HexUtil.hex2bytes(password);
        if (mFilter == null) {
            return new TagOperation.TagOperationFilter(URF520CMDs.MemoryAreaFilter.EPC, 32, 0, new byte[]{0}, pwd);
        }
        // A new object is built each time, so mFilter itself keeps NO_PASSWORD.
        return new TagOperation.TagOperationFilter(mFilter.m, mFilter.startBit, mFilter.lenBit, mFilter.v, pwd);
    }

    private static URF520CMDs.MemoryArea memoryArea(int bank) {
        switch (UHFReader.BANK_TYPE.valueOf(bank)) {
            case RESERVED: return URF520CMDs.MemoryArea.RFU;
            case EPC: return URF520CMDs.MemoryArea.EPC;
            case TID: return URF520CMDs.MemoryArea.TID;
            case USER: return URF520CMDs.MemoryArea.USER;
            default: return null;
        }
    }

    /** Sends the command's setting and tells how the module answered. */
    private UHFReader.READER_STATE stateOf(URF520CMDs.BaseCMD cmd) {
        return stateOf(cmd.setResponse());
    }

    /**
     * A reply is the command, its value and a status byte: ACK, or NAK with an error code as the
     * value (1 no tag, 2 wrong password, 3 memory locked, 4 memory overrun).
     */
    static UHFReader.READER_STATE stateOf(byte[] reply) {
        // With no reply, readNormalBuffer gives an empty array, and length 0 yields TIMEOUT_ERR.
        // Seven bytes is the shortest real reply: six command characters and the status byte.
        if (reply == null || reply.length < 7) {
            return UHFReader.READER_STATE.TIMEOUT_ERR;
        }
        if (reply[reply.length - 1] == UfcParser.NLUNIFORM_RES_ACK) {
            return UHFReader.READER_STATE.OK_ERR;
        }
        // The value sits between the six command characters and the status byte. Six characters
        // plus "2" plus NAK gives TAG_PASSWORD_ERR; an empty value or any other code gives
        // CMD_FAILED_ERR.
        switch (new String(reply, 6, reply.length - 7, StandardCharsets.US_ASCII)) {
            case "1": return UHFReader.READER_STATE.NO_TAG_ERR;
            case "2": return UHFReader.READER_STATE.TAG_PASSWORD_ERR;
            case "3": return UHFReader.READER_STATE.TAG_MEMORY_LOCKED_ERR;
            case "4": return UHFReader.READER_STATE.TAG_MEMORY_OVERRUN_ERR;
            default: return UHFReader.READER_STATE.CMD_FAILED_ERR;
        }
    }

    /** The value of an ACK reply, null for any other. */
    static String valueOf(byte[] reply) {
        if (stateOf(reply) != UHFReader.READER_STATE.OK_ERR) {
            return null;
        }
        // For "URFGQV5" followed by ACK, the result is "5".
        return new String(reply, 6, reply.length - 7, StandardCharsets.US_ASCII);
    }

    /** A tag report from the module, handed to the result sender as a TagInfo. */
    private void onTagReported(NLInvTagT report) {
        // Called from onAsyncObject on the link's read path, not on the caller's thread.
        NLInvTagT.NLInvTagEpcT epc = report.mEpcInfo;
        TagInfo info = new TagInfo();
        info.Epclen = epc.epcLength;
        // Exactly epcLength bytes are copied; Arrays.copyOf pads with zeros if the epc array is
        // shorter.
        info.EpcId = Arrays.copyOf(epc.epc, epc.epcLength);
        info.PC = epc.pc.clone();
        info.RSSI = epc.rssi;
        info.AntennaID = epc.antenna;
        info.Frequency = epc.freq;
        info.TimeStamp = epc.timestamp;
        info.Phase = epc.rfPhaseBegin;
        info.ReadCnt = report.mReadCnt;
        info.protocol = TagInfo.TagProtocol.ISO18000_6C;
        // When mCrcValid is false, CRC keeps its empty default.
        if (report.mCrcValid) {
            info.CRC = HexUtil.intTo2Bytes(report.mCrcInfo.storedCrc);
        }
        // With no reply slots, EmbededData stays empty and EmbededDatalen stays 0.
        if (report.mCntReply > 0) {
            // The embedded read comes back in the first reply slot.
            NLInvTagT.NLInvTagTransReplyT reply = report.mTransReply[0];
            info.EmbededDatalen = reply.len;
            info.EmbededData = Arrays.copyOf(reply.data, reply.len);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("extra_start_reading_time", mInventoryStartTime);
        // Each report is sent as a one-element array, together with the start time of the
        // inventory run.
        mResultSender.sendResult(new TagInfo[]{info}, bundle);
    }
}
