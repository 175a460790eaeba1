/*
 * Links an external service stub to a reader connection and a barcode manager, and passes hardware
 * callbacks back to the stub as events. connect creates both objects and registers this instance
 * as the scan and state listener. onTagScanned, onScanTriggerStateChanged, onReaderStateChanged
 * and the barcode callback turn those callbacks into ReadTag, TriggerChanged, DeviceStateChanged
 * and ReadBarcode events. The mIsConnected and mIsFinding flags are set only by
 * onReaderStateChanged. mIsDisposing drops state events from dispose until the next connect. The
 * barcode methods call m_bm directly, so they need a connect first.
 */
package com.accenture.biz.util.rfid.newland.api;

import android.content.Context;
import android.util.Log;

import com.accenture.biz.util.rfid.BuildConfig;
import com.accenture.biz.util.rfid.R;
import com.accenture.biz.util.rfid.newland.reader.NewlandBarcodeManager;
import com.accenture.biz.util.rfid.newland.reader.NewlandReaderConnection;
import com.accenture.biz.util.rfid.newland.reader.barcode.BarcodeManager;
import com.accenture.biz.util.rfid.newland.reader.barcode.BarcodeReceiver;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareController implements OnScanStateChangedListener,OnReaderStateChangedListener {
    private NewlandBarcodeManager m_bm;
    private final ExternalServiceStub mStub;
    private final BarcodeReceiver.IPostEvent postEvent;
    private Context m_ctx;

    /**
     * startScanBarcodeContinuous accepts interval steps from 0 to 100 and multiplies them by
     * INTERVAL_TIME.
     */
    private final int MIN_INTERVAL = 0;
    private final int MAX_INTERVAL = 100;
    private final int INTERVAL_TIME = 100;
    private ReaderConnection mReaderConnection = null;
    private boolean mIsConnected = false;
    private boolean mIsFinding = false;
    private boolean mIsDisposing = false;
    /**
     * onTagScanned adds decoded EPC text only when this equals 61441; setDecodeTagEPC sets it.
     */
    private int mDecodeTagEPCType = 0;
    private boolean barcodeOneshot = false;

    public HardwareController(ExternalServiceStub stub) {
        this.m_ctx = stub.getContext();
        mStub = stub;
        // Each barcode is posted as JSON with type, data and rawdata. In one-shot mode, scanning
        // stops after the first barcode is posted.
        postEvent = new BarcodeReceiver.IPostEvent() {

            @Override
            public void postBarcode(BarcodeManager.Barcode barcode) {
                JSONObject jsbarcode = new JSONObject();
                try {
                    jsbarcode.put("type",barcode.getBarcodeType());
                    jsbarcode.put("data",barcode.getCharBarcode());
                    jsbarcode.put("rawdata",barcode.getEncodedBarcode());
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }

                EventInfo ei = new EventInfo("ReadBarcode", jsbarcode.toString());
                mStub.postEvent(ei);
                if(barcodeOneshot){//自动关闭
                    stopScanBarcode();
                }

            }
        };
    }

    /**
     * The permission activity is launched through the stub first, then permissions are checked. A
     * call while connected throws. A call while an earlier connection is still finding returns
     * without changes. Otherwise the old connection is disposed and replaced.
     */
    public void connect(String port) {
        Map<String, Object> obj2androidcmd = new HashMap<>();
        obj2androidcmd.put("packageName", BuildConfig.APPLICATION_ID);
        obj2androidcmd.put("className", RequestPermissionActivity.class.getName());
        obj2androidcmd.put("extra_buildconfig_flavor", BuildConfig.FLAVOR);
        mStub.reverseInvoke("startActivityForResult", obj2androidcmd);

        if (!RequestPermissionActivity.isAllPermissionGranted(m_ctx, BuildConfig.FLAVOR)) {
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR901));
        }

        if (mIsConnected) {
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR001));
        }

        // Clearing the flag here lets state events flow again after an earlier dispose.
        mIsDisposing = false;
        if (mReaderConnection != null) {
            if (mIsFinding) {
                return;
            }
            mReaderConnection.dispose();
            mReaderConnection = null;
        }
        Log.i("newlands","new NewlandReaderConnection -");
        // A null or empty port falls back to the default serial device.
        if (port == null || port.isEmpty()) port = "/dev/ttyS2";
        mReaderConnection = new NewlandReaderConnection(m_ctx, this, this, port);
        // The barcode manager of an earlier connection lets its receivers go first.
        if(m_bm !=null)m_bm.dispose();
        m_bm = new NewlandBarcodeManager(m_ctx,postEvent);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void dispose() {
        // The flag is set before teardown, so state callbacks fired during disconnect post no
        // events.
        mIsDisposing = true;
        disconnect();
    }

    public void disconnect() {
        // mIsConnected is not reset here; it changes only when a Disconnected state arrives while
        // not disposing.
        if (mReaderConnection != null) mReaderConnection.dispose();
        mReaderConnection = null;
        if(m_bm !=null)m_bm.dispose();
        m_bm = null;
    }

    public NewlandReaderConnection getReaderConnection() {
        // The cast holds because connect only ever assigns a NewlandReaderConnection; the result
        // is null before connect and after disconnect.
        return (NewlandReaderConnection) mReaderConnection;
    }

    public NewlandBarcodeManager getBarcodeManager(){
        return m_bm;
    }

    @Override
    public void onTagScanned(String epc, Tag tag, String barcodeData, float rssi) {

        // Tags reported before a Connected state, or after a Disconnected state, are dropped.
        if (!mIsConnected) return;
        Map<String, Object> json = new HashMap<>();
        json.put( "epc", epc.toUpperCase());
        json.put( "rssi", rssi);
        if (barcodeData != null) {
            json.put("data", barcodeData.toUpperCase());
        }
        if(mDecodeTagEPCType == 61441){
            json.put("decodedata",new String(toBytesDecode(epc.toUpperCase())));
        }

        if (tag != null) {
            tag.writeToJSON(json);
        }
        // メッセージを発行する
        mStub.postEvent("ReadTag", json);
    }

    /**
     * Turns each pair of hex digits into one byte and skips whitespace. Printable ASCII bytes
     * (32–126) are kept and others become 'X'. For example, "41 4A0A" gives 'A', 'J', then 'X' for
     * 0x0A. A non-hex character or an odd digit count throws NumberFormatException.
     */
    public static byte[] toBytesDecode(String hexString) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean flag = false;
        byte value = 0;
        for (int i = 0; i < hexString.length(); i++) {
            int h = hexString.charAt(i);
            byte b;
            if (Character.isWhitespace((char) h)) {
                continue;
            }
            if (h >= '0' && h <= '9') {
                b = (byte) (h -'0');
            } else if (h >= 'A' && h <= 'F') {
                b = (byte) (h - 'A' + 10);
            } else if (h >= 'a' && h <= 'f') {
                b = (byte) (h - 'a' + 10);
            } else {
                throw new NumberFormatException();
            }
            if (flag == true) {
                // The byte is signed, so a pair from 80 to FF gives a negative value and falls to
                // the 'X' branch.
                value |= b;
                //除去特殊字符
                if(value >= 32 && value <=126){
                    baos.write(value);
                }else{
                    baos.write('X');
                }
            } else {
                value = (byte) (b << 4);
            }
            flag  = !flag;
        }
        // A leftover high nibble means the digit count was odd.
        if (flag == true) {
            throw new NumberFormatException();
        }

        return baos.toByteArray();
    }

    @Override
    public void onScanTriggerStateChanged(boolean scanning) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("pressed", (scanning) ? 1 : 0);
        } catch (JSONException ignored) {
        }
        EventInfo ei = new EventInfo("TriggerChanged", obj.toString());
        mStub.postEvent(ei);
    }

    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE deviceState) {
        if (mIsDisposing) return;

        // "Finding" is also the label posted for the Finding case and for any other state.
        String state = "Finding";
        switch (deviceState) {
            case Finding:
                mIsFinding = true;
                break;
            case Connected:
                mIsConnected = true;
                mIsFinding = false;
                state = "Connected";
                break;
            case Disconnected:
                // A Disconnected state is ignored when not connected and not finding. A repeated
                // disconnect therefore posts no second event.
                if (!mIsConnected && !mIsFinding) return;

                mIsConnected = false;
                mIsFinding = false;
                state = "Disconnected";
                break;
            default:
                mIsFinding = true;
                break;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("state", state);
        } catch (JSONException ignored) {
        }
        EventInfo ei = new EventInfo("DeviceStateChanged", obj.toString());
        mStub.postEvent(ei);
    }

    @Override
    public void onScannerEvent(String data) {}

    @Override
    public void onReadBarcode(int Action, byte[] data){}

    public void startScanBarcodeContinuous(int iInterval,boolean oneShot) {

        int interval = 0;
        // Out-of-range steps fall back to 0; for example, 5 becomes 500 and 150 becomes 0.
        if(iInterval>=MIN_INTERVAL && iInterval <= MAX_INTERVAL){
            interval = iInterval;
        }
        interval = interval * INTERVAL_TIME;
        barcodeOneshot = oneShot;
        m_bm.startScanBarcodeContinuous(interval,postEvent);

    }

    public void stopScanBarcode() {
        m_bm.stopScanBarcode();
        // Clearing the flag ends one-shot mode, so the next scan is continuous unless it asks
        // again.
        barcodeOneshot = false;

    }

    public void setBarcodeEnabled(int type,int iStatus){
        m_bm.setBarcodeEnabled(type,iStatus);
        return;
    }

    public void setDecodeTagEPC(int epctype){
        mDecodeTagEPCType = epctype;
        return;
    }
}
