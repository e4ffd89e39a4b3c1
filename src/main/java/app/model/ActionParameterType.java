package app.model;

/**
 * Kind of value an action parameter takes (ActionParameter).
 */
public enum ActionParameterType {
    ActionParameterTypeUnit,
    ActionParameterTypeGroup,
    ActionParameterTypeScene,
    ActionParameterTypeSceneList,
    ActionParameterTypeSceneSet,
    ActionParameterTypeYesNo,
    ActionParameterTypeOneOrTwoScenes,
    ActionParameterTypeDuration,
    ActionParameterTypeUnitAttribute
}
