/*
 * Settings page for one unit, built as a list of rows tagged with their label string id.
 * onPopupLayoutChanged picks the rows from the unit's kind and device, and onClick dispatches on
 * that id to a rename dialog or to the page for startup mode, switch buttons, device parameters or
 * unpairing. setUnit must run before the list is drawn, since it supplies both the unit and the
 * Bluetooth connector. Unpairing a unit that is not a switch first asks the unit's session for
 * admin access and hands the answer to UnpairCallback.
 */
package app.ui.pages;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.bluetooth.device.ResultCallback;
import app.device.Device;
import app.model.Role;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Settings of one unit, opened from the unit grid: its name, startup mode, button actions of a
 * switch, device information, and unpairing its device.
 */
public class UnitPage extends BaseFragment {
    /**
     * An unpair of this page's unit that waits for its authentication.
     */
    public static final class UnpairRequest {
        /**
         * The page to close once the unpair ends; UnpairStatusUpdate reads it from here.
         */
        public final UnitPage page;
        public final Device device;

        public UnpairRequest(UnitPage page, Device device) {
            this.page = page;
            this.device = device;
        }
    }

    public Unit unit;
    /**
     * Taken from the app instance in setUnit and handed to the unpair page.
     */
    public BluetoothConnector bluetoothConnector;
    public LinearLayout rows;

    public void setUnit(Unit unit) {
        this.unit = unit;
        this.bluetoothConnector = Casa.instance.bluetoothConnector;
    }

    /**
     * Unpairing needs the unit's device within reach.
     */
    public final boolean canUnpair() {
        // A missing unit or a missing device counts as out of reach.
        Device device = unit != null ? unit.getDevice() : null;
        return device != null && device.isReachable();
    }

    @Override
    public boolean updateNavigation(boolean force) {
        // The title follows the unit name, so updateNavigation(false) after a rename refreshes it.
        if (super.updateNavigation(force)) {
            ActionBarHost bar = getActionBarController();
            if (bar != null) {
                bar.resetViews(false, this);
                bar.setTitle(unit != null ? unit.name() : "");
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        rows = new LinearLayout(Casa.instance);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows);
        return scrollView;
    }

    @Override
    public void onPopupLayoutChanged() {
        // Nothing is drawn until the view exists and setUnit has run.
        if (rows == null || unit == null) {
            return;
        }
        // Rebuilt from scratch on each call, which a rename relies on to show the new name.
        rows.removeAllViews();
        addRow(R.string.change_lamp_name, unit.name());
        // The luminaire and switch checks are independent, so a unit passing both gets both rows.
        if (unit.isLuminaire()) {
            addRow(R.string.lamp_startupModeTitle, null);
        }
        if (unit.isSwitch()) {
            addRow(R.string.pushButton_config, null);
        }
        Device device = unit.getDevice();
        if (device != null) {
            // The device row uses devices_statePaired as its label whether or not the device is
            // paired; the unpair row follows only for a paired device.
            addRow(R.string.devices_statePaired, device.name());
            if (device.isPaired()) {
                addRow(R.string.unpair_title, null);
            }
        }
    }

    /**
     * A row is tagged with its label's string id, which onClick dispatches on.
     */
    public final void addRow(int labelId, String detail) {
        LinearLayout row = UiUtils.createListRow(Casa.instance, 50, 2);
        TextView text = new TextView(Casa.instance);
        // Zero width with weight 1 lets the label fill the space the detail leaves.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
        text.setText(labelId);
        row.addView(text);
        // Rows with a null detail, such as startup mode and unpair, show only the label.
        if (detail != null) {
            TextView detailView = new TextView(Casa.instance);
            detailView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            detailView.setText(detail);
            row.addView(detailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The id is boxed to an Integer, which onClick checks for before unboxing.
        row.setTag(labelId);
        row.setOnClickListener(this);
        rows.addView(row);
        UiUtils.addDivider(Casa.instance, rows);
    }

    @Override
    public void onClick(View view) {
        // The back button's tag is a string, so it is handled before the Integer check.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }
        // Unknown tags and a missing unit make the tap a no-op.
        if (!(view.getTag() instanceof Integer) || unit == null) {
            return;
        }
        int labelId = (Integer) view.getTag();
        if (labelId == R.string.change_lamp_name) {
            showRenameDialog();
        } else if (labelId == R.string.lamp_startupModeTitle) {
            BaseFragment page = BaseFragment.create(StartupStateFragment.class.getName(), parentPage, null, null);
            ((StartupStateFragment) page).photo = unit;
            // The unit is handed to the startup page before it is shown.
            UI.showPage(page, "StartupStatePage", true, true);
        } else if (labelId == R.string.pushButton_config) {
            BaseFragment page = BaseFragment.create(SwitchDetailPage.class.getName(), parentPage, null, null);
            ((SwitchDetailPage) page).unit = unit;
            UI.showPage(page, "SwitchDetailPage", true, true);
        } else if (labelId == R.string.devices_statePaired) {
            // The parameter page is shown first and gets its device right after.
            BaseFragment page = BaseFragment.create(ParameterListFragment.class.getName(), parentPage, null, null);
            UI.showPage(page, "ParameterListPage", true, true);
            ((ParameterListFragment) page).setDevice(unit.getDevice());
        } else if (labelId == R.string.unpair_title && unit.isSwitch()) {
            // A switch is unpaired on its own page, where the user presses it.
            BaseFragment page = BaseFragment.create(UnpairFragment.class.getName(), parentPage, null, null);
            UnpairFragment unpairPage = (UnpairFragment) page;
            // The unit's device goes into the page's network field, and the page gets this page's
            // connector for the unpair itself.
            unpairPage.network = unit.getDevice();
            unpairPage.connector = bluetoothConnector;
            UI.showPage(page, "UnpairPage", true, true);
        } else if (labelId == R.string.unpair_title) {
            // Unpairing needs the admin role; UnpairCallback then checks reach and the network's
            // unpair option before asking.
            final UnpairCallback unpair = new UnpairCallback(this);
            // Granted or not, the answer goes to UnpairCallback, which decides whether the unpair
            // goes ahead.
            unit.session.requestAccess(Role.RoleAdmin, new ResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    unpair.onComplete(granted);
                }
            });
        }
    }

    public final void showRenameDialog() {
        // The dialog reuses the scene name layout and its scene_name field for the unit's name.
        View content = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        final EditText input = (EditText) content.findViewById(R.id.scene_name);
        UiUtils.styleEditText(Casa.instance, input);
        // Prefilled with the current name so the user edits it rather than retyping it.
        input.setText(unit.name());
        androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, R.string.change_lamp_name, null, R.string.btn_ok,
                (dialog, which) -> {
                    // The name is trimmed; only text that passes hasText is saved, otherwise OK
                    // just closes the dialog with the name unchanged.
                    String name = input.getText().toString().trim();
                    if (UiUtils.hasText(name)) {
                        unit.setName(name);
                        // Both the list and the title are redrawn, so the new name shows in the
                        // row and in the action bar.
                        onPopupLayoutChanged();
                        updateNavigation(false);
                    }
                }, R.string.btn_cancel, null);
        builder.setView(content);
        UiUtils.showDialog(Casa.instance, "UnitName", builder, true);
    }
}
