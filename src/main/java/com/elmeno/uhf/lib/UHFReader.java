package com.elmeno.uhf.lib;

public class UHFReader {

    /** The outcome of a reader call; anything but OK_ERR is a failure. */
    public enum READER_STATE {
        OK_ERR,
        INVALID_PARA,
        CMD_FAILED_ERR,
        TIMEOUT_ERR,
        NO_TAG_ERR,
        TAG_PASSWORD_ERR,
        TAG_MEMORY_LOCKED_ERR,
        TAG_MEMORY_OVERRUN_ERR
    }

    /** Gen2 memory banks, by their bank number. */
    public enum BANK_TYPE {
        NONE(-1), RESERVED(0), EPC(1), TID(2), USER(3);

        private final int value;

        BANK_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static BANK_TYPE valueOf(int value) {
            for (BANK_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no bank " + value);
        }
    }

    /** What a lock acts on; the values are bit flags that may be combined. */
    public enum Lock_Obj {
        LOCK_OBJECT_KILL_PASSWORD(1),
        LOCK_OBJECT_ACCESS_PASSWD(2),
        LOCK_OBJECT_BANK1(4),
        LOCK_OBJECT_BANK2(8),
        LOCK_OBJECT_BANK3(16);

        private final int value;

        Lock_Obj(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum Lock_Type {
        UNLOCK(0), LOCK(1), PERM_UNLOCK(2), PERM_LOCK(3);

        private final int value;

        Lock_Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** Upper-case hex, two digits a byte; "" for null. */
    public static String bytes_Hexstr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
