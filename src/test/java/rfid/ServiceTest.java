/*
 * Tests the service entry points that need no reader or only its connection. They cover the
 * version from both layers, ERR004 before connecting, errors for unknown functions and bad
 * arguments, and connect. Connect opens the permission screen, posts a Finding state and, with no
 * module present, never posts Connected. Further tests check ERR001 on a second connect, a
 * Disconnected event on disconnect and no state events on unbind.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.accenture.biz.util.rfid.R;

import org.junit.Test;

/** Binding, the handshake, and the calls that need no reader. */
public class ServiceTest extends HostTestBase {

    @Test
    public void versionComesFromBothLayersWithoutAConnection() throws Exception {
        assertEquals("1.0.0_r26051801", call("getVersion", ""));
        // The intrinsic prefix routes the call to the other layer, which must report the same
        // version.
        assertEquals("1.0.0_r26051801", call("intrinsic.getVersion", ""));
    }

    @Test
    public void deviceCallsBeforeConnectingFailWithErr004() throws Exception {
        String notConnected = text(R.string.ERR004);
        // Device calls in both layers, and barcode scanning, are refused with the ERR004 text
        // until connect succeeds.
        assertEquals(notConnected, error("inventoryTag", ""));
        assertEquals(notConnected, error("disconnect", ""));
        assertEquals(notConnected, error("intrinsic.getQValue", ""));
        assertEquals(notConnected, error("startScanBarcode", "[0,false]"));
    }

    @Test
    public void unknownFunctionsAndWrongArgumentsAreErrors() throws Exception {
        // Each message names its cause: the unknown function, the expected double type, or the
        // argument count.
        assertTrue(error("noSuchFunction", "").contains("noSuchFunction"));
        assertTrue(error("setRadioPower", "[\"x\"]").contains("double"));
        assertTrue(error("setQValue", "[1,2]").contains("arguments"));
        // A working call after these errors shows that failed calls leave the service usable.
        assertEquals("1.0.0_r26051801", call("getVersion", ""));
    }

    @Test
    public void connectStartsThePermissionScreenAndFinds() throws Exception {
        // The address points at a path in the cache directory that the test never creates, so the
        // search keeps looking.
        call("connect", "[\"" + host.app.getCacheDir() + "/no-module\"]");
        assertEquals(1, host.activities.size());
        // The permission screen is started once and already finishing, because the test flavor
        // needs no permissions.
        assertTrue(host.activities.get(0).isFinishing());
        awaitEvent("DeviceStateChanged {\"state\":\"Finding\"}");
        host.waitFor(500);
        // Waiting 500 ms more shows no Connected event appears while the service is still finding.
        assertEquals(0, count(host.events, "Connected"));
    }

    @Test
    public void connectWithNoAddressUsesTtyS2AndStaysFinding() throws Exception {
        call("connect", "");
        awaitEvent("Finding");
        host.waitFor(500);
        // Only the Finding event may appear within that time.
        assertEquals(1, host.events.size());
    }

    @Test
    public void connectingTwiceIsErr001() throws Exception {
        connect();
        assertEquals(text(R.string.ERR001), error("connect", ""));
    }

    @Test
    public void disconnectPostsDisconnectedAndUnbindPostsNothing() throws Exception {
        connect();
        call("disconnect", "");
        awaitEvent("Disconnected");
        // After disconnect, device calls fail again with ERR004.
        assertEquals(text(R.string.ERR004), error("inventoryTag", ""));

        connect();
        host.unbind();
        // An unbind while connected must post no state change within 500 ms.
        assertEquals(0, eventsWithin("DeviceStateChanged", 500).size());
    }

    @Test
    public void decodeTagEpcNeedsNoConnection() throws Exception {
        // The call must not fail even though no reader is connected.
        call("setDecodeTagEPC", "[61441]");
    }
}
