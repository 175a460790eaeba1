/*
 * Stand-in for the handheld's barcode scan engine (a device), as Android receivers that the host
 * registers. It records what the app configures by broadcast, scans the barcode placed in view
 * when triggered (once, or every scan interval in continuous mode until stopped), answers on the
 * configured output action, and answers the backup-recovery get_param request.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanEngine {
    static final String ACTION_SCAN_CONFIG = "ACTION_BAR_SCANCFG";
    static final String ACTION_CODE_CONFIG = "ACTION_BARCODE_CFG";
    static final String ACTION_TRIGGER = "elmeno.action.SCANNER_TRIG";
    static final String ACTION_STOP = "elmeno.action.STOP_SCAN";
    static final String ACTION_BACKUP = "com.elmeno.action.backuprecovery";
    static final String ACTION_BACKUP_RESULT = "com.elmeno.action.backuprecovery.result";
    /** Common settings as the backup service names them, and the configuration extra each comes from. */
    static final Map<String, String> COMMON = Map.of(
            "GOODREAD_INDICATOR.VIBRATE", "EXTRA_SCAN_NOTY_VIB",
            "GOODREAD_INDICATOR.SOUND", "EXTRA_SCAN_NOTY_SND");

    /** What ACTION_BAR_SCANCFG set, by extra name. */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /** Each code's Enable, and its other properties, as "CODE_ID.PROPERTY". */
    public final Map<String, String> codes = new ConcurrentHashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String viewCode, viewText;
    private int viewSymbology;
    private boolean continuous;
    private String lastText;
    private long lastTime;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_SCAN_CONFIG:
                    Bundle extras = intent.getExtras();
                    for (String key : extras.keySet()) {
                        config.put(key, extras.get(key));
                    }
                    break;
                case ACTION_CODE_CONFIG:
                    codes.put(intent.getStringExtra("CODE_ID") + "." + intent.getStringExtra("PROPERTY"),
                            intent.getStringExtra("VALUE"));
                    break;
                case ACTION_TRIGGER:
                    if (number("EXTRA_TRIG_MODE", 0) == 1) {
                        continuous = true;
                        lastText = null;
                        scanRepeatedly();
                    } else {
                        scanOnce();
                    }
                    break;
                case ACTION_STOP:
                    continuous = false;
                    handler.removeCallbacks(repeat);
                    break;
                case ACTION_BACKUP:
                    if ("get_param".equals(intent.getStringExtra("cmd"))) {
                        answerSettings(intent.getStringExtra("get"));
                    }
                    break;
            }
        }
    };

    private final Runnable repeat = this::scanRepeatedly;

    public ScanEngine(Context context) {
        this.context = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_SCAN_CONFIG, ACTION_CODE_CONFIG, ACTION_TRIGGER, ACTION_STOP, ACTION_BACKUP}) {
            filter.addAction(action);
        }
        context.registerReceiver(receiver, filter);
    }

    /** Places a barcode in view, or takes it away with a null code. */
    public void place(String codeId, int symbologyId, String text) {
        viewCode = codeId;
        viewSymbology = symbologyId;
        viewText = text;
    }

    /** A hardware key press: scans once when the engine has that key enabled. */
    public void key(String name) {
        if (number("TRIGGER_MODE_" + name.toUpperCase(), 1) == 1) {
            scanOnce();
        }
    }

    private long number(String key, long defaultValue) {
        Object value = config.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    private boolean readable() {
        return viewCode != null && number("EXTRA_SCAN_POWER", 1) == 1
                && !"0".equals(codes.get(viewCode + ".Enable"));
    }

    private void scanOnce() {
        if (readable()) {
            output();
        } else {
            send(new Intent(outputAction()).putExtra("SCAN_STATE", "fail"));
        }
    }

    /** Continuous mode: the same barcode again only once the non-repeat interval has passed. */
    private void scanRepeatedly() {
        if (!continuous) {
            return;
        }
        long nonRepeat = number("NON_REPEAT_TIMEOUT", 0);
        long now = android.os.SystemClock.uptimeMillis();
        if (readable() && (nonRepeat <= 0 || !viewText.equals(lastText) || now - lastTime >= nonRepeat)) {
            lastText = viewText;
            lastTime = now;
            output();
        }
        handler.postDelayed(repeat, Math.max(1, number("SCAN_INTERVAL", 500)));
    }

    private String outputAction() {
        Object action = config.get("BROADCAST_OUTPUT_ACTION");
        return action != null ? action.toString() : "elmeno.action.SCANNER_RESULT";
    }

    private void output() {
        Object textKey = config.getOrDefault("BROADCAST_OUTPUT_EXTRA_KEY_RESULT_1", "SCAN_BARCODE1");
        Object typeKey = config.getOrDefault("BROADCAST_OUTPUT_EXTRA__KEY_BARCODE_TYPE", "SCAN_BARCODE_TYPE");
        send(new Intent(outputAction())
                .putExtra(textKey.toString(), viewText)
                .putExtra(typeKey.toString(), viewSymbology)
                .putExtra("scan_result_one_bytes", viewText.getBytes(StandardCharsets.UTF_8)));
    }

    /** Fills each common setting the request names with the recorded one (1 on, 0 off). */
    private void answerSettings(String request) {
        Intent answer = new Intent(ACTION_BACKUP_RESULT).putExtra("cmd", "get");
        try {
            JSONObject root = new JSONObject(request);
            JSONObject common = root.getJSONArray("scan_setting").getJSONObject(0).getJSONObject("common");
            for (String key : COMMON.keySet()) {
                if (common.has(key)) {
                    common.put(key, String.valueOf(number(COMMON.get(key), 1)));
                }
            }
            answer.putExtra("result", true).putExtra("get", root.toString());
        } catch (JSONException e) {
            answer.putExtra("result", false);
        }
        send(answer);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
    }
}
