/*
 * A control action owned by a unit, built with or without an explicit action type, that adds
 * nothing to ControlAction.
 */
package app.model;

/**
 * The action of the rotary switch of a unit (Unit.rotarySwitch).
 */
public class RotarySwitch extends ControlAction {
    public RotarySwitch(Unit owner) {
        super(owner);
    }

    public RotarySwitch(Unit owner, ControlActionType type) {
        super(owner, type);
    }
}
