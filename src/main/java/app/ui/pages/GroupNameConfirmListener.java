/*
 * Serves two dialogs, chosen by the constructor, which sets exactly one of gridPage and
 * pairingPage; onClick tests gridPage first. In both cases the name is trimmed and the keyboard
 * hidden before any branch runs. The grid branch builds the group from the page's selection and
 * returns to normal mode. The pairing branch appends a new group cell to the network root and
 * makes it the wizard's selection.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.model.Cell;
import app.model.CellType;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * OK in a new-group name dialog. In the unit grid the picked lamps become the group; in the
 * pairing wizard an empty group is added to the network and chosen for the lamp being paired.
 */
public final class GroupNameConfirmListener implements DialogInterface.OnClickListener {
    public final UnitGridPage gridPage;
    public final PairingPage pairingPage;
    public final EditText input;

    public GroupNameConfirmListener(UnitGridPage gridPage, EditText input) {
        this.gridPage = gridPage;
        this.pairingPage = null;
        this.input = input;
    }

    public GroupNameConfirmListener(PairingPage pairingPage, EditText input) {
        this.gridPage = null;
        this.pairingPage = pairingPage;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String name = input.getText().toString().trim();
        UiUtils.hideKeyboard(input, Casa.instance, null);
        if (gridPage != null) {
            gridPage.createGroupFromSelection(name);
            gridPage.restoreViewMode(UnitViewMode.UnitViewModeNormal);
            gridPage.updateBar();
            return;
        }
        // With no network in the pairing wizard there is nowhere to add a group, so the dialog
        // closes without effect.
        if (pairingPage.network == null) {
            return;
        }
        Cell group = new Cell(pairingPage.network, CellType.CellTypeGroup);
        // When the trimmed name has no text, for example an input of only spaces, the default
        // new-group string is used.
        group.setName(UiUtils.hasText(name) ? name : UiUtils.getString(Casa.instance, R.string.lamps_newGroup));
        Cell root = pairingPage.network.cellRoot;
        // The position equals the current child count, so with 3 children the group gets position
        // 3 and sits after them; it is set before addChild.
        group.setPosition(root.getChildCount(), false);
        root.addChild(group, true);
        // The group is listed and selected before refreshGroups, so the redraw shows it as the
        // chosen group.
        pairingPage.groups.add(group);
        pairingPage.selectedGroup = group;
        pairingPage.refreshGroups(pairingPage.getView(), false);
    }
}
