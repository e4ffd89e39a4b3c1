/*
 * Result callback of a manager-access check for a lamp. It keeps the network and the lamp's id
 * rather than the unit, and looks the unit up again only when access is granted.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;
import veldenia.ambi.pages.UI;

/**
 * Answer to the manager access a lamp's page needs: the unit page opens for the lamp, if it is
 * still in its network.
 */
public final class RoleRequestCallback implements ResultCallback {
    public final UnitView view;
    public final app.core.model.Unit network;
    /**
     * The lamp's id, captured when the check was asked for.
     */
    public final int unitId;
    public final UnitGridPage gridPage;
    public final BaseFragment parentPage;

    public RoleRequestCallback(UnitView view, app.core.model.Unit network, int unitId, UnitGridPage gridPage, BaseFragment parentPage) {
        this.view = view;
        this.network = network;
        this.unitId = unitId;
        this.gridPage = gridPage;
        this.parentPage = parentPage;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        // The lamp is looked up by id because it may have been removed while the check ran; a null
        // result opens nothing.
        Unit unit = network.findUnitById(unitId);
        if (unit == null) {
            return;
        }
        // The page is created under parentPage and shown, and only then given the unit.
        BaseFragment page = BaseFragment.create(UnitPage.class.getName(), parentPage, null, null);
        UI.showPage(page, "UnitPage", true, true);
        ((UnitPage) page).setUnit(unit);
    }
}
