/*
 * Hosts one SurfaceView sized to the whole view and starts cameraSource on its holder only when
 * startRequested, surfaceAvailable and a non-null cameraSource all hold. Callers set cameraSource
 * and startRequested and then call start. If the surface is not yet created, the surfaceCreated
 * callback makes the same call later.
 */
package veldenia.ambi.barcodereader.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.common.scanner.camera.CameraSource;
import app.util.Log2;

import java.io.IOException;

/**
 * Shows a camera source's preview on a surface filling this view. The source starts once it is
 * requested and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {
    public final SurfaceView surfaceView;
    public CameraSource cameraSource;
    public boolean startRequested;
    public boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    start();
                } catch (IOException e) {
                    Log2.error("Could not start camera source: " + e, e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The source is not stopped here; later start calls are only held back until a new
                // surface exists.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // Clearing the request means a surface recreated later does not start the source a
            // second time unless startRequested is set again.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, including the surface, fills the full size of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
