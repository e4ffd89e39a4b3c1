/*
 * Builds a list of label/value rows that describe one device and draws them into a scrolling
 * layout. The rows sit in a shared list that is locked on itself whenever it is changed or copied.
 * upsertRow adds or updates a row by key, then asks the UI thread to redraw that row's view, or
 * schedules one delayed full rebuild when the row has no view yet. onPopupLayoutChanged rebuilds
 * every row view from a snapshot, and first adds the address and unit rows when the list is empty.
 * setDevice should come first: it stores the device, clears the rows and hides the sync icon.
 */
package app.ui.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ResultCallback;
import app.model.DeviceAddress;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.Labels;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows the parameters of a device as a list of label/value rows.
 * Each row is an Object[5]: {key, value text, label, click callback, flags}.
 */
public class ParameterListFragment extends BaseFragment {
    /**
     * Changes to which rows are in the list, and copies of it, lock on this list. The row arrays
     * themselves are changed outside the lock.
     */
    public final List<Object[]> rows = new ArrayList();
    /**
     * Lets many refresh requests turn into one delayed rebuild. It is set by setDevice and
     * scheduleRefresh and cleared at the end of onPopupLayoutChanged.
     */
    public boolean refreshPending;
    public boolean syncing;
    public Device device;
    public String deviceName;
    /**
     * Starts at alpha 0 in setDevice, so the second right-hand action bar button shows nothing
     * until that alpha is changed.
     */
    public Drawable syncIcon;

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        return layoutInflater.inflate(veldenia.ambi.R.layout.parameter_list, viewGroup, false);
    }

    @Override
    public void onPopupLayoutChanged() {
        int rowCount;
        List snapshot;
        List<Object[]> list;
        LinearLayout layout;
        View rowView;
        synchronized (rows) {
            rowCount = rows.size();
        }
        // An empty list means nothing has been added since setDevice, so the address row and unit
        // info rows are added first and then drawn by the loop below.
        if (rowCount == 0) {
            addAddressRow();
        }
        ScrollView rootView = (ScrollView) getView();
        View innerView = rootView != null ? rootView.getChildAt(0) : null;
        // The list layout sits inside the scroll view's first child. With no view, nothing is
        // drawn, but refreshPending is still cleared.
        if (innerView != null) {
            layout = (LinearLayout) innerView.findViewById(veldenia.ambi.R.id.parameter_list);
            layout.removeAllViews();
            // Loops over a copy so that rows added from other threads while views are inflated
            // cannot disturb the loop.
            snapshot = copyRows();
            list = snapshot;
            for (Object[] objArr : list) {
                rowView = Casa.instance.getLayoutInflater().inflate(veldenia.ambi.R.layout.parameter_list_item, null);
                bindRow(rowView, (Object[]) objArr);
                layout.addView(rowView);
            }
        }
        refreshPending = false;
    }

    /**
     * Index 2 of the row is the label, index 1 the value and index 4 the flags. Flag 2 shows an
     * arrow and wins over flag 8, which shows a check mark, so flags 10 (2|8) show the arrow. With
     * neither flag, the icon is cleared and the value's end padding is taken from its parent. The
     * array becomes the view's tag; refreshRow and removeRow find the view by it, and onClick
     * reads it back.
     */
    public final void bindRow(View view, Object[] objArr) {
        TextView labelView;
        TextView valueView;
        Drawable arrow;
        Drawable checked;
        labelView = view.findViewById(veldenia.ambi.R.id.parameter_item_label);
        valueView = view.findViewById(veldenia.ambi.R.id.parameter_item_value);
        labelView.setText((CharSequence) objArr[2]);
        valueView.setText((CharSequence) objArr[1]);
        // Each bind loads and mutates its own drawables, so a change to one row's icon is not
        // shared with other rows.
        arrow = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_arrow).mutate();
        checked = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_checked).mutate();
        // Index 4 must hold an Integer here; rows made by upsertRow start at 0.
        int effectiveFlags = ((Integer) objArr[4]).intValue();
        view.setTag(objArr);
        if ((effectiveFlags & 2) != 0) {
            valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        } else {
            if ((effectiveFlags & 8) != 0) {
                valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, checked, null);
            } else {
                valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                valueView.setPaddingRelative(valueView.getPaddingStart(), valueView.getPaddingTop(), ((View) valueView.getParent()).getPaddingEnd(), valueView.getPaddingBottom());
            }
        }
        // The row is clickable when it has a callback or flag 1. This code only ever sets the
        // listener.
        if (objArr[3] != null || ((effectiveFlags & 1) != 0)) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Adds the unit rows in a fixed order, taking each value from the device and falling back to
     * the unit. Key and label are the same string, so calling this again updates the rows instead
     * of adding new ones. A null value shows as "-".
     */
    public void fillUnitInfo() {
        Unit unit;
        Device device = this.device;
        if (device == null) return;
        unit = device.getUnit();
        String unitName = unit != null ? unit.name() : null;
        addField("Unit name", "Unit name", unitName == null ? device.name() : unitName);
        if (unit != null && !unit.online) {
            addField("Unit status", "Unit status", "OFFLINE");
        }
        Fixture fixture = device.getFixture() != null ? device.getFixture() : (unit != null ? unit.fixtureType : null);
        app.core.model.Unit network = device.getNetwork() != null ? device.getNetwork() : (unit != null ? unit.session : null);
        // A unit ID of 0 counts as unset and falls back to the unit's deviceId.
        int unitId = device.getUnitId() != 0 ? device.getUnitId() : (unit != null ? unit.deviceId : 0);
        // With no fixture, the Fixture ID row shows 0 rather than "-".
        Integer num = fixture != null ? fixture.id : 0;
        addField("Fixture ID", "Fixture ID", String.format(Locale.US, "%d", num));
        addField("Fixture mode", "Fixture mode", fixture != null ? fixture.mode : null);
        addField("Model", "Model", fixture != null ? fixture.model : null);
        addField("Vendor", "Vendor", fixture != null ? fixture.vendor : null);
        addField("Network ID", "Network ID", network != null ? network.uuid : null);
        addField("Unit ID", "Unit ID", String.valueOf(unitId));
        if (unit != null && unit.groupId != 0) {
            addField("Group ID", "Group ID", String.valueOf(unit.groupId));
        }
        // A firmware value of zero or less adds no row. Otherwise the row reads "prefix/version",
        // with the prefix chosen by firmware grade.
        if (device.getFirmware() > 0) {
            String prefix;
            if (device.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended) {
                prefix = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.devices_firmwareExtended);
            } else {
                prefix = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.devices_firmwareRegular);
            }
            String nameStr = UiUtils.formatVersion(device.getFirmware());
            String prefixAndName = String.format(Locale.US, "%s/%s", prefix, nameStr);
            addField("Firmware", "Firmware", prefixAndName);
        }

        if (device.getVendorFirmware() > 0) {
            String firmwareStr = UiUtils.formatVersion(device.getVendorFirmware());
            if (fixture != null && fixture.vendorFirmwareType != null) {
                firmwareStr = String.format(Locale.US, "%s/%s", fixture.vendorFirmwareType, firmwareStr);
            }
            addField("Vendor firmware", "Vendor firmware", firmwareStr);
        }

        if (device.getSlot() > 0) {
            addField("Addon firmware", "Addon firmware", UiUtils.formatVersion(device.getSlot()));
            addField("Addon type", "Addon type", fixture != null ? fixture.addonType : null);
        }
        // An RSSI of 0 counts as unknown and shows "-". For example, -67 becomes "-67 dBm".
        String rssiStr = device.getRssi() != 0 ? device.getRssi() + " dBm" : null;
        addField("RSSI", "RSSI", rssiStr);
        if (device.isBluetoothDevice()) {
            BtDevice btDevice = (BtDevice) device;
            // Shown as two upper-case hex digits, so 10 becomes "0x0A".
            String condCode = String.format(Locale.US, "0x%02X", btDevice.vendorType);
            addField("Unit condition code", "Unit condition code", condCode);
            addField("Protocol", "Protocol", String.valueOf(device.getProtocolVersion()));
            addField("CPU", "CPU", String.valueOf(device.getCpuType()));
        }
        addField("Supports BT Long Range", "Supports BT Long Range", device.supportsLongRange() ? "Yes" : "No");
    }

    /**
     * A null device is ignored and the previous one is kept. Setting refreshPending here means row
     * refreshes that happen before the first layout do not queue a delayed rebuild.
     */
    public void setDevice(Device device) {
        if (device == null) {
            return;
        }
        Log2.debug(this + " init: device=" + device);
        this.device = device;
        synchronized (rows) {
            rows.clear();
        }
        deviceName = this.device.name();
        syncIcon = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_sync).mutate();
        syncIcon.setAlpha(0);
        refreshPending = true;
    }

    /**
     * Only the first call queues RefreshRunnable2, to run after 300 ms. Later calls do nothing
     * until onPopupLayoutChanged clears the flag.
     */
    public void scheduleRefresh() {
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        UiUtils.runDelayed(Casa.instance, new RefreshRunnable2(this), 300);
    }

    /**
     * If a view is tagged with this same array, it is redrawn in place. Otherwise the row is new
     * to the screen and needs a full rebuild.
     */
    public void refreshRow(Object[] objArr) {
        View rootView;
        View itemView;
        if (objArr == null) return;

        rootView = getView();
        itemView = null;

        if (rootView != null) {
            itemView = rootView.findViewWithTag(objArr);
        }
        if (itemView != null) {
            bindRow(itemView, (Object[]) objArr);
        } else {
            scheduleRefresh();
        }
    }

    /**
     * A key without text is ignored. For an existing row, the value is replaced ("-" for null),
     * the label only when one is given, and the flags are OR-ed with i. Flag 8 is then set if both
     * 0x10 and 0x20 are on and cleared if not. For example, 0x02 with i=0x10 gives 0x12; a later
     * i=0x20 gives 0x32, then 0x3A. A new row uses its key as the label and stores i unchanged.
     */
    public void upsertRow(String str, String str2, Object obj, int i, ResultCallback resultCallback) {

        if (!UiUtils.hasText(str)) {
            return;
        }
        Object[] row = findRow(str);
        if (row != null) {
            row[1] = obj != null ? UiUtils.toText(obj) : "-";
            if (str2 != null) {
                row[2] = str2;
            }
            int flags = (row[4] instanceof Integer ? ((Integer) row[4]).intValue() : 0) | i;
            // With both 0x10 and 0x20 set the row shows the check mark (flag 8)
            if ((flags & 0x30) == 0x30) {
                i = applyFlags(flags, 8, 0);
            } else {
                i = applyFlags(flags, 0, 8);
            }
        } else {
            if (str2 == null)
                str2 = str;
            row = new Object[]{str, obj != null ? UiUtils.toText(obj) : "-", str2, null, 0};
            synchronized (rows) {
                rows.add(row);
            }
        }
        // For an existing row, i now holds the recomputed flags, and a result of 0 leaves index 4
        // as it was. A callback is stored only when one is given.
        if (i != 0) {
            row[4] = i;
        }
        if (resultCallback != null) {
            row[3] = resultCallback;
        }
        Object[] rowToRefresh = row;
        // The redraw is posted to the UI thread because upsertRow may be called from other
        // threads.
        Casa.instance.runOnUiThread(() -> refreshRow(rowToRefresh));
    }

    /**
     * Sets the i2 bits, then clears the i3 bits, so clearing wins where they overlap. For example,
     * (0b0101, 0b0010, 0b0100) gives 0b0011.
     */
    public static int applyFlags(int i, int i2, int i3) {
        return (i | i2) & ~i3;
    }

    /**
     * The label is looked up from the key.
     */
    public void addInfo(String str, Object obj) {
        addField(str, Labels.labelFor(str), obj);
    }

    public void addInfoWithFlags(String str, Object obj, int i, ResultCallback resultCallback) {
        upsertRow(str, Labels.labelFor(str), obj, i, resultCallback);
    }

    public void addField(String str, String str2, Object obj) {
        upsertRow(str, str2, obj, 0, null);
    }

    public void addAddressRow() {
        DeviceAddress address = device != null ? device.getAddress2() : null;
        addField("address", "Unit Address", address != null ? address.toDisplayString() : null);
        fillUnitInfo();
    }

    /**
     * Removes the row, then takes its view out of its LinearLayout directly, without a rebuild.
     */
    public void removeRow(String str) {
        Object[] row = findRow(str);
        if (row == null) return;
        synchronized (rows) {
            rows.remove(row);
        }
        View rootView = getView();
        View itemView = rootView != null ? rootView.findViewWithTag(row) : null;
        if (itemView == null || !(itemView.getParent() instanceof LinearLayout)) return;
        ((ViewManager) itemView.getParent()).removeView(itemView);
    }

    /**
     * Loops over a copy, because removeRow changes the list while the loop runs.
     */
    public void removeRowsWithPrefix(String str) {
        for (Object[] row : copyRows()) {
            Object key = row[0];
            if ((key instanceof String) && ((String) key).startsWith(str)) {
                removeRow((String) key);
            }
        }
    }

    /**
     * A shallow copy: the row arrays inside it are shared with the live list.
     */
    public final List<Object[]> copyRows() {
        synchronized (rows) {
            return new ArrayList(rows);
        }
    }

    /**
     * Flags that are not an Integer count as 0. Index 4 is written, and the row redrawn when z is
     * true, only if the flags actually change.
     */
    public void updateRowFlags(Object[] objArr, int i, int i2, boolean z) {
        int current;
        if (objArr == null) return;
        current = 0;
        if (objArr[4] instanceof Integer) {
            current = ((Integer) objArr[4]).intValue();
        }
        int applied = applyFlags(current, i, i2);
        if (current == applied) return;
        objArr[4] = applied;
        if (z) {
            refreshRow(objArr);
        }
    }

    /**
     * A linear scan of a snapshot that returns the first row whose key equals rowKey.
     */
    public final Object[] findRow(String rowKey) {
        if (rowKey == null) {
            return null;
        }
        List<Object[]> snapshot = copyRows();

        for (Object[] row : snapshot) {

            Object key = row[0];
            if (Objects.equals(key, rowKey)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Only a change of state does anything. Without a sync icon, that is before setDevice, the new
     * state is just recorded.
     */
    public void setSyncing(boolean stillSyncingData) {
        if (syncing == stillSyncingData) {
            return;
        }
        syncing = stillSyncingData;
        if (syncIcon == null) {
            return;
        }
        UiUtils.runDelayed(Casa.instance, new SyncRunnable(this), 0);
    }

    /**
     * Runs only when the base class returns true. Twelve density-independent pixels become 24 px
     * at density 2.0. Both right-hand buttons carry the "refresh" tag; the second shows syncIcon.
     * The endless spin starts only if no animation is attached, so calling this again does not
     * restart it.
     */
    @Override
    public boolean updateNavigation(boolean hasNonCurrentChild) {
        boolean result = super.updateNavigation(hasNonCurrentChild);
        if (result) {
            ActionBarHost actionBar = getActionBarController();
            if (actionBar != null) {
                actionBar.setTitle(deviceName);
                actionBar.resetViews(false, this);
                String backLabel = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_back);
                Drawable backIcon = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_back);
                actionBar.setLeftText(backLabel, "back", backIcon, this, Boolean.TRUE);
                ImageView rightImage = actionBar.rootBar.getCustomView().findViewById(veldenia.ambi.R.id.actionBarRightSecondImage);
                rightImage.setAdjustViewBounds(true);
                float density = Casa.instance.getResources().getDisplayMetrics().density;
                int padding = Math.round(12.0f * density);
                rightImage.setPadding(padding, padding, padding, padding);
                actionBar.setRightIconButton("", "refresh", null, this, Boolean.TRUE);
                actionBar.setRightSecondButton("", "refresh", syncIcon, this, Boolean.FALSE);
                if (rightImage.getAnimation() == null) {
                    Animation spin = AnimationUtils.loadAnimation(Casa.instance, veldenia.ambi.R.anim.rotate_gear_ccw);
                    spin.setRepeatCount(Animation.INFINITE);
                    rightImage.startAnimation(spin);
                }
            }
        }
        return result;
    }

    /**
     * Stops syncing, hides the icon, then installs a new back handler and lets the current page
     * redo its navigation, so the action bar no longer shows this page's buttons.
     */
    @Override
    public void onDestroyView() {
        syncing = false;
        syncIcon.setAlpha(0);
        ActionBarHost actionBar = getActionBarController();
        if (actionBar != null) {
            Log2.debug("restoring actionbar");
            Casa.instance.mainUi.backHandler = new ActionBarHost(Casa.instance, false);
            PopupFragment basePage = Casa.instance.mainUi.currentPage;
            if (basePage != null) {
                basePage.updateNavigation(false);
            }
        }
        super.onDestroyView();
    }

    /**
     * The "back" tag is compared with ==, so it matches by identity. A row tag runs that row's
     * callback with true. Other tags, such as "refresh", do nothing here.
     */
    @Override
    public void onClick(View view) {
        Log2.debug(this + "onClick " + view);
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else {
            if (view.getTag() instanceof Object[]) {
                Object[] row = (Object[]) view.getTag();
                ResultCallback callback = (ResultCallback) row[3];
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }
    }

    /**
     * Used in the debug log lines above.
     */
    @Override
    public String toString() {
        return super.toString() + "{m_device=" + device + "} ";
    }
}
