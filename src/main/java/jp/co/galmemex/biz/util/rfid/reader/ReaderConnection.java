package jp.co.galmemex.biz.util.rfid.reader;

public interface ReaderConnection {
    /** Disconnects the reader and releases what the connection holds. */
    void dispose();
}
