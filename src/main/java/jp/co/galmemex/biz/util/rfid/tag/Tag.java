package jp.co.galmemex.biz.util.rfid.tag;

import java.util.Map;

/**
 * A tag whose EPC has been decoded by its coding scheme.
 */
public abstract class Tag {

    /** The EPC header: its first byte, e.g. 0x30 (48) for "3074...". */
    public static int getEpcHeader(String epc) {
        return Integer.parseInt(epc.substring(0, 2), 16);
    }

    /** Adds the decoded fields to an event body. */
    public abstract void writeToJSON(Map<String, Object> json);
}
