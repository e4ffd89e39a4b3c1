/*
 * Maps switch action codes, which are the ordinals, to action types and back. fromIndex turns a
 * received code into an action, and fromType finds the code to send for an action type. Two types
 * appear twice, so several codes can map to one type, and fromType always picks the lower code.
 */
package app.model;

/**
 * The action code a switch input sends; the ordinal is the code (the N of the switch_configN,
 * pushButton_configN, presenceSensor_configN and rotarySwitch_configN texts) and type is the
 * action it stands for. The codes follow the ControlActionType order, so a stored action type
 * read back by its ordinal (Unit.importFrom) keeps its meaning; on a smart switch, controlling
 * the unit (0) means dim-and-save and a single scene (2) the scene set.
 */
public enum SmartSwitchAction {
    SmartSwitchDimAndSave(ControlActionType.ControlActionTypeDimAndSave),
    SmartSwitchCycleModes(ControlActionType.ControlActionTypeCycleModes),
    SmartSwitchControlScenes(ControlActionType.ControlActionTypeControlScenes),
    SmartSwitchCycleScenes(ControlActionType.ControlActionTypeCycleScenes),
    SmartSwitchActiveStandby(ControlActionType.ControlActionTypeActiveStandby),
    SmartSwitchNone(ControlActionType.ControlActionTypeNone),
    SmartSwitchControlUnitTemperature(ControlActionType.ControlActionTypeControlUnitTemperature),
    SmartSwitchControlGroup(ControlActionType.ControlActionTypeControlGroup),
    SmartSwitchControlNetwork(ControlActionType.ControlActionTypeControlNetwork),
    /**
     * Codes 9 and 10 repeat dim-and-save and the scene set. fromType never returns them, but
     * fromIndex does.
     */
    SmartSwitchDimAndSave2(ControlActionType.ControlActionTypeDimAndSave),
    SmartSwitchControlScenes2(ControlActionType.ControlActionTypeControlScenes),
    SmartSwitchPresence(ControlActionType.ControlActionTypePresence),
    SmartSwitchPresenceAndAbsence(ControlActionType.ControlActionTypePresenceAndAbsence),
    SmartSwitchAbsence(ControlActionType.ControlActionTypeAbsence),
    SmartSwitchControlUnitElement(ControlActionType.ControlActionTypeControlUnitElement),
    SmartSwitchControlGroupColorTemperature(ControlActionType.ControlActionTypeControlGroupColorTemperature),
    SmartSwitchControlNetworkColorTemperature(ControlActionType.ControlActionTypeControlNetworkColorTemperature),
    SmartSwitchResumeAutomationNetwork(ControlActionType.ControlActionTypeResumeAutomationNetwork),
    SmartSwitchResumeAutomationGroup(ControlActionType.ControlActionTypeResumeAutomationGroup),
    SmartSwitchEmergency(ControlActionType.ControlActionTypeEmergency);

    public static final SmartSwitchAction[] VALUES = values();

    /**
     * The action type this code stands for; codes 0 and 9 share one type, and so do codes 2 and
     * 10.
     */
    public final ControlActionType type;

    SmartSwitchAction(ControlActionType type) {
        this.type = type;
    }

    /**
     * Null for a code outside the values.
     */
    public static SmartSwitchAction fromIndex(int index) {
        // There are twenty codes, 0 to 19; 20 or a negative code gives null, so the caller gets no
        // action.
        return index >= 0 && index < VALUES.length ? VALUES[index] : null;
    }

    /**
     * The code of an action type: the first code standing for it, so dim-and-save sends 0 and the
     * scene set 2, the codes controlling the unit and a single scene share.
     */
    public static SmartSwitchAction fromType(ControlActionType type) {
        // Types with no code of their own are mapped first: controlling the unit sends 0, and
        // controlling a single scene sends 2.
        if (type == ControlActionType.ControlActionTypeControlUnit) {
            return SmartSwitchDimAndSave;
        }
        if (type == ControlActionType.ControlActionTypeControlScene) {
            return SmartSwitchControlScenes;
        }
        // The first match wins, so the scene set gives code 2, not 10.
        for (SmartSwitchAction a : VALUES) {
            if (a.type == type) {
                return a;
            }
        }
        // A type that no code stands for is sent as none, which is code 5.
        return SmartSwitchNone;
    }
}
