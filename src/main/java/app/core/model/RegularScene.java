package app.core.model;

import app.model.Scene;
import app.model.SceneType;
import veldenia.ambi.model.Domain;

/**
 * A plain scene (stored type 0).
 */
public class RegularScene extends Scene {
    public RegularScene(Unit network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeRegular;
    }
}
