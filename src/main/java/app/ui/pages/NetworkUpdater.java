package app.ui.pages;

import android.content.DialogInterface;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;
import app.core.comm.device.ResultCallback;
import app.model.CloudUpdateListener;
import app.model.KeyStore;
import app.model.Network2;
import app.util.Log2;
import app.util.UiUtils;

public class NetworkUpdater {
    public final Network2 host;
    public final ResultCallback callback;
    public final KeyStore keyStore;
    public final CloudUpdateListener cloudUpdateListener;
    public boolean updating;
    public UiUtils.ConfirmDialog dialog;

    public final Casa getCasa() {
        return this.host.domain.activity;
    }

    public final void showDialog(int textRes, int positiveRes, int negativeRes, boolean withProgress, DialogInterface.OnClickListener listener) {
        // Dismiss any earlier dialog first, so this updater only ever holds one open dialog.
        UiUtils.dismissDialog(this.dialog);
        UiUtils.dialogAnswered = false;
        // At most one button carries the listener. The positive button gets it unless positiveRes
        // is -1; the negative button gets it only when there is no positive button.
        f.b.c.g_2.a builder = UiUtils.createDialogBuilder(getCasa(), -1, null, textRes, null, positiveRes, positiveRes == -1?null:listener, negativeRes, negativeRes != -1 && positiveRes == -1?listener:null);
        if(withProgress) {
            builder.d(getCasa().getLayoutInflater().inflate(R.layout.dialog_activity, null));
        }

        this.dialog = UiUtils.showDialog(getCasa(), "NetworkUpdater", builder, false);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NetworkUpdater(");
        builder.append(this.host.name);
        builder.append("): ");
        return builder.toString();
    }

    public void onFailure() {
        Log2.debug(this + " failed");
        // The failure and success tasks both run on the activity after a 400 ms delay.
        UiUtils.runDelayed(this.getCasa(), new UpdateFailedTask(this), 400);
    }

    public final void onSuccess() {
        Log2.debug(this + " success");
        UiUtils.runDelayed(this.getCasa(), new UpdateSuccessTask(this), 400);
    }

    public NetworkUpdater(Network2 host, ResultCallback callback, KeyStore keyStore, CloudUpdateListener cloudUpdateListener) {
        this.host = host;
        this.callback = callback;
        this.keyStore = keyStore;
        this.cloudUpdateListener = cloudUpdateListener;
    }

}
