package com.elmeno.uhf.lib.services;

/**
 * Told each change of the reader's connection state (UHFManager's UHF_STATE_* values).
 */
public interface IOnUHFDeviceStateChangeListener {
    void onStateChanged(int state);
}
