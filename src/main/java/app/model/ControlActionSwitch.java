/*
 * Adds nothing to ControlAction; both constructors pass straight through, and the type only marks
 * a presence-sensor action.
 */
package app.model;

/**
 * The action of the presence sensor of a unit (Unit.presenceSensor).
 */
public class ControlActionSwitch extends ControlAction {
    public ControlActionSwitch(Unit owner) {
        super(owner);
    }

    public ControlActionSwitch(Unit owner, ControlActionType type) {
        super(owner, type);
    }
}
