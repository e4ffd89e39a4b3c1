/*
 * Two ways of joining curve points: straight segments or steps.
 */
package app.model;

/**
 * How a control point curve is drawn between points.
 */
public enum GraphType {
    GraphTypePolyline,
    GraphTypeSteps
}
