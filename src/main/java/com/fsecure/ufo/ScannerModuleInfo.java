package com.fsecure.ufo;

/**
 * What the scanner module tells of itself.
 */
public final class ScannerModuleInfo {
    public final String version;

    public ScannerModuleInfo(String version) {
        this.version = version;
    }
}
