/*
 * Lists the Dolphin faceplate kinds. The ordinal is the fixture id minus 200001, so 200003 is
 * DolphinFaceplateFourPushButtons.
 */
package app.model;

/**
 * Dolphin faceplates; fixture ids 200001 to 200006 map to ordinals 0 to 5. Ordinals 0, 2 and 4
 * are tunable (Unit isTunable).
 */
public enum FaceplateType {
    DolphinFaceplateTwoPushButtons,
    DolphinFaceplateTwoPushButtonsOnOff,
    DolphinFaceplateFourPushButtons,
    DolphinFaceplateFourPushButtonsOnOff,
    DolphinFaceplateRocker,
    DolphinFaceplateRockerOnOff
}
