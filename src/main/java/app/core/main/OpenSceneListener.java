/*
 * A Runnable that opens a network and then one of its scenes in the main UI. It looks the scene up
 * by id only after the network is open and pending fragment transactions have run. It stops
 * without error if the activity is gone or closing, the scene is missing, or no main page exists.
 */
package app.core.main;

import app.core.model.Unit;
import app.model.Scene;
import app.ui.pages.MainPage;
import app.ui.pages.SceneView;
import app.util.Log2;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Scene deeplink: once its network is loaded, the network is opened and then the scene's page.
 * The network runs it from its sceneListeners.
 */
public final class OpenSceneListener implements Runnable {
    public final Unit network;
    public final int sceneId;

    public OpenSceneListener(Unit network, int sceneId) {
        this.network = network;
        this.sceneId = sceneId;
    }

    @Override
    public void run() {
        Casa casa = Casa.instance;
        // With no activity, or one that is closing, there is no UI to open pages in.
        if (casa == null || casa.isClosing()) {
            return;
        }
        UI ui = casa.mainUi;
        ui.openNetwork(network, false);
        // The main page is added by a transaction; run it so the page can host the scene page.
        casa.getSupportFragmentManager().executePendingTransactions();
        // An unknown id gives null, and then only the network stays open.
        Scene scene = network.findSceneById(sceneId);
        Log2.debug("deeplink open scene " + sceneId + " of " + network + ": " + scene);
        // A null main page skips the scene page, leaving just the network open.
        MainPage mainPage = ui.getMainPage(false);
        if (scene != null && mainPage != null) {
            SceneView.openScenePage(scene, casa, mainPage);
        }
    }
}
