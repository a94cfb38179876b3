/*
 * Immutable pair of a file name and a version string, both set once in the constructor and
 * returned unchanged.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * A configuration file installed on the terminal, with its version (e.g. "ARQCDOL.CFG", "1.16").
 */
public class ConfigFile {
    private final String name;
    private final String version;

    public ConfigFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
