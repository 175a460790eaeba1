package com.elmeno.uhf.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elmeno.uhf.lib.adapters.UHFBaseAdapter;
import com.elmeno.uhf.lib.adapters.newland.urf520.URF520Adapter;
import com.elmeno.uhf.lib.services.IOnUHFDeviceStateChangeListener;
import com.elmeno.uhf.lib.services.UHFSettingService;

/**
 * The entry to the UHF reader: connects the reader adapter on its own thread, broadcasts each
 * change of its state, and forwards settings and tag operations to it.
 */
public class UHFManager implements IOnUHFDeviceStateChangeListener {
    public static final String ACTION_UHF_STATE_CHANGE = "com.elmeno.intent.action.ACTOIN_UHF_STATE_CHANGE_EX";
    public static final String EXTRA_UHF_STATE = "uhf_state";
    public static final int UHF_STATE_CONNECTED = 1;
    public static final int UHF_STATE_DISCONNECTED = 2;
    public static final int UHF_STATE_CONNECTING = 3;
    public static final int UHF_STATE_CONNECT_FAIL = 6;

    /** Told of reader events by the result sender. */
    public interface IUHFMiscEventListener {
        void onEventLog(int eventType, Bundle bundle);
    }

    private static UHFManager sInstance;

    private final Context mContext;
    private final UHFSettingService mSettingService = new UHFSettingService();
    private UHFBaseAdapter mAdapter;
    private IOnUHFDeviceStateChangeListener mCallback;

    private UHFManager(Context context) {
        mContext = context;
    }

    public static synchronized UHFManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UHFManager(context);
        }
        return sInstance;
    }

    public boolean isConnected() {
        return mAdapter != null && mAdapter.isConnected();
    }

    /**
     * Connects the reader module at the serial device port (e.g. /dev/ttyS2) on a thread of its
     * own; the outcome is broadcast. connectType 1 is the serial link, the only one here.
     */
    public void asyncConnect(String port, int connectType, String extra, IOnUHFDeviceStateChangeListener callback) {
        mCallback = callback;
        synchronized (this) {
            if (mAdapter == null) {
                mAdapter = new URF520Adapter(mContext, mSettingService);
                mAdapter.setOnUHFDeviceStateChangeListener(this);
            }
        }
        new Thread(() -> mAdapter.connect(port), "UHFConnect").start();
    }

    public void disconnect() {
        if (mAdapter != null) {
            mAdapter.disconnect();
        }
    }

    @Override
    public void onStateChanged(int state) {
        Intent intent = new Intent(ACTION_UHF_STATE_CHANGE);
        intent.putExtra(EXTRA_UHF_STATE, state);
        mContext.sendBroadcast(intent);
        if (mCallback != null) {
            mCallback.onStateChanged(state);
        }
    }

    /** Without a reader only the settings that the module does not hold can be set. */
    public UHFReader.READER_STATE setParam(String section, String key, String value) {
        if (mAdapter == null) {
            return UHFReader.READER_STATE.CMD_FAILED_ERR;
        }
        return mAdapter.setParam(section, key, value);
    }

    public String getParam(String section, String key, String defaultValue) {
        if (mAdapter == null) {
            return mSettingService.getParam(section, key, defaultValue);
        }
        return mAdapter.getParam(section, key, defaultValue);
    }

    public UHFReader.READER_STATE startTagInventory() {
        return mAdapter.startTagInventory();
    }

    public UHFReader.READER_STATE stopTagInventory() {
        return mAdapter.stopTagInventory();
    }

    /** The timeout is the module's own: each tag operation waits for its reply. */
    public UHFReader.READER_STATE writeTagData(int timeout, int bank, int wordAddress, byte[] data, String password) {
        return mAdapter.writeTagData(bank, wordAddress, data, password);
    }

    public UHFReader.READER_STATE LockTag(int timeout, int objects, int type, String password) {
        return mAdapter.LockTag(objects, type, password);
    }

    public UHFReader.READER_STATE destroyTag(int timeout, String password) {
        return mAdapter.destroyTag(password);
    }

    /** Records whether the hardware key (uhf_trigger_mode_main, _left, _right, _black) starts RFID reading. */
    public void setTrigger(String name, boolean enable) {
        mSettingService.setParam("TRIGGER", name, enable ? "1" : "0");
    }
}
