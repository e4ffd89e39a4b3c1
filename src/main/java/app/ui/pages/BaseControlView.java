package app.ui.pages;

import android.view.GestureDetector;

import app.model.ModelListener;

/**
 * Base of the controllers that follow touch gestures and model events (UI, the lamp, scene and
 * photo views, the control panels). Every callback does nothing until a subclass overrides it.
 */
public class BaseControlView extends GestureDetector.SimpleOnGestureListener implements ModelListener {
}
