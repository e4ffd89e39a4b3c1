/*
 * start opens the camera through createCamera and then starts the preview and a thread running
 * FrameProcessor. createCamera matches size, frame rate, format, rotation, focus and flash, and
 * installs two callback buffers. The camera's callback hands each filled buffer to setNextFrame.
 * The processor thread builds a Frame from the latest one, runs the detector, and returns the
 * buffer. stop clears active, joins that thread and releases the camera. cameraLock keeps start
 * and stop apart, and context, facing and frameProcessor must be set before start.
 */
package app.common.scanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import app.util.Log2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera preview that feeds a detector: opens the camera facing the requested way with the
 * closest preview size and frame rate, shows the preview on a surface and passes each preview frame
 * to the detector on a processing thread.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    /**
     * Guards camera and processingThread between start and stop.
     */
    public final Object cameraLock = new Object();
    public Context context;
    /**
     * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
     */
    public int facing;
    public int requestedPreviewWidth;
    public int requestedPreviewHeight;
    public float requestedFps;
    public String focusMode;
    public String flashMode;
    /**
     * Must be set before start; start and stop use it without a null check.
     */
    public FrameProcessor frameProcessor;
    public Camera camera;
    /**
     * The chosen preview size, which is also the frame size given to the detector.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * The frame rotation for the detector, in quarter turns.
     */
    public int rotation;
    public Thread processingThread;

    /**
     * Opens the camera and starts the preview on the surface and the frame processing. Does nothing
     * when already started.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start keeps the running camera and ignores the new holder.
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Reset to true so that a source stopped earlier processes frames again.
            frameProcessor.active = true;
            // A new thread is made on each start, since a finished thread can't be restarted.
            processingThread = new Thread(frameProcessor, "camera frames");
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the frame processing and the preview and releases the camera. The source can be
     * started again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // setActive wakes the waiting thread, so its loop sees active false and returns.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // The join waits for any detector call in progress to end. The processor never
                    // takes cameraLock, so holding that lock here doesn't block the thread.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log2.debug("frame processing thread interrupted on release.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // The buffered callback is removed before release, so no more frames reach the
                // processor.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log2.error("Failed to clear camera preview: " + e, e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    public final Camera createCamera() throws IOException {
        // Takes the first camera whose facing matches; -1 remains when none does.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // The supported preview size closest to the requested one.
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height differences. For example, asking for
            // 1280x720 against 1920x1080 (diff 1000) and 1280x960 (diff 240) picks 1280x960.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            // The comparison is strictly less, so the first of equally close sizes wins.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        if (best == null) {
            throw new IOException("Could not find suitable preview size.");
        }
        previewWidth = best.width;
        previewHeight = best.height;
        parameters.setPreviewSize(previewWidth, previewHeight);

        // The supported frame rate range closest to the requested rate (ranges are in fps * 1000).
        int fps = (int) (requestedFps * 1000.0f);
        int[] bestRange = null;
        int bestRangeDiff = Integer.MAX_VALUE;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestRangeDiff) {
                bestRange = range;
                bestRangeDiff = diff;
            }
        }
        // With no supported ranges, the camera's default rate is kept.
        if (bestRange != null) {
            parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // Must match the NV21 format that FrameProcessor builds its Frames with.
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(camera, parameters, cameraId);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // An unsupported or unreported mode is only logged, and the camera keeps its default.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        } else if (focusMode != null) {
            Log2.info("Camera focus mode: " + focusMode + " is not supported on this device.");
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        } else if (flashMode != null) {
            Log2.info("Camera flash mode: " + flashMode + " is not supported on this device.");
        }
        camera.setParameters(parameters);

        // Two buffers: one being filled by the camera while the other is being detected.
        int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The filled buffer now belongs to the processor until it is given back with
                // addCallbackBuffer.
                frameProcessor.setNextFrame(data, camera);
            }
        });
        return camera;
    }

    /**
     * Turns the preview to the screen's orientation and keeps the matching frame rotation for the
     * detector.
     */
    public final void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: for example, a sensor orientation of 270 with the screen at 90 gives
            // (270+90)%360 = 0, and a mirrored display angle of (360-0)%360 = 0.
            angle = (info.orientation + degrees) % 360;
            // The front camera's preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera: for example, orientation 90 with the screen at 0 gives 90 for both
            // angles. Adding 360 keeps the value positive before the modulo.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Quarter turns from 0 to 3 for the Frame; for example, 270 degrees gives 3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        // This only sets the parameters; createCamera applies them afterwards with setParameters.
        parameters.setRotation(angle);
    }

    /**
     * Hands the newest preview frame to the detector, on its own thread. Frames that arrive while
     * one is being detected replace each other, so only the latest is detected.
     */
    public class FrameProcessor implements Runnable {
        public Detector<?> detector;
        public final Object lock = new Object();
        /**
         * Frame timestamps count from the moment the processor was made.
         */
        public final long startTime = SystemClock.elapsedRealtime();
        public boolean active = true;
        /**
         * The one frame waiting for the detector, or null; at most one buffer is held here at a
         * time.
         */
        public byte[] pendingFrameData;
        public int pendingFrameId;

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Frees the detector. stop doesn't call this, so the detector survives a stop and a
         * restart.
         */
        public void release() {
            detector.release();
            detector = null;
        }

        public void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        public void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // An older frame not yet taken is dropped by giving its buffer straight back, so
                // the camera never runs out of its two buffers.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData);
                }
                pendingFrameData = data;
                // The id counts every delivered frame, including those that were dropped.
                pendingFrameId++;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;
                synchronized (lock) {
                    // Waits until a frame arrives or stop clears active; an interrupt also ends
                    // the thread.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log2.debug("Frame processing loop terminated.");
                            return;
                        }
                    }
                    // Stop takes precedence over a pending frame, which is left unprocessed.
                    if (!active) {
                        return;
                    }
                    data = pendingFrameData;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - startTime)
                            .setRotation(rotation)
                            .build();
                    // Taken out under the lock, so setNextFrame won't return this buffer to the
                    // camera while the detector reads it.
                    pendingFrameData = null;
                }
                try {
                    // The detector runs outside the lock, so new frames can be queued meanwhile.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    // Any detector error is logged, and the loop goes on with the next frame.
                    Log2.error("Exception thrown from receiver: " + t, t);
                } finally {
                    // Returned in finally so that a detector error never costs the camera a
                    // buffer; skipped when no camera is set.
                    Camera current = camera;
                    if (current != null) {
                        current.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
