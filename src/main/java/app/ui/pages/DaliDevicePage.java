/*
 * Shows a unit's DALI bus as rows in a parameter list: an address row, unit info, a status row per
 * addressed device and rows for unaddressed devices. addAddressRow builds the page and, when the
 * bus is connected, starts a DaliScanTask whose callbacks come back through the DeviceListener
 * methods to update rows. When a scan pass ends, devices above the last address it reached are
 * dropped, the scan time is stored on the bus, and the task runs one more pass from that address
 * if it is still marked active. Batch row updates force refreshPending true, restore its earlier
 * value and then call scheduleRefresh. releaseScan cancels the scan unless scanning is set,
 * updates the unit details and clears unit, after which methods that check unit return early.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.view.View;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.bus.DaliBus;
import veldenia.bus.DaliDevice;
import veldenia.bus.DaliGateway;
import app.ui.bus.dali.DaliScanTask;
import app.ui.bus.dali.DeviceListener;
import app.model.DeviceAddress;
import app.model.Fixture;
import app.model.GatewayBase;
import app.model.Unit;
import app.model.UnitDetails;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class DaliDevicePage extends ParameterListFragment implements DeviceListener {

	/**
	 * Only cleared here, by releaseScan; while null, every method that checks it returns without
	 * effect.
	 */
	public Unit unit;
	/**
	 * When set, addAddressRow takes its bus for the address row and the scan; the other methods
	 * read the bus from unit.getDaliLink().
	 */
	public DaliGateway gateway;
	/**
	 * Created only in addAddressRow and only for a connected bus; onScanFinished ignores finish
	 * callbacks from any other object.
	 */
	public DaliScanTask scanTask;
	/**
	 * Only read here: when true, openDeviceDetails and releaseScan leave the scan task running
	 * instead of cancelling it.
	 */
	public boolean scanning;

	@Override
	public void addAddressRow() {
		Unit unit = this.unit;
		if (unit == null) {
			return;
		}
		// Clears the SERIAL., DALI.A and unaddressed_gear rows so they are rebuilt from the
		// current bus.
		refreshQueries(true, true);
		// A DALI gateway keeps its bus with its settings; getDaliLink returns that bus afterwards.
		DaliBus bus = gateway != null ? gateway.getBus() : unit.getDaliLink();
		String addr;
		DeviceAddress device = this.unit.address;
		// A unit without an address shows a null value in the address row.
		if (device == null) {
			addr = null;
		} else {
			addr = device.hexString();
		}
		upsertRow("address", "Unit Address", addr, 0, new DiagnosticMenuAction(this, bus));
		fillUnitInfo();
		// Without a bus there is no scan and no device list; the address row and unit info are
		// still written.
		if (bus == null) {
			return;
		}
		if (bus.isConnected()) {
			DaliScanTask task = new DaliScanTask(bus);
			scanTask = task;
			// Listener and active flag are set before start, so the first callbacks reach this
			// page and onScanFinished runs one extra pass from the last address reached.
			task.listener = this;
			task.active = true;
			setSyncing(true);
			scanTask.start(bus);
		}
		refreshDeviceList();
	}

	@Override
	public void onMessage(DaliDevice device, int op, byte[] data) {
		if (device == null) {
			return;
		}
		if (op != 0) {
			device.handleReply(op, data);
			return;
		}
		// receiveDevice may return a different object for the same bus slot; then the old device's
		// status row is refreshed and its status copied over before the model row is written for
		// the new one.
		DaliDevice d = DaliBus.receiveDevice(device, data, this);
		if (d != device) {
			onDataChanged(device, "status", device.getStatusText(), null);
			d.setStatus(device.status);
			device = d;
		}
		onDataChanged(device, "model", device.model, null);
	}

	/**
	 * Refreshes the unaddressed-gear row, then rewrites the status row of each addressed device
	 * and one row per unaddressed device.
	 */
	public final void refreshDeviceList() {
		Unit unit = this.unit;
		if (unit == null) {
			return;
		}
		DaliBus bus = unit.getDaliLink();
		updateUnaddressedRow(bus, false);
		if (bus == null || bus.getDeviceCount() == 0) {
			return;
		}
		// refreshPending is forced true across both loops and restored before scheduleRefresh, so
		// the batch ends with a single refresh request.
		boolean lock = this.refreshPending;
		this.refreshPending = true;
		Iterator it = bus.getAddressedDevices().iterator();
		DaliDevice waa_status;
		DaliDevice lastDev;
		DaliDevice firstUncommissioned;
		while (it.hasNext()) {
			firstUncommissioned = (DaliDevice) it.next();
			onDataChanged(firstUncommissioned, "status", firstUncommissioned.status, null);
		}
		Iterator it2 = bus.getUnaddressedDevices().iterator();
		while (it2.hasNext()) {
			lastDev = (DaliDevice) it2.next();
			int idx = lastDev.address;
			waa_status = lastDev.bus.findDevice(idx);
			String info = lastDev.getTypeName();
			Object[] objArr = new Object[2];
			objArr[0] = lastDev.getKeyPrefix();
			objArr[1] = idx;
			// Row id is key prefix and address, e.g. prefix P and address 5 give "P:5".
			String row = String.format(Locale.US, "%s:%d", objArr);
			Locale locale = Locale.US;
			String text = "DALI device {%s}";
			objArr = new Object[1];
			objArr[0] = info;
			// DALI short addresses run 0 to 63, so a higher address shows N/A; otherwise MISSING
			// if the bus finds a device at that address, else OFFLINE, followed by the address
			// text, e.g. "OFFLINE(...)".
			upsertRow(row, String.format(locale, text, objArr), idx > 63 ? "N/A" : String.format(Locale.US, "%s(%s)", waa_status != null ? "MISSING" : "OFFLINE", lastDev.getAddressText()), 0, new DeviceRowAction(this, lastDev));
		}
		this.refreshPending = lock;
		scheduleRefresh();
	}

	/**
	 * With a connected link and a scan task, the scan is cancelled only when scanning is false and
	 * the device has a connection; every other case just logs. A DaliDevicePage2 is then created
	 * under the same parent, shown and handed the device.
	 */
	public final void openDeviceDetails(DaliDevice dev) {
		String opt;
		Unit unit = this.unit;
		if (scanTask != null && unit != null && unit.getDaliLink() != null && unit.getDaliLink().isConnected()) {
			if (!scanning && dev.getConnection() != null) {
				scanTask.cancel();
			} else {
				opt = "Opening DALIDevicePage with scanning process running at the same time";
				Log2.debug(opt);
			}
		} else {
			opt = "Opening DALIDevicePage view in the offline mode";
			Log2.debug(opt);
		}
		BaseFragment parent = this.parentPage;
		String backTitle = UI.previousNetworkName;
		BaseFragment page = BaseFragment.create(DaliDevicePage2.class.getName(), parent, null, null);
		UI.showPage(page, "DALIDevicePaage", true, true);
		DaliDevicePage2 devPage = (DaliDevicePage2) page;
		devPage.selectedDevice = dev;
		devPage.setDevice(dev.getInfo().getDevice());
		devPage.deviceName = "DALI details";
		devPage.valueWidth = 0;
	}

	/**
	 * Removes from bus and list every addressed device at address minIdx or above; with
	 * unaddressed false, every unaddressed device goes too, so minIdx 0 and false empties the
	 * list.
	 */
	public final void removeDevicesFrom(int minIdx, boolean unaddressed) {
		Unit unit = this.unit;
		if (unit == null) {
			return;
		}
		DaliBus bus = unit.getDaliLink();
		if (bus == null) {
			return;
		}
		Iterator it = bus.getAddressedDevices().iterator();
		while (it.hasNext()) {
			DaliDevice device = (DaliDevice) it.next();
			if (device.address >= minIdx) {
				bus.removeDevice(device);
				removeRow(device.rowId);
			}
		}
		// True keeps unaddressed devices, as after a scan pass.
		if (unaddressed) {
			return;
		}
		Iterator it2 = bus.getUnaddressedDevices().iterator();
		while (it2.hasNext()) {
			DaliDevice device = (DaliDevice) it2.next();
			bus.removeDevice(device);
			removeRow(device.rowId);
		}
	}

	@Override
	public void onScanFinished(Object id) {
		if (id == scanTask && unit != null) {
			setSyncing(false);
			int lastAddress = scanTask.lastAddress;
			boolean lock = this.refreshPending;
			this.refreshPending = true;
			removeDevicesFrom(lastAddress + 1, true);
			refreshQueries(true, true);
			refreshDeviceList();
			DaliBus bus = unit.getDaliLink();
			if (bus != null) {
				long now = System.currentTimeMillis();
				bus.putValue(now, "_scan_ts");
				bus.putValue(GatewayBase.formatTime(now), "_scan_time");
			}
			this.refreshPending = lock;
			scheduleRefresh();
			// The timestamps are stored even when the bus has dropped; only the restart needs a
			// connection.
			if (bus == null || !bus.isConnected()) {
				return;
			}
			DaliScanTask task = scanTask;
			if (task.active) {
				task.resumeAddress = lastAddress;
				task.active = false;
				task.start(bus);
			}
		}
	}

	/**
	 * Shows yes when the bus has the unaddressed_gear flag, no when force is set without it, and
	 * removes the row otherwise.
	 */
	public final void updateUnaddressedRow(DaliBus bus, boolean force) {
		if (bus == null) {
			return;
		}
		boolean remove = bus.hasFlag("unaddressed_gear");
		if (!remove && !force) {
			removeRow("unaddressed_gear");
		} else {
			addInfoWithFlags("unaddressed_gear", UiUtils.getString(Casa.instance, remove ? R.string.btn_yes : R.string.btn_no), 8, null);
		}
	}

	@Override
	public void onDeviceStatus(DaliDevice device) {
		setSyncing(false);
		Unit unit = this.unit;
		String mode;
		Fixture type = unit != null ? unit.fixtureType : null;
		if (type == null) {
			mode = null;
		} else {
			mode = type.mode;
		}
		if (mode != null && mode.startsWith("DALI")) {
			onDataChanged(device, "err", device.getAddressText(), null);
		}
	}

	@Override
	public void onDataChanged(DaliDevice device, String attr, Object data, String option) {
		String str = "dataUpdate: " + attr + " = " + data;
		Log2.debug(str);
		if (attr == null || device == null) {
			return;
		}
		byte[] buffer = UiUtils.EMPTY_BYTES;
		if (Objects.equals(attr, "unaddressed_gear")) {
			updateUnaddressedRow(device.bus, false);
		} else if (device.getSerial() == 0 && device.status == null) {
		} else {
			if (Objects.equals(attr, "status") || Objects.equals(attr, "address") || Objects.equals(attr, "model") || Objects.equals(attr, "serial") || Objects.equals(attr, "ODM")) {
				// Value: the status text when set, else N/A if unsupported, else "-" if unknown or
				// serial 0, else OFFLINE.
				upsertRow(device.rowId, String.format(Locale.US, "DALI %s: %s", device.getAddressText(), device.getDescription()), device.status != null ? device.status : !device.isSupported() ? "N/A" : !device.isKnown() || device.getSerial() == 0 ? "-" : "OFFLINE", 2, new DeviceValueAction(this, device));
				return;
			}
			if (Objects.equals(attr, "err")) {
				if (!device.bus.isConnected()) {
					return;
				}
				addField("err", "DALI Read Error, address", data);
			}
		}
	}

	@Override
	@SuppressLint("ResourceType")
	public void onClick(View widget) {
		if (widget.getTag() == "back") {
			// The scan is released before the base class handles back.
			releaseScan();
			super.onClick(widget);
		} else if (widget.getId() == R.string.btn_clearMode) {
			refreshQueries(true, true);
			// minIdx 0 with false removes every device, addressed or not, before the unit details
			// are emptied and marked for write-back and refresh.
			removeDevicesFrom(0, false);
			UnitDetails details = this.unit.getDetails();
			details.data.clear();
			details.needsWriteBack = true;
			details.needsRefresh = true;
			details.update();
		} else if (widget.getId() == R.string.scan_devices) {
			// Without a scan task no scan can be confirmed, so no dialog is shown.
			if (scanTask == null) {
				return;
			}
			UiUtils.showDialog(Casa.instance, "DALIscan", "DALI scan", "Full scan of DALI devices will be performed.\n\nAll addressed devices on the DALI interface will be detected and all supported standard and vendor-specific details read.\n\nIt takes some time to complete.\nThe Details view can be closed.", R.string.btn_ok, new ScanConfirmAction(this), R.string.btn_no, null);
		} else {
			boolean arrayTag = widget.getTag() instanceof Object[];
			super.onClick(widget);
		}
	}

	@Override
	public void onDeviceChanged(DaliDevice device, String attr, Object data) {
		onDataChanged(device, attr, data, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		setSyncing(false);
	}

	@Override
	public void onDeviceUpdated(DaliDevice device) {
		scheduleRefresh();
	}

	/**
	 * addressed drops SERIAL.-prefixed rows and commissioned drops DALI.A-prefixed rows; the
	 * unaddressed_gear row is removed in every case.
	 */
	public final void refreshQueries(boolean addressed, boolean commissioned) {
		if (addressed) {
			removeRowsWithPrefix("SERIAL.");
		}
		if (commissioned) {
			removeRowsWithPrefix("DALI.A");
		}
		removeRow("unaddressed_gear");
	}

	/**
	 * Runs on back and in onDestroy; a second call finds unit null and only resets syncing.
	 */
	public final void releaseScan() {
		DaliScanTask task = scanTask;
		if (task != null && !scanning) {
			task.cancel();
		}
		Unit unit = this.unit;
		if (unit != null) {
			UnitDetails details = unit.getDetails();
			details.update();
			this.unit = null;
		}
		setSyncing(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseScan();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append('{');
		Unit unit = this.unit;
		String name = unit != null ? unit.name() : "null";
		sb.append(name);
		sb.append("} ");
		return sb.toString();
	}
}
