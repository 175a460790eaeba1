package com.elmeno.uhf.lib.serialport.bean;

/**
 * A block of tuning capacitor values, kept as its hex text.
 */
public class Caps {
    private final String hex;

    public Caps(String hex) {
        this.hex = hex;
    }

    @Override
    public String toString() {
        return hex;
    }
}
