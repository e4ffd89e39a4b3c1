/*
 * Advances the FirmwareUpgradePage's fixture index on success and always asks the page to refresh
 * the next fixture.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * One fixture reloaded for the upgrade: the next one follows. A failed load tries the same fixture
 * again, and refreshNextFixture gives up after a few attempts.
 */
public final class FixtureRefreshCallback implements ResultCallback {
    public final FirmwareUpgradePage page;

    public FixtureRefreshCallback(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode result, Object fixture) {
        if (result == ResultCode.ResultOk) {
            // Success moves to the next index and resets attempts to 0. On failure neither
            // changes, so refreshNextFixture sees the same index again.
            this.page.fixtureIndex++;
            this.page.refreshAttempts = 0;
        }
        this.page.refreshNextFixture();
    }
}
