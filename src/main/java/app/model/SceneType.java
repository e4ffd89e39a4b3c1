/*
 * Kinds of scene; the ordinal is stored, so the order of the constants must stay fixed.
 */
package app.model;

/**
 * Stored by ordinal (Scene toJson/readJson).
 */
public enum SceneType {
    SceneTypeRegular,
    SceneTypeAnimation,
    SceneTypeConditional;

    public static final SceneType[] VALUES = values();
    public static final SceneType[] ALL = VALUES;
}
