/*
 * Scene subclass whose constructor marks it conditional, so code that checks the scene type treats
 * it that way.
 */
package app.core.model;

import app.model.Scene;
import app.model.SceneType;
import veldenia.ambi.model.Domain;

/**
 * A scene that runs only when its conditions hold (stored type 2).
 */
public class ExtendedScene extends Scene {
    public ExtendedScene(Unit network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeConditional;
    }
}
