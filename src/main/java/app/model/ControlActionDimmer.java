/*
 * Adds nothing to ControlAction; both constructors pass straight through, and the type only marks
 * a push-button action.
 */
package app.model;

/**
 * The action of one push button of a unit (Unit.buttons).
 */
public class ControlActionDimmer extends ControlAction {
    public ControlActionDimmer(Unit owner) {
        super(owner);
    }

    public ControlActionDimmer(Unit owner, ControlActionType type) {
        super(owner, type);
    }
}
