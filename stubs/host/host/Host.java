/*
 * Stand-in for the client app and for the rest of the phone (hosts). It creates and binds
 * MainService under Robolectric, says hello, invokes functions, prints every event, starts the
 * activity that a reverse invocation asks for, and plays the phone's part: battery level, the
 * barcode in view of the scan engine, hardware keys for the scan engine and the RFID reader,
 * and the reader module on a tag file.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.accenture.biz.util.rfid.newland.MainService;
import com.elmeno.uhf.lib.UHFManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class Host implements ExternalServiceStub.Client {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ScanEngine scanEngine = new ScanEngine(app);
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Activity> activities = new ArrayList<>();
    private final PrintStream out;
    private final ServiceController<MainService> service;
    private final Intent bindIntent;
    public final ExternalServiceStub stub;
    private final List<Process> modules = new ArrayList<>();

    public Host(PrintStream out) throws Exception {
        this.out = out;
        scanEngine.register();
        battery(100);
        bindIntent = new Intent(app, MainService.class);
        service = Robolectric.buildService(MainService.class, bindIntent).create();
        stub = (ExternalServiceStub) service.get().onBind(bindIntent);
        stub.hello(new JSONArray().put(true), this);
    }

    /** Invokes a function with JSON arguments ("[1,2]" or empty), then runs what it posted. */
    public JSONObject call(String function, String jsonArgs) throws Exception {
        JSONObject answer = stub.invoke(function, new JSONArray(jsonArgs.isEmpty() ? "[]" : jsonArgs));
        idle(0);
        return answer;
    }

    /** Lets background work land for ms milliseconds, moving the clock on with real time. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            idle(now - last);
            last = now;
        } while (last < end);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A hardware key press: the scan engine scans when it has the key, and when the RFID reader
     * has it (uhf_trigger_mode_<name>), the key is held half a second while the reader runs its inventory.
     */
    public void key(String name) throws InterruptedException {
        scanEngine.key(name);
        idle(0);
        UHFManager reader = UHFManager.getInstance(app);
        if (reader.isConnected() && "1".equals(reader.getParam("TRIGGER", "uhf_trigger_mode_" + name, "0"))) {
            reader.startTagInventory();
            waitFor(500);
            reader.stopTagInventory();
        }
    }

    public void unbind() {
        service.get().onUnbind(bindIntent);
        idle(0);
    }

    public void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Starts the reader module stand-in on a tag file; returns the device path to connect to. */
    public String startModule(String tagFile, String linkPath) throws IOException {
        File link = linkPath != null ? new File(linkPath) : new File(Files.createTempDirectory("uhf").toFile(), "ttyUHF");
        Process process = new ProcessBuilder("python3", "stubs/uhf_module.py", tagFile, "--link", link.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        modules.add(process);
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("ready")) {
            throw new IOException("the module stand-in did not start");
        }
        return link.getPath();
    }

    public void close() throws InterruptedException {
        for (Process process : modules) {
            process.destroy();
            process.waitFor();
        }
    }

    @Override
    public void onEvent(String name, String json) {
        events.add(name + " " + json);
        out.println("event " + name + " " + json);
    }

    /** The client starts the activity asked for; each extra_ key becomes an extra without that prefix. */
    @Override
    public void onReverseInvoke(String function, Map<String, Object> args) {
        if (!"startActivityForResult".equals(function)) {
            return;
        }
        try {
            Intent intent = new Intent().setClassName((String) args.get("packageName"), (String) args.get("className"));
            for (Map.Entry<String, Object> e : args.entrySet()) {
                if (e.getKey().startsWith("extra_")) {
                    intent.putExtra(e.getKey().substring("extra_".length()), String.valueOf(e.getValue()));
                }
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            activities.add(activity);
            int code = shadowOf(activity).getResultCode();
            out.println("activity " + type.getSimpleName() + (activity.isFinishing()
                    ? " finished " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code)
                    : " asks for permissions"));
        } catch (ClassNotFoundException e) {
            out.println("activity not found: " + e.getMessage());
        }
    }

    /** Reads one command a line until the input ends or says quit. */
    public void console(BufferedReader in) throws Exception {
        out.println("ready: a function and its JSON arguments, or wait <ms>, battery <level>, "
                + "barcode <CODE_ID> <symbology id> <text> | none, key <main|left|right|black>, module <tag file> [device path], unbind, quit");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "wait":
                        waitFor(Long.parseLong(words[1]));
                        break;
                    case "battery":
                        battery(Integer.parseInt(words[1]));
                        break;
                    case "barcode":
                        if (words[1].equals("none")) {
                            scanEngine.place(null, 0, null);
                        } else {
                            scanEngine.place(words[1], Integer.parseInt(words[2]), words[3]);
                        }
                        break;
                    case "key":
                        key(words[1]);
                        break;
                    case "module":
                        out.println("module " + startModule(words[1], words.length > 2 ? words[2] : null));
                        break;
                    case "unbind":
                        unbind();
                        break;
                    default:
                        String[] call = line.split("\\s+", 2);
                        JSONObject answer = call(call[0], call.length > 1 ? call[1] : "");
                        out.println(answer.has("error") ? "error " + answer.get("error") : "result " + answer.get("result"));
                }
            } catch (Exception e) {
                out.println("error " + e);
            }
        }
    }
}
