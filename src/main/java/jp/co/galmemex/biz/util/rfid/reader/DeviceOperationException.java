package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A reader or scanner operation that failed; the message is the text shown to the client.
 */
public class DeviceOperationException extends RuntimeException {
    public DeviceOperationException(String message) {
        super(message);
    }
}
