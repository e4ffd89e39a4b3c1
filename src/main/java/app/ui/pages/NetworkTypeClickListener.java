/*
 * Handles a tap on a network type row. The tag of the tapped view gives the chosen type, which is
 * written to the network page only when it differs, and then that page is marked dirty. The list
 * page then closes.
 */
package app.ui.pages;

import android.view.View;

import app.model.NetworkType;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * A network type row: the network page takes that type and the list closes.
 */
public final class NetworkTypeClickListener implements View.OnClickListener {
    public final NetworkTypePage page;

    public NetworkTypeClickListener(NetworkTypePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        NetworkType type = (NetworkType) view.getTag();
        NetworkPage settings = page.selectedType;
        if (type != settings.networkType) {
            settings.networkType = type;
            settings.dirty = true;
        }
        UiUtils.closePage(Casa.instance, page.parentPage, page);
        // This runs after the list has closed, so the network page's actions reflect the type that
        // may have just changed.
        settings.refreshActions();
    }
}
