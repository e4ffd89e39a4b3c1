/*
 * Handles the end of the upgrade's init data reload. On success, the step moves to refreshing
 * fixtures, every unit's fixture type is collected, and the walk starts at the first one. On
 * failure, the upgrade fails on the UI thread.
 */
package app.ui.pages;

import app.bluetooth.device.CompletionCallback;
import app.model.Unit;
import veldenia.ambi.ui.Casa;

/**
 * Init data reloaded for the upgrade: the fixtures of the network's units are refreshed one by
 * one next. A failed load fails the upgrade.
 */
public final class RefreshInitCallback implements CompletionCallback {
    public final FirmwareUpgradePage page;

    public RefreshInitCallback(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onComplete(boolean ok) {
        FirmwareUpgradePage page = this.page;
        if (!ok) {
            // The callback may run off the UI thread, so the failure is posted there through
            // RefreshFailedAction.
            Casa.instance.runOnUiThread(new RefreshFailedAction(page));
            return;
        }
        page.upgradeStep = FirmwareUpgradePage.UpgradeStep.UpgradeStepRefreshFixtures;
        for (Unit unit : page.network.getUnits()) {
            page.addFixture(unit.fixtureType);
        }
        // The index and the attempt counter are reset so that refreshNextFixture starts from the
        // first collected fixture with no earlier attempts counted.
        page.fixtureIndex = 0;
        page.refreshAttempts = 0;
        page.refreshNextFixture();
    }
}
