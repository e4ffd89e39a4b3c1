/*
 * Walks the user through adding nearby Bluetooth devices to a network one device at a time.
 * loadNearbyDevices filters the connector's devices into nearbyDevices and selects one.
 * refreshPage binds that device and its settings (name, profile, appearance, group) to the views,
 * and pushEntry and findEntry keep those settings in savedEntries, keyed by address, so they
 * survive switching devices. The add button calls startPairing, which first opens a progress
 * dialog and starts a timer whose ticks re-enter startPairing on the UI thread through run. A
 * selected profile leads to a firmware update whose progress arrives in onUpdateProgress; without
 * one, the device is paired, and finishPairing applies the saved name and appearance before moving
 * to the next device.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.Device;
import app.bluetooth.device.Compatibility;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.NetworkListener;
import app.bluetooth.device.UpdateState;
import app.model.Cell;
import app.model.Fixture;
import app.core.model.Unit;
import app.model.NetworkMode;
import app.util.Log2;
import app.util.UiUtils;
import app.util.UiUtils.ConfirmDialog;
import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so the refresh timer can post this page itself to the UI thread; the
 * NetworkListener callbacks report device arrivals and removals and firmware update progress.
 */
public class PairingPage extends BaseFragment implements NetworkListener, Runnable {
    public static final int DEFAULT_MODE = 0;

    /**
     * List of nearby and compatible devices.
     */
    public final ArrayList<Device> nearbyDevices = new ArrayList<>();
    /**
     * List of segments that won't be paired.
     */
    public final List<Device> skippedDevices = new ArrayList<>();
    /**
     * Settings entered for each device.
     */
    public final List<PairingEntry> savedEntries = new ArrayList<>();
    /**
     * List of groups in the network that fixtures can be added to.
     */
    public final List<Cell> groups = new ArrayList<>();
    /**
     * The network that devices are added to.
     */
    public Unit network;
    /**
     * Page that opened this one, set by setNetwork. On back, a popup owner with an outside click
     * listener is closed after a short delay, and a non-popup owner receives the same back click.
     */
    public PopupFragment ownerPage;
    /**
     * The device currently shown for pairing.
     */
    public Device nearestDevice;
    /**
     * The device to preselect if it is still nearby.
     */
    public Device preferredDevice;
    /**
     * Profile chosen for the shown device. While it is non-null, startPairing runs a firmware
     * update to it instead of pairing; a successful update clears it so the next timer tick pairs.
     */
    public Fixture selectedProfile;
    /**
     * Appearance applied with setSecondaryType in finishPairing. It is cleared when the newly
     * shown device's fixture, or the chosen profile, does not list its id.
     */
    public Fixture selectedAppearance;
    /**
     * Cached text of the name field: readNameField copies the field into it, and setName writes it
     * back to the field.
     */
    public String enteredName;
    /**
     * Group the device joins; null means no group. refreshGroups compares it by identity with each
     * group row's tag, and pairDevice receives it.
     */
    public Cell selectedGroup;
    public DeviceCell deviceInfoView;
    public EditText nameField;
    public BluetoothConnector bluetooth;
    public FirmwareUpdateProcess firmwareUpdater;
    /**
     * Progress dialog of the running pairing. startPairing treats this and mismatchDialog both
     * being null as not yet started and only opens the progress dialog on that call.
     */
    public ConfirmDialog pairingDialog;
    /**
     * Warning shown instead of pairing when the device cannot use the network mode. While it is
     * set, later startPairing calls skip the first-call step.
     */
    public ConfirmDialog mismatchDialog;
    public TimerTask refreshTimerTask;
    /**
     * Timer thread that drives startPairing through run; it only exists between startRefreshTimer
     * and stopRefreshTimer.
     */
    public Timer refreshTimer;
    public View pageView;
    /**
     * Once true, startPairing and finishPairing return at once; the add button sets it back to
     * false before pairing.
     */
    public boolean cancelled;
    /**
     * Set on the timer thread before posting run and cleared after run or by stopRefreshTimer, so
     * at most one run is queued on the UI thread at a time.
     */
    public boolean refreshPending;
    
    /**
     * Checks whether device segment {@code address} is compatible with the network mode of {@code network}.
     * Shows a warning message if the segment doesn't match the network mode.
     *
     * @param parent      Base page.
     * @param address     Address of segment.
     * @param network     Pairing network.
     * @return the warning dialog, or {@code null} if there is no mismatch.
     */
    public static ConfirmDialog createMismatchDialog(Casa parent, Device address, Unit network) {
        // Wraps the single device in a list so the same dialog builder serves both this check and
        // onDevicesAdded.
        if (hasNetworkModeMismatch(parent, address, network)) {
            ArrayList<Device> segments = new ArrayList<>();
            segments.add(address);
            return buildMismatchDialog(parent, segments, network.mode);
        }
        return null;
    }
    
    /**
     * Checks whether a segment can't be used with the long range network mode of a network.
     *
     * @param parent      Base page.
     * @param address     Address of segment.
     * @param network     Network to add segment to.
     * @return {@code true} if the user should be informed about a network mode mismatch.
     */
    public static boolean hasNetworkModeMismatch(Casa parent, Device address, Unit network) {
        // A missing or closing parent activity yields no warning, so no dialog is ever built for a
        // finishing activity.
        if (parent == null || parent.isClosing()) return false;
        if (network == null) return false;
        int ordinal = network.mode.ordinal();
        // Only mode ordinals 4 and 5 trigger the check; for any other mode no device counts as
        // mismatched.
        if (ordinal != 4 && ordinal != 5) {
            return false;
        }
        // The device is dereferenced here, so callers must pass a non-null device when the mode
        // ordinal is 4 or 5.
        return !address.supportsLongRange();
    }
    
    public static ConfirmDialog buildMismatchDialog(Casa parent,
            Iterable<Device> segments, NetworkMode mode) {
        CharSequence modeName = networkModeName(parent, mode);
        
        StringBuilder sb = new StringBuilder();
        for (Device s : segments) {
            // Builds a comma list without spaces: for a device with a loaded fixture model "A" and
            // one with an unloaded fixture named "B", the list is "A,B".
            if (sb.length() > 0) sb.append(',');
            Fixture cpuType = s.getFixture();
            sb.append(cpuType != null && cpuType.isLoaded() ? cpuType.model : s.name());
        }
        CharSequence list = sb.toString();
        
        String msg = UiUtils.formatString(parent, R.string.network_mode_LR_mismatch_info,
            modeName, list);
        String title = UiUtils.getString(parent, R.string.network_mode_LR_warning);
        // Shows the warning at once with only an OK button and returns it so the caller can
        // dismiss it later.
        return UiUtils.showDialog(parent, "CpuTypeMismatch", title, msg, -1, null, R.string.btn_ok, null);
    }
    
    /**
     * After devices joined a long-range network, one warning lists those that cannot use its
     * mode; nothing is shown when all of them can.
     */
    public static ConfirmDialog onDevicesAdded(Casa parent, ArrayList<Device> added, NetworkMode mode) {
        if (parent == null || parent.isClosing() || mode == null) return null;
        int ordinal = mode.ordinal();
        // Applies the same ordinal rule as hasNetworkModeMismatch, but to a whole batch, so
        // several unsuitable devices produce one dialog instead of one each.
        if (ordinal != 4 && ordinal != 5) return null;
        ArrayList<Device> mismatched = new ArrayList<>();
        for (Device d : added) {
            if (!d.supportsLongRange()) mismatched.add(d);
        }
        return mismatched.isEmpty() ? null : buildMismatchDialog(parent, mismatched, mode);
    }

    /**
     * A device whose unit already belongs to the network counts as added.
     */
    public static boolean isAlreadyAdded(Casa parent, Device device, Unit network) {
        // Compares the unit's session with the network by reference, not with equals; a device
        // without a unit is never counted as added.
        app.model.Unit unit = device != null ? device.getUnit() : null;
        return network != null && unit != null && unit.session == network;
    }

    public static String networkModeName(Casa parent, NetworkMode mode) {
        // Indexed by the mode's code, not its ordinal; index 3 holds -1, so code 3 falls through
        // to the fallback text.
        int[] names = {R.string.network_mode_2M, R.string.network_mode_1M,
                R.string.network_mode_250K, -1, R.string.network_mode_LR125K,
                R.string.network_mode_LR500K};
        int nameId;
        // Codes 0 to 5 read the table; code 6 and above get -1. For example, code 4 yields the
        // LR125K string, while code 3 or 10 yields the fallback.
        if (6 > mode.getCode()) {
            nameId = names[mode.getCode()];
        } else {
            nameId = -1;
        }
        // The fallback is the code in two hex digits: code 3 gives "X-03", code 10 gives "X-0a".
        return nameId > 0 ? UiUtils.getString(parent, nameId) : String.format(Locale.US, "X-%02x", mode.getCode());
    }
    
    @Override
    public boolean updateNavigation(boolean force) {
        // The base class decides whether navigation needs rebuilding; when it declines, the action
        // bar is left as it is.
        if (!super.updateNavigation(force)) {
            return false;
        }
        
        ActionBarHost ab = getActionBarController();
        if (ab != null) {
            ab.resetViews(false, this);
            // The title embeds the current nearbyDevices count, so it only changes when this
            // method runs again, for example from a non-reset refreshPage.
            String title = UiUtils.formatString(Casa.instance,
                R.string.pairing_title, nearbyDevices.size());
            ab.setTitle(title);
            // The back button carries the tag "back", which onClick checks before everything else.
            ab.setLeftText(
                UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
        }
        return true;
    }
    
    public final ConfirmDialog createProcessingDialog() {
        // Requires network to be set, since its name is formatted into the message; the cancel
        // button is wired to a CancelPairingListener for this page.
        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_activity, null);
        CancelPairingListener onCancelClick = new CancelPairingListener(this);
        String message = UiUtils.formatString(
            Casa.instance,
            R.string.pairing_processing, enteredName, network.name);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance,
            -1, null, -1, message, -1, null, R.string.btn_cancel, onCancelClick);
        builder.setView(content);
        return UiUtils.showDialog(Casa.instance, "pairingActivity", builder, false);
    }
    
    /**
     * Starts the pairing by adding the segment to the network.
     * Shows the progress as soon as an update is in progress.
     */
    public final void startPairing() {
        // A cancelled run also ignores timer ticks still posted to the UI thread.
        if (cancelled) return;
        
        // If there's no dialog yet, show the progress and continue on the next timer tick
        if (pairingDialog == null && mismatchDialog == null) {
            pairingDialog = createProcessingDialog();
            startRefreshTimer();
            return;
        }
        
        if (selectedProfile != null) {
            // Update the firmware to the selected profile first if the segment is not too far away
            boolean canUpdate = nearestDevice != null
                        && nearestDevice.getBluetoothDevice() != null
                        && nearestDevice.getRssi() >= -80;
            if (canUpdate) {
                if (cancelled) return;
                // Stopping the timer first keeps later ticks from creating a second updater; a
                // successful update restarts it in onUpdateProgress.
                stopRefreshTimer();
                firmwareUpdater = new FirmwareUpdateProcess(nearestDevice,
                    selectedProfile, nearestDevice.getFirmwareGrade(), false, false);
                firmwareUpdater.pendingConnection = this;
                firmwareUpdater.start();
            } else {
                // Notify that firmware update will be tried as soon as the segment is close enough
                ConfirmDialog dlg = pairingDialog;
                if (dlg != null) {
                    // The third line is the current second within the minute (0 to 59), so the
                    // message visibly changes on each 500 ms tick while waiting for the device to
                    // come closer.
                    dlg.setMessage(String.format(Locale.US, "%s\n%s\n%d",
                        UiUtils.getString(Casa.instance, R.string.update_info1),
                        UiUtils.getString(Casa.instance, R.string.update_stateWaiting),
                        System.currentTimeMillis() / 1000 % 60));
                }
            }
        } else {
            // Pairing needs a shown device, a connected, writable network and a Bluetooth
            // connector. Otherwise the progress dialog turns into an error.
            if (nearestDevice == null || network == null || !network.isOnline() || !network.isManager() || bluetooth == null) {
                showPairingError(R.string.pairing_denied);
                return;
            }
            
            ConfirmDialog dlg = pairingDialog;
            if (dlg != null) {
                dlg.setMessage(UiUtils.formatString(Casa.instance,
                    R.string.pairing_processing, enteredName, network.name));
            }
            
            // Show a warning instead of pairing if the segment can't use the network mode
            if (hasNetworkModeMismatch(Casa.instance, nearestDevice, network)) {
                // The progress dialog is dropped before the warning opens, and the shared
                // UiUtils.alertShowing flag is cleared with it.
                if (pairingDialog != null) {
                    pairingDialog.dismiss();
                    pairingDialog = null;
                    UiUtils.alertShowing = false;
                }
                
                // Stopping the timer here leaves pairing halted on the warning until startPairing
                // is called again, for example by pressing add.
                mismatchDialog = createMismatchDialog(Casa.instance, nearestDevice, network);
                stopRefreshTimer();
            } else {
                if (mismatchDialog != null) {
                    mismatchDialog.dismiss();
                    mismatchDialog = null;
                }
                // Reopens the progress dialog when only a mismatch warning existed before and the
                // mismatch no longer applies.
                if (pairingDialog == null) {
                    pairingDialog = createProcessingDialog();
                }
                
                if (pairingDialog != null) {
                    pairingDialog.setMessage(UiUtils.formatString(Casa.instance,
                        R.string.pairing_processing, enteredName, network.name));
                }
                // The timer stops before the pair request, so no later tick can issue a second
                // request for the same device.
                stopRefreshTimer();
                
                BluetoothConnector.pairDevice(nearestDevice, network, selectedGroup, true, new DeviceConnectCallback(this));
            }
        }
    }
    
    public final void finishPairing() {
        stopRefreshTimer();
        
        // Returns without doing anything unless a pairing is still tracked for a shown device.
        if (cancelled || pairingDialog == null || nearestDevice == null) {
            return;
        }
        // The entry was stored by pushEntry(false) when add was pressed, so the lookup by address
        // finds the settings typed for this device.
        PairingEntry entry = findEntry(nearestDevice, false);
        if (entry == null) return;
        
        app.model.Unit unit = nearestDevice.getUnit();
        // The unit is only applied to once the device has one; otherwise PairingBackCallback is
        // scheduled 500 ms later.
        if (unit != null) {
            // Set name, appearance, and profile
            if (UiUtils.hasText(entry.name)) {
                unit.setName(entry.name);
            }
            if (entry.appearance != null) {
                unit.setSecondaryType(entry.appearance);
            }
            
            // Show the next device
            selectedProfile = entry.profile;
            preferredDevice = null;
            // Deselecting first means loadNearbyDevices finds no shown device, so its
            // pushEntry(true) stores nothing for the finished device.
            selectDevice(null);
            loadNearbyDevices();
            refreshPage(false);
            
            UiUtils.dismissDialog(pairingDialog);
            pairingDialog = null;
        } else {
            UiUtils.runDelayed(Casa.instance, new PairingBackCallback(this), 500);
        }
    }
    
    /**
     * Matches entries by getAddress2 with Objects.equals, so a fresh Device object for the same
     * address finds the old entry; the entry is then pointed at the newer object. With create
     * false and no match, or with a null device, the result is null.
     */
    public final PairingEntry findEntry(Device address, boolean create) {
        if (address != null) {
            for (PairingEntry entry : savedEntries) {
                if (Objects.equals(entry.device.getAddress2(), address.getAddress2())) {
                    entry.device = address;
                    return entry;
                }
            }
            if (create) {
                PairingEntry entry = new PairingEntry();
                entry.device = address;
                savedEntries.add(entry);
                return entry;
            }
        }
        return null;
    }
    
    /**
     * Reloads the list of nearby compatible devices.
     * Preferred devices are only used if they are also nearby.
     */
    public final void loadNearbyDevices() {
        Log2.debug(this + " loadDevices nearest=" + nearestDevice);
        
        // Locks the list itself, so other code that synchronizes on nearbyDevices never sees it
        // half rebuilt.
        synchronized (nearbyDevices) {
            // Saves the current device's settings and deselects it, so the selectDevice call below
            // always counts as a change and restores the settings saved for that device.
            pushEntry(true);
            nearbyDevices.clear();
            
            // Keeps only visible devices with a loaded fixture that are not in the domain, not
            // skipped, reachable, pairable and fully compatible with the network.
            for (Device availableDevice : Casa.instance.bluetoothConnector.getDevices()) {
                if (availableDevice.isHidden()) continue;
                Fixture cpuType = availableDevice.getFixture();
                if (cpuType == null || !cpuType.isLoaded()) continue;
                
                if (Casa.instance.domain.containsDevice(availableDevice)) continue;
                
                if (skipped(availableDevice)) continue;
                
                if (!availableDevice.isReachable() || !availableDevice.isPairable()) continue;
                if (availableDevice.getCompatibility(network) != Compatibility.CompatibilityOK) continue;
                
                nearbyDevices.add(availableDevice);
            }
            // The connector's sorting flag is raised only for the duration of the sort.
            Casa.instance.bluetoothConnector.sorting = true;
            Collections.sort(nearbyDevices, DeviceSortComparator.INSTANCE);
            Casa.instance.bluetoothConnector.sorting = false;
            
            // An empty list leaves nearestDevice null after pushEntry(true), which makes
            // createChildView build the empty page.
            if (!nearbyDevices.isEmpty()) {
                // The preferred device is used only while it is still in the filtered list;
                // otherwise the first device in sort order is shown.
                selectDevice(preferredDevice != null && nearbyDevices.contains(preferredDevice) ?
                    preferredDevice : nearbyDevices.get(0));
            }
        }
    }
    
    /**
     * Compares by getAddress2, so a device stays skipped even when the connector reports it as a
     * new Device object.
     */
    private boolean skipped(Device d) {
        for (Device b : skippedDevices) {
            if (Objects.equals(b.getAddress2(), d.getAddress2()))
                return true;
        }
        return false;
    }
    
    public final void showPairingError(int errorTextId) {
        stopRefreshTimer();
        
        // Turns the progress dialog into an error message; without an open progress dialog this
        // only stops the timer.
        ConfirmDialog dlg = pairingDialog;
        if (dlg != null) {
            dlg.setMessage(UiUtils.getString(Casa.instance, errorTextId));
            
            Dialog dialog = dlg.getDialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The negative button is the cancel button from createProcessingDialog; only its
                // label changes to OK, while its listener stays the same.
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                okButton.setText(R.string.btn_ok);
                
                View v = alertDialog.findViewById(R.id.activity_indicator);
                // Hides the spinner from the dialog_activity layout so the dialog no longer looks
                // busy.
                if (v != null) v.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets the segment to be shown by the page.
     */
    public final void selectDevice(Device address) {
        // The current device is passed to watchDevice with 0 and no listener first; selecting null
        // this way leaves no device watched.
        if (nearestDevice != null) {
            BluetoothConnector.watchDevice(nearestDevice, 0, null);
        }
        if (nearestDevice != address) {
            nearestDevice = address;
            if (address != null) {
                // The new device is watched with 60 and a DeviceConnectListener for this page.
                BluetoothConnector.watchDevice(nearestDevice, 60, new DeviceConnectListener(this));
                
                Log2.debug(this + " popEntry d=" + nearestDevice);
                // A saved entry restores all four settings, so switching back to an edited device
                // shows exactly what was entered.
                PairingEntry entry = findEntry(nearestDevice, false);
                if (entry != null) {
                    selectedProfile = entry.profile;
                    selectedAppearance = entry.appearance;
                    setName(entry.name);
                    selectedGroup = entry.group;
                } else {
                    // Without an entry, earlier choices carry over only when the new fixture lists
                    // their ids, and the name defaults to the fixture model or, if the fixture is
                    // not loaded, the device name.
                    if (selectedProfile != null && !nearestDevice.getFixture().getProfileIds().contains(selectedProfile.id)) {
                        selectedProfile = null;
                    }
                    if (selectedAppearance != null && !nearestDevice.getFixture().getAppearances().contains(selectedAppearance.id)) {
                        selectedAppearance = null;
                    }
                    setName(nearestDevice != null ? nearestDevice.getFixture() != null && nearestDevice.getFixture().isLoaded() ? nearestDevice.getFixture().model : nearestDevice.name() : "");
                }
            }
        }
    }
    
    public void setNetwork(Unit network, PopupFragment parent) {
        Log2.debug(this + " setNetwork " + network);
        // A null network is ignored and leaves every field unchanged.
        if (network == null) return;
        this.network = network;
        // The network's group cells are appended and then sorted; this list feeds the rows built
        // by refreshGroups.
        groups.addAll(network.getGroupCells());
        this.ownerPage = parent;
        Collections.sort(groups, GroupSortComparator.INSTANCE);
    }
    
    @Override
    public void onDeviceAdded(Device d) {
        // Reload the page if no segment is shown yet
        if (nearestDevice == null) {
            // Reloads only while nothing is shown, so a new arrival does not disturb settings
            // being edited for the shown device.
            UiUtils.reloadPage(this);
        }
    }
    
    @Override
    public void onDeviceRemoved(Device address) {
        // Compares by reference; the page reloads only when the shown device object itself
        // disappears.
        if (address == nearestDevice) {
            selectDevice(null);
            if (nearestDevice == null) {
                UiUtils.reloadPage(this);
            }
        }
    }
    
    public void refreshPage(boolean reset) {
        Log2.debug(this + " update " + reset + " nearest=" + nearestDevice);
        
        View v = getView();
        if (v != null && network != null) {
            LinearLayout cardPanel = v.findViewById(R.id.pairing_nearest_container);
            // A device with no card container, or a container with no device, means the layout
            // belongs to the other state (empty page or pairing page). Dropping pageView makes
            // createChildView build a fresh view instead of reusing this one.
            if (nearestDevice == null || cardPanel == null) {
                if (nearestDevice != null || cardPanel != null) {
                    pageView = null;
                    updateNavigation(true);
                }
            } else {
                // Cache segment setting views
                View nameRow = v.findViewById(R.id.pairing_page_name_container);
                View profileField = v.findViewById(R.id.pairing_page_profile);
                View appearanceField = v.findViewById(R.id.pairing_page_appearance);
                View addDeviceButton = v.findViewById(R.id.pairing_page_add);
                View skipDeviceButton = v.findViewById(R.id.pairing_page_skip);
                View selectDeviceButton = v.findViewById(R.id.pairing_page_select);
                View newGroupButton = v.findViewById(R.id.pairing_page_new_group);
                View noGroupButton = v.findViewById(R.id.pairing_page_no_group);
                TextView infoLabel = v.findViewById(R.id.pairing_page_nearest_footer);
                
                // Reset contents
                if (reset) {
                    // Only a reset rebuilds the card, the DeviceCell and the name field wiring; a
                    // plain refresh just rebinds values to the existing views.
                    cardPanel.removeAllViews();
                    
                    LayoutInflater inflater = Casa.instance.getLayoutInflater();
                    ViewGroup newCard = (ViewGroup)inflater.inflate(R.layout.item, null);
                    cardPanel.addView(newCard);
                    
                    deviceInfoView = new DeviceCell(Casa.instance, nearestDevice, newCard);
                    
                    nameField = (EditText)
                        v.findViewById(R.id.pairing_page_name);
                    nameField.setHint(R.string.placeholder_required);
                    nameField.setOnEditorActionListener(this);
                    nameField.setFocusableInTouchMode(true);
                    UiUtils.styleEditText(Casa.instance, nameField);
                    
                    // All eight rows and buttons send their clicks to onClick, which tells them
                    // apart by id.
                    View[] cachedViews = new View[] {
                        nameRow, profileField, appearanceField, addDeviceButton, selectDeviceButton, skipDeviceButton, newGroupButton, noGroupButton
                    };
                    for (View cached : cachedViews) {
                        cached.setOnClickListener(this);
                    }
                    TextView btn = (TextView)addDeviceButton;
                    btn.setText(UiUtils.formatString(Casa.instance,
                        R.string.pairing_add, network.name));
                    cardPanel.setOnClickListener(this);
                    
                    Casa.instance.mainUi.applyColorFilters(cachedViews, true, false);
                }
                
                // Show a firmware note for old firmware versions
                if (nearestDevice.getFirmware() < 5642) {
                    infoLabel.setVisibility(View.VISIBLE);
                    infoLabel.setText(UiUtils.formatString(Casa.instance,
                        R.string.pairing_firmwareInfo, "23.0"));
                } else {
                    infoLabel.setVisibility(View.GONE);
                }
                
                refreshGroups(v, reset);
                
                Fixture cpuType = nearestDevice.getFixture();
                boolean hasProfiles = cpuType.hasProfiles();
                // Appearances come from the selected profile when there is one, otherwise from the
                // device's own fixture; the same choice is made when opening the appearance page.
                Fixture profile = selectedProfile != null ? selectedProfile : nearestDevice.getFixture();
                boolean hasAppearances = profile.hasAppearances();
                
                MorePage.setRowVisibility(profileField, hasProfiles, 0);
                MorePage.setRowVisibility(appearanceField, hasAppearances, 0);
                
                if (hasProfiles) {
                    TextView label = (TextView)profileField.findViewById(R.id.pairing_page_profile_detail);
                    label.setText(selectedProfile != null ? selectedProfile.model : "");
                }
                
                if (hasAppearances) {
                    TextView label = (TextView)appearanceField.findViewById(R.id.pairing_page_appearance_detail);
                    label.setText(selectedAppearance != null ? selectedAppearance.model : "");
                }
                
                if (deviceInfoView != null) {
                    deviceInfoView.bind(nearestDevice, true);
                }
                
                // Keep segment name
                setName(enteredName);
                
                // A reset refresh ends here without updating the navigation.
                if (reset) return;
                updateNavigation(false);
            }
        }
    }
    
    public final void refreshGroups(View listView, boolean reset) {
        if (listView == null || nearestDevice == null) return;
        
        View sectionView = listView.findViewById(R.id.pairing_page_group_container);
        // The group section is shown only for luminaire fixtures.
        if (!nearestDevice.getFixture().isLuminaire()) {
            sectionView.setVisibility(View.GONE);
            return;
        }
        
        // Rebuild group list
        sectionView.setVisibility(View.VISIBLE);
        ViewGroup groupList = listView.findViewById(R.id.pairing_page_group);
        // Group rows are rebuilt only on reset; otherwise only the check icons below are updated.
        if (reset) {
            groupList.removeAllViews();
            for (Cell g : groups) {
                groupList.addView(SceneSelectFragment.createItemView(Casa.instance, g, this, false, true));
            }
        }
        
        // Set selected icon
        Drawable selectedIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
        selectedIcon.setColorFilter(UiUtils.highlightFilter);
        Drawable notSelectedIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow).mutate();
        
        int count = groupList.getChildCount();
        for (int i = 0; i < count; i++) {
            View item = groupList.getChildAt(i);
            ImageView selectedView = item.findViewById(R.id.scene_list_item_checkbox);
            // The row's tag is compared with selectedGroup by identity, so only the selected Cell
            // object's row gets the check icon.
            selectedView.setImageDrawable(item.getTag() == selectedGroup ? selectedIcon : notSelectedIcon);
            selectedView.setAdjustViewBounds(true);
            selectedView.setVisibility(View.VISIBLE);
        }
        
        TextView noGroupItem = listView.findViewById(R.id.pairing_page_no_group);
        Drawable[] drs = noGroupItem.getCompoundDrawablesRelative();
        // The relative drawables are ordered start, top, end, bottom; only the end slot is
        // swapped, showing the check when no group is selected.
        noGroupItem.setCompoundDrawablesRelativeWithIntrinsicBounds(drs[0], drs[1], selectedGroup != null ? notSelectedIcon : selectedIcon, drs[3]);
    }
    
    @Override
    public void onPopupLayoutChanged() {
        // Registers this page with the network's event dispatcher before any devices are loaded.
        if (network != null && network.eventDispatcher != null) {
            network.eventDispatcher.register(this, null, -1L);
        }
        // Reloads only when no device is shown, so an existing selection and its edits survive
        // layout changes; the page is always fully rebuilt.
        if (nearestDevice == null) {
            loadNearbyDevices();
        }
        refreshPage(true);
    }
    
    /**
     * Signals that the device is updating.
     *
     * @param newState new {@link UpdateState} of firmware update.
     * @param progress progress of firmware update.
     */
    @Override
    public void onUpdateProgress(UpdateState newState, float progress) {
        // Progress is ignored once pairing was cancelled or no progress dialog is open.
        if (cancelled || pairingDialog == null) return;
        String state = null;
        
        switch (newState.ordinal()) {
            case 0:
                state = getString(R.string.update_stateDownloading);
                break;
            case 1:
            case 2:
                state = getString(R.string.update_stateConnecting);
                break;
            case 3:
                if (firmwareUpdater != null && firmwareUpdater.firmwareImage != null) {
                    String str = getString(R.string.update_stateUploading, firmwareUpdater.firmwareImage.describe(Casa.instance));
                    // The progress is treated as a fraction: 0.427 is rounded to 43 and shown as
                    // "43%".
                    state = String.format(Locale.US, "%s %d%%", str, Math.round(progress * 100));
                }
                break;
            case 4:
                state = UiUtils.formatString(Casa.instance, R.string.update_stateUploadingVendorFw, Math.round(progress * 100));
                break;
            case 5:
                state = getString(R.string.update_stateVerifying);
                break;
            case 6:
                // After a failure, state stays null, so the error text set by showPairingError is
                // not overwritten below.
                showPairingError(R.string.update_stateFailed);
                break;
            case 7:
                state = getString(R.string.update_stateSucceeded);
                // Clearing the profile and restarting the timer makes the next tick take the
                // pairing branch of startPairing for the now-updated device.
                selectedProfile = null;
                if (firmwareUpdater != null) {
                    firmwareUpdater.stop();
                    firmwareUpdater = null;
                }
                
                startRefreshTimer();
                break;
            default:
                break;
        }
        
        if (state != null) {
            pairingDialog.setMessage(state);
        }
    }
    
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup view, Bundle b) {
        Log2.debug(this + " childCreateView nearest-" + nearestDevice + " m_view=" + pageView);
        
        // (Re)load segments if necessary
        bluetooth = Casa.instance.bluetoothConnector;
        if (nearestDevice == null) {
            loadNearbyDevices();
        }
        
        // Reuse the existing view if it is detached
        if (pageView != null && pageView.getParent() == null) {
            return pageView;
        }
        
        // Show a different page content if there are no segments left
        if (nearbyDevices.isEmpty()) {
            // With no devices left, the empty-unit layout goes into a ScrollView filling the
            // viewport, with its button hidden.
            ScrollView scroller = new ScrollView(Casa.instance);
            
            View newView = inflater.inflate(R.layout.unit_empty_page, view, false);
            ImageView image = (ImageView)
                newView.findViewById(R.id.unit_empty_lamp);
            UiUtils.tintImage(Casa.instance, image, true);
            newView.findViewById(R.id.unit_empty_button).setVisibility(View.GONE);
            
            scroller.addView(newView);
            scroller.setFillViewport(true);
            
            pageView = scroller;
        } else {
            pageView = inflater.inflate(R.layout.pairing_page, view, false);
        }
        pageView.setBackgroundColor(UiUtils.getColor(Casa.instance,
            R.color.lightbackground));
        return pageView;
    }
    
    @Override
    public void onClick(View v) {
        // Go back to start page
        if (v.getTag() == "back") {
            // Deselecting releases the device watch before the page closes.
            selectDevice(null);
            UiUtils.closePage(Casa.instance, parentPage, this);
            
            if (ownerPage != null) {
                if (ownerPage.isPopup()) {
                    if (ownerPage.outsideClickListener != null) {
                        // A popup owner with an outside click listener is closed by
                        // PageCloseRunnable after a 1 ms delay rather than at once.
                        UiUtils.runDelayed(Casa.instance, new PageCloseRunnable(ownerPage), 1);
                    }
                } else {
                    ownerPage.onClick(v);
                }
            }
            return;
        }
        
        // Can't do anything else if network was closed for any reason
        if (network == null) return;
        
        if (v.getId() == R.id.pairing_nearest_container) {
            // Reload segments so that another segment is selected
            preferredDevice = null;
            loadNearbyDevices();
            refreshPage(false);
        } else if (v.getId() == R.id.pairing_page_name_container) {
            // Focus on name field
            nameField.requestFocus();
            nameField.setSelection(nameField.getText().length());
            UiUtils.showKeyboard(Casa.instance, nameField);
        } else if (v.getId() == R.id.pairing_page_profile) {
            BaseFragment appearancesPage = BaseFragment.create(AppearancePage.class.getName(), parentPage, null, null);
            UI.showPage(appearancesPage, "AppearanceSelectionPage", true, true);
            ((AppearancePage)appearancesPage).initialize(
                selectedProfile, R.string.fixture_selectProfile, nearestDevice.getFixture().getProfileIds(), new AppearancePage.ItemSelectListener() {
                    @Override
                    public void onItemSelected(Fixture cpuType) {
                        // Set selected profile
                        selectedProfile = cpuType;
                        // When a new profile is chosen, an appearance that the profile does not
                        // list is dropped before the page refreshes.
                        Log2.debug(this + "selected profile " + selectedProfile);
                        
                        // Reset selected appearance if it is not included in selected profile
                        if (selectedAppearance != null) {
                            if (!selectedProfile.hasAppearances()
                                        || !selectedProfile.getAppearances().contains(selectedAppearance.id)) {
                                selectedAppearance = null;
                            }
                        }
                        
                        refreshPage(false);
                    }
                }, true);
        } else if (v.getId() == R.id.pairing_page_appearance) {
            BaseFragment appearancesPage = BaseFragment.create(AppearancePage.class.getName(), parentPage, null, null);
            UI.showPage(appearancesPage, "AppearanceSelectionPage", true, true);
            Fixture profile = selectedProfile != null ? selectedProfile : nearestDevice.getFixture();
            ((AppearancePage)appearancesPage).initialize(
                selectedAppearance, R.string.lamp_selectModel, profile.getAppearances(), new AppearanceSelectedCallback(this), true);
        } else if (v.getId() == R.id.pairing_page_skip) {
            // Skip selected segment
            if (nearestDevice != null) {
                // Skipped devices are excluded by address on every later reload of this page.
                skippedDevices.add(nearestDevice);
                preferredDevice = null;
                loadNearbyDevices();
                refreshPage(false);
                scrollToTop();
            }
        } else if (v.getId() == R.id.pairing_page_select) {
            BaseFragment devicePage = BaseFragment.create(DevicePage.class.getName(), parentPage, null, null);
            UI.showPage(devicePage, "NearbyDevicesPage", true, true);
            ((DevicePage)devicePage).setPairing(network, this);
            scrollToTop();
        } else if (v.getId() == R.id.pairing_page_add) {
            // Add selected segment
            if (nearestDevice != null) {
                // Stores the settings without deselecting, since startPairing and finishPairing
                // both need nearestDevice and the saved entry.
                pushEntry(false);
                preferredDevice = null;
                // Clears any earlier cancellation so the new pairing run is not stopped at once.
                cancelled = false;
                startPairing();
                scrollToTop();
            }
        } else if (v.getId() == R.id.pairing_page_no_group) {
            // Select no group
            selectedGroup = null;
            refreshGroups(getView(), false);
        } else if (v.getTag() instanceof Cell) {
            // Select group
            selectedGroup = (Cell)v.getTag();
            refreshGroups(getView(), false);
        } else if (v.getId() == R.id.pairing_page_new_group) {
            // Create group name dialog
            LayoutInflater inflater = Casa.instance.getLayoutInflater();
            View newView = inflater.inflate(R.layout.dialog_scene_name, null);
            EditText nameField = (EditText)
                newView.findViewById(R.id.scene_name);
            UiUtils.styleEditText(Casa.instance, nameField);
            
            // The typed group name is handled by GroupNameConfirmListener when OK is pressed.
            GroupNameConfirmListener onConfirmed = new GroupNameConfirmListener(this, nameField);
            AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, R.string.pairing_enter_group_name, null, R.string.btn_ok, onConfirmed, R.string.btn_cancel, null);
            builder.setView(newView);
            UiUtils.showDialog(Casa.instance, "groupName", builder, true);
        }
    }
    
    public final String readNameField() {
        if (nameField != null) {
            // Without a name field, the last cached name is returned unchanged.
            enteredName = nameField.getText().toString();
        }
        Log2.debug(this + " enteredName " + enteredName);
        
        return enteredName;
    }
    
    public final void pushEntry(boolean clear) {
        // Does nothing while no device is shown, so there is never an entry for a null device.
        if (nearestDevice == null) {
            return;
        }
        
        // Creates the entry on first use, so every device that was shown at least once keeps its
        // settings in savedEntries.
        PairingEntry entry = findEntry(nearestDevice, true);
        if (entry != null) {
            entry.appearance = selectedAppearance;
            entry.profile = selectedProfile;
            entry.name = readNameField();
            entry.group = selectedGroup;
            Log2.debug(this + " pushEntry " + entry.name + " d=" + entry.device);
        }
        if (clear) {
            selectDevice(null);
        }
    }
    
    public final void scrollToTop() {
        View v = getView();
        if (v == null) {
            return;
        }
        
        // Only a ScrollView root is scrolled, such as the empty page built in createChildView.
        if (!(v instanceof ScrollView)) {
            return;
        }
        ScrollView sv = (ScrollView)v;
        sv.scrollTo(0, 0);
    }
    
    public final void setName(String address) {
        enteredName = address;
        if (nameField != null) {
            nameField.setText(address);
        }
        Log2.debug(this + " setName " + enteredName);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops listening, the timer and any firmware update before dismissing the dialogs, so no
        // callback or tick can touch them afterwards.
        if (network != null) network.removeListener(this);
        stopRefreshTimer();
        if (firmwareUpdater != null) {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }
        if (pairingDialog != null) {
            UiUtils.dismissDialog(pairingDialog);
            pairingDialog = null;
        }
        if (mismatchDialog != null) {
            UiUtils.dismissDialog(mismatchDialog);
            mismatchDialog = null;
        }
    }
    
    public final void startRefreshTimer() {
        // Does nothing while a timer already exists, so repeated calls never create a second one.
        if (refreshTimer != null) return;
        refreshTimer = new Timer();
        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; a task already cancelled by stopRefreshTimer, or a run
                // still pending, drops the tick.
                if (refreshTimerTask == null || refreshPending) return;
                refreshPending = true;
                Casa.instance.runOnUiThread(PairingPage.this);
            }
        };
        // First tick after 1000 ms, then every 500 ms.
        refreshTimer.schedule(refreshTimerTask, 1000, 500);
    }
    
    public final void stopRefreshTimer() {
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
        if (refreshTimer != null) {
            // Purges cancelled tasks, then cancels the timer thread; refreshPending is reset so a
            // restarted timer can post again.
            refreshTimer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshPending = false;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        pageView = null;
        // Dropping the view and deselecting means the next attach builds a fresh view and reloads
        // devices.
        selectDevice(null);
    }
    
    // Processes edits to the name field. These should complete on a return key press.
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        // Only the Done action stores the typed name; returning false leaves the action unconsumed
        // so default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            readNameField();
        }
        return false;
    }
    
    /**
     * Called by the refresh timer to continue pairing.
     */
    @Override
    public void run() {
        startPairing();
        // Cleared only after startPairing returns, so timer ticks arriving during the call are
        // dropped rather than queued.
        refreshPending = false;
    }
    
    /**
     * Settings entered for one device, matched to later Device objects by address in findEntry.
     */
    public static class PairingEntry {
        public Device device;
        public Fixture profile;
        public Fixture appearance;
        public String name;
        public Cell group;
    }
}
