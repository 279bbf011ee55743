// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), which our registries do not
// serve: the scanned code with only the members BarcodeFoodActivity calls.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
