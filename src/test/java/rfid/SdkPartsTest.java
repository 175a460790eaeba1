package rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.NLInvTagT;
import aidc.uhf.pda.args_comm.NLRegularTimeT;
import aidc.uhf.pda.args_comm.proto_parser.UfcCmdItem;
import aidc.uhf.pda.args_comm.proto_parser.UfcParser;
import aidc.uhf.pda.args_comm.pub_utils.CircleBuffer;
import aidc.uhf.pda.args_comm.pub_utils.PubUtils;

import com.elmeno.uhf.lib.serialport.bean.payload.NLSCustomSetPayload;
import com.elmeno.uhf.lib.serialport.bean.payload.NLSModInfoGetPayload;
import com.elmeno.uhf.lib.serialport.bean.payload.TuningCapsPayload;
import com.elmeno.uhf.lib.serialport.bean.payload.TuningPayload;
import com.elmeno.uhf.lib.serialport.bean.payload.TxRxCfgPayload;
import com.elmeno.uhf.lib.serialport.utils.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader SDK's parts that the service path does not reach. */
@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {

    private static byte[] bytes(String hex) {
        return HexUtil.hex2bytes(hex);
    }

    @Test
    public void tlvPayloadsReadTheirFieldsAfterAOneOrTwoByteLength() {
        TxRxCfgPayload oneByte = new TxRxCfgPayload();
        oneByte.setPayLoadContent(bytes("1006" + "0a0b0c0d0e0f"));
        oneByte.toBean();
        assertEquals("0a", oneByte.getTxOutputLevel());
        assertEquals("0d0e", oneByte.getAlternateAntennaInterval());
        assertEquals("0f", oneByte.getRfu());
        assertEquals("0a0b0c0d0e0f", oneByte.valueOfTLV2Bytes());

        TxRxCfgPayload twoBytes = new TxRxCfgPayload();
        twoBytes.setPayLoadContent(bytes("108006" + "1a1b1c1d1e1f"));
        twoBytes.toBean();
        assertEquals("1a", twoBytes.getTxOutputLevel());
        assertEquals("1f", twoBytes.getRfu());

        TxRxCfgPayload shortValue = new TxRxCfgPayload();
        shortValue.setPayLoadContent(bytes("10060a0b"));
        assertNull(shortValue.getTLVs());
        shortValue.toBean();
        assertNull(shortValue.getTxOutputLevel());

        TuningCapsPayload caps = new TuningCapsPayload();
        caps.setPayLoadContent(bytes("2007" + "01" + "aabbcc" + "ddeeff"));
        caps.toBean();
        assertEquals("01aabbccddeeff", caps.valueOfTLV2Bytes());

        NLSCustomSetPayload custom = new NLSCustomSetPayload();
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            block.append(String.format("%02x", i));
        }
        custom.setPayLoadContent(bytes("3024" + block));
        custom.toBean();
        assertEquals(block.toString(), custom.valueOfTLV2Bytes());

        NLSModInfoGetPayload info = new NLSModInfoGetPayload();
        info.setPayLoadContent(bytes("1009" + "08" + "0102030405060708"));
        info.toBean();
        assertEquals("0102030405060708", info.getSn());
        assertEquals("080102030405060708", info.valueOfTLV2Bytes());

        TuningPayload tuning = new TuningPayload();
        tuning.setPayLoadContent(bytes("1004" + "01020304"));
        tuning.toBean();
        assertEquals("01020304", tuning.valueOfTLV2Bytes());
    }

    /** A UFC tag report: EPC, RSSI, then more fields after the EPC. */
    private static byte[] report(String epc, int rssi) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] epcBytes = bytes(epc);
        payload.write(1);
        payload.write(4);
        payload.write(epcBytes.length);
        payload.write(epcBytes, 0, epcBytes.length);
        payload.write(new byte[]{9, 1, (byte) rssi, 10, 1, 2, 0x0E, 1, 3, (byte) 0xF0, 2, 0x12, 0x34}, 0, 13);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) 0xAA, 0x55, (byte) 0xBB, (byte) 0xCC, 0, (byte) payload.size()}, 0, 6);
        frame.write(payload.toByteArray(), 0, payload.size());
        byte[] body = frame.toByteArray();
        frame.write(UfcParser.getXor(body, 0, body.length));
        return frame.toByteArray();
    }

    private static byte[] reply(String items) {
        byte[] text = items.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{2, 1, 0x30, 0x30, 0x30, 0x30, '#'}, 0, 7);
        frame.write(text, 0, text.length);
        frame.write(new byte[]{';', 3}, 0, 2);
        return frame.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    @Test
    public void theParserReportsEachTagOnceAndQueuesReplies() {
        List<NLInvTagT> tags = new ArrayList<>();
        NLApisModule module = new NLApisModule() {
            @Override
            public void onAsyncObject(int type, Object obj) {
                if (type == 112) tags.add((NLInvTagT) obj);
            }
        };
        UfcParser parser = new UfcParser("test", 4096);
        byte[] corrupt = report("0102", -40);
        corrupt[corrupt.length - 1] ^= 1;
        byte[] stream = join(report("3074257BF7194E4000001A85", -45), report("AABB", -60), corrupt,
                reply("URFGQV5\u0006,GSE2\u0006"), report("CCDD", -70));
        // Fed in two pieces, split inside a frame.
        parser.appendRaw(module, stream, 0, 20);
        parser.appendRaw(module, stream, 20, stream.length - 20);

        assertEquals(3, tags.size());
        assertEquals("3074257BF7194E4000001A85", HexUtil.bytes2HexString(
                java.util.Arrays.copyOf(tags.get(0).mEpcInfo.epc, tags.get(0).mEpcInfo.epcLength)).toUpperCase());
        assertEquals(-45, tags.get(0).mEpcInfo.rssi);
        assertEquals(3, tags.get(0).mReadCnt);
        assertEquals(2, tags.get(0).mTransReply[0].len);
        assertEquals(-70, tags.get(2).mEpcInfo.rssi);

        UfcCmdItem q = parser.getUfcResponse();
        assertEquals("URF", q.cmd_tag);
        assertEquals("GQV", q.sub_tag);
        assertEquals("5", q.value);
        assertEquals("\u0006", q.ack);
        assertEquals("GSE", parser.getUfcResponse().sub_tag);
        assertNull(parser.getUfcResponse());
    }

    @Test
    public void requestsAreFramedAndResponsesAwaited() {
        UfcParser parser = new UfcParser("test", 4096);
        byte[] request = parser.genUFCRequest("URFIST1");
        assertArrayEquals(join(new byte[]{0x7e, 1, 0x30, 0x30, 0x30, 0x30, '#'}, "URFIST1;".getBytes(), new byte[]{3}), request);
        assertEquals(16, parser.genUFCRequest("@URFIST1;").length);

        parser.appendRaw(new NLApisModule(), join(reply("URFGSE1\u0006"), reply("URFIST1\u0006")), 0,
                reply("URFGSE1\u0006").length * 2);
        assertEquals("1", parser.waitForResponse("#URFIST1", 100).value);
        long start = PubUtils.getSysTick();
        assertNull(parser.waitForResponse("URFIST", 150));
        assertTrue(PubUtils.getSpanTicks(start) >= 150);
        start = PubUtils.getSysTick();
        PubUtils.delayTicks(60);
        assertTrue(PubUtils.getSpanTicks(start) >= 60);
    }

    @Test
    public void buffersAndRawTagRecords() {
        CircleBuffer buffer = new CircleBuffer("test", 8);
        byte[] out = new byte[8];
        assertEquals(6, buffer.write(bytes("010203040506"), 0, 6));
        assertEquals(4, buffer.read(out, 0, 4));
        assertEquals(4, buffer.write(bytes("0708090a"), 0, 4));
        assertEquals(6, buffer.getLenAvailable());
        assertEquals(0, buffer.write(bytes("0b0c0d"), 0, 3));
        assertEquals(6, buffer.readValid(out, 0, 8));
        assertEquals("05060708090a", HexUtil.bytes2HexString(java.util.Arrays.copyOf(out, 6)));
        // A write that would make the buffer read as empty is refused, not lost.
        CircleBuffer small = new CircleBuffer("test", 4);
        assertEquals(small.write(bytes("01020304"), 0, 4), small.getLenAvailable());
        assertEquals(3, small.write(bytes("010203"), 0, 3));
        assertEquals(3, small.read(out, 0, 3));

        byte[] record = new byte[108 + 75];
        record[0] = 0;
        record[11] = (byte) 0xC4;
        record[12] = (byte) 0xFF;
        record[20] = 2;
        record[21] = 0x30;
        record[87] = 1;
        record[94] = 20;
        record[107] = 3;
        record[108 + 10] = 2;
        NLInvTagT tag = NLInvTagT.parser(record);
        assertEquals(1, tag.mReadCnt);
        assertEquals(-60, tag.mEpcInfo.rssi);
        assertEquals(2, tag.mEpcInfo.epcLength);
        assertEquals(12, tag.mTidInfo.tidLength);
        assertEquals(1, tag.mCntReply);
        assertEquals(2, tag.mTransReply[0].len);

        assertEquals(4000, new NLRegularTimeT((byte) 7).regulatory);
        assertEquals(400, new NLRegularTimeT((byte) 1).regulatory);
    }

    @Test
    public void hexConversions() {
        assertArrayEquals(new byte[]{0x1F, (byte) 0xA0}, HexUtil.decodeHex("1fA0".toCharArray()));
        assertNull(HexUtil.decodeHex("1G".toCharArray()));
        assertEquals(258, HexUtil.littleEndian4BytesToInt(new byte[]{2, 1}));
        assertEquals(-1, HexUtil.littleEndian4BytesToInt(new byte[5]));
        assertArrayEquals(new byte[]{0, 0, 1, 0}, HexUtil.addItemTo4Bytes(new byte[]{(byte) 0xFF}, new byte[]{1}));
        List<byte[]> parts = HexUtil.splitBytes(bytes("01ff02ff"), new byte[]{(byte) 0xFF});
        assertEquals(2, parts.size());
        assertEquals("02", HexUtil.bytes2HexString(parts.get(1)));
        // A run of delimiter bytes is cut after each whole delimiter, never inside one.
        byte[] twoBytes = {(byte) 0xAA, (byte) 0xAA};
        parts = HexUtil.splitBytes(bytes("01aaaaaa02"), twoBytes);
        assertEquals("aa02", HexUtil.bytes2HexString(parts.get(1)));
        parts = HexUtil.splitBytesWithDelimiters(bytes("01aaaaaaaa02"), twoBytes);
        assertEquals(3, parts.size());
        assertEquals("aaaa", HexUtil.bytes2HexString(parts.get(1)));
        assertTrue(HexUtil.lOfTLVIs2((byte) 0x81));
        assertEquals(1, HexUtil.setHighestBit0((byte) 0x81));
    }
}
