package rfid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.accenture.biz.util.rfid.newland.reader.barcode.DataReceiver;
import com.accenture.biz.util.rfid.newland.reader.barcode.ScannerController;
import com.elmeno.uhf.lib.UHFManager;

import host.Host;

import java.io.PrintStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the service as the console start does: through the host stand-in, with the reader module
 * stand-in on stubs/tags.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    static final String SGTIN = "3074257BF7194E4000001A85";
    static final String USER_TAG = "E20000172211010218905C11";
    static final String PLAIN_TAG = "AABBCCDDEEFF001122334455";

    protected Host host;

    @Before
    public void startHost() throws Exception {
        // The SDK's singletons outlive each test's application: start them afresh.
        for (Class<?> type : new Class<?>[]{UHFManager.class, ScannerController.class, DataReceiver.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        host = new Host(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void stopHost() throws InterruptedException {
        host.close();
    }

    /** The function's result; fails on an error. */
    protected Object call(String function, String args) throws Exception {
        JSONObject answer = host.call(function, args);
        if (answer.has("error")) {
            fail(function + " " + args + ": " + answer.get("error"));
        }
        return answer.get("result");
    }

    /** The function's error message; fails when it succeeds. */
    protected String error(String function, String args) throws Exception {
        JSONObject answer = host.call(function, args);
        assertTrue(function + " " + args + " succeeded", answer.has("error"));
        return answer.getString("error");
    }

    protected String text(int id) {
        return host.app.getString(id);
    }

    /** Starts the module stand-in, connects to it and waits for Connected. */
    protected void connect() throws Exception {
        call("connect", "[\"" + host.startModule("stubs/tags.json", null) + "\"]");
        awaitEvent("\"Connected\"");
        host.events.clear();
    }

    /** Waits up to 5 s for an event containing the fragment. */
    protected String awaitEvent(String fragment) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (host.events) {
                for (String event : host.events) {
                    if (event.contains(fragment)) {
                        return event;
                    }
                }
            }
            host.waitFor(50);
        }
        fail("no event with " + fragment + " in " + host.events);
        return null;
    }

    /** The events of the given name that come within ms, after the earlier ones are dropped. */
    protected List<String> eventsWithin(String name, long ms) throws Exception {
        return eventsWithin(name, ms, true);
    }

    private List<String> eventsWithin(String name, long ms, boolean dropEarlier) throws Exception {
        if (dropEarlier) {
            host.events.clear();
        }
        host.waitFor(ms);
        List<String> found = new ArrayList<>();
        synchronized (host.events) {
            for (String event : host.events) {
                if (event.startsWith(name + " ")) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** The events of the given name that the call and the next ms bring. */
    protected List<String> eventsAfter(String name, String function, String args, long ms) throws Exception {
        host.events.clear();
        call(function, args);
        return eventsWithin(name, ms, false);
    }

    /** The ReadTag events of one inventory run of ms, the tail of the stop included. */
    protected List<String> inventory(String start, String args, long ms) throws Exception {
        host.waitFor(300);
        host.events.clear();
        call(start, args);
        host.waitFor(ms);
        call("stopAccessTag", "");
        host.waitFor(300);
        List<String> found = new ArrayList<>();
        synchronized (host.events) {
            for (String event : host.events) {
                if (event.startsWith("ReadTag ")) {
                    found.add(event);
                }
            }
        }
        assertFalse("no tag read", found.isEmpty());
        return found;
    }

    protected static long count(List<String> events, String fragment) {
        return events.stream().filter(e -> e.contains(fragment)).count();
    }
}
