package com.elmeno.uhf.lib.adapters.newland.urm500;

/**
 * One standing-wave-ratio measurement of an antenna.
 */
public class SwrInfo {
    public int frequencyKhz;
    public int antenna;
    public float swr;
}
