/*
 * Runs the RFID functions by name through the connected service against tags described in
 * stubs/tags.json. It covers inventory, access-once filtering, SGTIN decoding, memory reads,
 * writes, locks, kills, masks, radio and device settings, and a module that closes. Most tests
 * connect first, then use call for results, error for failure messages and inventory to collect
 * report strings, which count searches by substring. Expected failures are compared with the app's
 * ERR string resources, sometimes followed by a reader error name.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.accenture.biz.util.rfid.R;

import java.util.List;

import org.junit.Test;

/** The RFID functions against the reader module stand-in on stubs/tags.json. */
public class RfidReaderTest extends HostTestBase {

    @Test
    public void inventoryReportsEachTagWithItsRssiUntilStopped() throws Exception {
        connect();
        List<String> tags = inventory("inventoryTag", "", 700);
        // The closing quote makes the match cover the whole SGTIN EPC value. More than one report
        // shows the same tag is reported again and again while inventory runs.
        assertTrue(count(tags, SGTIN + "\"") > 1);
        // Every user tag report carries RSSI -58, since the two counts must be equal.
        assertTrue(count(tags, "\"rssi\":-58") > 0 && count(tags, USER_TAG) == count(tags, "\"rssi\":-58"));
        assertTrue(count(tags, PLAIN_TAG) > 0);
        // No ReadTag events may come within 500 ms after inventory returns, so stopping must halt
        // reporting.
        assertEquals(0, eventsWithin("ReadTag", 500).size());
    }

    @Test
    public void accessOnceReportsEachEpcOnceUntilTheListIsCleared() throws Exception {
        connect();
        call("setTagAccessOnce", "[true]");
        assertEquals(true, call("isTagAccessOnce", ""));
        List<String> tags = inventory("inventoryTag", "", 800);
        // With access once on, each of the three tags is reported exactly once across 800 ms.
        assertEquals(3, tags.size());
        assertEquals(0, eventsWithin("ReadTag", 0).size());
        // A new inventory while the list still holds all three EPCs reports nothing.
        call("inventoryTag", "");
        assertEquals(0, eventsWithin("ReadTag", 500).size());
        // Clearing the list lets all three tags be reported once more.
        call("clearAccessTagList", "");
        assertEquals(3, eventsWithin("ReadTag", 500).size());
    }

    @Test
    public void tagDecodeCarriesTheSgtinFields() throws Exception {
        connect();
        call("setTagDecode", "[true]");
        call("setDecodeTagEPC", "[61441]");
        List<String> tags = inventory("inventoryTag", "", 300);
        String sgtin = tags.stream().filter(e -> e.contains(SGTIN)).findFirst().get();
        // The expected fields are the SGTIN-96 values for this EPC: company prefix 0614141, item
        // reference 812345, serial 6789, filter 3, partition 5.
        assertTrue(sgtin, sgtin.contains("\"companyPrefix\":\"0614141\"") && sgtin.contains("\"itemReference\":\"812345\"")
                && sgtin.contains("\"serial\":6789") && sgtin.contains("\"filter\":3") && sgtin.contains("\"partition\":5"));
        String plain = tags.stream().filter(e -> e.contains(PLAIN_TAG)).findFirst().get();
        assertFalse(plain.contains("companyPrefix"));
        // The expected decodedata text holds a JSON-escaped quote, so the report must escape
        // quotes found in decoded data.
        assertTrue(plain, plain.contains("\"decodedata\":\"XXXXXXXX\\\"3DU\""));
    }

    @Test
    public void readTagReportsTheWordsRead() throws Exception {
        connect();
        // The arguments are bank 3, word offset 0 and 2 words, so each report carries 8 hex digits
        // of data.
        List<String> tags = inventory("startReadTag", "[3,0,2]", 300);
        assertTrue(count(tags, "\"data\":\"11112222\"") > 0);
        // Only user tag reports carry the read data; other tags add no data field.
        assertEquals(count(tags, USER_TAG), count(tags, "\"data\":\"11112222\""));
        // A fourth argument gives the access password. Offset 2 with 1 word returns the next word,
        // "3333".
        assertTrue(count(inventory("startReadTag", "[3,2,1,\"12345678\"]", 300), "\"data\":\"3333\"") > 0);
        // inventoryTag reads no memory again.
        assertEquals(0, count(inventory("inventoryTag", "", 300), "\"data\":\"3333\""));

        String invalid = text(R.string.ERR005);
        // Bank 4, a negative offset, a negative count and a non-hex password are all refused with
        // the ERR005 text.
        assertEquals(invalid, error("startReadTag", "[4,0,2]"));
        assertEquals(invalid, error("startReadTag", "[3,-1,2]"));
        assertEquals(invalid, error("startReadTag", "[3,0,-2]"));
        assertEquals(invalid, error("startReadTag", "[3,0,2,\"xyz\"]"));
    }

    @Test
    public void writeChangesOnlyTheTagNamed() throws Exception {
        connect();
        call("writeSingleTag", "[3,0,\"CAFEBEEF\",\"" + USER_TAG + "\"]");
        List<String> tags = inventory("startReadTag", "[3,0,2]", 300);
        assertEquals(count(tags, USER_TAG), count(tags, "\"data\":\"CAFEBEEF\""));
        // Data must be whole 16-bit words, so 6 hex digits are refused with this message rather
        // than an ERR string.
        assertEquals("'words' must be specified in words", error("writeSingleTag", "[3,0,\"CAFEBE\",\"" + USER_TAG + "\"]"));
        // Reader failures come back as the ERR007 text followed by the reader's error name.
        assertEquals(text(R.string.ERR007) + "TAG_MEMORY_OVERRUN_ERR",
                error("writeSingleTag", "[3,0,\"CAFE\",\"" + PLAIN_TAG + "\"]"));
        // An EPC that no tag has gives NO_TAG_ERR.
        assertEquals(text(R.string.ERR007) + "NO_TAG_ERR", error("writeSingleTag", "[3,0,\"CAFE\",\"0102\"]"));
    }

    @Test
    public void aLockedBankNeedsTheAccessPassword() throws Exception {
        connect();
        String refused = text(R.string.ERR007);
        // Area 64 locks the bank-3 memory that the writes below use. A wrong password is refused,
        // and 12345678 is the password the read test also uses.
        assertEquals(refused + "TAG_PASSWORD_ERR", error("lockSingleTag", "[64,1,\"" + USER_TAG + "\",\"11111111\"]"));
        call("lockSingleTag", "[64,1,\"" + USER_TAG + "\",\"12345678\"]");
        // Once locked, a write without the password is refused; the same write with the password
        // succeeds.
        assertEquals(refused + "TAG_MEMORY_LOCKED_ERR", error("writeSingleTag", "[3,0,\"0102\",\"" + USER_TAG + "\"]"));
        call("writeSingleTag", "[3,0,\"0102\",\"" + USER_TAG + "\",\"12345678\"]");
        // Action 0 unlocks, after which a write with no password succeeds again.
        call("lockSingleTag", "[64,0,\"" + USER_TAG + "\",\"12345678\"]");
        call("writeSingleTag", "[3,0,\"0304\",\"" + USER_TAG + "\"]");

        // TID has no lock area on this reader.
        assertEquals(refused + "INVALID_PARA", error("lockSingleTag", "[32,1,\"" + USER_TAG + "\",\"12345678\"]"));
        // Action 4 and area 128 are refused with ERR005, not with a reader error name.
        assertEquals(text(R.string.ERR005), error("lockSingleTag", "[64,4,\"" + USER_TAG + "\"]"));
        assertEquals(text(R.string.ERR005), error("lockSingleTag", "[128,1,\"" + USER_TAG + "\"]"));
    }

    @Test
    public void aKilledTagNoLongerAnswers() throws Exception {
        connect();
        assertEquals(text(R.string.ERR007) + "TAG_PASSWORD_ERR", error("killSingleTag", "[\"" + USER_TAG + "\",\"11111111\"]"));
        // After a kill with the right password, the killed tag drops out of inventory while the
        // other tags keep answering.
        call("killSingleTag", "[\"" + USER_TAG + "\",\"87654321\"]");
        List<String> tags = inventory("inventoryTag", "", 500);
        assertEquals(0, count(tags, USER_TAG));
        assertTrue(count(tags, SGTIN) > 0);
    }

    @Test
    public void aMaskLimitsInventoryUntilCleared() throws Exception {
        connect();
        // Eight bits "30" from bit 32 of bank 1 match only the SGTIN tag, whose EPC starts with
        // 30.
        assertEquals(true, call("setMask", "[1,32,8,\"30\"]"));
        List<String> tags = inventory("inventoryTag", "", 500);
        assertEquals(tags.size(), count(tags, SGTIN));
        // A write selects its tag with a filter of its own, then the mask comes back.
        call("writeSingleTag", "[3,0,\"0102\",\"" + USER_TAG + "\"]");
        tags = inventory("inventoryTag", "", 500);
        assertEquals(tags.size(), count(tags, SGTIN));
        call("clearMask", "");
        tags = inventory("inventoryTag", "", 500);
        assertTrue(count(tags, USER_TAG) > 0 && count(tags, PLAIN_TAG) > 0);
        // A non-hex pattern is refused with ERR005, while the reserved bank below returns false
        // without an error.
        assertEquals(text(R.string.ERR005), error("setMask", "[1,32,16,\"3X\"]"));
        // The reader refuses a mask on the reserved bank.
        assertEquals(false, call("setMask", "[0,0,8,\"30\"]"));
    }

    @Test
    public void radioSettingsReadBackAsSetAndRefuseOutOfRange() throws Exception {
        connect();
        String invalid = text(R.string.ERR005);
        // The channel setting is a bit set: 1|4|(1<<18) = 262149 reads back unchanged, and 0, with
        // no channel, is refused.
        call("setRadioChannel", "[" + (1 | 4 | (1 << 18)) + "]");
        assertEquals(1 | 4 | (1 << 18), call("getRadioChannel", ""));
        assertEquals(invalid, error("setRadioChannel", "[0]"));
        call("setRadioPower", "[25.7]");
        // A power of 25.7 reads back as 25.0, so only whole units are kept; 4 and 31 are refused.
        assertEquals(25.0, call("getRadioPower", ""));
        assertEquals(invalid, error("setRadioPower", "[4]"));
        assertEquals(invalid, error("setRadioPower", "[31]"));
        call("setQValue", "[15]");
        assertEquals(15, call("getQValue", ""));
        assertEquals(invalid, error("setQValue", "[16]"));
        call("setSessionFlag", "[3]");
        // The intrinsic prefix reads the session from the other layer, so both layers must agree
        // on 3.
        assertEquals(3, call("intrinsic.getSessionFlag", ""));
        assertEquals(invalid, error("setSessionFlag", "[-1]"));
    }

    @Test
    public void buzzerVolumeBatteryAndInactiveSettings() throws Exception {
        connect();
        call("setBuzzerVolume", "[40]");
        assertEquals(40, call("getBuzzerVolume", ""));
        assertEquals(text(R.string.ERR005), error("setBuzzerVolume", "[101]"));
        // The battery level comes from the host's battery value, here 57.
        host.battery(57);
        assertEquals(57, call("getBatteryLevel", ""));
        call("setTriggerMode", "[1]");
        call("setSingleRead", "[true]");
        // setSingleRead and setScanKeyOutput are accepted, but both read back false afterwards.
        assertEquals(false, call("isSingleRead", ""));
        call("setScanKeyOutput", "[true]");
        assertEquals(false, call("isScanKeyOutput", ""));
        // Only that the call is accepted is checked.
        call("setReadEventMode", "[1]");
    }

    @Test
    public void aModuleThatStopsAnsweringGivesErr006AndErr009() throws Exception {
        connect();
        // After the host closes the module, a setter fails with ERR006 and a getter with ERR009.
        host.close();
        assertEquals(text(R.string.ERR006), error("setQValue", "[3]"));
        assertEquals(text(R.string.ERR009), error("getQValue", ""));
    }
}
