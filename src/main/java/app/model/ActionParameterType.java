/*
 * Lists the kinds of value an action parameter can take. Because code switches on the ordinals,
 * new constants belong at the end and existing ones must not move.
 */
package app.model;

/**
 * Kind of value an action parameter takes (ActionParameter). UnitControlSettingsPage switches on
 * the ordinals, so the order is fixed.
 */
public enum ActionParameterType {
    ActionParameterTypeGroup,
    ActionParameterTypeUnit,
    ActionParameterTypeUnitAttribute,
    ActionParameterTypeScene,
    ActionParameterTypeSceneList,
    ActionParameterTypeOneOrTwoScenes,
    ActionParameterTypeSceneSet,
    ActionParameterTypeDuration,
    ActionParameterTypeYesNo
}
