package com.elmeno.uhf.lib;

/**
 * What the reader module reports about itself.
 */
public class UHFModuleInfo {
    public final String version;

    public UHFModuleInfo(String version) {
        this.version = version;
    }
}
