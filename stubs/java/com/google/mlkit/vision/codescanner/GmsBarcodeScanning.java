// Stand-in for ML Kit's code scanner entry point (com.google.android.gms:play-services-code-scanner),
// which our registries do not serve: only the member BarcodeFoodActivity calls.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
