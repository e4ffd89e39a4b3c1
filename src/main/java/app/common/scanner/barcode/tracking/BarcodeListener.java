/*
 * BarcodeProcessor calls it from each tracker's onNewItem with the barcode as found.
 */
package app.common.scanner.barcode.tracking;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Told about each newly detected barcode (called on the camera's processing thread).
 */
public interface BarcodeListener {
    void onBarcodeDetected(Barcode barcode);
}
