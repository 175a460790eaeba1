package com.elmeno.uhf.lib.adapters.newland.urf520;

/**
 * The link that carries URF520 command frames to the module and its replies back.
 */
public interface ICommunication {
    /** Sends one frame; the flags tell that it starts or stops an inventory. */
    void write(byte[] cmd, boolean isStartInv, boolean isStopInv);

    /** The reply to the last frame written; empty when none came. */
    byte[] readNormalBuffer();

    /** Reads what the module sends until the link closes. */
    void keepReading();
}
