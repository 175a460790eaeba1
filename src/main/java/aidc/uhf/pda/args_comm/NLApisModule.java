package aidc.uhf.pda.args_comm;

import aidc.uhf.pda.args_comm.proto_parser.UfcCmdItem;
import aidc.uhf.pda.args_comm.proto_parser.UfcParser;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;

import com.elmeno.uhf.lib.adapters.newland.urf520.ICommunication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The serial link to the reader module: writes command frames to the device, and its reading loop
 * feeds what comes back to a UfcParser, which queues replies and raises reports through
 * onAsyncObject.
 */
public class NLApisModule implements ICommunication {
    private static final String TAG = "NLApisModule";
    /** How long a command waits for its reply. */
    public static final int REPLY_TIMEOUT_MS = 3000;

    private final UfcParser mParser = new UfcParser("urf520", 8192);
    private volatile FileInputStream mInput;
    private volatile FileOutputStream mOutput;
    private volatile boolean mInInventory;
    private String mRequestTag = "";

    /** Opens the device, e.g. /dev/ttyS2. */
    public synchronized boolean open(String path) {
        close();
        try {
            mInput = new FileInputStream(path);
            mOutput = new FileOutputStream(path);
            synchronized (mParser) {
                mParser.reset();
            }
            return true;
        } catch (IOException e) {
            LogSdk.e(TAG, "open " + path + " failed: " + e.getMessage());
            close();
            return false;
        }
    }

    public synchronized void close() {
        try {
            if (mInput != null) mInput.close();
            if (mOutput != null) mOutput.close();
        } catch (IOException ignored) {
        }
        mInput = null;
        mOutput = null;
        mInInventory = false;
    }

    public boolean isOpen() {
        return mOutput != null;
    }

    public boolean isInInventory() {
        return mInInventory;
    }

    @Override
    public void write(byte[] cmd, boolean isStartInv, boolean isStopInv) {
        FileOutputStream out = mOutput;
        // The 6-char command after the header and the storage byte, which its reply carries.
        mRequestTag = cmd.length >= 13 ? new String(cmd, 7, 6, StandardCharsets.US_ASCII) : "";
        if (out == null) {
            return;
        }
        try {
            out.write(cmd);
            out.flush();
            if (isStartInv) mInInventory = true;
            if (isStopInv) mInInventory = false;
        } catch (IOException e) {
            LogSdk.e(TAG, "write failed: " + e.getMessage());
        }
    }

    /**
     * The reply to the last command written, as its command, value and status byte; empty when
     * none came in time. Replies to other commands are dropped.
     */
    @Override
    public byte[] readNormalBuffer() {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (isOpen() && System.currentTimeMillis() < deadline) {
            UfcCmdItem item;
            synchronized (mParser) {
                item = mParser.getUfcResponse();
            }
            if (item == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                }
            } else if (mRequestTag.equals(item.cmd_tag + item.sub_tag)) {
                return (item.cmd_tag + item.sub_tag + item.value + item.ack).getBytes(StandardCharsets.US_ASCII);
            }
        }
        return new byte[0];
    }

    /** Reads the device until it is closed. */
    @Override
    public void keepReading() {
        byte[] buf = new byte[1024];
        FileInputStream in;
        while ((in = mInput) != null) {
            try {
                int n = Math.min(in.available(), buf.length);
                if (n <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = in.read(buf, 0, n);
                synchronized (mParser) {
                    mParser.appendRaw(this, buf, 0, n);
                }
            } catch (IOException | InterruptedException e) {
                if (mInput == in) {
                    LogSdk.e(TAG, "read failed: " + e.getMessage());
                }
                break;
            }
        }
    }

    /** This link carries no Bluetooth reports. */
    public boolean isBleReport(UfcCmdItem item) {
        return false;
    }

    /**
     * A report from the module: 112 a tag (NLInvTagT), 114 an inventory summary, 113 and 121
     * inventory stopped and started, 116 a GPI change, 117 an SWR result, 111 a log line.
     */
    public void onAsyncObject(int type, Object obj) {
        LogSdk.w(TAG, "async object " + type);
    }

    public static short bytes2ShortLE(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    public static short bytes2ShortBE(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int bytes4IntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    public static int bytes4IntBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** True when len bytes of a from aOffset equal those of b from bOffset. */
    public static boolean arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        if (aOffset + len > a.length || bOffset + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }
}
