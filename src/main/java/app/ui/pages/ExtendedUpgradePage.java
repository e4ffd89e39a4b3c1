/*
 * Drives a network's move to extended firmware as a state machine held in the state field: an
 * eligibility check of every unit's CPU and firmware, firmware uploads, finding or creating the
 * extended copy of the network, pairing units into that copy, and finally moving switches across
 * by unpairing and re-pairing them. run() advances the state from the device lists and the shared
 * counters, onClick applies the user's confirmations, and onUpdateProgress reacts to upload
 * progress. updateView and updateNavigation turn the current state into text, progress visibility
 * and action-bar buttons. onPopupLayoutChanged binds the views and schedules a one-second timer
 * task, and onPause and stopTimers cancel it.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.CpuType;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.NetworkListener;
import app.bluetooth.device.ResultCallback;
import app.bluetooth.device.UpdateState;
import app.bluetooth.device.command.CommandData;
import app.bluetooth.device.command.CommandRunner;
import app.bluetooth.device.command.CommandType;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.model.DataBuffer;
import app.model.FirmwareGrade;
import app.model.PhotoImage;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedUpgradePage extends BaseFragment implements Runnable, NetworkListener
{
	public TextView cancelView;
	public TextView infoView;
	public ProgressBar progressBar;
	public TextView titleView;
	/**
	 * The network being upgraded. Its title, units, images, settings export and gateway link are
	 * all read from here.
	 */
	public app.core.model.Unit network;
	/**
	 * Units checked during eligibility and counted during the firmware stage. Both passes iterate
	 * this list, not network.getUnits().
	 */
	public final List<Unit> devices = new ArrayList<>();
	/**
	 * The extended-grade copy of the network. It is set by the lookup in run(), by choosing a
	 * network in onClick, or stays null until the user creates one.
	 */
	public app.core.model.Unit extendedNetwork;
	public Timer timer;
	public TimerTask timerTask;
	public UpgradeState state;
	/**
	 * These counters are reused by each stage. During the check, knownCount means units with a
	 * known CPU. During the firmware stage it is the list size. It is reset to 0 when pairing
	 * starts and again when the switch stage starts. The pairing and switch stages finish once
	 * knownCount reaches requiredCount or switchCount.
	 */
	public int knownCount,readyCount,requiredCount,switchCount;
	/**
	 * Comma-separated names of the units that failed the CPU test, appended under the count in the
	 * NRF51 failure text.
	 */
	public String failedDevices;
	/**
	 * The upload in progress. While it is non-null, run() starts no second upload. It is cleared
	 * on completion, on failure and when the view is destroyed.
	 */
	public FirmwareUpdateProcess firmwareUpload;
	/** Version of the extended image uploaded to a unit; 0 until an upload completes. */
	public int uploadedFirmware;
	/**
	 * The device currently being paired or unpaired. While it is non-null, the pairing and switch
	 * searches in run() are skipped.
	 */
	public BtDevice pairingUnit;

	/**
	 * Listed in the order the flow moves forward. The two CheckEligibilityFailed states are dead
	 * ends that run() never leaves.
	 */
	public enum UpgradeState
	{
		UpgradeStateStarting,
		UpgradeStateCheckEligibility,
		UpgradeStateCheckEligibilityFailedNRF51,
		UpgradeStateCheckEligibilityFailedVersion,
		UpgradeStateUpdateFirmware,
		UpgradeStateUpdateFirmwareWaiting,
		UpgradeStateUpdateReady,
		UpgradeStateNetworkReady,
		UpgradeStatePairingDevices,
		UpgradeStateUpdatingSwitches,
		UpgradeStateUpdatingSwitchesWait,
		UpgradeStateComplete
	}
	
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Log2.log(this + "onCreateView");

    	// Views are only bound later, in onPopupLayoutChanged. updateView must not run before
    	// that, because it dereferences titleView, infoView, progressBar and cancelView.
    	return inflater.inflate(R.layout.network_extended_upgrade_page, container, false);
    }

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (firmwareUpload!=null)
		{
			// Cancel update
			firmwareUpload.stop();
			// Dropping the reference also lets a later run() start a fresh upload, because that
			// branch requires firmwareUpload==null.
			firmwareUpload = null;
		}
	}
	
	/*
	 * Navigation.
	 */	
	@Override
	public boolean updateNavigation(boolean animated)
	{
		if (super.updateNavigation(animated)==false)
		{
			return false;
		}

		// Every right-hand button is tagged "add" and the back button "back". onClick dispatches
		// on these tags, so they must match.
		ActionBarHost actions = getActionBarController();

		boolean backOnly = false;
		
		if (actions!=null)
		{
			actions.setTitle(network!=null ? network.name : "");
			actions.resetViews(false,this);

			switch (state)
			{
			case UpgradeStateCheckEligibility:
			case UpgradeStateCheckEligibilityFailedNRF51:
			case UpgradeStateCheckEligibilityFailedVersion:
			case UpgradeStateUpdateFirmware:
			// These states still fall through to the back button below, because backOnly stays
			// false. Only the right-hand action is withheld.
			case UpgradeStateUpdateFirmwareWaiting:
				// No navigation.
				break;
				
			case UpgradeStateUpdateReady:
			case UpgradeStateNetworkReady:
				actions.setRightText(UiUtils.getString(Casa.instance,R.string.btn_continue),"add",null,this,true);
				break;

			case UpgradeStatePairingDevices:
			case UpgradeStateUpdatingSwitches:
			case UpgradeStateUpdatingSwitchesWait:
				// Remove possibility to exit
				backOnly = true;
				break;

			case UpgradeStateComplete:
				actions.setRightText(UiUtils.getString(Casa.instance,R.string.btn_done),"add",null,this,true);
				break;

			// Only UpgradeStateStarting reaches here, so Start is offered before anything has run.
			default:
				actions.setRightText(UiUtils.getString(Casa.instance,R.string.btn_start),"add",null,this,true);
				break;
			}

			// During pairing and switch updates no back button is added, so the user cannot leave
			// mid-migration.
			if (backOnly==false)
			{
				actions.setLeftText(UiUtils.getString(Casa.instance,R.string.btn_back),"back",UiUtils.getDrawable(Casa.instance,R.drawable.icon_back),this,true);
			}
		}

		return true;
	}

	/*
	 * Execute upgrade on the connected network.
	 */
	public final void executeExtendedUpgrade(int mode)
	{
		ActionRunner connection = (network!=null) ? network.gatewayLink.runner : null;

		// The command is sent only when the gateway link is a CommandRunner whose state ordinal is
		// at least 4. Otherwise the connection-required dialog is shown instead.
		if (connection instanceof CommandRunner && connection.state.ordinal()>=4)
		{
			CommandRunner runner = (CommandRunner)connection;

			// Mode as little endian
			DataBuffer data = new DataBuffer(8);
			// Example: mode 0x0102 stores 0x02 at index 0 and 0x01 at index 1. The other six bytes
			// of the 8-byte buffer are not written here.
			data.set(0,(byte)(mode & 0xff));
			data.set(1,(byte)(mode>>8 & 0xff));

			Log2.log("BT: executeExtendedUpgrade " + UiUtils.toHex(mode));

			CommandData command = new CommandData();
			command.type = CommandType.CommandTypeExecuteExtendedUpgrade;
			command.sequence = runner.nextSequence();
			command.data = data;
			runner.queueCommand(command);

			// Mode 0 is the give-up path: it clears every unit's selected flag, which the firmware
			// stage counts as updated, and closes the page. Any other mode starts pairing into the
			// extended network.
			if (mode==0)
			{
				for (Unit unit : network.getUnits())
				{
					unit.selected = false;
					unit.notifyChanged();
				}

				UiUtils.closePage(Casa.instance,parentPage,this);
			}
			else
			{
				state = UpgradeState.UpgradeStatePairingDevices;
				knownCount = 0;
				updateView(true);
			}
		}
		else
		{
			// The flag is cleared just before showing the dialog, as is also done before the
			// cancel confirmation.
			UiUtils.alertShowing = false;
			UiUtils.showDialog(Casa.instance,"UpgradeConnectionWarning",R.string.networkUpgrade_networkReady_connectionRequired,
				R.string.btn_ok,null,-1,null);
		}
	}

	/*
	 * Update state.
	 */
	@Override
	public void onUpdateProgress(UpdateState state,float progress)
	{
		BtDevice device = (firmwareUpload!=null)?firmwareUpload.device : null;
		Unit unit = (device!=null) ? device.unit : null;
		String message = "";
		
		switch (state)
		{
		case UpdateDownloading:
			message = UiUtils.getString(Casa.instance,R.string.update_stateDownloading);
			break;
			
		case UpdateConnecting:
			message = UiUtils.getString(Casa.instance,R.string.update_stateConnecting);
			break;

		case UpdateUploading:
			// The %% produces a literal percent sign. Example: progress 0.5 yields "<image
			// description> (50 %)".
			message = String.format(Locale.US,"%s (%d %%)",UiUtils.formatString(Casa.instance,R.string.update_stateUploading,
				(firmwareUpload!=null && firmwareUpload.firmwareImage!=null) ? firmwareUpload.firmwareImage.describe(Casa.instance) : ""),(int)(100*progress));
			break;
			
		case UpdateWaitForBoot:
		case UpdateComplete:
			// WaitForBoot counts as done. Marking the unit selected, or a unit reaching the
			// uploaded version, is what run() counts as updated. The early return keeps the
			// progress text from being overwritten.
			if (unit!=null)
			{
				unit.selected = true;
				// Only the low 16 bits are kept. Example: a version of 0x00011A2C becomes 0x1A2C,
				// that is 6700. Units reporting firmware of at least 6700 then count as ready.
				uploadedFirmware = firmwareUpload.firmwareImage.version & 0xffff;
			}

			firmwareUpload = null;
			
			// In the switch stage a finished upload triggers the next pairing attempt at once
			// rather than waiting for run().
			if (this.state==UpgradeState.UpgradeStateUpdatingSwitches)
			{
				// Request next update
				updateNextSwitch();
			}
			
			return;
			
		// Clearing both fields lets run() pick a new upload target or switch on its next pass. The
		// message stays empty, so only the switch-stage note, if any, is shown.
		case UpdateFailed:
			firmwareUpload = null;
			pairingUnit = null;
			break;
		}
		
		// The device name is prefixed only to non-empty messages. Example result:
		// "<devName>\n<connecting text>".
		if (message.isEmpty()==false && device!=null)
		{
			message = String.format(Locale.US,"%s\n%s",device.devName,message);
		}
		
		if (this.state==UpgradeState.UpgradeStateUpdatingSwitches || this.state==UpgradeState.UpgradeStateUpdatingSwitchesWait)
		{
			message = String.format(Locale.US,"%s\n\n%s",message,UiUtils.getString(Casa.instance,R.string.networkUpgrade_updatingSwitches_info));
		}

		infoView.setText(message);
	}
	
	/*
	 * Click.
	 */
    @Override
	public void onClick(View v)
	{
		// These tags are compared with == against string literals, so only views tagged with those
		// same literal objects match.
		if (v.getTag()=="back")
		{
			UiUtils.closePage(Casa.instance,parentPage,this);
		}
		else if (v.getTag()=="add")
		{
			switch (state)
			{
			case UpgradeStateStarting:
				// Start eligibility check.
				state = UpgradeState.UpgradeStateCheckEligibility;
				updateView(true);
				break;

			case UpgradeStateComplete:
				// Open extended network
				Casa.instance.mainUi.openNetwork(extendedNetwork,true);
				break;
				
			case UpgradeStateUpdateReady:
				// A null extendedNetwork means run() found no existing extended network with the
				// same visitorKey, so one is built from a copy of this network.
				if (extendedNetwork==null)
				{
					// Create extended network
					app.core.model.Unit newNetwork = Casa.instance.domain.createNetwork();
					newNetwork.initializeAsNew(FirmwareGrade.FirmwareGradeExtended);
					
					// Store network details because we're about to fill them in.
					String networkId = newNetwork.uuid;
					byte[] managerKey = newNetwork.managerKey;
					int keyRevision = newNetwork.getKeyStore().revision;
									
					// Copy settings to new network.
					JSONObject json = network.exportPublic(true);

					// The "grade" key is set to 1 so the imported settings carry the extended
					// grade and not the source network's.
					try
					{
						// Under upgrade we use extended
						json.put("grade",1);
					}
					catch (JSONException e)
					{
					}

					// The new network gets its own storage id before photos are written, so the
					// copied photos are saved under its config directory.
					newNetwork.placeId = newNetwork.domain.createStorageId();
					File file = newNetwork.getConfigDir();
					Log2.log(newNetwork + " copyFrom: path=" + file);

					// Copy photos to new network
					for (PhotoImage photo : network.getImages())
					{
						byte[] data = photo.readBytes();
						PhotoImage copy = new PhotoImage(newNetwork,photo.index,photo.demoKey);
						copy.saveBytes(data);

						synchronized (newNetwork.photoImages)
						{
							newNetwork.photoImages.add(copy);
						}
					}

					// Applying the JSON overwrites identity fields. The stored uuid, managerKey
					// and key revision are put back below.
					newNetwork.applyJson(json);

					// Each copied photo's demo key is replaced by the string form of its index.
					for (PhotoImage photo : newNetwork.getImages())
					{
						photo.setDemoKey(String.valueOf(photo.index));
					}

					// The server login, session and site links are cleared, so the copy starts out
					// unlinked from the source network's account. changed=false with
					// nextSaveTime=0 leaves it marked unchanged.
					newNetwork.id = null;
					newNetwork.session = null;
					newNetwork.loginPassword = null;
					newNetwork.siteId = null;
					newNetwork.site = null;
					newNetwork.uuid = networkId;
					newNetwork.managerKey = managerKey;
					newNetwork.getKeyStore().revision = keyRevision;
					newNetwork.changed = false;
					newNetwork.nextSaveTime = 0;
					// Write new key
					newNetwork.getKeyStore().ensureDefaultKeys(newNetwork.type);				
					
					// Show new page
					if (Casa.instance.isLargeScreen())
					{
						// Timers stop here only on large screens. On other layouts they are
						// stopped when onPause runs as the page is replaced.
						stopTimers();
					}				

					BaseFragment parent = parentPage;
					String oldName = UI.previousNetworkName;
					BaseFragment page = BaseFragment.create(NetworkPage.class.getName(),parent,null,null);
					UI.showPage(page,"NetworkPage",true,true);
					
					// Open the network page
					((NetworkPage)page).configure(newNetwork,FirmwareGrade.FirmwareGradeExtended,NetworkPage.PageMode.NetworkPageModeExtendedUpgrade,this);
				}
				else
				{
					// An extended network already exists, so the user goes straight to the final
					// warning.
					state = UpgradeState.UpgradeStateNetworkReady;
					updateView(true);
				}
				break;

			case UpgradeStateNetworkReady:
				// Confirming the warning goes through NetworkReadyListener. Cancelling just
				// dismisses the dialog and keeps the state unchanged.
				UiUtils.showDialog(Casa.instance,"UpgradeWarning",R.string.networkUpgrade_networkReady_warning,
					R.string.btn_ok,new NetworkReadyListener(this),R.string.btn_cancel,null);
				break;

			default:
				break;
			}
		}
		else if (v.getTag()=="cancel")
		{
			// The closed network is carried as a second tag on the view, keyed by a string
			// resource id.
			Object tag = v.getTag(R.string.network_closed);
			
			if (tag instanceof app.core.model.Unit)
			{
				((app.core.model.Unit)tag).remove();
			}
		}
		else if (v.getId()==R.id.extended_upgrade_cancel)
		{
			UiUtils.alertShowing = false;
			
			// Ask if we should abort upload, and exit if confirmed.
			UiUtils.showDialog(Casa.instance,"ExtendedUpgradeCancel",R.string.networkUpgrade_cancel_confirm,
				R.string.btn_yes,new CancelConfirmListener(this),R.string.btn_no,null);
		}
		else if (v.getTag() instanceof app.core.model.Unit)
		{
			// Extended network selected
			extendedNetwork = (app.core.model.Unit)v.getTag();
			
			if (extendedNetwork!=null)
			{
				state = UpgradeState.UpgradeStateNetworkReady;
				updateView(true);
			}
		}
	}

	@Override
	public void run()
	{
		// Stage 1 re-runs on every call until the CPU type of every device is known. Example: 5
		// devices with 4 known CPUs re-renders "4/5" and returns.
		if (state==UpgradeState.UpgradeStateCheckEligibility)
		{
			int oldFirmwares = 0;
			readyCount = 0;
			knownCount = 0;

			StringBuilder failed = new StringBuilder();
			for (Unit unit : devices)
			{
		    	// This counts units that are not extended-capable and run firmware below 6412. Any
		    	// such unit blocks the upgrade, but only after the CPU test passes.
		    	if (unit.fixtureType.isExtendedCapable()==false && unit.firmware<6412)
		    	{
		    		oldFirmwares++;
		    	}
				
				if (unit.cpu!=CpuType.CPU_unknown)
				{
					knownCount++;
					
					// A unit fails if it has an nRF51 CPU, or an nRF52 CPU with a non-zero board
					// value. Every other known CPU counts as ready.
					if (unit.cpu==CpuType.CPU_nRF51 || (unit.cpu==CpuType.CPU_nRF52 && unit.fixtureType.board!=0))
					{
						// Collect failed unit
						if (failed.length()>0)
						{
							failed.append(", ");
						}
						
						failed.append(unit.name());
					}
					else
					{
						readyCount++;
					}
				}
			}
			
			failedDevices = failed.toString();
			
			if (knownCount<devices.size())
			{
				// Wait for CPU types to be known for all
				updateView(true);
				return;
			}

			// Called only once all CPUs are known, before either failure outcome is chosen.
			network.beginUpgradeCheck();

			// The CPU failure is checked first, so a network that also has old firmware shows the
			// CPU error.
			if (readyCount<knownCount)
			{
				// Not ready for update, update the view to show error conditions
				state = UpgradeState.UpgradeStateCheckEligibilityFailedNRF51;
				updateView(true);
				return;
			}
			
			if (oldFirmwares>0)
			{
				// Not supported at all
				state = UpgradeState.UpgradeStateCheckEligibilityFailedVersion;
				updateView(true);
				return;
			}
			
			// This network can be managed with extended firmware, now start the first task
			state = UpgradeState.UpgradeStateUpdateFirmware;
		}

		if (state==UpgradeState.UpgradeStateUpdateFirmware || state==UpgradeState.UpgradeStateUpdateFirmwareWaiting)
		{
			// Check who needs updates
			knownCount = devices.size();
			readyCount = 0;
			
			for (Unit unit : devices)
			{
				// A unit counts as updated if it was selected, or if an upload has finished and
				// the unit reports at least the uploaded version. Example: uploadedFirmware 6700
				// and unit firmware 6701 counts.
				if (unit.selected || (uploadedFirmware>0 && unit.firmware>=uploadedFirmware))
				{
					// Selected, or running the uploaded image (updated over the mesh), means updated
					readyCount++;
				}
			}

			// Check if we should move to done-state
			if (readyCount>=requiredCount)
			{
				// All is done.
				// Find already created extended network
				extendedNetwork = null;
				
				for (app.core.model.Unit testNetwork : Casa.instance.domain.getNetworks())
				{
					// The earlier upgrade is recognised by extended grade plus an identical
					// visitorKey byte array.
					if (testNetwork.grade==FirmwareGrade.FirmwareGradeExtended && Arrays.equals(testNetwork.visitorKey,network.visitorKey))
					{
						// Check if this network is an upgraded version of the network
						extendedNetwork = testNetwork;
						break;
					}
				}
				
				// If we found extended network, set state to ready. Otherwise we'll have to create it
				state = extendedNetwork!=null ? UpgradeState.UpgradeStateNetworkReady : UpgradeState.UpgradeStateUpdateReady;
			}
			else if (readyCount!=0)
			{
				state = UpgradeState.UpgradeStateUpdateFirmwareWaiting;
				updateView(true);
				return;
			}
			else
			{
				// Select unit to be upgraded
				if (firmwareUpload==null && network!=null)
				{
					// This network has units that really should be upgraded, initiate firmware upload
					BtDevice nextDevice = null;
					
					// Only extended Bluetooth devices whose fixture is not yet extended-capable
					// qualify. The candidate with the smallest signalStrength() value is kept.
					for (Unit unit : network.getUnits())
					{
						Device dev = unit.getDevice();
						
						if (dev instanceof ExtendedBtDevice && unit.fixtureType.isExtendedCapable()==false)
						{
							BtDevice extendedDevice = (ExtendedBtDevice)dev;

							if (nextDevice==null || nextDevice.signalStrength()>extendedDevice.signalStrength())
							{
								nextDevice = extendedDevice;
							}
						}
					}
					
					if (nextDevice!=null)
					{
						// Start firmware upgrade
						firmwareUpload = new FirmwareUpdateProcess(nextDevice,null,FirmwareGrade.FirmwareGradeExtendedUpgrade,false,false);
						// firmwareUpload is assigned before the update starts, so a concurrent
						// run() sees an upload in progress.
						FirmwareUpdatePage.startUpdate(Casa.instance,nextDevice,new UpdateCallback(this));
					}
				}
			}
		}

		// Each pass pairs at most one device. pairingUnit stays non-null until the pairing outcome
		// clears it, which blocks overlapping pairings.
		if (state==UpgradeState.UpgradeStatePairingDevices && pairingUnit==null && extendedNetwork!=null)
		{
			if (knownCount>=requiredCount)
			{
				// With no switches to move, the flow skips straight to Complete. Otherwise
				// knownCount restarts at 0 to count switches.
				if (switchCount>0)
				{
					// Get started with extension process
					knownCount = 0;
					state = UpgradeState.UpgradeStateUpdatingSwitches;
				}
				else
				{
					state = UpgradeState.UpgradeStateComplete;
				}
				
				updateView(true);
			}
			else
			{
				// Search for device to pair
				for (BtDevice device : Casa.instance.bluetoothConnector.getDevices())
				{
					// A candidate must be in gateway mode, have no unit id, and have an address
					// known to the extended network. Among candidates the one with the highest
					// signalStrength() wins.
					if (device.isGatewayMode() && device.hasUnitId()==false && extendedNetwork.findUnitByAddress(device.getAddress2())!=null && (pairingUnit==null || device.signalStrength()>pairingUnit.signalStrength()))
					{
						// Found unit to be paired
						pairingUnit = device;
					}
				}
				
				if (pairingUnit!=null)
				{
					Unit unit = extendedNetwork.findUnitByAddress(pairingUnit.getAddress2());
					
					Log2.log(this + " pairNextUnit: device=" + pairingUnit + ", unit=" + unit);

					if (unit!=null)
					{
						// Pair unit
						pairingUnit.pairToNetwork(unit,true,new StateCallback(this,null));
					}
				}
			}
		}

		if (state==UpgradeState.UpgradeStateUpdatingSwitches && pairingUnit==null && extendedNetwork!=null)
		{
			if (knownCount>=switchCount)
			{
				state = UpgradeState.UpgradeStateComplete;				
				updateView(true);
			}
			else
			{
				// Search for next device to extend
				for (BtDevice device : Casa.instance.bluetoothConnector.getDevices())
				{
					// Switch candidates are non-gateway devices still in the old network, with an
					// extended-capable fixture and an address present in the extended network. The
					// strongest signal wins.
					if (device.isGatewayMode()==false && device.network==network && device.getFixture()!=null && device.getFixture().isExtendedCapable() && extendedNetwork.findUnitByAddress(device.getAddress2())!=null && (pairingUnit==null || device.signalStrength()>pairingUnit.signalStrength()))
					{
						pairingUnit = device;
					}
				}
				
				if (pairingUnit!=null)
				{
					// Unpair this unit. Once it is unpaired, updateNextSwitch pairs it to the extended
					// network as soon as it shows up in gateway mode.
					pairingUnit.unpair(new ResultCallback()
					{
						@Override
						public void onResult(boolean ok)
						{
							if (ok)
							{
								updateNextSwitch();
							}
							else
							{
								// When unpairing fails, the device is released so the next pass
								// can search again, possibly picking the same device.
								pairingUnit = null;
							}
						}
					});
				}
			}
		}
		
		// While waiting, every pass retries pairing until the unpaired device appears in gateway
		// mode.
		if (state==UpgradeState.UpgradeStateUpdatingSwitchesWait)
		{
			updateNextSwitch();
		}
		
		updateView(true);
	}
	
	/**
	 * Sets the Waiting state first, so run() keeps retrying, even when the device is not yet in
	 * gateway mode and nothing is paired this call.
	 */
	public final void updateNextSwitch()
	{
		if (extendedNetwork!=null && pairingUnit!=null)
		{
			state = UpgradeState.UpgradeStateUpdatingSwitchesWait;
			Unit unit = extendedNetwork.findUnitByAddress(pairingUnit.getAddress2());
	
			// The gateway-mode check uses the connector's device for the unit's address, not
			// pairingUnit itself.
			if (unit!=null && Casa.instance.bluetoothConnector.findDevice(unit.address).isGatewayMode())
			{
				// Pair unit to extended network
				pairingUnit.pairToNetwork(unit,true,new StateCallback(this,UpgradeState.UpgradeStateUpdatingSwitches));
			}
		}
	}

	@SuppressLint("SetTextI18n")
	public final void updateView(boolean animated)
	{
		if (animated)
		{
			// Navigation is refreshed only for animated updates. The initial render from
			// onPopupLayoutChanged passes false.
			updateNavigation(false);
		}

		switch (state)
		{
		case UpgradeStateStarting:
			titleView.setText(R.string.networkUpgrade_start);
			infoView.setText(R.string.networkUpgrade_start_info);
			progressBar.setAlpha(0.0f);
			break;
			
		case UpgradeStateCheckEligibility:
			titleView.setText(UiUtils.formatString(Casa.instance,R.string.networkUpgrade_check,knownCount,devices.size()));
			infoView.setText(R.string.networkUpgrade_check_info);
			progressBar.setAlpha(1.0f);
			break;
			
		case UpgradeStateCheckEligibilityFailedNRF51:
			titleView.setText(R.string.networkUpgrade_checkFailed);
			// The failed count is devices.size() minus readyCount. All CPUs are known by this
			// point, so it equals the number of failed names listed.
			infoView.setText(UiUtils.formatString(Casa.instance,R.string.networkUpgrade_checkFailed_info,devices.size()-readyCount) + "\n\n" + failedDevices);
			progressBar.setAlpha(0.0f);
			break;

		case UpgradeStateCheckEligibilityFailedVersion:
			titleView.setText(R.string.networkUpgrade_checkFailed);
			infoView.setText(R.string.networkUpgrade_checkFailed_version);
			progressBar.setAlpha(0.0f);
			break;

		case UpgradeStateUpdateFirmware:
			titleView.setText(R.string.networkUpgrade_updateFirmware);
			
			// While an upload runs, infoView keeps the progress text written by onUpdateProgress.
			if (firmwareUpload==null)
			{
				// Only show info if no update is in progress
				infoView.setText(R.string.networkUpgrade_updateFirmware_info);
			}
			
			progressBar.setAlpha(1.0f);
			break;

		case UpgradeStateUpdateFirmwareWaiting:
			titleView.setText(UiUtils.formatString(Casa.instance,R.string.networkUpgrade_updateFirmwareWaiting,readyCount,requiredCount));
			
			infoView.setText(R.string.networkUpgrade_updateFirmwareWaiting_info);
			progressBar.setAlpha(1.0f);
			cancelView.setAlpha(1.0f);
			// These three states return early to keep the cancel link visible. Every other state
			// reaches the hide at the end.
			return;

		case UpgradeStateUpdateReady:
			titleView.setText(R.string.networkUpgrade_updateFirmwareReady);
			infoView.setText(R.string.networkUpgrade_updateFirmwareReady_info);
			progressBar.setAlpha(0.0f);
			cancelView.setAlpha(1.0f);
			return;
			
		case UpgradeStateNetworkReady:
			titleView.setText(R.string.networkUpgrade_networkReady);
			infoView.setText(R.string.networkUpgrade_networkReady_info);
			progressBar.setAlpha(0.0f);
			cancelView.setAlpha(1.0f);
			return;
			
		case UpgradeStatePairingDevices:
			titleView.setText(UiUtils.formatString(Casa.instance,R.string.networkUpgrade_pairingDevices,knownCount,requiredCount));
			infoView.setText(R.string.networkUpgrade_pairingDevices_info);
			progressBar.setAlpha(1.0f);			
			break;
			
		case UpgradeStateUpdatingSwitchesWait:
		case UpgradeStateUpdatingSwitches:
			titleView.setText(UiUtils.formatString(Casa.instance,R.string.networkUpgrade_updatingSwitches,knownCount,switchCount));
			if (firmwareUpload==null)
			{
				infoView.setText(R.string.networkUpgrade_updatingSwitches_info);
			}
			
			progressBar.setAlpha(1.0f);
			break;

		case UpgradeStateComplete:
			titleView.setText(R.string.networkUpgrade_complete);
			infoView.setText(R.string.networkUpgrade_complete_info);
			progressBar.setAlpha(0.0f);
			break;
		}

		// Reached only by states that break, so the cancel link shows only while waiting for
		// firmware or when the network is ready.
		cancelView.setAlpha(0.0f);
	}

	@Override
	public void onPause()
	{
		Casa.instance.mainUi.pageBusy = false;

		super.onPause();
		// The screen may turn off again once the page is no longer in front.
		Casa.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Disable timer
		stopTimers();
		
		// Detach listener
		Casa.instance.domain.removeListener(this);
	}
	
	public final void stopTimers()
	{
		if (timerTask!=null)
		{
			// Stop updates
			timerTask.cancel();
			// Both fields are nulled so onPopupLayoutChanged, which only creates a timer when
			// timer is null, can schedule a new one.
			timerTask = null;
		}
		
		if (timer!=null)
		{
			// A cancelled Timer cannot be reused, so a fresh one is built on the next layout pass.
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onPopupLayoutChanged()
	{
		View view = getView();

		// No view means nothing can be bound. Returning here also leaves the timer unscheduled.
		if (view==null)
		{
			return;
		}

		UiUtils.hideKeyboard(view, Casa.instance, null);

    	if (Casa.instance.domain.eventDispatcher!=null)
    	{
    		Casa.instance.domain.eventDispatcher.register(this,null,-1L);
    	}

		progressBar = (ProgressBar)view.findViewById(R.id.extended_upgrade_activity);
		progressBar.setAlpha(0.0f);
		
		titleView = (TextView)view.findViewById(R.id.extended_upgrade_title);
		infoView = (TextView)view.findViewById(R.id.extended_upgrade_info);
		cancelView = (TextView)view.findViewById(R.id.extended_upgrade_cancel);
		
		// The cancel link is matched in onClick by its view id, because it carries no tag.
		cancelView.setOnClickListener(this);
		
		// This non-animated render sets the texts without touching the action bar.
		updateView(false);

		// Repeated layout changes reuse the existing timer rather than stacking tasks. The task
		// runs at once and then every 1000 ms.
		if (timer==null)
		{
			// Create ticking update timer
			timer = new Timer();

			timerTask = new PollTimerTask(this);
			timer.schedule(timerTask,0,1000);
		}
	}
}
