// Stand-in for ML Kit's code scanner options (com.google.android.gms:play-services-code-scanner),
// which our registries do not serve: only the members BarcodeFoodActivity calls.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    public static final class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
