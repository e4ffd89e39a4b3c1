/*
 * Wipes the app's data when the reset is confirmed. It deactivates each network unit, then clears
 * networks, fixtures, ignored units and keys, each under its collection's lock. It also deletes
 * the data directory, clears the user and the details cache, saves, and starts over.
 */
package app.ui.pages;

import android.content.DialogInterface;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.core.model.Unit;
import app.model.UnitDetails;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class ResetAppListener implements DialogInterface.OnClickListener {
    public final SettingsPage page;

    public ResetAppListener(SettingsPage settingsPage) {
        this.page = settingsPage;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Log2.debug(this.page + "resetApp");
        Domain domain = Casa.instance.domain;
        // Units are deactivated while the networks list still holds them, before it is cleared.
        Iterator it = ((ArrayList) domain.getNetworks()).iterator();
        while (it.hasNext()) {
            ((Unit) it.next()).deactivate();
        }
        synchronized (domain.networks) {
            domain.networks.clear();
            UiUtils.deleteRecursively(domain.getDataDir());
            // Place ids start again from 1 after the reset.
            domain.nextPlaceId = 1;
        }
        synchronized (domain.fixtures) {
            domain.fixtures.clear();
        }
        synchronized (domain.ignoredUnits) {
            domain.ignoredUnits.clear();
        }
        synchronized (domain.keys) {
            domain.keys.clear();
        }
        domain.user = null;
        UnitDetails.getCache().clear();
        // Saving before startOver means the emptied domain is what is stored when the app starts
        // over.
        domain.save();
        domain.casa.startOver();
    }
}
