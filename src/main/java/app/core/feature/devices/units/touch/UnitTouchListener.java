/*
 * Serves as both the view's touch listener and the gesture callback. onTouch feeds every event to
 * a GestureDetector built with this object, and the detector calls back onDown and onLongPress. A
 * recognised long press passes the renderer's current holder to the item callback.
 */
package app.core.feature.devices.units.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.core.feature.devices.units.items.UnitItemData;
import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * Touch handling of a tile: a long press hands the tile's view holder to the item callback.
 */
public class UnitTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    public final BaseRenderer renderer;
    public final UnitItemData.Callback callback;
    public final GestureDetector detector;

    public UnitTouchListener(BaseRenderer renderer, UnitItemData.Callback callback) {
        this.renderer = renderer;
        this.callback = callback;
        // The detector uses the renderer's context and reports gestures back to this listener.
        this.detector = new GestureDetector(renderer.getContext(), this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true from ACTION_DOWN claims the gesture, so later events keep reaching the
        // detector and a long press can be recognised.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // The holder is read when the press fires, so the call gets whatever holder the renderer
        // holds at that moment.
        callback.onLongPress(renderer.holder);
    }
}
