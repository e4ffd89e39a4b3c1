/*
 * Runs on the NetworkListPage after a network delete finishes, and shows a short failure toast
 * when the result is not ResultOk.
 */
package app.ui.pages;

import android.view.View;
import android.widget.Toast;

import app.cloud.ResultCode;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/** Runnable for inner class */
public final class NetworkDeleteTask implements Runnable {
    public final NetworkListPage r;
    public final ResultCode rc;
    public final View view;

    public NetworkDeleteTask(NetworkListPage r, ResultCode rc, View view) {
        this.r = r;
        this.rc = rc;
        this.view = view;
    }

    @Override
    public final void run() {
        if (rc != ResultCode.ResultOk) {
            Toast.makeText(Casa.instance, R.string.msg_failedToDeleteNetwork, Toast.LENGTH_SHORT).show();
        }
        // This runs on success and failure alike, so the page always settles the view it passed
        // in.
        r.onNetworkDeleted(view);
    }
}
