/*
 * Shows a camera preview whose frames feed a barcode detector set to all formats, and returns a
 * detected barcode to the caller through onBarcodeDetected, which this activity receives as the
 * BarcodeProcessor's listener. onCreate builds the detector and a CameraSource sized to the
 * screen, and onResume hands that source to the preview and starts it. onPause only stops the
 * source, while onDestroy stops it and releases its frame processor under cameraLock. If starting
 * fails in onResume, the field is set to null, so later resumes skip the start.
 */
package veldenia.ambi.barcodereader.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.pages.ActionBarHost;

import veldenia.ambi.R;
import veldenia.ambi.barcodereader.camera.CameraSourcePreview;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.common.scanner.barcode.BarcodeProcessor;
import app.common.scanner.barcode.tracking.BarcodeListener;
import app.common.scanner.camera.CameraSource;
import app.util.Log2;

import java.io.IOException;

/**
 * Activity that reads a barcode with the camera and returns it as its result.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeListener {
  /**
   * Built in onCreate and set to null when a start fails in onResume; it is read only in onResume.
   */
  public CameraSource cameraSource;
  /**
   * Gets the camera source attached at every resume; onPause and onDestroy read the source back
   * from here, not from the field.
   */
  public CameraSourcePreview cameraPreview;

  /**
   * Initializes the UI and creates the detector pipeline.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.barcode_capture);
    ActionBarHost manager = new ActionBarHost(this, false);
    manager.setTitleResource(R.string.dolphin_add);
    cameraPreview = (CameraSourcePreview)findViewById(R.id.preview);
    // A barcode detector is created to track barcodes.
    Context context = getApplicationContext();
    BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
    BarcodeProcessor barcodeProcessor = new BarcodeProcessor(this);
    // Replaces the detector's processor, releasing the previous one.
    barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeProcessor).build());

    // When the detector is not operational, the activity only warns and still builds the camera
    // source below.
    if (!barcodeDetector.isOperational()) {
      Log2.warn("Detector dependencies are not yet available.");

      // Check for low storage and tell the user about it.
      IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
      // Registering a null receiver for this sticky broadcast returns the last sticky intent
      // without listening, so the result is non-null only while storage is low.
      boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

      if (hasLowStorage) {
        Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
        Log2.warn(getString(R.string.low_storage_error));
      }
    }

    // Creates the camera source.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    Context sourceContext = getApplicationContext();
    CameraSource source = new CameraSource();
    if (sourceContext == null) {
      throw new IllegalArgumentException("No context supplied.");
    }
    source.context = sourceContext;
    source.facing = 0;
    int widthPixels = displayMetrics.widthPixels;
    int heightPixels = displayMetrics.heightPixels;
    // Both sides must be within 1..1000000 pixels; a 1080x1920 display passes, while a zero width
    // throws and fails onCreate.
    if (widthPixels <= 0 || widthPixels > 1000000 || heightPixels <= 0 || heightPixels > 1000000) {
      throw new IllegalArgumentException("Invalid preview size: " + widthPixels + "x" + heightPixels);
    }
    source.requestedPreviewWidth = widthPixels;
    source.requestedPreviewHeight = heightPixels;
    source.requestedFps = 24.0f;
    source.focusMode = "continuous-picture";
    source.flashMode = "torch";
    // FrameProcessor is an inner class, so it is created on this source instance and passes its
    // frames to barcodeDetector.
    source.frameProcessor = source.new FrameProcessor(barcodeDetector);
    cameraSource = source;
  }

  /**
   * Checks Google Play services and starts the camera.
   */
  @Override
  public void onResume() {
    super.onResume();
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    int rc = availability.isGooglePlayServicesAvailable(getApplicationContext());
    // A nonzero code means Play services cannot be used; the error dialog is shown, yet the camera
    // start below still runs.
    if (rc != 0) {
        availability.getErrorDialog(this, rc, 9001).show();
    }
    CameraSource source = cameraSource;
    if (source != null) {
      try {
        CameraSourcePreview preview = cameraPreview;
        // The preview starts whichever source is stored in it, so the source must be assigned
        // before start is called.
        preview.cameraSource = source;
        preview.startRequested = true;
        preview.start();
      } catch (IOException e) {
        Log2.error("Unable to start camera source.", e);
        CameraSource failedSource = cameraSource;
        // Stops and releases under cameraLock, in the same order as onDestroy, and then drops the
        // field so this source is never restarted.
        synchronized (failedSource.cameraLock) {
          failedSource.stop();
          failedSource.frameProcessor.release();
        }
        cameraSource = null;
      }
    }
  }

  /**
   * Stops the camera.
   */
  @Override
  public void onPause() {
    super.onPause();
    CameraSourcePreview preview = cameraPreview;
    if (preview != null) {
        CameraSource source = preview.cameraSource;
        if (source != null) {
            // Only stops the source; it stays in the preview so the next onResume can start it
            // again.
            source.stop();
        }
    }
  }

  /**
   * Releases the camera source and its frame processor.
   */
  @Override
  public void onDestroy() {
      super.onDestroy();
      CameraSourcePreview preview = cameraPreview;
      if (preview != null) {
          CameraSource source = preview.cameraSource;
          if (source != null) {
              synchronized (source.cameraLock) {
                  source.stop();
                  source.frameProcessor.release();
              }
              // Clearing the reference makes the release above happen at most once per attached
              // source.
              preview.cameraSource = null;
          }
      }
  }

    /**
     * Callers read the barcode from the result intent's "Barcode" extra; it fits there because
     * Barcode is Parcelable.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }
}
