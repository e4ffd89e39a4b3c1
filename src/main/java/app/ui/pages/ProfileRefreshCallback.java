/*
 * Handles a feedback signal for a FirmwareUpgradePage. A true signal shows the page's
 * refreshing-profiles state, starts a once-per-second RefreshTimerTask and then calls
 * startRefresh; a false signal does nothing.
 */
package app.ui.pages;

import app.cloud.FeedbackCallback;
import app.util.Log2;
import veldenia.ambi.R;

import java.util.Timer;

public final class ProfileRefreshCallback implements FeedbackCallback {
    public final FirmwareUpgradePage page;

    @Override
    public final void onFeedback(boolean started) {
        final FirmwareUpgradePage page = this.page;
        if (started) {
            Log2.debug("" + page +"start");
            page.upgradeView.setAlpha(1.0f);
            page.updateButton.setAlpha(0.0f);
            page.statusText.setText(R.string.network_upgrade_refreshingProfiles );
            page.statusText.setAlpha(1.0f);

            // A timer is started only when the page has none, so repeated signals do not stack
            // timers.
            if( page.timer == null )
            {
                page.timer = new Timer();

                RefreshTimerTask task = new RefreshTimerTask( page);
                page.timerTask = task;
                page.timer.schedule( task, 0, 1000);
            }

            page.startRefresh();
        }
    }

    public ProfileRefreshCallback(FirmwareUpgradePage fragment) {
        this.page = fragment;
    }
}
