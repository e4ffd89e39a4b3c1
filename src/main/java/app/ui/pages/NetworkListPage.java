/*
 * Shows the domain's networks as a sorted list of tappable cells and handles every action on them:
 * select, add, log in, demo, delete, forget, re-login and a full refresh. reloadNetworks copies
 * the domain's networks, passed through the optional filter, into the networks field, and
 * rebuildList inflates one cell per entry, tagging each cell with its Unit so later lookups and
 * clicks can recover it. Long presses and the add button open action menus whose chosen items come
 * back through onClick, with selectedView remembering which cell or button opened the menu. A
 * refresh sets refreshing and walks the networks one at a time through syncNetworks; while that
 * flag is set, scheduleRefresh does nothing. Network events arrive because setup registers the
 * page with the domain's event dispatcher, and onDestroy removes it again.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Fixture;
import app.model.FixtureStatus;
import app.model.FirmwareGrade;
import app.model.GatewayState;
import app.core.model.Unit;
import app.model.NetworkEvent;
import app.model.NetworkStatus;
import app.model.NetworkType;
import app.model.Role;
import app.model.VariantConfig;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class NetworkListPage extends BaseFragment implements View.OnLongClickListener, MenuListener {
    /**
     * Final and only ever cleared and refilled, so code that holds this list keeps seeing the
     * current entries; cells are tagged with these same Unit objects.
     */
    public final ArrayList<Unit> networks;
    public String title;
    /**
     * Handed the tapped cell by selectNetwork after this page closes, and passed on to
     * NetworkPage; when null, choosing a network does nothing and the page stays open.
     */
    public View.OnClickListener selectionListener;
    /**
     * When set, limits the list to accepted networks, hides the demo entry, turns off long-press
     * menus and shortens the help page.
     */
    public NetworkFilter filter;
    /**
     * The cell or add button whose menu is open; menu choices reach onClick's last branch only
     * while this is non-null.
     */
    public View selectedView;
    public boolean demoVisible;
    /**
     * True from a refresh tap until syncNetworks runs out of networks; scheduleRefresh is
     * suppressed for that whole time.
     */
    public boolean refreshing;
    public Domain domain;
    public ActionMenuDialog actionSheet;

    public NetworkListPage() {
        this.networks = new ArrayList<Unit>();
    }

    /**
     * Needs to run before the page is used: it fixes the domain and registers for network events,
     * and onDestroy relies on domain being set.
     */
    public void setup(String title, View.OnClickListener listener) {
        this.title = title;
        this.selectionListener = listener;
        this.demoVisible = false;
        this.domain = Casa.instance.domain;
        if (this.domain.eventDispatcher != null) {
            this.domain.eventDispatcher.register(this, null, -1L);
        }
    }

    @Override
    @SuppressLint({"ResourceType"})
    public void onClick(View view) {
        Log2.debug(this + "onClick " + view);
        // Tags are compared by reference, so this only matches the same string literal object,
        // such as the ones passed to setLeftText and setRightText in this class.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        } else if (view.getTag() == "refresh") {
            // Set first so that event callbacks fired during the refresh stop the spinners without
            // rebuilding the list halfway through.
            this.refreshing = true;
            if (Casa.instance.hueConnector.isStandardGateway()) {
                Casa.instance.hueConnector.startDiscovery(true);
            }
            ActionBarHost controller = getActionBarController();
            if (controller != null) {
                // The last argument is false here and true once the sync chain ends, so the
                // refresh button is passed different states while a sync is in progress.
                controller.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, Boolean.valueOf(false));
            }
            Domain domain = this.domain;
            Iterator it = domain.getFixtures().iterator();
            while (it.hasNext()) {
                Fixture f = (Fixture) it.next();
                if (f.status == FixtureStatus.FixtureStatusNotFound) {
                    domain.loadFixtureFromServer(f, null);
                }
            }
            this.domain.resetFailedNetworks();
            // A copy is passed because syncNetworks removes its head on every step; passing the
            // field itself would empty the displayed list.
            syncNetworks(new ArrayList<Unit>(this.networks));
        } else if (view.getId() == R.id.networks_add) {
            FirmwareGrade grade;
            // Occhio and SkyLux builds without utility mode skip the choice and use a fixed grade;
            // every other case asks the user through a three-item menu.
            if (this.domain.isVendor(VariantConfig.Variant.Occhio) && !this.domain.utilityEnabled) {
                grade = FirmwareGrade.FirmwareGradeRegular;
            } else if (this.domain.isVendor(VariantConfig.Variant.SkyLux) && !this.domain.utilityEnabled) {
                grade = FirmwareGrade.FirmwareGradeExtended;
            } else {
                this.selectedView = view;
                view.setSelected(true);
                // selectedView is set first so the menu choice, which comes back as a click on a
                // view whose id is a string resource id, falls into the selectedView branch below.
                this.actionSheet = ActionMenuDialog.createMenu(Casa.instance, Casa.instance.getString(R.string.networks_selectFirmware));
                this.actionSheet.addItem(R.string.devices_firmwareRegular, this);
                this.actionSheet.addItem(R.string.devices_firmwareExtended, this);
                this.actionSheet.addItem(R.string.network_control_moreInfo, this);
                this.actionSheet.showMenu(this, "SelectNetworkType", view);
                return;
            }
            openAddNetwork(grade);
        } else if (view.getId() == R.id.networks_login) {
            this.domain.pendingNetwork.loginWithEmail("", null);
        } else if (view.getId() == R.id.networks_demo) {
            // The demo network is built on the first tap and stored as the tag, so later taps
            // reuse the same object.
            if (view.getTag() == null) {
                view.setTag(Casa.instance.domain.buildDemoNetwork());
            }
            selectNetwork(view);
        } else if (view.getTag() instanceof Unit) {
            Unit network = (Unit) view.getTag();
            // Only loaded networks can be chosen and only login failures start a new login; a tap
            // on a cell in any other status is ignored.
            if (network.status == NetworkStatus.NetworkStatusLoaded) {
                selectNetwork(view);
            } else if (network.status == NetworkStatus.NetworkStatusLoginFailed) {
                network.login(new ReloginClickListener(this, view));
            }
        } else if (this.selectedView != null) {
            // Menu items carry the string resource ids they were added with as view ids, so these
            // checks compare against R.string values.
            if (view.getId() == R.string.btn_delete) {
                confirmRemoveNetwork(this.selectedView);
            } else if (view.getId() == R.string.btn_forget) {
                UiUtils.showDialog(Casa.instance, "deleteNetwork", UiUtils.getString(Casa.instance, R.string.network_reallyForget), UiUtils.getString(Casa.instance, R.string.network_forgetMessage), R.string.btn_yes, new ForgetNetworkClickListener(this, this.selectedView), R.string.btn_no, null);
            } else if (view.getId() == R.string.btn_relogin) {
                Unit net = (Unit) this.selectedView.getTag();
                if (net != null) {
                    net.askForPassword(false, Role.RoleDenied, 0, null, true);
                }
            } else {
                FirmwareGrade grade;
                if (view.getId() == R.string.devices_firmwareRegular) {
                    grade = FirmwareGrade.FirmwareGradeRegular;
                } else if (view.getId() == R.string.devices_firmwareExtended) {
                    grade = FirmwareGrade.FirmwareGradeExtended;
                } else {
                    // Any id that is neither grade nor "more info" just returns, so no page opens.
                    if (view.getId() == R.string.network_control_moreInfo) {
                        BaseFragment page = BaseFragment.create(AboutPage.class.getName(), this.parentPage, null, null);
                        UI.showPage(page, "AboutPage", true, true);
                        ((AboutPage) page).pageName = "firmwareGrade";
                    }
                    return;
                }
                openAddNetwork(grade);
            }
        }
    }

    /**
     * Any menu still attached to the action sheet is closed and detached first, then a NetworkPage
     * is shown for the chosen grade in "all" mode.
     */
    public final void openAddNetwork(FirmwareGrade grade) {
        if (this.actionSheet != null && this.actionSheet.target != null) {
            this.actionSheet.target.onDestroyOptionsMenu();
            this.actionSheet.target = null;
        }
        BaseFragment page = BaseFragment.create(NetworkPage.class.getName(), this.parentPage, null, null);
        UI.showPage(page, "NetworkPage", true, true);
        ((NetworkPage) page).configure(null, grade, NetworkPage.PageMode.NetworkPageModeAll, this.selectionListener);
    }

    public final void selectNetwork(View view) {
        if (this.selectionListener != null) {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            this.selectionListener.onClick(view);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() instanceof Unit) {
            Unit net = (Unit) v.getTag();
            if (net.isAdmin() || net.id != null) {
                ActionMenuDialog dialog = ActionMenuDialog.create(Casa.instance);
                if (net.isAdmin()) {
                    dialog.addItem(R.string.btn_delete, this);
                }
                if (net.id != null) {
                    dialog.addItem(R.string.btn_forget, this);
                    dialog.addItem(R.string.btn_relogin, this);
                }
                this.selectedView = v;
                v.setSelected(true);
                dialog.showMenu(this, "Network", v);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the highlight on the cell whose menu is still open.
        if (this.selectedView != null) {
            this.selectedView.setSelected(true);
        }
    }

    @Override
    public void clearSelection() {
        if (this.selectedView != null) {
            this.selectedView.setSelected(false);
            this.selectedView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A null configuration is not passed to the superclass.
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Calls remove() on the network itself, then drops it from the list and takes its cell out of
     * the visible list when the view still exists.
     */
    public final void removeNetworkItem(View view) {
        ((Unit) view.getTag()).remove();
        this.networks.remove((Unit) view.getTag());
        View rootView = getView();
        if (rootView != null) {
            ((ViewGroup) rootView.findViewById(R.id.network_list)).removeView(view);
        }
    }

    /**
     * After a delete request, successful or not (a failure has already been reported), the
     * network goes from this device and the list is rebuilt.
     */
    public final void onNetworkDeleted(View view) {
        removeNetworkItem(view);
        scheduleRefresh();
    }

    public final void confirmRemoveNetwork(View cell) {
        Unit network = (Unit) cell.getTag();
        LayoutInflater factory = Casa.instance.getLayoutInflater();
        View contentView = factory.inflate(R.layout.dialog_reset_with_email, null);
        EditText text = (EditText) contentView.findViewById(R.id.resetemail);
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, so the keyboard offers digits for the code.
        text.setInputType(2);
        text.setSingleLine();
        UiUtils.styleEditText(Casa.instance, text);
        text.setText("");
        // The user has to type this code to confirm the removal
        int code = new Random(System.currentTimeMillis()).nextInt(1000);
        // Networks without an id get the private-removal warning and all others get the shared
        // one, followed by the prompt with the code.
        String message = UiUtils.getString(Casa.instance, network.id == null ? R.string.network_removeWarningPrivate : R.string.network_removeWarningShared) + "\n\n" + UiUtils.formatString(Casa.instance, R.string.network_removeEnterCode, Integer.valueOf(code));
        int i = R.string.network_reallyRemove;
        // The listener receives the input field, the expected code, the network and its cell.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, i, null, -1, message, R.string.btn_yes, new RemoveNetworkClickListener(this, text, code, network, cell), R.string.btn_no, null);
        builder.setView(contentView);
        UiUtils.showDialog(Casa.instance, "deleteNetwork", builder, true);
    }

    @Override
    public boolean updateNavigation(boolean refresh) {
        // If the superclass declines, the action bar is left untouched and false is passed back.
        if (!super.updateNavigation(refresh)) {
            return false;
        }
        ActionBarHost actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setTitle(this.title);
            actionBar.resetViews(false, this);
            actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
            actionBar.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, Boolean.valueOf(true));
        }
        return true;
    }

    @Override
    public void onPopupLayoutChanged() {
        Unit demoNetwork = Casa.instance.domain.currentNetwork;
        // The demo entry may be shown only when no current network is set or the current one is
        // not the demo.
        this.demoVisible = demoNetwork == null || !demoNetwork.isDemo();
        View rootView = getView();
        if (rootView != null) {
            ViewGroup contentView = (ViewGroup) rootView;
            if (contentView.getChildAt(0) != null) {
                View v = contentView.getChildAt(0);
                LinearLayout addNetwork = (LinearLayout) v.findViewById(R.id.networks_add);
                LinearLayout loginNetwork = (LinearLayout) v.findViewById(R.id.networks_login);
                LinearLayout demoNetworkView = (LinearLayout) v.findViewById(R.id.networks_demo);
                addNetwork.setOnClickListener(this);
                loginNetwork.setOnClickListener(this);
                // The demo entry is hidden while the demo is active or a filter is set; otherwise
                // it is wired to onClick and shown.
                if (!this.demoVisible || this.filter != null) {
                    demoNetworkView.setVisibility(View.GONE);
                } else {
                    demoNetworkView.setOnClickListener(this);
                    demoNetworkView.setVisibility(View.VISIBLE);
                }
                // The layout must have the demo icon as the first child of the demo row's first
                // child.
                View demoIconView = ((ViewGroup) demoNetworkView.getChildAt(0)).getChildAt(0);
                Casa.instance.mainUi.applyColorFilters(new View[]{addNetwork.getChildAt(0), loginNetwork.getChildAt(0), demoIconView}, true, false);
                if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
                    UI.hideView(demoIconView);
                }
                // The data is reloaded before rebuilding so the cells match the domain;
                // setCurrentPage below runs even when no view exists.
                reloadNetworks();
                rebuildList();
            }
        }
        Casa.instance.mainUi.setCurrentPage(this);
    }

    /**
     * With no filter every domain network is kept; with one, only those the filter accepts.
     */
    public final void reloadNetworks() {
        this.networks.clear();
        List<Unit> nets = Casa.instance.domain.getNetworks();
        if (this.filter != null) {
            Iterator it = nets.iterator();
            while (it.hasNext()) {
                Unit network = (Unit) it.next();
                if (this.filter.accept(network)) {
                    this.networks.add(network);
                }
            }
        } else {
            this.networks.addAll(nets);
        }
        // Order follows Unit's natural ordering; rebuildList adds cells in this order.
        Collections.sort(this.networks);
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup parent, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        return layoutInflater.inflate(R.layout.network_list, parent, false);
    }

    public final void syncNetworks(List<Unit> networks) {
        // An empty list ends the chain: the flag is cleared, the refresh button is turned on again
        // and one rebuild is scheduled. With no networks at all, a refresh tap ends here at once.
        if (networks.isEmpty()) {
            this.refreshing = false;
            ActionBarHost controller = getActionBarController();
            if (controller != null) {
                controller.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, Boolean.valueOf(true));
            }
            scheduleRefresh();
            return;
        }
        // Takes the head of the list; the remaining entries go to SyncCompletionCallback along
        // with the network being synchronized.
        Unit network = (Unit) networks.remove(0);
        if (network.status == NetworkStatus.NetworkStatusNotFound) {
            network.notFound = true;
        }
        network.dispatchEvent(NetworkEvent.networkWillUpdate, network);
        network.synchronize(new SyncCompletionCallback(this, network, networks));
    }

    /**
     * Cells are built from a copy of the list. Each label gets a trailing star only while the
     * domain is shutting down and the network's settings carry a key.
     */
    public final void rebuildList() {
        View rootView = getView();
        if (rootView != null) {
            ViewGroup listView = (ViewGroup) rootView.findViewById(R.id.network_list);
            Log2.debug(this + "doUpdateList " + this.networks.size());
            listView.removeAllViews();
            boolean isEmpty = this.networks.isEmpty();
            ViewGroup layout = (ViewGroup) ((ViewGroup) rootView).getChildAt(0);
            // With no networks, child 0 of the layout is hidden and child 1 is shown instead.
            if (isEmpty) {
                setEmptyState(layout, false);
                return;
            }
            setEmptyState(layout, true);
            Iterator it = new ArrayList<Unit>(this.networks).iterator();
            while (it.hasNext()) {
                Unit network = (Unit) it.next();
                View networkView = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, (ViewGroup) null);
                networkView.setTag(network);
                networkView.setOnClickListener(this);
                if (this.filter == null) {
                    networkView.setLongClickable(true);
                    networkView.setOnLongClickListener(this);
                }
                ImageView imageView = (ImageView) networkView.findViewById(R.id.network_item_icon);
                int networkIcon = R.drawable.icon_network;
                // A failed login shows the lock icon; a gateway enabled on another device while
                // offline shows the cloud icon; any other network shows the plain icon. Offline
                // icons are drawn at half opacity.
                if (network.status == NetworkStatus.NetworkStatusLoginFailed) {
                    networkIcon = R.drawable.icon_protected;
                } else if (network.getGatewayState() == GatewayState.NetworkGatewayEnabledOnOtherDevice && !network.isOnline()) {
                    networkIcon = R.drawable.icon_cloud;
                }
                Resources resources = Casa.instance.getResources();
                imageView.setImageBitmap(BitmapFactory.decodeResource(resources, networkIcon));
                imageView.setAlpha(network.isOnline() ? 1.0f : 0.5f);
                Casa.instance.mainUi.applyBrandColorFilter(imageView, false, false);
                ((TextView) networkView.findViewById(R.id.network_item_label)).setText(network.name + ((!Casa.instance.domain.shuttingDown || network.settings == null || network.settings.key == null) ? "" : " ★"));
                updateItemState(networkView, network.isSyncing());
                listView.addView(networkView);
            }
        }
    }

    @Override
    public void showHelp() {
        HelpDialogFragment2 fragment = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        fragment.addIconRow((int) R.drawable.icon_network, (int) R.string.help_networks_list, UiUtils.highlightFilter);
        // With a filter set, only the first help row is shown, matching the reduced actions.
        if (this.filter == null) {
            fragment.addIconRow((int) R.drawable.icon_sync, (int) R.string.help_networks_sync, UiUtils.highlightFilter);
            fragment.addIconRow((int) android.R.drawable.ic_delete, (int) R.string.help_networks_delete_android, null);
            fragment.addIconRow((int) R.drawable.icon_add, (int) R.string.help_networks_create, UiUtils.highlightFilter);
            fragment.addIconRow((int) R.drawable.icon_password, (int) R.string.help_networks_login, UiUtils.highlightFilter);
        }
        fragment.showHelp(Casa.instance.getSupportFragmentManager(), "NetworkListPageHelp");
    }

    /**
     * state is true when there are networks: child 0 is shown and child 1 hidden. false reverses
     * both.
     */
    public static void setEmptyState(ViewGroup layout, boolean state) {
        layout.getChildAt(0).setVisibility(state ? View.VISIBLE : View.GONE);
        layout.getChildAt(1).setVisibility(state ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNetworkListChanged(Unit network) {
        scheduleRefresh();
    }

    @Override
    public void onNetworkSyncStarted(Unit network) {
        // A network that is not ready has its cell and list entry removed rather than shown as
        // syncing.
        if (network.isReady()) {
            setNetworkSyncing(network, true);
        } else {
            removeNetworkView(network);
        }
    }

    @Override
    public void onNetworkSyncFinished(Unit network) {
        if (network.isReady()) {
            // During a refresh only the spinner stops, leaving the full rebuild to the end of the
            // sync chain.
            if (this.refreshing) {
                setNetworkSyncing(network, false);
            } else {
                scheduleRefresh();
            }
        } else {
            removeNetworkView(network);
        }
    }

    @Override
    public void onNetworkUpdated(Unit network) {
        scheduleRefresh();
    }

    @Override
    public void onNetworkStatusChanged(Unit network) {
        scheduleRefresh();
    }

    @Override
    public void onNetworkRefreshed(Unit network) {
        scheduleRefresh();
    }

    /**
     * runOnUiThread lets event callbacks that arrive on other threads change the views safely;
     * while refreshing, nothing is scheduled.
     */
    public final void scheduleRefresh() {
        if (!this.refreshing) {
            Casa.instance.runOnUiThread(new RefreshRunnable3(this));
        }
    }

    public final View findNetworkView(Unit network) {
        View rootView = getView();
        // Returns null when the page has no view or no network is given; the cell is found by
        // matching its tag against the network.
        if (rootView == null || network == null) {
            return null;
        }
        return ((ViewGroup) rootView.findViewById(R.id.network_list)).findViewWithTag(network);
    }

    public final void removeNetworkView(Unit network) {
        View cell = findNetworkView(network);
        // The network leaves the list even when no cell was found.
        this.networks.remove(network);
        if (cell != null) {
            ViewManager target = (ViewManager) cell.getParent();
            if (target != null) {
                target.removeView(cell);
            }
        }
    }

    public final void updateItemState(View view, boolean syncing) {
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.network_item_activity);
        View arrow = view.findViewById(R.id.network_item_arrow);
        // A syncing cell is disabled and shows a spinner in place of the arrow; otherwise it is
        // enabled again.
        if (syncing) {
            view.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            view.setEnabled(true);
        }
        Unit network = (Unit) view.getTag();
        TextView detail = (TextView) view.findViewById(R.id.network_item_detail);
        // The detail text shows the grade title, picked by the grade's ordinal in titleResIds, and
        // the unit count on a second line; e.g. an extended-grade network with three units shows
        // that grade's title, a line break, then the formatted count for 3.
        detail.setText(String.format(Locale.US, "%s\n%s", new Object[]{UiUtils.getString(Casa.instance, FirmwareGrade.titleResIds[network.grade.ordinal()]), UiUtils.formatUnitCount(Casa.instance, network.getUnits().size())}));
        // A changed network that is not private shows the pending-sync text instead.
        if (network.changed && network.type != NetworkType.NetworkTypePrivate) {
            detail.setText(R.string.networks_pendingSync);
        }
    }

    public final void setNetworkSyncing(Unit network, boolean syncing) {
        // Does nothing when the network has no visible cell.
        View cell = findNetworkView(network);
        if (cell != null) {
            Log2.debug(this + " syncingNetwork " + network.name + " " + syncing + " cell " + cell);
            updateItemState(cell, syncing);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same domain that setup registered with, so no events reach a
        // destroyed page.
        this.domain.removeListener(this);
    }
}
