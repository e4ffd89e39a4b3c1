/*
 * FadeCommand subclass whose constructor sets its scene type to regular, so it is stored and sent
 * as a plain scene.
 */
package app.core.model;

import app.model.FadeCommand;
import app.model.SceneType;
import veldenia.ambi.model.Domain;

/**
 * A plain scene (stored type 0). Gateways run it as one fade command.
 */
public class RegularScene extends FadeCommand {
    public RegularScene(Unit network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeRegular;
    }
}
