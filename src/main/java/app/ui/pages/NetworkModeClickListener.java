/*
 * The tag must be a NetworkMode. dirty is set only on a real change, so picking the current mode
 * does not mark the network page as changed. The list closes before refreshActions, so the network
 * page updates its actions after the mode page is gone.
 */
package app.ui.pages;

import android.view.View;

import app.model.NetworkMode;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * A radio mode row: the network page takes that mode and the list closes.
 */
public final class NetworkModeClickListener implements View.OnClickListener {
    public final NetworkModePage page;

    public NetworkModeClickListener(NetworkModePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        NetworkMode mode = (NetworkMode) view.getTag();
        NetworkPage settings = page.settings;
        if (mode != settings.networkMode) {
            settings.networkMode = mode;
            settings.dirty = true;
        }
        UiUtils.closePage(Casa.instance, page.parentPage, page);
        settings.refreshActions();
    }
}
