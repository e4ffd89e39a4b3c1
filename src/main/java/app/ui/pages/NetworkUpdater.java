/*
 * Coordinates updating one network unit from the UI. start() asks the unit for manager access and
 * passes the granted flag to the completion, which records it and calls back every listener,
 * whether it was added before or after the answer. onSuccess and onFailure log, then schedule a
 * success or failure task on the Casa activity 400 ms later. showDialog keeps at most one dialog
 * in the dialog field by dismissing the previous one first, and log lines use toString as a prefix
 * naming the unit.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;
import app.bluetooth.device.ResultCallback;
import app.cloud.FeedbackCallback;
import app.model.Role;
import app.model.CloudUpdateListener;
import app.model.KeyStore;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkUpdater {
    public final Unit host;
    public final ResultCallback callback;
    public final KeyStore keyStore;
    public final CloudUpdateListener cloudUpdateListener;
    public boolean updating;
    public UiUtils.ConfirmDialog dialog;
    public final Completion completion = new Completion();

    /**
     * Result of the access step that start() begins. A listener added after the result is in is
     * told at once.
     */
    public static final class Completion {
        public final List<FeedbackCallback> listeners = new ArrayList<>();
        /**
         * Stays null until complete() runs; a non-null value tells addListener to answer at once
         * instead of queueing.
         */
        public Boolean result;

        public synchronized void addListener(FeedbackCallback listener) {
            if (result != null) {
                listener.onFeedback(result);
            } else {
                listeners.add(listener);
            }
        }

        public void complete(boolean success) {
            List<FeedbackCallback> pending;
            synchronized (this) {
                result = success;
                // The queue is copied and emptied under the lock, and listeners run after the lock
                // is released. A later complete() call only updates result, because by then the
                // queue is empty and new listeners were answered directly.
                pending = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (FeedbackCallback listener : pending) {
                listener.onFeedback(success);
            }
        }
    }

    public final Casa getCasa() {
        return this.host.domain.casa;
    }

    public final void showDialog(int textRes, int positiveRes, int negativeRes, boolean withProgress, DialogInterface.OnClickListener listener) {
        UiUtils.dismissDialog(this.dialog);
        UiUtils.alertShowing = false;
        // The listener goes to the positive button when there is one. The negative button gets it
        // only when positiveRes is -1; with both buttons set, the negative button has no listener.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(getCasa(), -1, null, textRes, null, positiveRes, positiveRes == -1?null:listener, negativeRes, negativeRes != -1 && positiveRes == -1?listener:null);
        if(withProgress) {
            builder.setView(getCasa().getLayoutInflater().inflate(R.layout.dialog_activity, null));
        }

        this.dialog = UiUtils.showDialog(getCasa(), "NetworkUpdater", builder, false);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NetworkUpdater(");
        builder.append(this.host.name);
        // The trailing ": " lets log calls append text, giving for example
        // "NetworkUpdater(Kitchen): start".
        builder.append("): ");
        return builder.toString();
    }

    public void onFailure() {
        Log2.debug(this + " failed");
        UiUtils.runDelayed(this.getCasa(), new UpdateFailedTask(this), 400);
    }

    /**
     * The update starts with the manager access to the network (a password prompt when it is
     * missing); completion reports whether it was granted.
     */
    public NetworkUpdater start() {
        Log2.debug(this + " start");
        this.host.requestAccess(Role.RoleManager, new ResultCallback() {
            @Override
            public void onResult(boolean granted) {
                completion.complete(granted);
            }
        });
        // Returning this lets a caller chain completion.addListener onto the new updater.
        return this;
    }

    public final void onSuccess() {
        Log2.debug(this + " success");
        UiUtils.runDelayed(this.getCasa(), new UpdateSuccessTask(this), 400);
    }

    public NetworkUpdater(Unit host, ResultCallback callback, KeyStore keyStore, CloudUpdateListener cloudUpdateListener) {
        this.host = host;
        this.callback = callback;
        this.keyStore = keyStore;
        this.cloudUpdateListener = cloudUpdateListener;
    }

}
