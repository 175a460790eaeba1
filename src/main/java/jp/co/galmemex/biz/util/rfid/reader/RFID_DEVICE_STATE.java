/*
 * The reader states that OnReaderStateChangedListener receives in its one callback.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public enum RFID_DEVICE_STATE {
    Finding,
    Connected,
    Disconnected
}
