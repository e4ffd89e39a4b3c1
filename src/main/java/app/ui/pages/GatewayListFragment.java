/*
 * Shows a gateway's status and the gateway-type units it reports as device cells, and handles taps
 * and long presses on them. setGateway moves event registration to the new gateway and reloads the
 * unit list. refreshDevices rebuilds the views when the view exists, when the popup layout
 * changes, or when onUnitChanged reports a listed unit. Delete and unpair take two steps:
 * onLongClick stores the cell in pending and opens a menu, and onClick consumes pending when the
 * menu item arrives. Each action first asks the gateway for a role through requestAccess.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.Device;
import app.model.FixtureType;
import app.model.Role;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;

public class GatewayListFragment extends BaseFragment implements View.OnLongClickListener {
    /**
     * Units of gateway type from the current gateway; reloaded only by setGateway.
     */
    public final Collection<Unit> devices = new ArrayList<>();
    /**
     * Cell chosen by the last long press; cleared when its menu item is handled or by
     * clearSelection.
     */
    public DeviceCell pending;
    public app.core.model.Unit gateway;

    /**
     * Unregisters from the previous gateway before registering with the new one; without a view,
     * drawing waits for onPopupLayoutChanged.
     */
    public void setGateway(app.core.model.Unit gateway) {
        if (this.gateway != null) {
            this.gateway.removeListener(this);
        }

        this.gateway = gateway;

        if (this.gateway != null && this.gateway.eventDispatcher != null) {
            this.gateway.eventDispatcher.register(this, null, -1);
        }

        devices.clear();
        devices.addAll(this.gateway.getUnitsByType(FixtureType.FixtureTypeGateway));

        if (getView() != null) {
            refreshDevices();
        }
    }

    public final void refreshDevices() {
        final View view = getView();
        if (view == null) {
            return;
        }

        TextView gatewayDetail = view.findViewById(veldenia.ambi.R.id.more_gateway_detail);
        if (gatewayDetail != null) {
            final Casa casa = Casa.instance;
            gatewayDetail.setText(GatewayPage.gatewayStatusText(casa, this.gateway));

            // Dim the gateway entry while it has no id
            if (this.gateway.id == null) {
                View gatewayView = view.findViewById(veldenia.ambi.R.id.more_gateway);
                gatewayView.setAlpha(0.5F);
            }
        }

        view.findViewById(veldenia.ambi.R.id.controls_holder).setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);

        ViewGroup group = view.findViewById(veldenia.ambi.R.id.gateway_devices);
        // A spacer goes only into an empty group, so repeated refreshes add it once.
        if (group.getChildCount() == 0) {
            group.addView(UiUtils.createSpacer(Casa.instance));
        }

        Casa casa = Casa.instance;
        ArrayList<Device> deviceList = new ArrayList<>();
        Collection<Unit> units = this.devices;
        if (units != null) {
            // Units without a device are left out of the displayed list.
            for (Unit unit : units) {
                Device device = unit.getDevice();
                if (device != null) {
                    deviceList.add(device);
                }
            }
        }

        // The toolbar is rebuilt only when updateDeviceViews reports true.
        if (DeviceFoundFragment.updateDeviceViews(casa, view, deviceList, group, this, this)) {
            setupToolbar();
        }
    }

    public final void setupToolbar() {
        final ActionBarHost actionbar = getActionBarController();
        if (actionbar == null) {
            return;
        }

        actionbar.resetViews(false, this);
        actionbar.setTitle(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.more_gateways));
        // The left button's tag is the "back" literal that onClick checks.
        actionbar.setLeftText(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_back), this, Boolean.TRUE);
    }

    @Override
    public void onPopupLayoutChanged() {
        final View view = getView();
        if (view == null) {
            return;
        }

        final Casa casa = Casa.instance;
        view.setBackgroundColor(UiUtils.getColor(casa, veldenia.ambi.R.color.lightbackground));
        final View myView = view.findViewById(veldenia.ambi.R.id.more_gateway);
        view.findViewById(veldenia.ambi.R.id.gateway_holder).setVisibility(View.VISIBLE);
        myView.setEnabled(true);
        myView.setOnClickListener(this);

        casa.mainUi.applyColorFilters(new View[] { myView.findViewById(veldenia.ambi.R.id.more_gateway_title) }, true, false);
        refreshDevices();
    }

    @Override
    public void onUnitChanged(Unit unit) {
        if (unit != null && devices != null && !devices.isEmpty()) {
            for (Unit ui : devices) {
                // A unit matches on the same session object and device id; refreshDevices runs
                // once per matching entry.
                if (ui.session == unit.session && ui.deviceId == unit.deviceId) {
                    refreshDevices();
                }
            }
        }
    }

    @SuppressLint({"ResourceType"})
    @Override
    public void onClick(View view) {
        // == compares references, so this relies on the tag being the same "back" literal passed
        // in setupToolbar.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }

        if (gateway == null) {
            return;
        }

        // These ids are the string resources that onLongClick adds as menu items.
        if (view.getId() == veldenia.ambi.R.string.btn_delete || view.getId() == veldenia.ambi.R.string.btn_unpair) {
            if (pending != null) {
                Device device = pending.device;
                // pending is cleared before access is requested, so a repeated menu click does
                // nothing until another long press.
                pending = null;

                Unit ui = device != null ? device.getUnit() : null;
                if (ui != null) {
                    // Removing a device needs the admin role, while opening a cell or the gateway
                    // entry needs only manager.
                    gateway.requestAccess(Role.RoleAdmin, new GatewayClickListener(this, ui));
                }

                return;
            }
        }

        if (view.getTag() instanceof DeviceCell) {
            DeviceCell cell = (DeviceCell) view.getTag();
            gateway.requestAccess(Role.RoleManager, new GatewayLongClickListener(this, cell));
        } else if (view.getId() == veldenia.ambi.R.id.more_gateway && gateway.id != null) {
            gateway.requestAccess(Role.RoleManager, new GatewayMoreClickListener(this));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only admins get the menu; it offers unpair for a paired device and delete otherwise, and
        // the cell waits in pending for onClick.
        if (view.getTag() instanceof DeviceCell && gateway.isAdmin()) {
            pending = (DeviceCell) view.getTag();
            Device d = pending.device;

            ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
            menu.addItem((d != null && d.isPaired()) ? veldenia.ambi.R.string.btn_unpair : veldenia.ambi.R.string.btn_delete, this);

            view.setSelected(true);
            menu.showMenu(this, "GatewayDevice", view);
            return true;
        }

        return false;
    }

    @Override
    public boolean updateNavigation(boolean includeParent) {
        if (super.updateNavigation(includeParent)) {
            setupToolbar();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (gateway != null) {
            gateway.removeListener(this);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        return inflater.inflate(veldenia.ambi.R.layout.gateway_list_page, container, false);
    }

    @Override
    public void clearSelection() {
        // Drops a long-press choice so a later menu click cannot act on it.
        this.pending = null;
    }
}
