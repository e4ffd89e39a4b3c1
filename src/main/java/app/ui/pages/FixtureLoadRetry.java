/*
 * Polls a fixture's status by posting itself again.
 */
package app.ui.pages;

import app.model.Fixture;
import app.model.FixtureStatus;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * Adds the template unit once its fixture has loaded, checking again every 2000 ms while it is
 * still loading. A fixture that was not found adds nothing.
 */
public final class FixtureLoadRetry implements Runnable {
    public final UnitGridPage page;
    public final Fixture fixture;

    public FixtureLoadRetry(UnitGridPage page, Fixture fixture) {
        this.page = page;
        this.fixture = fixture;
    }

    @Override
    public final void run() {
        // Loaded adds the unit, Loading posts this same runnable again after 2000 ms, and any
        // other status ends the chain.
        if (this.fixture.status == FixtureStatus.FixtureStatusLoaded) {
            this.page.addUnitFromTemplate(this.fixture);
        } else if (this.fixture.status == FixtureStatus.FixtureStatusLoading) {
            // Repeats for as long as the status stays Loading, so 6 seconds of loading means three
            // more runs.
            UiUtils.runDelayed(Casa.instance, this, 2000);
        }
    }
}
