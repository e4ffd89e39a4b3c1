/*
 * Defines a control in a panel's tree of linked controls.
 */
package app.ui.pages;

/**
 * One control of a control panel, linked to its parent (the panel or a control that drives it).
 * Selection, busy state and colour values pass between the linked controls.
 */
public interface ChildControl {
    /**
     * control is the control whose selection changed; a control acts only when it is itself.
     */
    void onChildChanged(ChildControl control, boolean selected);

    /**
     * True while the user is dragging this control.
     */
    boolean isBusy();

    /**
     * A colour set on source: hue fraction and saturation, or x and y in XY mode.
     */
    void propagateValues(ChildControl source, float[] values);

    /**
     * Links this control to the panel or control above it.
     */
    void setParent(ChildControl parent);

    /**
     * Stops the control following model events.
     */
    void stopChildren();
}
