/*
 * Shows a sync overlay with reference counting: each show raises feedbackCount and each hide
 * lowers it. The view is shown only when the count reaches 1 and hidden only when it reaches 0.
 * hidePending marks a scheduled hide, and a show arriving before that hide runs cancels it.
 * Delayed hides go through Unit.handler; the view change and the one-shot hideCallback then run on
 * the UI thread. showSyncFeedback turns network sync states into a message or a delayed hide.
 */
package app.ui.pages;

import androidx.fragment.app.Fragment;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.device.ResultCallback;
import app.core.model.Unit;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class SyncFeedback extends FeedbackPresenter {
    @SuppressLint("StaticFieldLeak")
    public static SyncFeedback instance;
    public int feedbackCount;
    public boolean hidePending;
    public ResultCallback hideCallback;
    public View view;

    public SyncFeedback(Casa activityView) {
        super(activityView);
        View syncFb = activityView.getLayoutInflater().inflate(R.layout.syncfeedback, null);
        ((TextView) syncFb.findViewById(R.id.sync_label)).setText("");
        // The view starts fully transparent; the 400 ms fade from 0 to 1 is kept as the view's tag
        // rather than in a field.
        syncFb.setAlpha(0);
        ObjectAnimator o = ObjectAnimator.ofObject(syncFb, "alpha", new FloatEvaluator(),
                new Object[]{0.0F, 1.0F});
        o.setDuration(400);
        syncFb.setTag(o);
        view = syncFb;
    }

    public void forceHide(int offdelay) {
        if (view == null) {
            return;
        }
        // Nothing to hide when no show is outstanding.
        if (feedbackCount <= 0) {
            return;
        }
        // Collapses all outstanding shows so the single hide below brings the count to zero, e.g.
        // 3 becomes 1, then 0.
        feedbackCount = 1;
        hideFeedback(offdelay, null);
    }

    public void hideFeedback(int offdelay, ResultCallback resultCallback) {
        Log2.debug(this + " hideFeedback view=" + view + " offdelay=" + offdelay + " m_feedbackCount=" + feedbackCount);
        // Replaces any earlier callback that has not fired yet, so only the latest one is called.
        this.hideCallback = resultCallback;
        showFeedback(view, false, offdelay);
    }

    public void showFeedback(final View view, final boolean on, int offDelay) {
        Log2.debug(this + " doShowFeedback view=" + view + " on=" + on + " offdelay=" + offDelay + " count=" + this.feedbackCount + " foff=" + this.hidePending);
        // A hide while the count is already 0 is dropped, and its callback never fires.
        if (on || this.feedbackCount > 0) {
            // First run hops to the UI thread, the second run applies the change there.
            Runnable task = new Runnable() {
                boolean onUiThread;

                @Override
                public void run() {
                    if (!this.onUiThread) {
                        this.onUiThread = true;
                        Log2.debug(this + " to ui thread");
                        SyncFeedback.this.activity.runOnUiThread(this);
                        return;
                    }
                    Log2.debug(this + " on ui thread foff=" + SyncFeedback.this.hidePending + " on=" + on);
                    if (!on) {
                        // A show that arrived after this hide was scheduled cleared hidePending,
                        // so this hide does nothing.
                        if (!SyncFeedback.this.hidePending) {
                            return;
                        }
                        SyncFeedback.this.hidePending = false;
                        if (SyncFeedback.this.hideCallback != null) {
                            // The callback fires at most once and is then cleared.
                            SyncFeedback.this.hideCallback.onResult(true);
                            SyncFeedback.this.hideCallback = null;
                        }
                    }
                    SyncFeedback.this.showView(view, on, true);
                }
            };
            // Example: two shows give 2; the first hide gives 1 and returns early; the second
            // gives 0 and schedules the hide. Clamping keeps extra hides from going below 0.
            this.feedbackCount += on ? 1 : -1;
            if (this.feedbackCount < 0) {
                this.feedbackCount = 0;
            }
            if (this.feedbackCount != (on ? 1 : 0)) {
                return;
            }
            if (!on) {
                this.hidePending = true;
            } else if (this.hidePending) {
                this.hidePending = false;
                return;
            }
            // Delayed hides go through Unit.handler. Shows and immediate hides go
            // straight to the UI thread.
            if (!on && offDelay != 0) {
                // Here the task's first run happens on the handler, then it reposts itself to the
                // UI thread.
                Unit.handler.postDelayed(task, (long) offDelay);
            } else {
                this.activity.runOnUiThread(task);
            }
        }
    }

    public void showMessage(CharSequence charSequence) {
        this.activity.runOnUiThread(new SyncLabelUpdater(this, charSequence));
    }

    public void showSyncFeedback(Unit network2, boolean updating) {
        Fragment fragment = this.activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Does nothing while a NetworkListPage is the content fragment and its isVisible() returns true.
        if (!(fragment instanceof NetworkListPage) || !fragment.isVisible()) {
            Log2.debug(this + " syncFeedback " + updating + " network=" + network2.name);
            if (updating) {
                Casa mainUi = this.activity;
                Object[] objArr = new Object[1];
                // A null network name is shown as empty text.
                objArr[0] = network2.name != null ? network2.name : "";
                showMessage(UiUtils.formatString(mainUi, R.string.sync_updating, objArr));
                return;
            }
            // A finished sync hides the overlay after 2000 ms.
            hideFeedback(2000, null);
        }
    }
}
