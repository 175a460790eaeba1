package com.accenture.biz.util.rfid.newland.reader.barcode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;

public class ScannerController {

    /**
     * TriggerMode enumeration class
     * <p/>
     * LevelMode (0)
     * ContinuousMode (1)
     * PulseMode (2)
     */
    public enum TriggerMode {
        LevelMode(0),
        ContinuousMode(1),
        PulseMode(2);

        private final int value;

        TriggerMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // 基本設定用
    private static ScannerController m_instance;
    private final String ACT_BARCODE_SCAN_CONFIG = "ACTION_BAR_SCANCFG";//Configuration
    private final String ACT_BARCODE_CONFIG = "ACTION_BARCODE_CFG"; // Configuration
    private final String ACT_PULL_TRIGGER = "elmeno.action.SCANNER_TRIG"; // press the Trigger key
    private final String ACT_RELEASE_TRIGGER = "elmeno.action.STOP_SCAN"; // release the Trigger key
    private final String ACT_BACKUP = "com.elmeno.action.backuprecovery"; //Import/Export settings

    // Set when receiving the result of return
    private final String PARAM_SCAN_MODE = "EXTRA_SCAN_MODE";
    private final int SCAN_MODE = 3;  // Trigger the output via API
    private final String PARAM_SCAN_FAIL_BROADCAST = "SEND_SCAN_FAIL_BROADCAST";
    private final int FAIL_ENABLED = 1; //Enable failure broadcasts

    public final static String PARAM_COMMAND = "cmd";         // 命令
    public final static String PARAM_GET = "get";        // 命令（設定情報取得）

    /**
     * Trigger mode
     * <p/>
     * TRIGGER_MODE_MAIN Trigger key configured with the device
     * TRIGGER_MODE_LEFT Left-side trigger key
     * TRIGGER_MODE_RIGHT Right-side trigger key
     * TRIGGER_MODE_BLACK Rear trigger key
     */
    public final static String PARAM_TRIGGER_MODE_MAIN = "TRIGGER_MODE_MAIN";
    public final static String PARAM_TRIGGER_MODE_LEFT = "TRIGGER_MODE_LEFT";
    public final static String PARAM_TRIGGER_MODE_RIGHT = "TRIGGER_MODE_RIGHT";
    public final static String PARAM_TRIGGER_MODE_BACK = "TRIGGER_MODE_BLACK";

    // Broadcast receiving related
    private final String PARAM_BROADCAST_OUTPUT_ACTION = "BROADCAST_OUTPUT_ACTION";
    private final String PARAM_BROADCAST_OUTPUT_KEY_RESULT_1 = "BROADCAST_OUTPUT_EXTRA_KEY_RESULT_1";
    private final String PARAM_BROADCAST_OUTPUT_KEY_BARCODE_TYPE = "BROADCAST_OUTPUT_EXTRA__KEY_BARCODE_TYPE";
    private final String ACTION_OUTPUT_NAME = "elmeno.action.SCANNER_RESULT"; // Broadcast receiving action name

    // Trigger key operations related
    private final String PARAM_SCAN_TIMEOUT = "SCAN_TIMEOUT";
    private final String PARAM_SCAN_INTERVAL = "SCAN_INTERVAL";
    private final String PARAM_TRIGGER_MODE = "EXTRA_TRIG_MODE";
    private final String PARAM_SCAN_TYPE = "SCAN_TYPE"; // Trigger updates
    private final int SCAN_TYPE = 1;
    private final String PARAM_NON_REPEAT_INTERVAL = "NON_REPEAT_TIMEOUT"; // Non-duplicate barcode scanning interval

    // Barcode settings
    private final String PARAM_CODE_ID = "CODE_ID";
    private final String PARAM_PROPERTY = "PROPERTY";
    private final String CODE32_SPEC_EDIT = "Code32SpecEdit"; // CODE39 setting
    private final String UPC_EAN = "UpcEan"; // COMPOSITE setting
    private final String ENABLE = "Enable";
    private final String PARAM_VALUE = "VALUE";

    // Vibration and beep
    private final String PARAM_VIBRATION = "EXTRA_SCAN_NOTY_VIB"; // Vibration
    private final String PARAM_SOUND = "EXTRA_SCAN_NOTY_SND";  // Beep settings

    // Encoding
    private final String PARAM_ENCODE = "SCAN_ENCODE"; //Fixed encoding settings (default)
    private final String PARAM_OTHER_ENCODE = "SCAN_OTHER_ENCODE"; // Other encoding settings

    // Related to the module and setting recovery
    private final String PARAM_SCAN_POWER = "EXTRA_SCAN_POWER"; // Module power on
    private final String PARAM_RESTORE_SCAN_SETTING = "EXTRA_SCAN_SETTINGS_RESTORE"; // Restore scan settings

    // Get all settings
    private final String GET_PARAM = "get_param";
    private final String PACKAGE_NAME = "com.elmeno.nlsbackuprecovery";
    private final String CLASS_NAME = "com.elmeno.nlsbackuprecovery.receiver.DataReceiver";
    private final String ACTION_BACKUP_RESULT = "com.elmeno.action.backuprecovery.result";

    private final Context m_ctx;

    private ScannerController(Context ctx) {
        this.m_ctx = ctx;
    }

    public static ScannerController getInstance(Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("コンテキストがNULL");
        }

        if (m_instance == null) {
            m_instance = new ScannerController(ctx);
        }
        return m_instance;
    }

    /**
     * Bar code scanning module power on setting
     *
     * @param step : true = On / false = Off
     */
    public void setScanPower(boolean step) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_SCAN_POWER, step ? 1 : 0);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Set to scanning status (issuing startup Intent)
     *
     * @param scanTimeout :timeout duration period
     */
    public void pullTrigger(long scanTimeout) {
        Intent intent = new Intent(ACT_PULL_TRIGGER);

        // timeout duration
        setScanTimeout(scanTimeout);

        // config scan type
        intent.putExtra(PARAM_SCAN_TYPE, SCAN_TYPE);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Release the trigger (issuing Intent to stop scanning)
     */
    public void releaseTrigger() {
        Intent intent = new Intent(ACT_RELEASE_TRIGGER);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Set timeout duration of scanning
     *
     * @param scanTimeout : Timeout duration of scanning module (in milliseconds)
     */
    private void setScanTimeout(long scanTimeout) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_SCAN_TIMEOUT, scanTimeout);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Provide interval reading of continuous barcode scanning wait time (in milliseconds)<br>
     * * This configuration item only for trigger continuous mode
     *
     * @param duration : time waiting for continuous scanning
     */
    public void setScanInterval(long duration) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_SCAN_INTERVAL, duration);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Non-overlapping interval (time before the non-overlapping barcode is read again)
     *
     * @param duration : Interval time (in milliseconds)
     */
    public void setNonRepeatInterval(long duration) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_NON_REPEAT_INTERVAL, duration);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Trigger the output via API
     */
    public void setScanModeToViaAPI() {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_SCAN_MODE, SCAN_MODE);
        intent.putExtra(PARAM_SCAN_FAIL_BROADCAST, FAIL_ENABLED);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Set broadcast reception process related
     */
    public void setBroadCastForScanning() {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_BROADCAST_OUTPUT_ACTION, ACTION_OUTPUT_NAME);
        intent.putExtra(PARAM_BROADCAST_OUTPUT_KEY_RESULT_1, BarcodeReceiver.PARAM_SCAN_BARCODE1);
        intent.putExtra(PARAM_BROADCAST_OUTPUT_KEY_BARCODE_TYPE, BarcodeReceiver.PARAM_SCAN_BARCODE_TYPE);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Set trigger mode
     * <p/>
     * TriggerMode mode = TriggerMode.ContinuousMode;<br>
     * setTriggerMode(mode.getValue());<br>
     *
     * @param triggerMode trigger mode of enumeration class
     */
    public void setTriggerMode(int triggerMode) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_TRIGGER_MODE, triggerMode);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Barcode type setting
     *
     * @param attributeNames : Barcode types to configure
     * @param switchingFlg   : Argument value setting. (0:Disable / 1:Enable)
     */
    public void setBarcodeEnabled(List<String> attributeNames, int switchingFlg) {
        Intent intent = new Intent(ACT_BARCODE_CONFIG);
        intent.putExtra(PARAM_PROPERTY, ENABLE);
        intent.putExtra(PARAM_VALUE, String.valueOf(switchingFlg));

        for (String attributeName : attributeNames) {

            // Setting if the barcode type is CODE39 or COMPOSITE
            if (attributeName.equals("CODE39")) {
                Intent intentCode39 = new Intent(ACT_BARCODE_CONFIG);
                intentCode39.putExtra(PARAM_CODE_ID, attributeName);
                intentCode39.putExtra(PARAM_PROPERTY, CODE32_SPEC_EDIT);
                intentCode39.putExtra(PARAM_VALUE, String.valueOf(switchingFlg));
                m_ctx.sendBroadcast(intentCode39);
            }

            if (attributeName.equals("COMPOSITE")) {
                Intent intentComposite = new Intent(ACT_BARCODE_CONFIG);
                intentComposite.putExtra(PARAM_CODE_ID, attributeName);
                intentComposite.putExtra(PARAM_PROPERTY, UPC_EAN);
                intentComposite.putExtra(PARAM_VALUE, String.valueOf(switchingFlg));
                m_ctx.sendBroadcast(intentComposite);
            }

            Log.d("attributeName", attributeName);

            intent.putExtra(PARAM_CODE_ID, attributeName);
            m_ctx.sendBroadcast(intent);
        }
    }

    /**
     * Vibration setting
     *
     * @param setting (0:Disabled / 1:Enabled)
     */
    public void setNotificationVibrator(int setting) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_VIBRATION, setting);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Buzzer setting
     *
     * @param setting (0:Disabled / 1:Enabled)
     */
    public void setNotificationBuzzer(int setting) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(PARAM_SOUND, setting);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Encoding setting
     *
     * @param value             : encoding number
     * @param other_encode_attr : other encoding name, sent only when not empty
     */
    public void setCharsetEncoding(int value, String other_encode_attr) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        Log.i("news", "setCharsetEncoding: value=" + value + " / name=" + other_encode_attr);
        intent.putExtra(PARAM_ENCODE, value);

        if (!other_encode_attr.isEmpty()) {
            intent.putExtra(PARAM_OTHER_ENCODE, other_encode_attr);
        }
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Trigger key and setting the trigger key
     *
     * @param action : PARAM_TRIGGER_MODE_MAIN, PARAM_TRIGGER_MODE_LEFT, PARAM_TRIGGER_MODE_RIGHT, PARAM_TRIGGER_MODE_BACK
     * @param enable : false = Disable<br>true = enable
     */
    public void setTrigger(String action, boolean enable) {
        Intent intent = new Intent(ACT_BARCODE_SCAN_CONFIG);
        intent.putExtra(action, enable ? 1 : 0);
        m_ctx.sendBroadcast(intent);
    }

    /**
     * Requests the setting information from {@link #PACKAGE_NAME} / {@link #CLASS_NAME}<br>
     * * Response is received via Intent
     */
    public void getParameter(String attr) {
        Intent scanIntent = new Intent(ACT_BACKUP);
        scanIntent.putExtra(PARAM_COMMAND, GET_PARAM);
        scanIntent.putExtra(PARAM_GET, attr);
        scanIntent.setComponent(new ComponentName(PACKAGE_NAME, CLASS_NAME));
        m_ctx.sendBroadcast(scanIntent);
    }

    /**
     * Broadcast receiver registration
     */
    public void registerReceiver(BroadcastReceiver br) {
        IntentFilter iFilter = new IntentFilter(ACTION_OUTPUT_NAME);

        if (br instanceof DataReceiver) {
            iFilter = new IntentFilter(ACTION_BACKUP_RESULT);
        }
        m_ctx.registerReceiver(br, iFilter);
    }

    /**
     * Broadcast receiver unregistration
     */
    public void unRegisterReceiver(BroadcastReceiver br) {
        m_ctx.unregisterReceiver(br);
    }

}
