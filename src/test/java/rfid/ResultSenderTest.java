/*
 * Exercises result delivery in two ways. Some tests go through a connected service and change
 * UHFManager parameters between inventories. Others drive a ResultSender directly, with its own
 * UHFSettingService. The direct tests check that tags are held until the configured count or a
 * timeout, that each listener is registered only once, and that removing a listener inside a
 * callback is tolerated. They also check that event callbacks reach both the listener and a
 * broadcast, and that SWR results go out as their own broadcast.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elmeno.uhf.lib.IUHFTagInventoryListener;
import com.elmeno.uhf.lib.TagInfo;
import com.elmeno.uhf.lib.UHFManager;
import com.elmeno.uhf.lib.adapters.ResultSender;
import com.elmeno.uhf.lib.adapters.newland.urm500.SwrInfo;
import com.elmeno.uhf.lib.services.UHFSettingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How inventory results are batched, filtered and delivered. */
public class ResultSenderTest extends HostTestBase {

    @Test
    public void theRssiBaselineDropsWeakTags() throws Exception {
        connect();
        // With a minimum of -60, the user tag, which reports -58 in RfidReaderTest, still passes,
        // while every plain tag report is gone.
        UHFManager.getInstance(host.app).setParam("RSSI_FILTER", "PARAM_MIN_RSSI", "-60");
        List<String> tags = inventory("inventoryTag", "", 600);
        assertEquals(0, count(tags, PLAIN_TAG));
        assertTrue(count(tags, USER_TAG) > 0);
        // Adding a maximum of -50 keeps only tags between -60 and -50, so every remaining report
        // is the user tag.
        UHFManager.getInstance(host.app).setParam("RSSI_FILTER", "PARAM_MAX_RSSI", "-50");
        tags = inventory("inventoryTag", "", 600);
        assertEquals(tags.size(), count(tags, USER_TAG));
    }

    @Test
    public void finderModePausesLongerForWeakerTags() throws Exception {
        connect();
        // The mask matches 16 bits from bit 32 of bank 1 against AABB, so only the matching tag is
        // inventoried and the pause depends on its signal alone.
        call("setMask", "[1,32,16,\"AABB\"]");
        int free = inventory("inventoryTag", "", 1500).size();
        UHFManager.getInstance(host.app).setParam("INV_FINDER_MODE", "PARAM_INV_FINDER_MODE", "1");
        // The strongest tag at -63 dBm pauses each delivery for a second.
        int paused = inventory("inventoryTag", "", 1500).size();
        // The message shows both counts if the check fails: at least five reports come without the
        // mode, and at most three come with it in the same 1500 ms.
        assertTrue(free + " then " + paused, free >= 5 && paused <= 3);
    }

    @Test
    public void listenersGetEachBatchOnceAndEventsAreReported() throws Exception {
        UHFSettingService settings = new UHFSettingService();
        settings.setParam("TAG_SENDER", "PARAM_TAG_SENDER_COUNT", "2");
        // A count of 2 makes the sender hold a single tag until a second one arrives or the
        // timeout passes.
        ResultSender sender = new ResultSender(host.app, settings);
        List<TagInfo[]> batches = new ArrayList<>();
        IUHFTagInventoryListener listener = batches::add;
        sender.registerInventoryListener(listener);
        // Registering the same listener twice still gives one delivery per batch, as the single
        // batch below shows.
        sender.registerInventoryListener(listener);
        TagInfo weak = new TagInfo();
        // No RSSI filter is set on these settings, so a -70 tag is still delivered in the first
        // batch.
        weak.RSSI = -70;
        sender.sendResult(new TagInfo[]{weak}, new Bundle());
        sender.sendResult(new TagInfo[]{new TagInfo()}, new Bundle());
        // Delivery happens off the calling thread, so each check waits before counting batches.
        host.waitFor(200);
        assertEquals(1, batches.size());
        assertEquals(2, batches.get(0).length);

        // Fewer than the count go out once the timeout has passed.
        sender.sendResult(new TagInfo[]{new TagInfo()}, new Bundle());
        // One tag is below the count of 2; waiting 300 ms lets the timeout send it alone as the
        // second batch.
        host.waitFor(300);
        assertEquals(2, batches.size());

        // A listener that leaves on its first batch does not cost the others theirs.
        sender.registerInventoryListener(new IUHFTagInventoryListener() {
            @Override
            public void onReadingResult(TagInfo[] tags) {
                sender.removeInventoryListener(this);
            }
        });
        // Removing and adding again moves this listener after the self-removing one. A removal
        // during dispatch must not make the next listener miss the batch.
        sender.removeInventoryListener(listener);
        sender.registerInventoryListener(listener);
        sender.sendResult(new TagInfo[]{new TagInfo(), new TagInfo()}, new Bundle());
        host.waitFor(200);
        // Two tags reach the count, and the remaining listener records them as the third batch.
        assertEquals(3, batches.size());

        sender.removeInventoryListener(listener);
        sender.sendResult(new TagInfo[]{new TagInfo(), new TagInfo()}, new Bundle());
        host.waitFor(200);
        // With no listener left, the batch is dropped and the count stays at 3.
        assertEquals(3, batches.size());

        List<Integer> logged = new ArrayList<>();
        List<Intent> broadcasts = new ArrayList<>();
        sender.registerEventListener((type, bundle) -> logged.add(type));
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("elmeno.intent.action.UHF_EVENT_REPORT"));
        // Type 5 must reach both the registered event listener and the UHF_EVENT_REPORT broadcast
        // as its event_report_type extra.
        sender.sendEventCallback(5, new Bundle());
        host.waitFor(10);
        assertEquals(List.of(5), logged);
        assertEquals(5, broadcasts.get(0).getIntExtra("event_report_type", 0));

        // An SWR measurement goes out as the SWR broadcast, not as a tag batch.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("elmeno.intent.action.uhf.ACTION_SWR_RESULT"));
        SwrInfo swr = new SwrInfo();
        swr.antenna = 2;
        sender.sendResult(swr);
        host.waitFor(200);
        // Index 1 is the SWR broadcast because index 0 holds the event report. The SwrInfo is
        // carried as JSON text in the tag_info extra.
        assertTrue(broadcasts.get(1).getStringExtra("tag_info").contains("\"antenna\":2"));
    }
}
