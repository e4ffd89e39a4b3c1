/*
 * Builds the settings page for one network: it inflates a fixed layout, then
 * `onPopupLayoutChanged` shows, hides and wires each row according to firmware grade, admin
 * rights, demo mode, network type and the domain beacon flag. Taps land in `onClick`. Most rows
 * ask the network for a role through `requestAccess` with a row-specific callback, while the
 * add-upgraded-devices row pairs qualifying Bluetooth devices one at a time through
 * `upgradeDevices`. `updateStatus` refills the row details and runs after layout setup and from
 * every network, device and unit callback. `network`, `canRefresh` and `lampLevel` must be set
 * before layout for those details to appear.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConflictMonitor;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.model.BeaconConfig;
import app.model.DeviceInfo;
import app.model.FirmwareGrade;
import app.model.NetworkType;
import app.model.Role;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

public class NetworkSetupFragment extends BaseFragment
{
	public static final int NO_VALUE = 0;
	
	public app.core.model.Unit network;

	public TextView devicesDetail;
	public TextView pairingDetail;
	
	public View refreshButton;
	/**
	 * Decides whether the refresh row is clickable; when false, `updateStatus` also paints that
	 * row with a check mark and the highlight color.
	 */
	public boolean canRefresh;
	/**
	 * NaN means no level is known, so no percentage is shown unless the gateway's config state
	 * supplies one.
	 */
	public float lampLevel = Float.NaN;
	
	
	@Override public void onDestroyView()
	{
		super.onDestroyView();
		
		// `network` may never have been assigned, so detaching is skipped in that case.
		if (network != null)
			network.removeListener(this);
	}
	
	@Override public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
		Log2.debug(this + "onCreateView ");

		return inflater.inflate(R.layout.network_setup_page, container, false);
    }
    
    
    @Override public boolean updateNavigation(boolean fromBack)
    {
    	// The action bar is reset only when the base class accepts the navigation update, and that
    	// same result is returned.
    	if (super.updateNavigation(fromBack))
    	{
    		ActionBarHost bar = getActionBarController();
    		if (bar != null)
    		{
    			bar.resetViews(false, this);
    			
    			bar.setTitle(UiUtils.getString(Casa.instance, R.string.network_setup_title));
    			// The "back" tag set here is what `onClick` matches to close the page.
    			bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
    		}
			
			return true;
    	}
    	return false;
    }

	/**
	 * Works through the list from the front and mutates it. When the list is empty, it dismisses
	 * the dialog and closes the page. When the first device's address has no unit, that device is
	 * dropped and the method recurses. For example, three devices whose first has no unit leave
	 * two, while `total` stays 3. When a unit is found, pairing starts and the list, dialog,
	 * `total` and device are handed to `DeviceAddCallback`.
	 */
	public final void upgradeDevices(final List<ExtendedBtDevice> devices, final int total, final UiUtils.ConfirmDialog dialog)
	{
		if (devices.isEmpty()) {
			UiUtils.dismissDialog(dialog); 
			UiUtils.closePage(Casa.instance, parentPage, NetworkSetupFragment.this);
			return;
		}

		ExtendedBtDevice device = devices.get(0);
		Unit group = network.findUnitByAddress(device.address);
		if (group != null) 
		{
			device.pairToNetwork(group, true, new DeviceAddCallback(NetworkSetupFragment.this, devices, dialog, total, device));
		} 
		else 
		{
			devices.remove(0);
			upgradeDevices(devices, total, dialog);
		}
	}
	
	public final List<ExtendedBtDevice> getUpgradableDevices() 
	{
		List<ExtendedBtDevice> result = new ArrayList<>();
		// The double cast through a raw `ArrayList` only succeeds when the connector's device list
		// is an `ArrayList` at runtime.
		List<BtDevice> devices = (ArrayList<BtDevice>) (ArrayList) Casa.instance.bluetoothConnector.getDevices();

		for (BtDevice d : devices) 
		{
			// A device qualifies only if it is in gateway mode, has no unit id yet, and its
			// address maps to a unit in this network. Such devices are assumed to be
			// ExtendedBtDevice, or the cast below throws.
			if (d.isGatewayMode() && !d.hasUnitId() && network.findUnitByAddress(d.getAddress2()) != null)
				result.add((ExtendedBtDevice)d);
		}
		
		return result;
	}
	
	@SuppressLint("SetTextI18n")
	public final void updateStatus()
	{
		// Returns silently when the view, network, app instance, main UI or refresh button is
		// missing. `refreshButton` is only assigned in `onPopupLayoutChanged`, so earlier calls do
		// nothing.
		if (!(getView() != null) || network == null || Casa.instance == null || Casa.instance.mainUi == null || refreshButton == null) return;
		
		refreshButton.setEnabled(canRefresh);
		TextView refreshDetail = refreshButton.findViewById(R.id.more_network_setup_lamps);
		
		float level = lampLevel;
		// A level from the gateway's config state takes priority over `lampLevel`.
		ConflictMonitor monitor = network.gatewayLink.getConfigState();
		if (monitor != null)
			level = monitor.level;
		
		if (!Float.isNaN(level))
			refreshDetail.setText(Math.round(level * 100) + " %");

		if (!canRefresh) 
		{
			// `mutate()` gives this view its own drawable state, so the color filter does not tint
			// other users of the same resource.
			Drawable ticked = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
			ticked.setColorFilter(UiUtils.highlightFilter);
			refreshDetail.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ticked, null);
			refreshDetail.setTextColor(UiUtils.highlightColor);
			// Assumes the refresh row is a `ViewGroup` whose first child is its title `TextView`.
			TextView refreshText = (TextView) ((ViewGroup) refreshButton).getChildAt(0);
			refreshText.setTextColor(UiUtils.highlightColor);
			
			if (Casa.instance.mainUi.isNotOcchio()) 
			{
				// Index 0 of the relative compound drawables is the start-side icon, which is
				// recolored and set back in place.
				Drawable refresh = refreshText.getCompoundDrawablesRelative()[0].mutate();
				refresh.setColorFilter(UiUtils.highlightFilter);
				refreshText.setCompoundDrawablesRelativeWithIntrinsicBounds(refresh, null, null, null);
			}
		}

		// The sharing and beacon detail views are found through the refresh button's parent, so
		// they must live in the same container.
		ViewGroup parent = (ViewGroup) refreshButton.getParent();
		if (parent != null)
		{
			TextView sharingDetail = parent.findViewById(R.id.more_network_setup_sharing_detail);
			if (sharingDetail != null)
				sharingDetail.setText(NetworkPage.networkTypeLabel(Casa.instance, network.type));
			
			TextView beaconDetail = parent.findViewById(R.id.setup_beacon_detail);
			if (beaconDetail != null)
			{
				DeviceInfo settings = network != null ? network.getOrCreateSettings() : null;
				BeaconConfig beaconConfig = settings != null ? settings.beacon : null;
				beaconDetail.setText((beaconConfig != null && beaconConfig.enabled) ? R.string.btn_enabled : R.string.btn_disabled);
			}
		}

		// `pairingDetail` and `devicesDetail` are only assigned when their rows are wired up, so
		// they stay null while those rows are hidden.
		if (pairingDetail != null)
			pairingDetail.setText(UiUtils.formatUnitCount(Casa.instance, Casa.instance.bluetoothConnector != null ? Casa.instance.bluetoothConnector.getDeviceCount() : 0));
			
		if (devicesDetail != null)
			devicesDetail.setText(UiUtils.formatUnitCount(Casa.instance, getUpgradableDevices().size()));
	}
	
	@Override public void onPopupLayoutChanged()
	{
		final View v = getView();
		
		if (v == null || network == null) return;
		
		EventDispatcher ed = network.eventDispatcher;
		if (ed != null)
			ed.register(this, null, -1);
		
		v.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		
		View upgrade = v.findViewById(R.id.more_network_setup_upgrade);
		View settings = v.findViewById(R.id.more_network_setup_settings);
		View sharing = v.findViewById(R.id.more_network_setup_sharing);
		View performance = v.findViewById(R.id.more_network_setup_performance);
		View control = v.findViewById(R.id.more_network_setup_control);
		View configure = v.findViewById(R.id.more_network_setup_configure);
		View pairing = v.findViewById(R.id.more_network_setup_pairing);
		View addUpgradedDevices = v.findViewById(R.id.more_network_setup_add_upgraded_devices);
		View beacon = v.findViewById(R.id.setup_beacon_view);
		View networkHistory = v.findViewById(R.id.more_network_setup_history);
		refreshButton = v.findViewById(R.id.more_network_setup_refresh);

		// Demo networks hide the pairing row, so `pairingDetail` is never assigned for them.
		if (network.isDemo())
			MorePage.setRowVisibility(pairing, false, 2);
		else {
			pairing.setEnabled(true);
			pairing.setOnClickListener(this);
			pairingDetail = (TextView)pairing.findViewById(R.id.more_network_setup_pairing_detail);
		}

		// On extended firmware, the performance row is shown and upgrade is hidden, and adding
		// upgraded devices appears only when at least one device qualifies. On other grades, both
		// of those rows are hidden and upgrade is offered only to admins.
		if (network.grade == FirmwareGrade.FirmwareGradeExtended) 
		{
			performance.setEnabled(true);
			performance.setOnClickListener(this);
			MorePage.setRowVisibility(upgrade, false, 2);

			List<ExtendedBtDevice> upgradableDevices = getUpgradableDevices();

			if (upgradableDevices.size()>0) {
				addUpgradedDevices.setEnabled(true);
				addUpgradedDevices.setOnClickListener(this);
				devicesDetail = (TextView)addUpgradedDevices.findViewById(R.id.more_network_setup_add_upgraded_devices_detail);
			}
			else MorePage.setRowVisibility(addUpgradedDevices,  false, 2);
		}
		else 
		{
			MorePage.setRowVisibility(performance,false, 2);
			MorePage.setRowVisibility(addUpgradedDevices, false, 2);

			if (!network.isAdmin())
				MorePage.setRowVisibility(upgrade, false, 2);
			else {
				upgrade.setEnabled(true);
				upgrade.setOnClickListener(this);
			}
		}

		View beaconView = v.findViewById(R.id.setup_beacon);
		boolean showBeacon = Casa.instance.domain.beaconEnabled;
		if (showBeacon) 
		{
			beaconView.setVisibility(View.VISIBLE);
			beacon.setEnabled(true);
			beacon.setOnClickListener(this);
		}
		else beaconView.setVisibility(View.GONE);
		
		// The history row requires a non-private, non-demo network on which the user is admin.
		if (network.type != NetworkType.NetworkTypePrivate && network.isAdmin() && !network.isDemo())
		{
			networkHistory.setEnabled(true);
			networkHistory.setOnClickListener(this);
		}
		else
			MorePage.setRowVisibility(networkHistory, false, 2);
		
		if (canRefresh)
		{
			refreshButton.setEnabled(true);
			refreshButton.setOnClickListener(this);
		}
		else
			refreshButton.setEnabled(false);
		

		settings.setEnabled(true);
		settings.setOnClickListener(this);

		sharing.setEnabled(true);
		sharing.setOnClickListener(this);

		control.setEnabled(true);
		control.setOnClickListener(this);
		
		if (!network.isAdmin())
			MorePage.setRowVisibility(configure, false, 2);
		else
		{
			configure.setEnabled(true);
			configure.setOnClickListener(this);
		}
		
		// For the control and sharing rows, and for beacon and refresh, only their title or first
		// child is tinted, not the whole row.
		View views[] = new View[] {settings, 
				control.findViewById(R.id.more_network_setup_control_title), 
				sharing.findViewById(R.id.more_network_setup_sharing_title), 
				performance,
				configure,
				pairing,
				networkHistory,
				((ViewGroup)beacon).getChildAt(0),
				((ViewGroup)refreshButton).getChildAt(0)
		};
		Casa.instance.mainUi.applyColorFilters(views, true, false);
		
		// Runs last so that `refreshButton` and the detail views assigned above are available.
		updateStatus();
	}
	
	@Override public void onClick(View v)
	{		
		// The tag is compared by reference. It matches the "back" literal given to `setLeftText`
		// because identical string literals are interned.
		if (v.getTag() == "back")
		{
			UiUtils.closePage(Casa.instance, parentPage, this);
			return;
		}

		// Checked after the back case so that closing works even without a network.
		if (network == null) return;
		
		switch (v.getId())
		{
			case R.id.more_network_setup_refresh:
				network.requestAccess(Role.RoleManager, new RefreshCallback(this));
				break;
			case R.id.more_network_setup_settings:
			case R.id.more_network_setup_sharing:
				// Sharing requires the admin role and settings the manager role. The view id goes
				// to `AccessCallback` so it knows which row was tapped.
				Role role = v.getId() == R.id.more_network_setup_sharing ? Role.RoleAdmin : Role.RoleManager;
				network.requestAccess(role, new AccessCallback(NetworkSetupFragment.this, v.getId()));
				break;
			case R.id.more_network_setup_upgrade:
				network.requestAccess(Role.RoleAdmin, new UpgradeCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_performance:
				network.requestAccess(Role.RoleAdmin, new PerformanceCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_configure:
				network.requestAccess(Role.RoleManager, new ConfigureCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_control:
				network.requestAccess(Role.RoleManager, new ControlCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_history:
				network.requestAccess(Role.RoleAdmin, new HistoryCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_pairing:
				network.requestAccess(Role.RoleManager, new PairingCallback(NetworkSetupFragment.this));
				break;
			case R.id.more_network_setup_add_upgraded_devices:
				// The qualifying devices are re-queried at tap time, and nothing happens when none
				// remain.
				List<ExtendedBtDevice> devices = getUpgradableDevices();
				if (!devices.isEmpty()) {
					View dialogView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_activity, null);
					// The cancel listener holds the same list instance that `upgradeDevices`
					// shrinks as it goes.
					CancelAddListener listener = new CancelAddListener(devices);
					// The progress message starts at 0 of the device count, and that count is also
					// passed as the fixed `total`.
					final String msg = UiUtils.formatString(Casa.instance, R.string.more_network_setup_adding_devices, 0, devices.size());
					UiUtils.ConfirmDialog dialog = UiUtils.showDialog(Casa.instance, "AddUpgradedDevices", UiUtils.createDialogBuilder(Casa.instance, -1, null, -1, msg, -1, null, R.string.btn_cancel, listener).setView(dialogView), false);
					upgradeDevices(devices, devices.size(), dialog);
				}
				break;
			case R.id.setup_beacon_view:
				network.requestAccess(Role.RoleManager, new BeaconCallback(this));
				break;
		}
	}


	/**
	 * Each network, device and unit callback ignores its argument and simply refreshes the details
	 * through `updateStatus`.
	 */
	@Override public void onNetworkChanged(app.core.model.Unit n)
	{
		updateStatus();
	}

	
	@Override public void onNetworkStatusChanged(app.core.model.Unit n)
	{
		updateStatus();
	}
	
	
	@Override public void onDeviceAdded(Device device)
	{
		updateStatus();
	}
	

	@Override public void onDeviceRemoved(Device device)
	{
		updateStatus();
	}
	
	
	@Override public void onDeviceChanged(Device device)
	{
		updateStatus();
	}
	
	
	@Override public void onUnitChanged(Unit group)
	{
		updateStatus();
	}
	
	
	@Override public void onUnitStateChanged(Unit group)
	{
		updateStatus();
	}
}
