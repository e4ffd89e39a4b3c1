package app.ui.pages;

import android.view.View;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class BeaconLongClickListener implements View.OnLongClickListener {

    public final BeaconPage page;

    public BeaconLongClickListener(BeaconPage page) {
        this.page = page;
    }

    @Override
    public final boolean onLongClick(View v) {
        BeaconPage page = this.page;
        boolean handled = false;
        // The delete menu, which clears the scene, is offered only when a scene is set. Otherwise
        // the long press is left unhandled.
        if (page.beaconConfig.scene != null) {
            ActionMenuDialog actionMenu = ActionMenuDialog.create(Casa.instance);
            actionMenu.addItem(R.string.btn_delete, page);
            actionMenu.showMenu(page, "BeaconSetup", v);
            handled = true;
        }
        return handled;
    }
}
