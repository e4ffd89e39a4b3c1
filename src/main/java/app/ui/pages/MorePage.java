/*
 * Builds the top-level menu of row links, each with an optional count badge, and keeps it in step
 * with the selected network, site and domain. createChildView inflates the layout. On large
 * screens it wraps the menu in a split view with the menu on the left. onPopupLayoutChanged wires
 * clicks, picks which rows show and caches the count views, which refreshView then fills.
 * setContext and the domain listener callbacks (registered in onStart) trigger refreshView, and
 * onClick opens the chosen sub page. On large screens that page goes to the right pane, and
 * focusedView with the static focusId remembers the selected row across view rebuilds.
 */
package app.ui.pages;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.device.Device;
import app.model.FixtureType;
import app.model.GatewayState;
import app.core.model.Unit;
import app.model.Role;
import app.model.Site;
import app.model.UnitOrder;
import app.model.User;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MorePage extends BaseFragment implements MenuListener {
    /**
     * Page for main app tabs. This is main top-level menu. It list all pages that are reachable
     * easily from tabs.
     */
    public MorePage() {
    }

    /**
     * Count badges are cached by onPopupLayoutChanged and stay null until it runs; setCountText
     * ignores null, so refreshView may run before the views exist.
     */
    public TextView networksCountView;
    public TextView sitesCountView;
    public TextView schedulesCountView;
    public TextView wallswitchesCountView;
    public TextView sensorsCountView;
    public TextView gatewaysCountView;
    public TextView devicesCountView;
    /**
     * Row whose page is open in the right pane on large screens; null when none.
     */
    public View focusedView;
    /**
     * Id of the focused row, -1 for none. Being static, it outlives this instance, so a new
     * createChildView can find the same row again by id.
     */
    public static int focusId = -1;
    /**
     * Row focused before the latest click, kept so onClick can clear its selected state.
     */
    public View previousFocusedView;
    public static int previousFocusId = -1;

    // Network object last set.
    public Unit network;
    /**
     * Site and network decide which rows are visible and which counts are shown; either or both
     * may be null.
     */
    public Site site;
    public Domain domain;

    /**
     * The domain is taken from the site first, then the network, else null. For example, a null
     * site with a network gives the network's domain.
     */
    public void setContext(Unit selectNetwork, Site site) {
        this.site = site;
        this.network = selectNetwork;
        this.domain = site != null ? site.domain : selectNetwork != null ? selectNetwork.domain : null;

        // Rebuild in case network or site selection has changed.
        View v = getView();
        // With no view yet there is nothing to refresh; replacePage true makes a large screen
        // reopen the focused row's page for the new context.
        if (v != null) {
            refreshView(true);
        }
    }

    /**
     * Every domain notification below only recounts and resets the action bar, passing replacePage
     * false so the right pane is left as it is.
     */
    @Override
    public void onUnitChanged(app.model.Unit f) {
        refreshView(false);
    }

    @Override
    public void onDeviceChanged(Device device) {
        refreshView(false);
    }

    @Override
    public void onDeviceAdded(Device device) {
        refreshView(false);
    }

    @Override
    public void onDeviceRemoved(Device device) {
        refreshView(false);
    }

    @Override
    public void onNetworkChanged(final Unit selectNetwork) {
        refreshView(false);
    }

    @Override
    public void onUnitRemoved(app.model.Unit f) {
        refreshView(false);
    }

    @Override
    public void onNetworkUpdated(Unit network2) {
        refreshView(false);
    }

    @Override
    public void onNetworkAdded(Unit network) {
        refreshView(false);
    }

    @Override
    public void onNetworkRemoved(Unit network) {
        refreshView(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this page for the change callbacks above.
        Casa.instance.domain.addListener(this);
    }

    /**
     * Updates the action bar and every count badge; with replacePage on a large screen it also
     * reopens the focused row's page.
     */
    public final void refreshView(boolean replacePage) {
        if (!isAdded()) {
            // Ignore these.
            return;
        }
        // On small screens, work is done only while this page is the current one.
        if (!Casa.instance.isLargeScreen() && Casa.instance.mainUi.currentPage != MorePage.this) {
            return;
        }

        // The back handler's bar is reset to sub-page mode before this page's own bar is set up as
        // the tab bar.
        ActionBarHost bar = Casa.instance.mainUi.backHandler;
        if (bar != null)
            bar.resetViews(false, MorePage.this);

        bar = getActionBarController();
        if (bar != null) {
            // Tell fragment this is tab action bar.
            bar.resetViews(Casa.instance.isLargeScreen(), this);

            if (Casa.instance.isLargeScreen())
                bar.setTitle(R.string.tab_more_title);

            // A network the user does not manage gets a "leave" button whose tag onClick handles
            // by closing the page.
            if (network != null && !network.isManager()) {
                String text = UiUtils.getString(Casa.instance, R.string.btn_leave);
                bar.setRightText(text, "leave", null, this, true);
            }
        }

        int count = 0;
        BluetoothConnector bluetoothConnector = Casa.instance.bluetoothConnector;
        // A missing or paused connector counts as 0 nearby devices.
        if (bluetoothConnector != null && !bluetoothConnector.paused) {

            count = bluetoothConnector.getDeviceCount();

        }
        setCountText(devicesCountView, count);
        // Counts of 0 hide the badge instead of showing "0".
        setCountText(networksCountView, domain != null ? domain.getOnlineNetworks().size() : 0);
        setCountText(sitesCountView, domain != null ? domain.getSites().size() : 0);

        count = 0;
        // A selected network counts its own schedule events, as the schedule page lists them.
        // Without one, the site's slots are counted, and with neither the count is 0.
        if (network != null) {
            count = network.getLocalEvents().size();
        } else if (site != null) {
            count = site.collectSlots().size();
        }
        setCountText(schedulesCountView, count);
        setCountText(wallswitchesCountView, network != null ? network.getSwitchUnits(false).size() : 0);
        setCountText(sensorsCountView, network != null ? network.getSensorUnits(false).size() : 0);
        count = 0;
        // Gateway count is the gateway units plus one when the network's gateway state is not
        // disabled; e.g. 2 gateway units with an enabled state shows 3.
        if (network != null) {
            List<app.model.Unit> gateways = network.getUnitsByType(FixtureType.FixtureTypeGateway);
            Collections.sort(gateways, UnitOrder.BY_NAME);
            count = gateways.size();
            if (network.getGatewayState() != GatewayState.NetworkGatewayDisabled) {
                count++;
            }
        }
        setCountText(gatewaysCountView, count);
        // focusedView is cleared before onClick so its "same row" early return does not fire,
        // letting the page reopen for the new context.
        if (Casa.instance.isLargeScreen()) {
            View focused = focusedView;
            if (focused != null && replacePage) {
                focusedView = null;
                focusId = -1;
                onClick(focused);
            }
        }
    }

    /**
     * On large screens this returns the menu inside the left pane rather than the split root, so
     * lookups by row id work in both layouts.
     */
    @Override
    public View getView() {
        View v = super.getView();
        if (Casa.instance.isLargeScreen() && v != null) {
            FrameLayout left = v.findViewById(R.id.split_left);
            if (left != null) {
                Log2.log(this + " getView left=" + left);
                int size = left.getChildCount();
                int index = 0;
                // Picks the last left child that is not the help button; with children [menu,
                // help] the index stays 0.
                for (int a = 0; a < size; a++) {
                    View o = left.getChildAt(a);
                    Log2.log(this + " left child" + a + "=" + o);
                    if (o.getId() != R.id.help_button) {
                        index = a;
                    }
                }
                v = left.getChildAt(index);
            }
        }
        return v;
    }

    /**
     * Rebuilds the menu state: registers for events, paints the background, marks the bar as a sub
     * page, then sets up each row.
     */
    @Override
    public void onPopupLayoutChanged() {
        if (Casa.instance.domain.eventDispatcher != null)
            Casa.instance.domain.eventDispatcher.register(this, null, -1);
        final View v = getView();
        if (v == null)
            return;

        Log2.log(this + "buildView m_focus=" + focusedView);

        v.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            // Tell fragment this is not action bar tab page. This is sub page.
            bar.resetViews(false, this);
        }
        // Each row below gets the same click listener; the switch then decides visibility and
        // caches count views per row.
        int[] ids = new int[]{
                R.id.more_schedules,
                R.id.more_wallswitches,
                R.id.more_sensors,
                R.id.more_gateways,

                R.id.more_network_setup,
                R.id.more_site_setup,
                R.id.more_site_privileges,

                R.id.more_devices,
                R.id.more_networks,
                R.id.more_sites,

                R.id.more_account,
                R.id.more_app_settings,
                R.id.more_about};


        // A guest is someone viewing a network they don't manage; with no network selected the
        // user is never a guest.
        boolean isGuest = network != null && !network.isManager();

        for (int id : ids) {
            View view = v.findViewById(id);
            boolean show = false;

            view.setOnClickListener(this);

            // When the remembered focus matches this row's id, focusedView is pointed at the row
            // in the current view and focusId is refreshed.
            if (Casa.instance.isLargeScreen() && focusedView != null) {
                if (focusedView.getId() == id) {
                    focusedView = view;
                    focusId = focusedView.getId();
                }
            }
            Casa.instance.mainUi.applyBrandColorFilter(view, true, false);
            // For the SkyLux variant the row is hidden here; cases that later call
            // setRowVisibility set its visibility again.
            if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
                UI.hideView(view);
            }
            // Cases ending in continue handle visibility themselves or leave it as is; cases
            // ending in break fall through to setRowVisibility with show.
            switch (id) {
                case R.id.more_schedules:
                    schedulesCountView = findCountView(view, R.id.more_schedules_count, UiUtils.highlightFilter);
                    if (Casa.instance.isLargeScreen()) {
                        FragmentManager man = getChildFragmentManager();
                        // Opens schedules on a large screen when the right pane is empty and
                        // nothing is focused, so the pane always has content.
                        if (man.findFragmentById(R.id.split_right) == null && focusedView == null)
                            onClick(view);
                    }
                    continue;
                case R.id.more_network_setup:
                    show = network != null && site == null;
                    break;
                case R.id.more_gateways:
                    // Gateway, switch and sensor rows, with their headers, are shown only when a
                    // network is selected.
                    setRowVisibility(view, network != null, 0);
                    gatewaysCountView = findCountView(view, R.id.more_gateways_count, UiUtils.highlightFilter);
                    continue;

                case R.id.more_wallswitches:
                    setRowVisibility(view, network != null, 0);
                    wallswitchesCountView = findCountView(view, R.id.more_wallswitches_count, UiUtils.highlightFilter);
                    continue;
                case R.id.more_app_settings:
                    show = !isGuest;
                    break;

                case R.id.more_sensors:
                    setRowVisibility(view, network != null, 0);

                    sensorsCountView = findCountView(view, R.id.more_sensors_count, UiUtils.highlightFilter);
                    continue;

                case R.id.more_site_privileges: {

                    // The user counts only when the domain has sites enabled.
                    User user = (domain != null && domain.siteEnabled) ? domain.user : null;

                    // Privileges show for a site whose role includes admin. Otherwise they show
                    // for a non-demo network with an id where the user is admin and has a
                    // logged-in session.
                    show = (site != null && site.getRole().includes(Role.RoleAdmin));
                    if (!show)
                        show = (network != null && !network.isDemo() && network.id != null && network.hasRole(Role.RoleAdmin) && user != null && user.session != null);
                    break;
                }

                case R.id.more_site_setup: {
                    show = (site != null);
                    break;
                }

                case R.id.more_sites: {
                    show = (Casa.instance.domain.siteEnabled && !isGuest);
                    setRowVisibility(view, show, 0);

                    sitesCountView = findCountView(view, R.id.more_sites_count, UiUtils.highlightFilter);
                    continue;
                }


                case R.id.more_networks: {
                    networksCountView = findCountView(view, R.id.more_networks_count, UiUtils.highlightFilter);
                    show = !isGuest;
                    break;
                }
                case R.id.more_account:
                    show = Casa.instance.domain.siteEnabled && !isGuest;
                    break;

                case R.id.more_devices:
                    // Nearby devices gets no highlight filter on its badge; the row is hidden for
                    // guests and otherwise left as laid out.
                    devicesCountView = findCountView(view, R.id.more_devices_count, null);
                    if (isGuest) {
                        setRowVisibility(view, false, 0);
                    }
                    continue;

                // The about row and any unlisted id keep their layout visibility.
                default:
                    continue;
            }
            setRowVisibility(view, show, 0);
        }

    }

    /**
     * Inflates the menu; on a large screen the menu is placed into the split layout's left pane.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");

        View v = inflater.inflate(R.layout.more, container, false);
        View right = null;
        if (Casa.instance.isLargeScreen()) {
            // Wrap to split view.
            right = v;
            v = (ViewGroup) inflater.inflate(R.layout.split, container, false);

            FrameLayout left = v.findViewById(R.id.split_left);

            byte[] data = UiUtils.EMPTY_BYTES;
            DisplayMetrics dm = Casa.instance.getResources().getDisplayMetrics();
            View popup= ((View) left.getParent());
            // The left pane's container gets 40% of the screen width; e.g. 1600 px wide gives 640
            // px.
            popup.getLayoutParams().width = Math.round(dm.widthPixels * 0.4f);

            left.addView(right);
        }
        UiUtils.setupView(Casa.instance, v, this);
        // Restores focus from the static ids. With -1 (View.NO_ID) no view is found, so both
        // fields stay null.
        focusedView = right!=null?right.findViewById(focusId):v.findViewById(focusId);
        previousFocusedView = right!=null?right.findViewById(previousFocusId):v.findViewById(previousFocusId);
        return v;
    }
   @Override
    public int getContainerId() {
        // On large screens child pages are placed in the right pane of the split layout.
        return  Casa.instance.isLargeScreen()?R.id.split_right: super.getContainerId();
    }
    /**
     * Tags are checked before row ids: "config" opens a firmware upgrade popup, a Unit tag opens
     * that network, and "leave" closes this page.
     */
    @Override
    public void onClick(View view) {
        Log2.log(this + " onClick view=" + view);
        if (view.getTag() == "config") {
            Log2.log("upgrade test");
            View v = new View(Casa.instance);
            Rect rect = createRect(400, 600);
            String name = UI.previousNetworkName;
            // The popup is created as a FirmwareUpgradePage and given this page's network with a
            // fresh step and empty lists.
            PopupFragment page = PopupFragment.create(FirmwareUpgradePage.class.getName(), this, v, rect);
            UI.showPage(page, "NetworkUpgradePage", true, true);

            FirmwareUpgradePage p = (FirmwareUpgradePage) page;
            p.network = network;
            p.upgradeStep = app.ui.pages.FirmwareUpgradePage.UpgradeStep.UpgradeStepNone;
            p.fixtures = new ArrayList<>();
            p.switches = new ArrayList<>();

            return;
        }
        if (view.getTag() instanceof Unit) {
            Unit network = (Unit) view.getTag();
            Casa casa = Casa.instance;
            if (casa != null)
                casa.mainUi.openNetwork(network, true);
            return;
        }
        if (view.getTag() == "leave") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }
        // On large screens the child back stack is emptied first. A repeat click on the focused
        // row then stops after popping and opens nothing new.
        if (Casa.instance.isLargeScreen()) {
             previousFocusedView = focusedView;
             previousFocusId = focusId;
            FragmentManager man = getChildFragmentManager();
            UiUtils.prepareFragmentManager(man);
            while (man.getBackStackEntryCount() > 0)
                man.popBackStackImmediate();
            if (view == focusedView)
                return;
            focusedView = view;
            focusId = focusedView.getId();
            // Marks the new row selected and clears the previous one, so only one row looks
            // selected.
            focusedView.setSelected(true);
            if (previousFocusedView != null)
                previousFocusedView.setSelected(false);

        }

        switch (view.getId()) {
            case R.id.more_schedules: {
                // The same pattern holds below: on large screens this page is the parent and the
                // third showPage flag is false; on small screens the parent is null and the flag
                // is true.
                PopupFragment page = PopupFragment.create(SchedulePage.class.getName(), Casa.instance.isLargeScreen() ? this:null, null, null);
                UI.showPage(page,"SchedulePage", !Casa.instance.isLargeScreen(), true);

                ((SchedulePage)  page).title = UiUtils.getString(Casa.instance, R.string.schedule_title);
                break;
            }
            case R.id.more_network_setup: {
                Unit network2 = network;
                if (network2 == null)
                    return;

                // Setup opens only after manager access is granted, which the callback reports as
                // Boolean true; any other result does nothing.
                network2.requestAccess(Role.RoleManager, new ICallback() {
                    @Override
                    public void callback(Object object) {
                        if (object instanceof Boolean && (((boolean) object) == true)) {

                            // The field is checked again, since the selection may change before
                            // the callback runs.
                            if (network != null) {
                                PopupFragment page = PopupFragment.create(NetworkSetupFragment.class.getName(), !Casa.instance.isLargeScreen()? null:MorePage.this, null, null);
                                UI.showPage(page,"NetworkSetupPage", !Casa.instance.isLargeScreen(), true);
                                ((NetworkSetupFragment) page).network = network;
                            }
                        }
                    }
                });
                break;
            }

            case R.id.more_site_setup: {
                Log2.log(this + " open sitepage");
                PopupFragment page = PopupFragment.create(SitePage2.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"SitePage", !Casa.instance.isLargeScreen(), true);
                ((SitePage2) page).setupSite(Casa.instance.domain.user, this.site);

                break;
            }
            case R.id.more_site_privileges: {
                Log2.log(this + " open site privileges page");
                SitePrivilegesPage page = (SitePrivilegesPage) PopupFragment.create(SitePrivilegesPage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                page.aclState = new AclState(page) {
                    @Override
                    public void changed() {
                        super.changed();
                    }
                };

                // Privileges use the domain's current place and network, not this page's fields;
                // the page's domain follows the same rule as setContext.
                Domain d = Casa.instance.domain;
                page.site = d.currentPlace;
                page.network = d.currentNetwork;
                page.domain = page.site != null ? page.site.domain : page.network != null ? page.network.domain : null;
                page.fetchAcl(null);
                break;
            }

            case R.id.more_app_settings: {
                PopupFragment page = PopupFragment.create(SettingsPage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"SettingsPage", !Casa.instance.isLargeScreen(), true);
                break;
            }

            case R.id.more_sites: {
                UI.openSiteListPage(Casa.instance.isLargeScreen() ? this : null, !Casa.instance.isLargeScreen(), null);
                break;
            }

            case R.id.more_account:
                UI.openUserPage(Casa.instance.isLargeScreen() ? this : null, !Casa.instance.isLargeScreen(), null);

                break;

            case R.id.more_about:
                // About is handled by a task posted to the app's task runner rather than inline.
                Casa.instance.taskRunner.post(new AboutClickTask(this));
                break;

            case R.id.more_networks: {

                PopupFragment page = PopupFragment.create(NetworkListPage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"NetworkListPage", !Casa.instance.isLargeScreen(), true);
                ((NetworkListPage) page).setup(UiUtils.getString(Casa.instance, R.string.networks_title), this);

                // The demo option is shown only when a real, non-demo network is selected.
                if (network != null && !network.isDemo())
                    ((NetworkListPage) page).demoVisible = true;

                break;
            }
            case R.id.more_gateways:
                // page is declared here without a block, so the cases below reuse the variable and
                // assign it again.
                PopupFragment page = PopupFragment.create(GatewayListFragment.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"GatewayListPage", !Casa.instance.isLargeScreen(), true);
                ((GatewayListFragment) page).setGateway(network);
                break;
            case R.id.more_sensors:
                page =  PopupFragment.create(SensorListPage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"SensorListPage", !Casa.instance.isLargeScreen(), true);
                break;
            case R.id.more_wallswitches:
                page =PopupFragment.create(SwitchListPage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"SwitchListPage", !Casa.instance.isLargeScreen(), true);
                break;
            case R.id.more_devices: {
                page = PopupFragment.create(DevicePage.class.getName(), Casa.instance.isLargeScreen() ? this : null, null, null);
                UI.showPage(page,"NearbyDevicesPage", !Casa.instance.isLargeScreen(), true);
                ((DevicePage) page).setPairing(network, null);
                break;
            }
        }
    }

    /**
     * A null config skips the super call, but the sensor-orientation reload still runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null)
            super.onConfigurationChanged(newConfig);
        if (!isAdded())
            return;
        // The page is reloaded only when orientation follows the sensor.
        if (Casa.instance.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            UiUtils.reloadPage(this);
    }

    /**
     * Builds help rows that match what the menu shows: switch and sensor rows only if visible, and
     * privileges under the same role and session test as the menu.
     */
    @Override
    public void showHelp() {
        View v = getView();
        if (v == null)
            return;
        HelpDialogFragment2 helpDialogFragment = HelpDialogFragment2.create(Casa.instance, parentPage);

        LightingColorFilter filter = UiUtils.highlightFilter;

        helpDialogFragment.addIconRow(R.drawable.icon_clock, R.string.help_more_schedule, filter);
        if (network != null) {
            if (v.findViewById(R.id.more_wallswitches).getVisibility() == View.VISIBLE)
                helpDialogFragment.addIconRow(R.drawable.icon_switch, R.string.help_more_switches, filter);
            if (v.findViewById(R.id.more_sensors).getVisibility() == View.VISIBLE)
                helpDialogFragment.addIconRow(R.drawable.icon_sensor, R.string.help_more_sensors, filter);
            helpDialogFragment.addIconRow(R.drawable.icon_network, R.string.help_more_network, filter);
        } else if (site != null) {
            helpDialogFragment.addIconRow(R.drawable.icon_sites, R.string.help_more_site, filter);
        }

        boolean show = false;
        {
            User user = (domain != null && domain.siteEnabled) ? domain.user : null;

            show = (site != null && site.getRole().includes(Role.RoleAdmin));
            if (!show)
                show = (network != null && !network.isDemo() && network.hasRole(Role.RoleAdmin) && user != null && user.session != null);
        }
        if (show)
            helpDialogFragment.addIconRow(R.drawable.icon_privileges, R.string.help_more_privileges, filter);
        helpDialogFragment.addIconRow(R.drawable.icon_signal, R.string.help_more_nearby, filter);

        helpDialogFragment.addIconRow(R.drawable.icon_network, R.string.help_more_networks, filter);

        if (Casa.instance.domain.siteEnabled) {
            helpDialogFragment.addIconRow(R.drawable.icon_sites, R.string.help_more_sites, filter);
            helpDialogFragment.addIconRow(R.drawable.icon_account, R.string.help_more_account, filter);
        }

        helpDialogFragment.addIconRow(R.drawable.icon_app_settings, R.string.help_more_app, filter);
        helpDialogFragment.addIconRow(R.drawable.icon_info, R.string.help_more_about, filter);
        helpDialogFragment.showHelp(Casa.instance.getSupportFragmentManager(), "MoreHelp");
    }

    /**
     * Returns null when the id is not a TextView. A non-null filter tints the badge background,
     * and a highlight color of -1 forces black text.
     */
    public static TextView findCountView(View view, int id, LightingColorFilter colorFilter) {
        View v = view.findViewById(id);
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            if (colorFilter != null) {
                Drawable d = textView.getBackground();
                d.setColorFilter(colorFilter);
            }
            if (UiUtils.highlightColor == -1)
                textView.setTextColor(0xFF000000);

            return textView;
        }
        return null;
    }

    /**
     * Shows or hides a row together with the sibling just before it, its header; the row must not
     * be the first child. countView > 0 also toggles that many siblings after it, e.g. a row at
     * index 5 with countView 2 toggles 4, 5, 6 and 7.
     */
    public static void setRowVisibility(View view, boolean show, int countView) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        index--;
        View header = parent.getChildAt(index);
        View divider = null;
        int visibility = show ? View.VISIBLE : View.GONE;
        if (countView > 0) {
            for (int a = 1; a <= countView; a++) {
                index = parent.indexOfChild(view);
                divider = parent.getChildAt(index + a);
                divider.setVisibility(visibility);
            }
        }

        view.setVisibility(visibility);
        header.setVisibility(visibility);
    }

    /**
     * A count of zero or less hides the badge; a null view is ignored.
     */
    public static void setCountText(TextView view, int count) {
        if (view != null) {
            if (count > 0) {
                view.setVisibility(View.VISIBLE);
                view.setText(String.valueOf(count));
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent keyEvent) {
        Log2.log(this + " onEditorAction v=" + view + " actionId=" + actionId + " event=" + keyEvent);
        // Returns false so the editor action is not consumed.
        return false;

    }

    @Override
    public boolean updateNavigation(boolean animate) {
        // When the base class reports a navigation update, counts are rebuilt and the focused page
        // is reopened.
        if (super.updateNavigation(animate)) {
            refreshView(true);
            return true;
        }
        return false;
    }
}
