/*
 * Handles a dialog button press by opening the nearby-devices view for the scanner page, anchored
 * to its devices label when that page has a view and to nothing otherwise.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.view.View;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;

public final class DevicesLabelClickListener implements DialogInterface.OnClickListener {
    public final UI ui;


    public DevicesLabelClickListener(UI ui) {
        this.ui = ui;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UI ui = this.ui;

        View root = ui.scannerPage.getView();
        ui.openNearbyDevices(root != null ? root.findViewById(R.id.devices_label) : null, ui.scannerPage);
    }
}
