/*
 * The detector's multiprocessor calls this factory once per new barcode. Each tracker it makes
 * passes only the first sighting, onNewItem, to the listener. Updates and disappearances fall to
 * the tracker's empty defaults.
 */
package app.common.scanner.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import app.common.scanner.barcode.tracking.BarcodeListener;

/**
 * Makes the tracker of each barcode the detector finds: a new barcode is passed to the listener.
 */
public final class BarcodeProcessor implements MultiProcessor.Factory<Barcode> {
    public final BarcodeListener listener;

    public BarcodeProcessor(BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                listener.onBarcodeDetected(item);
            }
        };
    }
}
