/*
 * Dialog listener that clears the list page's selection and then removes the given network row.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.view.View;

/**
 * "Yes" in the forget-network alert: the network is removed from this device only.
 */
public final class ForgetNetworkClickListener implements DialogInterface.OnClickListener {
    public final NetworkListPage page;
    public final View view;

    public ForgetNetworkClickListener(NetworkListPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The selection is cleared before the row is removed, and the pressed button's index is
        // not read.
        page.clearSelection();
        page.removeNetworkItem(view);
    }
}
