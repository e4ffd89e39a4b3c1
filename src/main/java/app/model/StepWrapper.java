/*
 * Adapts a scene step to the level cell used by the controls page.
 */
package app.model;

/**
 * Lets the controls page set the level of one scene step: the level is the step's, and setting it
 * also previews it on the step's scene.
 */
public class StepWrapper extends CellBase {
    public final SceneRef sceneRef;

    public StepWrapper(SceneRef sceneRef) {
        this.sceneRef = sceneRef;
    }

    @Override
    public float getLevel() {
        return sceneRef.level;
    }

    @Override
    public void setLevel(float level) {
        sceneRef.level = level;
        // A step without a scene only stores the level; a step with a scene also sets that scene
        // to the level at once, as a preview.
        if (sceneRef.scene != null) {
            sceneRef.scene.setLevel(level);
        }
    }

    @Override
    public String name() {
        return sceneRef.name();
    }
}
