/*
 * Offers network-wide maintenance actions, one per layout row, applied to every unit in the
 * network or, for reset, to the gateway's action runner. The order of actionIds defines the index
 * that onClick switches on, so the array and the switch cases must change together.
 * onPopupLayoutChanged wires each row to this fragment and hides the reset row when no runner
 * exists; any click on an action row closes the page afterwards.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.bluetooth.device.ActionRunner;
import app.model.ControlAction;
import app.model.ControlActionType;
import app.model.ControlTarget;
import app.model.StartupMode;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfigureFragment extends BaseFragment {

    public app.core.model.Unit network;
    /**
     * Index in this array is the action code used in onClick: 0 smart switch off, 1 last mode
     * startup, 2 default mode startup, 3 save defaults, 4 reset.
     */
    public final int[] actionIds = new int[] {
            R.id.action_disable_smart_switch,
            R.id.action_startup_in_last_mode,
            R.id.action_startup_in_default_mode,
            R.id.action_set_default_modes,
            R.id.action_reset_network
    };

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, NetworkConfigureFragment.this);
            return;
        }

        // Linear search for the clicked row; e.g. a click on action_startup_in_default_mode leaves
        // i at 2.
        int i = 0;
        for (int id : actionIds) {
            if (id == v.getId()) {
                break;
            }
            ++i;
        }
        // the clicked view is not one of the action rows
        if (i == actionIds.length) {
            return;
        }

        app.core.model.Unit lastNetwork = this.network;
        if (lastNetwork != null) {

            // Reset acts on the gateway runner, not on units; when the runner is null nothing
            // happens, but the page still closes.
            if (i == 4) {
                ActionRunner ar = lastNetwork.gatewayLink.runner;
                if (ar != null) {
                    ar.resetNetwork();
                }

            } else {

                List<Unit> units = lastNetwork.getUnits();
                for (Unit u : units) {
                    switch (i) {
                        case 0: // disable smart switch
                            u.setSmartSwitch(new ControlAction(u, ControlActionType.ControlActionTypeNone));
                            break;
                        case 1: // startup in last mode
                            u.setStartupMode(StartupMode.UnitStartupModeLast);
                            break;
                        case 2: // startup in default mode
                            u.setStartupMode(StartupMode.UnitStartupModeDefault);
                            break;
                        case 3: // set current modes to defaults
                            // Only online units with at least one mode are changed: their current
                            // state is written into the first mode.
                            if (u.online && !u.getModes().isEmpty()) {
                                ControlTarget target = u.getModes().get(0);
                                target.setGroup(u.getState());
                            }
                            break;
                    }
                }
            }
        }

        // Reached also when the network is null, so the page closes without applying anything.
        UiUtils.closePage(Casa.instance, parentPage, NetworkConfigureFragment.this);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(NetworkConfigureFragment.this + "onCreateView");
        ScrollView ws = new ScrollView(Casa.instance);
        View view2 = inflater.inflate(R.layout.network_configure_page, container, false);
        ws.addView(view2);
        // fillViewport stretches the inflated content to the scroll view's height when it is
        // shorter.
        ws.setFillViewport(true);
        return ws;
    }

    @Override
    public void onPopupLayoutChanged() {
        View contentView2 = getView();
        if (contentView2 == null) {
            return;
        }
        contentView2.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        for (int id : actionIds) {
            LinearLayout v = contentView2.findViewById(id);
            // A reset needs the gateway runner, so without one the reset row is hidden and gets no
            // click listener.
            if (id == R.id.action_reset_network && network.gatewayLink.runner == null) {
                MorePage.setRowVisibility(v, false, 0);
            } else {
                v.setOnClickListener(this);
                Casa.instance.mainUi.applyBrandColorFilter(v.getChildAt(0), true, false);
            }
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {

                actionBarController.setTitleResource(R.string.network_configure_title);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), NetworkConfigureFragment.this, true);
            }
            return true;
        }
        return false;
    }
}
