/*
 * A site scene whose type is set to conditional after the SiteScene constructor runs.
 */
package app.model;

import veldenia.ambi.model.Domain;

/**
 * The site-wide counterpart of conditional scenes (Site.createControl).
 */
public class SitePhotoControl extends SiteScene {
    public SitePhotoControl(Site site, int siteSceneId, Domain domain) {
        super(site, siteSceneId, domain);
        type = SceneType.SceneTypeConditional;
    }
}
