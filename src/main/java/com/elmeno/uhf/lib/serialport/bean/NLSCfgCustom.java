package com.elmeno.uhf.lib.serialport.bean;

/**
 * The module's custom configuration block, kept as its hex text.
 */
public class NLSCfgCustom {
    private final String hex;

    public NLSCfgCustom(String hex) {
        this.hex = hex;
    }

    @Override
    public String toString() {
        return hex;
    }
}
