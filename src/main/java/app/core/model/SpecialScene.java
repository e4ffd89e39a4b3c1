/*
 * Scene subclass whose constructor sets its type to animation, so it is stored and handled as an
 * animated scene.
 */
package app.core.model;

import app.model.Scene;
import app.model.SceneType;
import veldenia.ambi.model.Domain;

/**
 * A scene that runs its steps as an animation (stored type 1).
 */
public class SpecialScene extends Scene {
    public SpecialScene(Unit network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeAnimation;
    }
}
