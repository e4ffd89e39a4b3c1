/*
 * Legacy switch button actions. They are stored by ordinal and looked up through the cached ALL
 * array, so the constants must keep their order.
 */
package app.model;

/**
 * Legacy switch button actions, stored by ordinal (the element action as 64 plus its element):
 * 1 runs a scene, 2 and 5 control a unit, 3 and 7 a group, 4 the network, 6 resumes automation.
 */
public enum ButtonActionType {
    ButtonActionNone,
    ButtonActionControlScene,
    ButtonActionControlUnit,
    ButtonActionControlGroup,
    ButtonActionControlNetwork,
    ButtonActionControlUnitElementFirmware,
    ButtonActionControlResumeAutomation,
    ButtonActionControlGroup2;

    public static final ButtonActionType[] ALL = values();
}
