/*
 * Drives the barcode functions through the host's call interface and checks the ReadBarcode events
 * they raise, against a scan engine whose view each test sets with place. Most tests first
 * connect, then steer scanning by call, by key presses, or by blocking calls on a barcode manager
 * built directly. Events are gathered by HostTestBase's helpers, which clear host.events and then
 * wait a set time, so each count covers only its own window.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.accenture.biz.util.rfid.R;
import com.accenture.biz.util.rfid.newland.reader.NewlandBarcodeManager;
import com.accenture.biz.util.rfid.newland.reader.barcode.BarcodeManager;
import com.accenture.biz.util.rfid.newland.reader.barcode.DataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** The barcode functions against the scan-engine stand-in. */
public class BarcodeTest extends HostTestBase {

    @Test
    public void aContinuousScanSendsTheBarcodeInViewOnce() throws Exception {
        connect();
        // With 0 as first argument each barcode is sent once, however long it stays in view, as
        // the asserts below show.
        call("startScanBarcode", "[0,false]");
        // A failed scan, here a key press with nothing in view, sends nothing.
        host.key("main");
        host.scanEngine.place("QR", 258, "HELLO-QR");
        host.waitFor(1500);
        // Scanning goes on for 1500 ms, yet the QR code that stays in view yields exactly one
        // event.
        assertEquals(1, count(host.events, "ReadBarcode "));
        // The event carries the service's own type number: the code placed as 258 is reported as
        // type 17.
        assertEquals("ReadBarcode {\"type\":17,\"data\":\"HELLO-QR\",\"rawdata\":\"SEVMTE8tUVI=\\n\"}", host.events.get(0));
        // A different barcode is sent at once.
        host.scanEngine.place("CODE128", 2, "ABC123");
        // eventsWithin clears the events first, so the 700 ms window holds only what the new code
        // brings; CODE128 placed as 2 comes out as type 11.
        assertTrue(eventsWithin("ReadBarcode", 700).get(0).contains("\"type\":11,\"data\":\"ABC123\""));
    }

    @Test
    public void anIntervalRepeatsTheSameDataAndOneshotStopsAfterOne() throws Exception {
        connect();
        host.scanEngine.place("QR", 258, "HELLO-QR");
        // Here the code is in view before scanning starts, and the nonzero first argument makes
        // the same data come again: at least two events in 1600 ms.
        call("startScanBarcode", "[5,false]");
        assertTrue(eventsWithin("ReadBarcode", 1600).size() >= 2);
        call("stopScanBarcode", "");
        // After stopScanBarcode no event comes, though the code is still in view.
        assertEquals(0, eventsWithin("ReadBarcode", 1200).size());
        // With true as second argument the scan sends one event; eventsAfter counts from just
        // before the call.
        assertEquals(1, eventsAfter("ReadBarcode", "startScanBarcode", "[1,true]", 1200).size());
        host.scanEngine.place("QR", 258, "OTHER");
        // A new code placed after that scan brings no event, so the scan has ended on its own.
        assertEquals(0, eventsWithin("ReadBarcode", 800).size());
    }

    @Test
    public void aDisabledSymbologyIsNotRead() throws Exception {
        connect();
        host.scanEngine.place("QR", 258, "HELLO-QR");
        // 17 is the type number the events give QR, so this disables the code in view and scanning
        // finds nothing.
        call("setBarcodeEnabled", "[17,false]");
        call("startScanBarcode", "[5,false]");
        assertEquals(0, eventsWithin("ReadBarcode", 1200).size());
        call("setBarcodeEnabled", "[17,true]");
        // Enabling it again takes effect while the earlier scan is still running.
        assertTrue(eventsWithin("ReadBarcode", 1200).size() > 0);
        // A type number the service does not accept, here 6, is refused with the ERR005 text.
        assertEquals(text(R.string.ERR005), error("setBarcodeEnabled", "[6,true]"));
    }

    @Test
    public void hardwareKeysScanForTheReaderTheyAreGivenTo() throws Exception {
        connect();
        host.scanEngine.place("EAN13", 8, "4901234567894");
        // Before any setTriggerReaderMode call, the main key scans a barcode and no tags.
        host.key("main");
        host.waitFor(100);
        assertTrue(awaitEvent("ReadBarcode").contains("\"type\":1,"));
        assertEquals(0, count(host.events, "ReadTag "));

        // In this mode the main key reads tags and the left key reads barcodes, as the two presses
        // below show.
        call("setTriggerReaderMode", "[0,2]");
        List<String> events = press("main");
        assertEquals(0, count(events, "ReadBarcode "));
        assertTrue(count(events, "ReadTag ") > 0);
        events = press("left");
        assertEquals(1, count(events, "ReadBarcode "));
        assertEquals(0, count(events, "ReadTag "));

        // With 1 as first argument the main key reads barcodes again.
        call("setTriggerReaderMode", "[1,2]");
        events = press("main");
        assertEquals(1, count(events, "ReadBarcode "));
        assertEquals(0, count(events, "ReadTag "));

        String invalid = text(R.string.ERR005);
        // A lone argument and a second argument of 16 are both refused with the ERR005 text.
        assertEquals(invalid, error("setTriggerReaderMode", "[2]"));
        assertEquals(invalid, error("setTriggerReaderMode", "[0,16]"));
    }

    /** The events that a key press and the next 300 ms bring. */
    private List<String> press(String key) throws Exception {
        // Clearing first keeps events of earlier steps out of the result.
        host.events.clear();
        host.key(key);
        host.waitFor(300);
        // The copy is taken under the lock on host.events, so events added later from other
        // threads neither change the result nor clash with the copying.
        synchronized (host.events) {
            return new ArrayList<>(host.events);
        }
    }

    /** Runs a blocking call on a thread of its own while the main looper delivers the broadcasts. */
    private <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls at most 100 times 50 ms, about 5 s; each host.waitFor lets the main looper deliver
        // what the call waits for.
        for (int i = 0; i < 100 && !task.isDone(); i++) {
            host.waitFor(50);
        }
        if (!task.isDone()) {
            fail("the call did not end");
        }
        // get returns the call's value, or throws its failure wrapped in an ExecutionException.
        return task.get();
    }

    @Test
    public void singleScanNotificationsAndCharset() throws Exception {
        // The manager is built directly, with a listener that ignores data, so its blocking calls
        // can be tested alone.
        NewlandBarcodeManager manager = new NewlandBarcodeManager(host.app, barcode -> { });
        host.scanEngine.place("QR", 258, "SINGLE");
        // startScanBarcode blocks until the engine answers, so it has to run off the main thread.
        BarcodeManager.Barcode barcode = offMain(() -> manager.startScanBarcode(1000));
        assertEquals("SINGLE", barcode.getCharBarcode());
        assertEquals(17, barcode.getBarcodeType());
        host.scanEngine.place(null, 0, null);
        // With nothing in view the single scan returns null.
        assertNull(offMain(() -> manager.startScanBarcode(1000)));

        manager.setNotificationVibrator(1);
        // Setting 1 is read back as true.
        assertEquals(true, offMain(manager::getNotificationVibrator));
        // A failed reply from the backup service reads as off and ends nothing.
        host.app.sendBroadcast(new Intent("com.elmeno.action.backuprecovery.result").putExtra("result", false));
        host.waitFor(10);
        // The receiver keeps the false result of that broadcast.
        assertEquals(false, DataReceiver.getInstance(host.app).getM_result());
        manager.setNotificationBuzzer(0);
        // Setting 0 is read back as false, after the failed broadcast.
        assertEquals(false, offMain(manager::getNotificationBuzzer));

        manager.setCharsetEncoding("utf8");
        // The short wait lets the setting reach the engine's config before it is read.
        host.waitFor(10);
        assertEquals(1, host.scanEngine.config.get("SCAN_ENCODE"));
        manager.setCharsetEncoding("shift-jis");
        host.waitFor(10);
        assertEquals(5, host.scanEngine.config.get("SCAN_ENCODE"));
        // Shift-JIS sets both an encoding number and the charset name the engine uses.
        assertEquals("Shift_JIS", host.scanEngine.config.get("SCAN_OTHER_ENCODE"));
        try {
            manager.setCharsetEncoding("EBCDIC");
            fail("EBCDIC accepted");
        } catch (RuntimeException e) {
            // An unknown charset name throws a RuntimeException that carries the ERR005 text.
            assertEquals(text(R.string.ERR005), e.getMessage());
        }
    }
}
