package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

public interface OnScanStateChangedListener {
    /**
     * @param epc  the tag's EPC in hex
     * @param tag  the decoded tag, or null when it is not decoded
     * @param data the memory read with the tag, in hex
     * @param rssi the signal strength in dBm
     */
    void onTagScanned(String epc, Tag tag, String data, float rssi);

    void onScanTriggerStateChanged(boolean scanning);

    void onScannerEvent(String data);

    void onReadBarcode(int action, byte[] data);
}
