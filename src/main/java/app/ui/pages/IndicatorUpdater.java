/*
 * Carries one show or hide request for a status badge onto the UI thread. It first updates the
 * badge text and progress spinner, changing a view only when it differs. It then compares the
 * request with the indicator's ready flag, so only real visibility changes have an effect. A show
 * fades the badge in. A hide is posted as a HideIndicatorTask, so the badge stays up for at least
 * delay ms after it was last shown. A show that arrives while a hide is pending cancels the hide.
 */
package app.ui.pages;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.R;

import app.core.model.Unit;
import app.util.UiUtils;

public class IndicatorUpdater implements Runnable {

    public final int messageId;
    public final int index;
    public final boolean showProgress;
    public final boolean visible;
    public final BluetoothCloudIndicator indicator;
    public final int delay;

    @Override
    public void run() {
        // A non-positive id leaves the text and spinner alone and only visibility is handled.
        if (messageId > 0) {
            final View indicatorView = indicator.getIndicator(index);

            final TextView messageView = (TextView)indicatorView.findViewById(index == 0 ? R.id.btmessage : R.id.cloudmessage);
            // Comparing with the resolved string avoids a relayout when the same message is sent
            // again.
            if (!messageView.getText().equals(UiUtils.getString(indicator.activity, messageId))) {
                messageView.setText(messageId);
                indicatorView.requestLayout();
            }

            final ProgressBar progressView = (ProgressBar)indicatorView.findViewById(index == 0 ? R.id.btactivity : R.id.cloudactivity);
            if (progressView.getVisibility() != (showProgress ? View.VISIBLE : View.INVISIBLE)) {
                progressView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
                indicatorView.requestLayout();
            }
        }

        // Repeated requests for the current state are ignored.
        if (visible == indicator.ready[index]) {
            return;
        }
        indicator.ready[index] = visible;
        if (!visible) {
            indicator.pendingHide[index] = true;
        } else if (indicator.pendingHide[index]) {
            indicator.pendingHide[index] = false;
            return;
        }

        if (visible) {
            indicator.fade(indicator.getIndicator(index), true, false);
        } else {
            // For example, with delay 2000 a badge shown 500 ms ago hides after 1500 ms, one shown
            // 3000 ms ago hides at once, and lastShown 0 waits the full 2000.
            final long delta = (indicator.lastShown > 0) ? (System.currentTimeMillis() - indicator.lastShown) : 0;
            final Handler handler = Unit.handler;
            handler.postDelayed(new HideIndicatorTask(this), delta < delay ? (delay - delta) : 0);
        }
    }

    public IndicatorUpdater(final BluetoothCloudIndicator indicator, final int messageId, final int index, final boolean showProgress, final boolean visible, final int delay) {
        this.indicator = indicator;
        this.messageId = messageId;
        this.index = index;
        this.showProgress = showProgress;
        this.visible = visible;
        this.delay = delay;
    }
}
