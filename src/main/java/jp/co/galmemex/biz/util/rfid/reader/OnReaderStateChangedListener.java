/*
 * Callback that receives a reader's new state as one of RFID_DEVICE_STATE's three values.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public interface OnReaderStateChangedListener {
    void onReaderStateChanged(RFID_DEVICE_STATE deviceState);
}
