/*
 * Three kinds of parameter value: a number, a group id or a scene id. VALUES turns the stored
 * ordinal back into a constant.
 */
package app.model;

/**
 * What a fixture parameter's value is: a plain number, or the id of a group or a scene (ids are
 * rewritten when groups or scenes change). Stored by ordinal ("valueType").
 */
public enum ParameterValueType {
    ParameterValueTypeInteger,
    ParameterValueTypeGroup,
    ParameterValueTypeScene;

    public static final ParameterValueType[] VALUES = values();
}
