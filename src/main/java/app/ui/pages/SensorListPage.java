/*
 * Lists the sensor units of the domain's current network in one of three modes: a plain list where
 * a tap asks for manager access and a long press offers delete or unpair, a selection mode that
 * reports the chosen units to a SelectionCallback, and a configuring mode that picks sensors for
 * presence or daylight setup. createChildView filters the units and picks the layout, and
 * onPopupLayoutChanged builds one tagged row per unit and starts a one-second timer that refreshes
 * the cells on the UI thread. Events that touch listed units call dismiss, which rebuilds the page
 * at once or when it is resumed.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.ControlAction;
import app.model.ControlActionDimmer;
import app.model.ControlActionSwitch;
import app.model.ControlActionType;
import app.model.FirmwareGrade;
import app.model.FixtureControl;
import app.model.NetworkMode;
import app.model.PresenceStatus;
import app.model.Role;
import app.model.Unit;
import app.model.VariantConfig;
import app.device.Device;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays list of sensor units of the currently used network.
 *
 */
public class SensorListPage extends BaseFragment implements Runnable, View.OnLongClickListener {

    public static final int MODE_NONE = 0;

    /** Refresh needed */
    public boolean needsRefresh;

    /** List of sensors displayed */
	public List<Unit> sensors;

    /** The network used */
    public app.core.model.Unit network;

    /** Bluetooth connector used */
    public BluetoothConnector bluetoothConnector;

    /** List of items displayed */
    public final List<DeviceCell> sensorItems = new ArrayList<>();

    /** Selection callback for the sensor selection. */
    public SelectionCallback selectionCallback;

    /** If page is in configuring mode. */
    public boolean configuringMode;

    /** Timer refreshing sensor states */
    public Timer refreshTimer;

    /** Refresh task refreshing sensor states */
    public TimerTask refreshTask;

    /** Refresh pending for state update */
    public boolean refreshPending;
    
    /** Long-pressed view. */
    public View longPressedView;
    
    /** Sensors selected on this page. */
    public final List<Unit> selectedSensors = new ArrayList<>();

    /** Max number of sensors which can be selected. */
    public int maxSelection;

    /** 
     * Returns whether sensor units are supported.
     * 
     * @param extendedCheck when true, the firmware grade must be extended; when false, units are allowed while the domain is loading.
     * @return true when supported.
     */
    public boolean isSensorSupported(boolean extendedCheck) {
        // With extendedCheck false and the domain still loading, every check is skipped and true
        // is returned. Otherwise the network must exist and run in mode 2M or 1M, and an NFC
        // adapter must be present; the extended check also demands the extended firmware grade.
        if (extendedCheck || !Casa.instance.domain.loading) {
            if (network == null) {
                return false;
            }
            
            boolean network2 = (network.mode == NetworkMode.NetworkMode2M) || (network.mode == NetworkMode.NetworkMode1M);
            if (!network2 || (Casa.instance.nfcAdapter == null)) {
                return false;
            }
            
            if (extendedCheck) {
                return (network.grade == FirmwareGrade.FirmwareGradeExtended);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A rebuild asked for while the page was covered runs now that it is shown again, once
        // the resume is done (the page cannot be rebuilt while its own state changes).
        if (needsRefresh) {
            UiUtils.runDelayed(Casa.instance, this::dismiss, 0);
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
        if (network != null) {
        	network.removeListener(this);
        }
        
        // The task is cancelled and nulled before the timer stops, and the task returns early on a
        // null refreshTask, so a tick that fires after this point posts nothing.
        if (refreshTask != null) {
        	refreshTask.cancel();
        	refreshTask = null;
        }

        if (refreshTimer != null) {
        	refreshTimer.purge();
        	refreshTimer.cancel();
        	refreshTimer = null;
        }
        // Cleared so that the task of a timer started later does not skip every tick because of a
        // UI update that was posted but never ran.
        refreshPending = false;	
	}

	/**
     * Creates sensor item for the sensor.
     * 
     * @param unit sensor.
     * @param parent parent to attach to.
     * @return device cell instance.
     */
    public DeviceCell createSensorItem(Unit unit, LinearLayout parent) {
    	// Units whose device has a Bluetooth device get a DeviceCell bound to that device; the
    	// others get a cell that shows only the fixture type header. The inflated item is appended
    	// to parent, and the cell is returned so the refresh timer can update its progress.
    	ViewGroup itemView = (ViewGroup) Casa.instance.getLayoutInflater().inflate(R.layout.item, null);
        DeviceCell deviceCell;
        if ( (unit.getDevice() != null) && unit.getDevice().hasBluetoothDevice()) {
        	deviceCell = new DeviceCell( Casa.instance, unit.getDevice(), itemView);
        } else {
            deviceCell = new DeviceCell( Casa.instance, itemView);
        	deviceCell.fixture = unit.fixtureType;
        	deviceCell.device = null;
        	deviceCell.updateHeader();
        }
    	
    	parent.addView(itemView);
        return deviceCell;
    }

    /**
     * Returns sensor units capable of the daylight sensor configuration.
     *
     * @return list of daylight sensors.
     */
    public final List<Unit> getDaylightSensors() {
    	
    	// Filters the current selection, not the whole list, and keeps units whose fixture type
    	// has remote settings; the same test chooses the units offered in selection mode.
    	List<Unit> units = new ArrayList<>();
    	for (Unit u : selectedSensors) {
    		if (u.fixtureType.remoteSettings != null) {
    			units.add(u);
    		}
    	}
    	
    	return units;
    }
    
    /**
     * Returns sensor units capable of the presence sensor configuration.
     *
     * @return list of presence sensors.
     */
    public final List<Unit> getPresenceSensors() {
    	
    	// Filters the current selection for fixture types with a presence sensor, so a unit with
    	// both capabilities appears in both lists.
    	List<Unit> units = new ArrayList<>();
    	for (Unit u : selectedSensors) {
    		if (u.fixtureType.hasPresenceSensor) {
    			units.add(u);
    		}
    	}
    	
    	return units;
    }
    
    /**
     * Displays alert informing about time setup applied.
     * 
     * @param timeInt time value shown in the message.
     */
    public final void showAlertTimeSet(int timeInt) {
    	// The time value is formatted into the presence alert text, and the dialog offers only an
    	// OK button.
    	UiUtils.showDialog( Casa.instance, "sensorConfigAlert", UiUtils.formatString( Casa.instance, R.string.presence_alertSensorTimeSet, timeInt), R.string.btn_ok, null, -1, null);
    }
    
    @Override
    public void onUnitAdded(Unit sensor) {
		// Events from other networks, or ones that arrive before the list exists, are ignored; a
		// usable unit that is not yet listed triggers a rebuild.
		if (isOtherNetwork(sensor)) {
			return;
		}
		
    	if (sensor.isUsable() && !sensors.contains(sensor)) {
        	dismiss();
        }
    }

    @Override
    public void onNetworkChanged(app.core.model.Unit network) {
    	// Only changes to the domain's current network count, and only once the page is attached
    	// and has built its list.
    	if (isAdded() && (sensors != null) && (network == Casa.instance.domain.currentNetwork)) {
    		dismiss();
    	}
    }

    @Override
    public void onNetworkStatusChanged(app.core.model.Unit network) {
    	if (isAdded() && (sensors != null) && (network == Casa.instance.domain.currentNetwork)) {
    		dismiss();
    	}
    }

    @Override
    public void onUnitRemoved(Unit sensor) {
		if (isOtherNetwork(sensor)) {
			return;
		}
    	
    	// Removing a listed unit rebuilds the page so that its row disappears.
    	if (sensors.contains(sensor)) {
        	dismiss();
        }
    }

    /**
     * Returns whether the sensor belongs to our network.
     *
     * @param sensor sensor.
     * @return true if not of our network.
     */
    public final boolean isOtherNetwork(Unit sensor) {
    	// True means the event is ignored: the page is detached, or the list was never built
    	// because there was no current network, or the sensor or network is null. Otherwise the
    	// sensor's session must be the very network object this page shows.
    	if (!isAdded()) {
    		return true;
    	}
    	if (sensors == null) {
    		return true;
    	}
    	if ((sensor == null) || (network == null) ||
                (network != sensor.session)) {
    		return true;
    	}
    	return false;
	}

	@Override
    public void onDeviceRemoved(Device device) {
    	Log2.debug(this + "deviceLost " + device);
    	// Losing or finding a device rebuilds the page when its unit is listed, since
    	// createSensorItem picks the cell type by whether the unit has a Bluetooth device.
    	if (device != null) {
			if (isOtherNetwork(device.getUnit())) {
				return;
			}
			
			if (sensors.contains(device.getUnit())) {
	        	dismiss();
	        }
    	}
    }

    @Override
    public void onDeviceAdded(Device device) {
    	Log2.debug(this + "deviceFound " + device);
    	if (device != null) {
			if (isOtherNetwork(device.getUnit())) {
				return;
			}
    		if (sensors.contains(device.getUnit())) {
	        	dismiss();
	        }
    	}
    }

    @Override
    public boolean updateNavigation(boolean force) {
    	// A pending rebuild forces the bar to be redrawn. The button tags are what onClick reads:
    	// cancel and done in selection mode, otherwise back plus config or done depending on
    	// configuringMode.
    	if (super.updateNavigation(force || needsRefresh)) {
            ActionBarHost manager = getActionBarController();
            if (manager != null) {
                manager.setTitle(UiUtils.getString( Casa.instance, R.string.more_sensors));

        		manager.resetViews(false, this);

        		if (selectionCallback != null) {
        			manager.setLeftText( UiUtils.getString( Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
        			manager.setRightText( UiUtils.getString( Casa.instance, R.string.btn_done_android), "done", null, this, true);
        		} else {
        			manager.setLeftText( UiUtils.getString( Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        			if (!configuringMode) {
                		manager.setRightText(UiUtils.getString(Casa.instance, R.string.sensors_select), "config", null, this, true);
        			} else {
                		manager.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);        				
        			}
        		}
    		}
    		return true;
    	}
    	return false;
    }

    @Override
    public View createChildView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log2.debug(this + " onCreateView");

    	// Building the view meets any pending rebuild.
    	needsRefresh = false;
    	
        // The network is captured here, and the event handlers and isOtherNetwork compare against
        // this captured object.
        network = Casa.instance.domain.currentNetwork;
        bluetoothConnector = Casa.instance.bluetoothConnector;
        
		if (network != null) {
			// Selection mode offers only units with remote settings. Configuring mode offers units
			// with remote settings or a presence sensor and sets maxSelection to their count, so
			// any subset can be chosen and the trimming in onClick removes none.
			sensors = network.getSensorUnits(true);
			if (selectionCallback != null) {
				// selection mode
				List<Unit> filtered = new ArrayList<>();
				for (Unit u : sensors) {
		    		if (u.fixtureType.remoteSettings != null) {
		    			filtered.add(u);
		    		}
		    	}
				Log2.debug("filttered sensors " + filtered.size() + " from " + sensors.size());
				sensors = filtered;
			} else if (configuringMode) {
				// remove other incapable units
				List<Unit> filtered = new ArrayList<>();
				for (Unit u : sensors) {
		    		if ((u.fixtureType.remoteSettings != null) || u.fixtureType.hasPresenceSensor) {
		    			filtered.add(u);
		    		}
		    	}
				sensors = filtered;
				maxSelection = filtered.size(); 
			}
        }
        
        ScrollView scroll = new ScrollView(Casa.instance);        	
    	scroll.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

    	List<Unit> units = sensors;
        // A null or empty list inflates the empty-state layout, which onPopupLayoutChanged detects
        // with the same test; fillViewport lets that layout stretch to the full height.
        View view = inflater.inflate(((units == null) || units.isEmpty()) ? R.layout.empty_sensor : R.layout.sensor_list_page, container, false);
        scroll.addView(view);            
        scroll.setFillViewport(true);

        return scroll;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onPopupLayoutChanged() {
    	// Needs the view from createChildView. It registers the page with the domain event
    	// dispatcher and rebuilds sensorItems from scratch, so repeated layout passes do not add
    	// duplicate cells.
    	needsRefresh = false;
    	
    	View view = getView();
    	if (view == null) {
    		return;
    	}
    	
        if (network != null) {
        	EventDispatcher d = network.domain.eventDispatcher;
			if (d != null) {
				d.register(this, null, -1L);
			} 
        }
        
        sensorItems.clear();
        
        // update list view
        boolean allowAdding = isSensorSupported(true);
        List<Unit> units = sensors;
        if ((units == null) || units.isEmpty()) {
        	UiUtils.tintImage( Casa.instance, (ImageView) view.findViewById(R.id.empty_sensor_image), true);
        	View button = view.findViewById(R.id.empty_sensor_button);
        	if (allowAdding) {
        		TextView tv = (TextView) button;
        		tv.setTextColor(UiUtils.getColor( Casa.instance, Casa.instance.mainUi.isSpecialVendor() ? R.color.highlightColorDark : R.color.highlightColor));
        		tv.setOnClickListener(this);
        		String content = UiUtils.getString( Casa.instance, R.string.dolphin_sensor_footer_android);
        		// For every variant but one, the general empty-state info is put above the footer
        		// text.
        		if (Casa.instance.appMode.key != VariantConfig.Variant.Hafele) {
        			content = UiUtils.getString( Casa.instance, R.string.sensors_emptyInfo) + "\n\n\n" + content;
        		}
            	tv = (TextView)view.findViewById(R.id.empty_sensor_text);
                tv.setText(content);
        	} else {
        		button.setVisibility(View.GONE);
        	}
            
        } else {
	        
            LinearLayout dolphinSensors = (LinearLayout) view.findViewById(R.id.sensor_container);
            dolphinSensors.removeAllViews();        	
            // Each row is a vertical LinearLayout holding the device cell and a divider, tagged
            // with its unit. onClick, onUnitStateChanged and the selection trimming find rows by
            // this tag, and long press is wired only in the plain list mode.
            for (Unit unit : sensors) {
            	// feed sensorItems
            	LinearLayout sensorItem = new LinearLayout( Casa.instance);
            	sensorItem.setOrientation(LinearLayout.VERTICAL);
            	sensorItem.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            	
	            DeviceCell sensorItemCell = createSensorItem( unit, sensorItem);
	            sensorItems.add( sensorItemCell);
            	sensorItem.addView(UiUtils.createDivider( Casa.instance));
            	
            	sensorItem.setTag(unit);
                sensorItem.setOnClickListener(this);
                if ((selectionCallback == null) && !configuringMode) {
                	sensorItem.setOnLongClickListener(this);
                }
                updateSensorItem(sensorItem, true);
                
	            dolphinSensors.addView( sensorItem);
            }
	        
            // add footer
            View addButton = view.findViewById(R.id.add_dolphin);        	
        	Casa.instance.mainUi.applyBrandColorFilter( addButton, true, false);
        	if (allowAdding) {
                addButton.setOnClickListener(this);
                View footer = view.findViewById(R.id.dolphin_footer_android);
                footer.setVisibility(View.VISIBLE);
        	} else {
        		MorePage.setRowVisibility( addButton, false, 2);
        	}

        }
        // The timer starts even with no rows, in which case each tick updates nothing.
        startRefreshTimer();
    }

    /**
     * Starts timer refreshing state of the sensors.
     */
    public void startRefreshTimer() {
    	// Repeated layout passes keep a single timer.
    	if (refreshTimer != null) {
    		return;
    	}
    	
    	refreshTimer = new Timer();
    	refreshTask = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread. refreshPending stays set until run finishes on the UI
				// thread, so at most one refresh is queued however slow that thread is; a null
				// task means the page is being torn down.
				if ( (refreshTask == null) || refreshPending) {
					return;
				}
				refreshPending = true;
				Casa.instance.runOnUiThread( SensorListPage.this);
			}
		};
    	// The first tick runs at once, then one every 1000 ms.
    	refreshTimer.schedule(refreshTask, 0, 1000);
	}
    
    @Override
    public void dismiss() {
    	// Only the top page is dismissed. A covered page just sets needsRefresh, which forces a
    	// rebuild when it is resumed or on its next updateNavigation.
    	if (isTopOfStack()) {
    		UiUtils.reloadPage(this);
    	} else {
    		needsRefresh = true;
    	}
    }
    
    @SuppressLint("ResourceType") 
	@Override
    public void onClick(View view) {
    	Log2.debug(this + "onClick " + view);

        // Bar buttons are told apart by the string tags set in updateNavigation, while unit rows
        // carry a Unit tag.
        if (view.getTag() == "back" || view.getTag() == "cancel") { 
        	UiUtils.closePage( Casa.instance, parentPage, this);
    		return;
    	}
    	if (view.getTag() == "config") {
    		// The rebuild lets createChildView filter to configurable sensors and the rows show
    		// selection boxes.
    		configuringMode = true;
    		dismiss();
    		return;
    	}
    	if (view.getTag() == "done") {
    		// In selection mode the chosen units go to the callback, and the page then closes
    		// through the leave path below. In configuring mode with a selection, a menu of the
    		// matching setups is shown and the page stays open. Configuring mode with nothing
    		// selected just closes.
    		if (selectionCallback != null) {
    			// return chosen sensors
    			selectionCallback.onSelected(selectedSensors);
    		} else if (configuringMode && !selectedSensors.isEmpty()) {
    			// display menu
    	    	ActionMenuDialog menu = ActionMenuDialog.createMenu( Casa.instance, Casa.instance.getString(R.string.sensors_actionTitle));
    	    	// Each menu entry is added only when at least one selected unit supports it. The
    	    	// entries are matched further down by the string resource given to addItem, used
    	    	// as the clicked view's id.
    	    	List<Unit> presences = getPresenceSensors();
    	    	if (!presences.isEmpty()) {
    		    	menu.addItem(R.string.controlHierarchy_info7, this);
    	    	}
    	    	List<Unit> daylights = getDaylightSensors();
    	    	if (!daylights.isEmpty()) {
    		    	menu.addItem(R.string.lamp_daylightSensor, this);
    	    	}
    	    	menu.showMenu(this, "Sensor", view);
    	    	return;
    		}
    		// leave page
        	UiUtils.closePage( Casa.instance, parentPage, this);
    		return;
    	}

    	if ((view.getId() == R.id.add_dolphin) || (view.getId() == R.id.empty_sensor_button)) {
            if (network != null) {
            	// Adding a sensor first asks the network for admin access, and RoleAdminCallback
            	// carries on from there.
            	RoleAdminCallback callback = new RoleAdminCallback(this, true);
            	network.requestAccess(Role.RoleAdmin, callback);
            }
    	} else if (view.getId() == R.string.controlHierarchy_info7) {
    		// presences
    		List<Unit> list = getPresenceSensors();
    		if (!list.isEmpty()) {
    			// invoke config screen
    			UnitControlSettingsPage page = (UnitControlSettingsPage) PopupFragment.create( UnitControlSettingsPage.class.getName(), parentPage, null, null);
        		UI.showPage(page, "PresenceSensorPage", true, true);
        		
        		Unit u = list.get(0);
        		ControlAction sensor = u.getPresenceSensor();
        		page.setControl( u, sensor, 0, R.string.lamp_presenceSensorTitle, null, 2);
        		page.doneListener = new SensorTimeSetter( this, list, u);
    		}
    	} else if (view.getId() == R.string.lamp_daylightSensor) {
    		// daylight
    		List<Unit> list = getDaylightSensors();
    		if (!list.isEmpty()) {
    			// invoke config screen
            	DaylightSensorPage page = (DaylightSensorPage) PopupFragment.create( DaylightSensorPage.class.getName(), parentPage, null, null);
        		UI.showPage(page, "DaylightSensorPage", true, true);
        		
        		Unit u = list.get(0);
        		// The daylight page is filled from the first daylight-capable selected unit, and
        		// SensorSettingsApplier receives that unit and the full list.
        		page.setSensor( u, new SensorSettingsApplier( this, u, list));
    		}
    	} else if (view.getTag() instanceof Unit) {
    		if ((selectionCallback != null) || configuringMode) {
    			Unit unit = (Unit) view.getTag();
    			// Tapping a selected unit removes it. Tapping another adds it at the end, then
    			// drops the oldest picks from the front until the count fits maxSelection and
    			// redraws their rows. Example: with maxSelection 1 and A selected, tapping B gives
    			// [A, B]; A is removed and its row cleared, which leaves [B].
    			if (selectedSensors.contains(unit)) {
    				// unselect
    				selectedSensors.remove(unit);
    			} else {
    				selectedSensors.add(unit);
    				
    				// remove invalid selection
    				while (selectedSensors.size() > maxSelection) {
    					Unit removed = selectedSensors.remove(0);
    					// The dropped unit's row is looked up by its unit tag among the siblings
    					// of the tapped row.
    					View uv = ((View) view.getParent()).findViewWithTag(removed);
    					if (uv != null) {
    						updateSensorItem( uv, false);
    					}
    				}
    			}
    			updateSensorItem(view, false);

    			// Only configuring mode quits when the selection becomes empty; selection mode
    			// stays open with nothing chosen.
    			if ((selectionCallback == null) && selectedSensors.isEmpty()) {
    				// nothing selected, leave configuring mode
    				configuringMode = false;
    				dismiss();
    			}
    		} else {
                if (network != null) {
                	// In the plain list a tap asks for manager access, and RoleManagerCallback
                	// receives the tapped row.
                	RoleManagerCallback callback = new RoleManagerCallback(this, view);
                	network.requestAccess(Role.RoleManager, callback);
                }
    		}
    	} else if (longPressedView != null) {
    		
			if ((longPressedView.getTag() instanceof Unit)) {
				if (network != null) {
					// delete or unpair after ensuring role
					Unit unit = ((Unit) longPressedView.getTag());
                	DeleteOrUnpairCallback callback = new DeleteOrUnpairCallback(this, unit, view);
                	network.requestAccess(Role.RoleAdmin, callback);
				}
			}
    	}
	}

    /**
     * Refreshes the view of the given sensor.
     * 
     * @param sensor sensor.
     */
    @Override
    public void onUnitStateChanged(Unit sensor) {
    	// Only rows of listed units on this network are redrawn, found by their unit tag.
    	if (isOtherNetwork(sensor)) {
			return;
		}

		if (sensors.contains(sensor)) {
	    	View view = getView();
	    	if (view == null) {
	    		return;
	    	}
    		LinearLayout layout = (LinearLayout)view.findViewById(R.id.sensor_container);
			View sensorContainer = layout.findViewWithTag(sensor);
			if (sensorContainer != null) {
				updateSensorItem( sensorContainer, false);
			}
    	}
    }

    @Override
	public void onUnitChanged(Unit unit) {
    	// General unit changes redraw the row the same way as state changes.
    	onUnitStateChanged(unit);
	}

	/**
     * Updates sensor item state.
     * 
     * @param sensorItem item view.
     * @param initial true when the item is being built.
     */
    public final void updateSensorItem(View sensorItem, boolean initial) {

		// Every row carries its Unit as tag, set when the list is built.
		Unit sensor = (Unit) sensorItem.getTag();

    	// update sensor info
    	boolean online = sensor.online;
    	bindSensorView( sensorItem, sensor, online);		

    	// update info line with first presence related action
    	TextView tv = (TextView) sensorItem.findViewById(R.id.lamp_detail);
    	// The info line shows the first presence-related action, tried in order: the unit's
    	// presence sensor action, push buttons 0 to 3, then the smart switch. A missing action
    	// counts as type None, which is not presence related.
    	ControlAction action = sensor.getPresenceSensor();
    	ControlActionType type = (action != null) ? action.getType() : ControlActionType.ControlActionTypeNone;
    	if (!type.isPresenceRelated()) {
			for (int i = 0; i < 4; i ++) {
				ControlAction action2 = sensor.getPushButton(i);
				ControlActionType type2 = (action2 != null) ? action2.getType() : ControlActionType.ControlActionTypeNone;
				if (type2.isPresenceRelated()) {		
					type = type2;
					action = action2;
					break;
				}
			}
	    	if (!type.isPresenceRelated()) {
				ControlAction action3 = sensor.smartSwitch;
				ControlActionType type3 = (action3 != null) ? action3.getType() : ControlActionType.ControlActionTypeNone;
				if (type3.isPresenceRelated()) {
					type = type3;
					action = action3;
				}
			}
    	}
    	String text = "";
    	if (type.isPresenceRelated() && (action != null)) {
    		String desc = action.getDescription();
        	// The title variant is 2 for a switch action, 1 for a dimmer and 0 otherwise, followed
        	// by the action's description when it has text. Without a presence-related action the
        	// line is hidden.
        	text = UiUtils.getString( Casa.instance,
        			type.getTitleResource((action instanceof ControlActionSwitch) ? 2 : 
                	      ((action instanceof ControlActionDimmer ? 1 : 0))));
        	if (UiUtils.hasText(desc)) {
        		text = text + ": " + desc;
        	}
    	}
		if (text.isEmpty()) {
			tv.setVisibility(View.GONE);
		} else {
    		tv.setVisibility(View.VISIBLE);
    		tv.setText(text);			
		}

    	// update version
    	tv = (TextView) sensorItem.findViewById(R.id.lamp_version);
   		// The version line is hidden in this list.
   		tv.setVisibility(View.GONE);
   		
   	    // update status
    	int status = sensor.getSensorValue();
    	tv = (TextView) sensorItem.findViewById(R.id.lamp_status);			
		// A sensor value of 0 or less hides the status; a positive value is formatted by
		// Unit.formatLevel for this sensor.
		if (status > 0) {
	   		tv.setVisibility(View.VISIBLE);
	   		tv.setText( Unit.formatLevel( sensor.getSensorValue(), sensor));
		} else {
    		tv.setVisibility(View.GONE);
		}
		
        // Presence status is read only for online units with sensor settings: the settings pull
        // bits out of the unit state, and the result indexes PresenceStatus. An out-of-range value
        // or an offline unit leaves None.
        PresenceStatus pres = PresenceStatus.PresenceStatusNone;
        if (sensor.online) {
        	FixtureControl control = sensor.fixtureType.sensorSettings;
        	if (control != null) {
        		int state = (int) control.readBits(sensor.getState());
        		if ((state >= 0) && (state < PresenceStatus.values().length)) {
        			pres = PresenceStatus.values()[state];
        		}
        	}
        }

        // update priority
        ImageView icon = sensorItem.findViewById(R.id.lamp_pri);
        // None hides the priority icon, priority shows it fully opaque, and non-priority shows it
        // at a third of full opacity.
        switch (pres) {
        case PresenceStatusNone:
        default:
        	icon.setVisibility(View.GONE);
        	break;

        case PresencePrio:
        	icon.setVisibility(View.VISIBLE);
        	icon.setAlpha(1f);
            icon.bringToFront();
    		break;

        case PresenceNonPrio:
        	icon.setVisibility(View.VISIBLE);
        	icon.setAlpha(0.33f);
            icon.bringToFront();
    		break;
        }

        // update arrow 
    	ImageView arrow = sensorItem.findViewById(R.id.item_arrow);
        arrow.setVisibility(View.VISIBLE);
    	// In selection mode the arrow image is replaced only on the initial build, by a mutated,
    	// highlight-tinted check icon so the tint stays off other uses of the drawable. Later
    	// updates only toggle it, and INVISIBLE keeps the row layout unchanged. Configuring mode
    	// swaps in a ticked or empty box on every update.
    	if (selectionCallback != null) {
    		if (initial) {
    			// checked icon tinted with the highlight colour
	    		Drawable checked = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
	    		checked.setColorFilter(UiUtils.highlightFilter);
	    		arrow.setImageDrawable(checked);
    		}
    		// with selection callback, toggle visibility
    		arrow.setVisibility( selectedSensors.contains(sensor) ? View.VISIBLE : View.INVISIBLE);
    	} else {
    		// check selected units
    		if (configuringMode) {
    			Drawable checkImage = UiUtils.getDrawable(Casa.instance, selectedSensors.contains(sensor) ? R.drawable.icon_selectionbox_ticked : R.drawable.icon_selectionbox_empty).mutate();
    			arrow.setImageDrawable(checkImage);
    		}
    	}
	}

    /**
     * Binds view to the sensor data.
     * 
     * @param sensorItem item view.
     * @param sensor sensor to bind.
     * @param online sensor's online state.
     */
	public static void bindSensorView(View sensorItem, Unit sensor, boolean online) {
    	// roundedImage
		RoundedImageView lampIcon = sensorItem.findViewById(R.id.lamp_icon);
		// Offline units get a dimmed icon.
		lampIcon.setAlpha(online ? 1f : 0.33f);
		lampIcon.setImageBitmap(sensor.getImageOrDefault());
		
		// name
		TextView lampLabel = sensorItem.findViewById(R.id.lamp_label);
		lampLabel.setText(sensor.name());
	}

    /**
     * Refreshes sensor items.
     */
    @Override
	public void run() {

    	try {
	        // Posted by the timer task onto the UI thread. A null timer means the page was torn
	        // down after the post, so the cells are left alone; refreshPending is cleared in every
	        // case so the next tick can post again.
	        if (refreshTimer != null) {
	        	for (DeviceCell item : sensorItems) {
	        		item.updateProgress();
	        	}
	    	} else {
	    		Log2.debug(this + "timer thread still running");
	    	}
    	} catch (Throwable t) {
			Log2.error(this + " run: " + t, t);
    	} finally {
    		refreshPending = false;
    	}
	}

    @Override
    public void clearSelection() {
        // Removes the long-press highlight and forgets the row, so the long-press branch of
        // onClick no longer applies.
        if (longPressedView != null) {
        	longPressedView.setSelected(false);
        	longPressedView = null;
        }
    }

	@Override
	public boolean onLongClick(final View view) {
		Log2.debug(this + "onLongClick " + view);

		if (view.getTag() instanceof Unit) {
			// The delete or unpair menu appears only for admins, and the row stays highlighted and
			// remembered until clearSelection. A paired device offers unpair, otherwise delete;
			// returning false leaves the long press unconsumed.
			if ((network != null) && network.isAdmin()) {
				Unit unit = ((Unit) view.getTag());
				longPressedView = view;
				longPressedView.setSelected(true);
		    	ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
		    	boolean paired = (unit.getDevice() != null) && unit.getDevice().isPaired();
		    	menu.addItem(paired ? R.string.btn_unpair : R.string.btn_delete, this);
		    	menu.showMenu(this, "Sensor", view);
		    	return true;
			}
		}
		return false;
	}

    /**
     * Sets initial selection of units and the selection callback.
     * 
     * @param sensorList sensors list, may be null.
     * @param max max number of selected sensors.
     * @param callback selection callback, may be null.
     */
    public void setSelection( Collection<Unit> sensorList, int max, SelectionCallback callback) {
    	// The selection is replaced, not merged. A non-null callback switches the next build to
    	// selection mode, and configuring mode later overwrites maxSelection with the count of
    	// configurable units.
    	selectedSensors.clear();
    	if (sensorList != null) {
        	selectedSensors.addAll(sensorList);
    	}
    	maxSelection = max;
        selectionCallback = callback;
    }
}
