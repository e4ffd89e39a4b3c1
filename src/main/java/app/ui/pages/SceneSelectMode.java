/*
 * Five modes; SceneSelectListener treats the two single values as one item and the rest as lists.
 */
package app.ui.pages;

/**
 * How SceneSelectFragment lets items be picked.
 */
public enum SceneSelectMode {
    SceneSelectModeSingle,
    SceneOrUnitSelectModeSingle,
    SceneSelectModeMultiple,
    SceneSelectModeMultipleOrdered,
    SceneSelectModeOneOrTwo
}
