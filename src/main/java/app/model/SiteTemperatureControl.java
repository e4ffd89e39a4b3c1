/*
 * A site scene whose type is set to animation after the SiteScene constructor runs.
 */
package app.model;

import veldenia.ambi.model.Domain;

/**
 * The site-wide counterpart of animation scenes (Site.createControl).
 */
public class SiteTemperatureControl extends SiteScene {
    public SiteTemperatureControl(Site site, int siteSceneId, Domain domain) {
        super(site, siteSceneId, domain);
        type = SceneType.SceneTypeAnimation;
    }
}
