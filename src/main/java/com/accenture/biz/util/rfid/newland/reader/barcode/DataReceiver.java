/*
 * Receives the scanner backup service's reply to a settings query and reduces it to one boolean:
 * whether the requested common setting equals "1". A single instance holds the key to look up, a
 * busy flag and the last result. Callers set the element (for instance
 * Common.NOTIFICATION_BUZZER.getElement()), raise the flag with setExecutionStatus and send
 * ScannerController.getParameter. They read getM_result once getExecutionStatus turns false.
 * ScannerController.registerReceiver gives this receiver the backup-result action filter instead
 * of the scan output one.
 */
package com.accenture.biz.util.rfid.newland.reader.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.accenture.biz.util.rfid.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the setting information returned by the scanner backup service
 */
public class DataReceiver extends BroadcastReceiver {

    // Enumerations for setting information
    public enum Common {

        /**
         * The element string is the key looked up under "common" in the reply JSON.
         */
        NOTIFICATION_BUZZER(1, "GOODREAD_INDICATOR.SOUND"),
        NOTIFICATION_VIBRATE(1, "GOODREAD_INDICATOR.VIBRATE");

        private final int index;
        private final String element;

        Common(int index, String element) {
            this.index = index;
            this.element = element;
        }

        public Pair<Integer, String> getElement() {
            return new Pair<>(index, element);
        }
    }

    private final String PARAM_RESULT = "result";

    private Pair<Integer, String> m_element;
    private static DataReceiver m_instance;
    private boolean m_result;
    private final Context m_ctx;
    private boolean m_executionStatus;

    private DataReceiver(Context ctx) {
        this.m_ctx = ctx;
    }

    /**
     * The first non-null context is kept in the static instance; later calls only null-check the
     * context they pass.
     */
    public static DataReceiver getInstance(Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("ERROR - Context is NULL");
        }

        if (m_instance == null) {
            m_instance = new DataReceiver(ctx);
        }
        return m_instance;
    }

    public boolean getM_result() {
        return this.m_result;
    }

    public void setExecutionStatus() {
        this.m_executionStatus = true;
    }

    public boolean getExecutionStatus() {
        return this.m_executionStatus;
    }

    /**
     * Must be called before the reply arrives, since onReceive reads m_element.second; with no
     * element set, that read throws and the catch records false.
     */
    public void setElement(Pair<Integer, String> element) {
        if (element != null) {
            this.m_element = element;
        } else {
            throw new RuntimeException(m_ctx.getString(R.string.ERR005));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(this.getClass().getSimpleName() + "." + "onReceive", "start");

        try {
            boolean bReceiveResult = intent.getBooleanExtra(PARAM_RESULT, false);
            // A missing or false result extra is turned into an exception so the shared catch sets
            // m_result to false.
            if (!bReceiveResult) {
                throw new RuntimeException("データ取得に失敗");
            }

            String cmd = intent.getStringExtra(ScannerController.PARAM_COMMAND);
            // m_result changes only for a "get" reply; any other command keeps the previous value
            // while the finally block still clears the busy flag.
            if (ScannerController.PARAM_GET.equals(cmd)) {
                String getStr = intent.getStringExtra(ScannerController.PARAM_GET);
                m_result = inquireSettingValue(getStr, m_element.second);
                Log.d("onReceive - 解析結果", String.valueOf(m_result));
            }
            Log.d(this.getClass().getSimpleName() + "." + "onReceive", "end");

        } catch (Exception ex) {
            // Thrown here it would end the app, so a failed reply reads as off.
            m_result = false;
            Log.e(this.getClass().getSimpleName() + "." + "onReceive", m_ctx.getString(R.string.ERR001), ex);

        } finally {
            // Determination of setting information completed
            m_executionStatus = false;
        }
    }

    private boolean inquireSettingValue(String json, String key) {
        Log.d(this.getClass().getSimpleName() + "." + "inquireSettingValue", "start");
        Log.d("onDataReceived.responseJson", json);
        try {
            JSONObject rootObject = new JSONObject(json);

            // Expected shape: {"scan_setting":[{"common":{"GOODREAD_INDICATOR.SOUND":"1"}}]}. Only
            // the first array entry is read, and "1" gives true while "0" gives false.
            JSONArray arrayObject = rootObject.getJSONArray("scan_setting");
            JSONObject commonObject = arrayObject.getJSONObject(0).getJSONObject("common");

            // Return true if the value can be obtained and 1, false otherwise
            String configValue = commonObject.getString(key);
            return "1".equals(configValue);

        } catch (Exception ex) {
            // Any parse or lookup failure, including a missing key, is rethrown with only its
            // message and ends up as false in onReceive.
            throw new RuntimeException(ex.getMessage());
        } finally {
            Log.d(this.getClass().getSimpleName() + "." + "inquireSettingValue", "end");
        }
    }
}
