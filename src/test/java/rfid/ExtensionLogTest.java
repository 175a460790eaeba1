/*
 * Checks that connecting prunes the logs folder under the app's documents directory to the count
 * set in RFIDExtensionNewland.ini and, unless logging is turned off there, starts a new log that
 * records the session. Each test calls prepare, which writes the settings and seeds four dated
 * logs and one non-log file, before connect.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The extension log that each reader connection writes, ruled by RFIDExtensionNewland.ini. */
public class ExtensionLogTest extends HostTestBase {

    private File logs;

    private void prepare(String settings) throws Exception {
        File documents = host.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // The settings file is written before connect, since both tests expect it applied at
        // connect.
        Files.write(new File(documents, "RFIDExtensionNewland.ini").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        logs = new File(documents, "logs");
        assertTrue(logs.mkdirs());
        // Created out of name order; the kept files show that pruning removes the lowest names.
        for (String name : new String[]{"log_20200103_000000_000.log", "log_20200101_000000_000.log",
                "log_20200104_000000_000.log", "log_20200102_000000_000.log", "notes.txt"}) {
            assertTrue(new File(logs, name).createNewFile());
        }
    }

    private String[] files() {
        String[] names = logs.list();
        // File.list gives no fixed order, so the names are sorted for the index checks.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void theOldestLogsArePrunedAndTheConnectionIsLogged() throws Exception {
        prepare("LogFileCountMax:3\n");
        connect();
        String[] names = files();
        // Three logs, the new one included, plus notes.txt: with a maximum of 3, the two
        // lowest-named logs were removed and the non-log file kept.
        assertEquals(4, names.length);
        assertEquals("log_20200103_000000_000.log", names[0]);
        assertEquals("log_20200104_000000_000.log", names[1]);
        assertEquals("notes.txt", names[3]);
        // The new log's name follows the same pattern, and sorting places it after the two seeded
        // logs that remain.
        assertTrue(names[2].matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log"));

        // This write fails with NO_TAG_ERR, and that failure line must reach the log.
        error("writeSingleTag", "[3,0,\"CAFE\",\"0102\"]");
        call("disconnect", "");
        String log = new String(Files.readAllBytes(new File(logs, names[2]).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(": newlands: Failure... NO_TAG_ERR"));
        // Lines begin with a level letter, W for the first one; the disconnect is logged too.
        assertTrue(log, log.startsWith("W ") && log.contains("\nI ") && log.contains("disconnect succcess"));
    }

    @Test
    public void aDisabledLogWritesNoFileButStillPrunes() throws Exception {
        prepare("RfidExtensionLog:0\nLogFileCountMax:2\n");
        connect();
        // With logging off and a maximum of 2, the two lowest-named logs are still removed and no
        // new log is added.
        assertEquals(Arrays.asList("log_20200103_000000_000.log", "log_20200104_000000_000.log", "notes.txt"),
                Arrays.asList(files()));
        // Nor is a logs_1 folder made beside logs.
        assertFalse(new File(logs.getParentFile(), "logs_1").exists());
    }
}
