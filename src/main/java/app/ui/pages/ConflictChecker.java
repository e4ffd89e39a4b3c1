/*
 * Polls a unit's gateway configuration state for a network conflict and offers to resolve it.
 * run() is the repeated check: once the state reports no conflict, it reports success to
 * conflictHandler and tears down the dialog, timer and task through cancelTimers().
 * showConflictAlert() opens a yes/no dialog only when the monitor says the conflict can be
 * resolved, and it hands this checker to both button listeners.
 */
package app.ui.pages;

import androidx.fragment.app.DialogFragment;

import app.bluetooth.device.ConflictMonitor;
import app.bluetooth.device.ResultCallback;
import app.model.ConflictState;
import app.core.model.Unit;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Timer;
import java.util.TimerTask;

public class ConflictChecker implements Runnable {

    public ResultCallback conflictHandler;
    public Unit network;
    public DialogFragment alertDialog;
    public Timer timer;
    public TimerTask timerTask;
    public boolean active;

    public Casa getCasa() {
        return this.network.domain.casa;
    }

    /**
     * Each resource is null-checked and then nulled, so repeated calls do nothing further;
     * dropping conflictHandler also means no result is delivered after this.
     */
    public final void cancelTimers() {
        UiUtils.dismissDialog(this.alertDialog);
        this.alertDialog = null;
        TimerTask timerTask = this.timerTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.timerTask = null;
        }
        Timer timer = this.timer;
        if (timer != null) {
            timer.purge();
            this.timer.cancel();
            this.timer = null;
        }
        this.active = false;
        this.conflictHandler = null;
    }

    public ConflictMonitor getConflictState() {
        Unit network2 = this.network;
        if (network2 == null) {
            return null;
        }
        return network2.gatewayLink.getConfigState();
    }

    public void showConflictAlert() {
        ConflictMonitor conflictState = getConflictState();
        boolean canResolve = conflictState != null && conflictState.canResolve();
        if (canResolve) {
            this.alertDialog = UiUtils.showDialog(getCasa(), "ConflictAlertTwo", R.string.network_conflictTitle, R.string.network_conflictMessageResolve, R.string.btn_yes, new ConflictYesListener(this), R.string.btn_no, new ConflictNoListener(this));
        }
    }

    @Override
    public void run() {
        ConflictMonitor conflictState = getConflictState();
        boolean resolved = conflictState != null && conflictState.state == ConflictState.ConflictStateNo;
        if (resolved) {
            // The handler is read before cancelTimers() runs, because that call nulls
            // conflictHandler.
            ResultCallback handler = this.conflictHandler;
            if (handler != null) {
                handler.onResult(true);
            }
            cancelTimers();
        }
        // active is cleared after every run, whether or not the conflict has ended.
        this.active = false;
    }
}
