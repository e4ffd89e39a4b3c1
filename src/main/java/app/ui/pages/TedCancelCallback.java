/*
 * Dialog button handler that always reports false to the callback it was given; dialog and which
 * are ignored.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * Cancel of the TED firmware warning: the update is not started.
 */
public final class TedCancelCallback implements DialogInterface.OnClickListener {
    public final ResultCallback callback;

    public TedCancelCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.onResult(false);
    }
}
