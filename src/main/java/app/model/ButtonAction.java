/*
 * Pairs a legacy button action type with an integer value that starts at 0; getValue returns it as
 * stored.
 */
package app.model;

/**
 * The action of a legacy switch button; value is the element for the unit-element action.
 */
public class ButtonAction {
    public ButtonActionType type;
    public int value;

    public ButtonAction(ButtonActionType type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }
}
