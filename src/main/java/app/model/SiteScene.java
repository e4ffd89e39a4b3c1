/*
 * A scene with no network of its own that stands for a site scene id. Level changes go to
 * setLevelForSite, and applying it resends everything.
 */
package app.model;

import veldenia.ambi.model.Domain;

/**
 * A scene of a whole site: it stands for the scenes with its site scene id in the site's
 * networks (Scene.getSiteScenes) and acts on all of them.
 */
public class SiteScene extends Scene {
    public final Site site;

    public SiteScene(Site site, int siteSceneId, Domain domain) {
        super(null, domain);
        this.site = site;
        this.siteSceneId = siteSceneId;
    }

    @Override
    public Site getSite() {
        return site;
    }

    @Override
    public void setLevel(float level) {
        setLevelForSite(level);
    }

    @Override
    public float getAverageLevel() {
        // Reports full level when any scene is enabled, and zero otherwise.
        return anyEnabled() ? 1 : 0;
    }

    @Override
    public void applyToNetwork() {
        resendAll();
    }
}
