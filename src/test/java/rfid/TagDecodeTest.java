/*
 * Checks EPC decoding: SGTIN96Tag.parse splits a hex EPC into its fields or gives null, and
 * HardwareController.toBytesDecode turns hex text into printable ASCII bytes.
 */
package rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.accenture.biz.util.rfid.newland.api.HardwareController;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

import org.junit.Test;

/** Decoding an EPC: SGTIN-96 fields and the printable text of setDecodeTagEPC. */
public class TagDecodeTest {

    /**
     * Use this only for EPCs that parse, because a null from parse would fail at writeToJSON.
     */
    private static Map<String, Object> fields(String epc) {
        Map<String, Object> json = new HashMap<>();
        SGTIN96Tag.parse(epc).writeToJSON(json);
        return json;
    }

    @Test
    public void sgtin96FieldsFollowThePartition() {
        assertEquals(0x30, Tag.getEpcHeader("3074257BF7194E4000001A85"));
        Map<String, Object> json = fields("3074257BF7194E4000001A85");
        assertEquals(3, json.get("filter"));
        assertEquals(5, json.get("partition"));
        // The prefix and item reference are text, so leading zeros such as the one in 0614141
        // survive.
        assertEquals("0614141", json.get("companyPrefix"));
        assertEquals("812345", json.get("itemReference"));
        // The serial is a Long while filter and partition are Integer, and assertEquals on boxed
        // values needs the exact type.
        assertEquals(6789L, json.get("serial"));
        // Partition 0: a 40-bit, 12-digit company prefix and a 1-digit item reference.
        json = fields("30202E04C3E740400000007B");
        assertEquals(0, json.get("partition"));
        assertEquals("049412110800", json.get("companyPrefix"));
        assertEquals("1", json.get("itemReference"));
        assertEquals(123L, json.get("serial"));
    }

    @Test
    public void otherEpcsAreNotSgtin96() {
        // Header E2 is not the SGTIN-96 header 0x30.
        assertNull(SGTIN96Tag.parse("E20000172211010218905C11"));
        // Byte 7C gives filter 011 and partition 111, that is 7, outside the partitions 0 to 6
        // that SGTIN-96 defines.
        assertNull(SGTIN96Tag.parse("307C257BF7194E4000001A85"));
        // 22 hex digits make 88 bits, short of 96.
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A"));
    }

    @Test
    public void decodedEpcTextReplacesUnprintableBytes() {
        // Spaces between bytes are allowed, and 0x0A, a newline, becomes X.
        assertArrayEquals("ABX".getBytes(StandardCharsets.US_ASCII), HardwareController.toBytesDecode("41 42 0a"));
        // 0xC3 lies above ASCII and becomes X, while 0x7E stays ~.
        assertArrayEquals("X~".getBytes(StandardCharsets.US_ASCII), HardwareController.toBytesDecode("C37E"));
        // An odd digit count and a non-hex digit both throw NumberFormatException.
        for (String bad : new String[]{"414", "4G"}) {
            try {
                HardwareController.toBytesDecode(bad);
                fail(bad + " accepted");
            } catch (NumberFormatException expected) {
            }
        }
    }
}
