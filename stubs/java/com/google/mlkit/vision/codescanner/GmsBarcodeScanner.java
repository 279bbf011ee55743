// Stand-in for ML Kit's code scanner (com.google.android.gms:play-services-code-scanner), which our
// registries do not serve, in front of a camera stand-in: the code the camera shows is the system
// property "camera.barcode" (a run or a test sets it). startScan() delivers that code, and fails
// with a message when the camera shows none.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner {
    public static final String CAMERA_PROPERTY = "camera.barcode";

    public Task<Barcode> startScan() {
        String shown = System.getProperty(CAMERA_PROPERTY, "").trim();
        if (shown.isEmpty()) return Task.forFailure(new IllegalStateException("no barcode in view"));
        return Task.forResult(new Barcode(shown));
    }
}
