/*
 * Holds the settings of a DALI gateway unit: its control priority, the scene id of its control set
 * and an options bitmask whose bits 0, 1, 3, 4 and 6 are mirrored into boolean fields. Settings
 * load from and save to JSON. The set methods for flags, priority and control set notify only on a
 * real change. The bus object is created lazily and kept in the unit's details store. A parameter
 * description for picking the priority is built from string resources.
 */
package veldenia.bus;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.ControlPriority;
import app.model.DetailsStore;
import app.model.FadeCommand;
import app.model.GatewayBase;
import app.model.Scene;
import app.model.Unit;
import app.model.UnitDetails;
import app.util.Log2;
import app.util.UiUtils;
import app.util.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaliGateway extends GatewayBase {

	public final UnitDetails gatewayDevice;

	/**
	 * Scene id of the chosen FadeCommand, or 0 when none is chosen; findControlSet maps it back to
	 * the scene.
	 */
	public int controlSet;
	public ControlPriority controlPriority;
	/**
	 * Bit 0 is autoAddressing and bit 1 is autoGrouping; toJson stores only this mask, not the
	 * boolean fields.
	 */
	public int options;


	// Flags mirrored from the option bits 0, 1, 3, 4 and 6
	public boolean autoAddressing;
	public boolean autoGrouping;
	public boolean option3;
	public boolean option4;
	public boolean option6;

	public DaliGateway(UnitDetails gatewayDevice) {
		super("DALIGW");
		this.gatewayDevice = gatewayDevice;
		this.controlSet = 0;
		this.controlPriority = ControlPriority.ControlPriorityUndefined;
	}

	@Override
	public Unit getUnit() {
		return this.gatewayDevice.unit;
	}

	/**
	 * The bus behind the gateway, kept with the unit's details.
	 */
	public DaliBus getBus() {
		// Kept in the details store rather than in this object, so every call returns the same bus
		// for the unit.
		DetailsStore store = this.gatewayDevice.data;
		if (store.daliBus == null) {
			store.daliBus = new DaliBus(this.gatewayDevice);
		}
		return store.daliBus;
	}

	public final boolean isBitSet(int bit) {
		// Shift binds tighter than &, so this is (1 << bit) & options: with options 28 and bit 3,
		// 8 & 28 = 8, which is true.
		return (1 << bit & this.options) != 0;
	}

	public final JSONObject makeOption(String label, int data) throws JSONException {
		JSONObject option = new JSONObject();
		option.put("label", label);
		option.put("data", data);
		return option;
	}

	public final void setBit(int bit, boolean value) {
		int current = this.options;
		int one = 1;
		int mask = one << bit;
		int flag;
		if (value)
			flag = one;
		else
			flag = 0;
		// XOR with all ones inverts the mask, which clears the bit before the flag is ORed back
		// in: options 6 with setBit(1,false) gives 6 & ~2 = 4.
		this.options = (current & (mask ^ 0xFFFFFFFF) | flag << bit);
	}

	public ControlPriority getControlPriority() {
		ControlPriority priority = this.controlPriority;
		// The fallback is only for the caller; the stored field stays as it is.
		if ((priority == null) || (priority == ControlPriority.ControlPriorityUndefined))
			priority = ControlPriority.ControlPriorityManual;
		return priority;
	}

	public boolean getOption3() {
		return this.option3;
	}

	public boolean getOption4() {
		return this.option4;
	}

	public boolean getOption6() {
		return this.option6;
	}

	@Override
	public void loadJson(JSONObject json) {
		boolean bool;
		if (json == null) {
			this.controlPriority = ControlPriority.ControlPriorityManual;
			this.autoAddressing = false;
			this.autoGrouping = false;
			this.controlSet = 0;
			this.options = 0;
		} else {
			this.controlPriority = ControlPriority.fromLevel(json.optInt("controlPriority", 3));
			this.autoAddressing = json.optBoolean("autoAddressing", false);
			this.autoGrouping = json.optBoolean("autoGrouping", false);
			this.controlSet = json.optInt("controlSet", 0);
			this.options = json.optInt("options", 0);
		}
		// A zero mask counts as unset and gets defaults: with autoAddressing true and autoGrouping
		// false, bits 0, 2, 3 and 4 give 29.
		if (this.options == 0) {
			setBit(0, this.autoAddressing);
			setBit(1, this.autoGrouping);
			setBit(2, true);
			setBit(3, true);
			setBit(4, true);
		}
		// The fields are then re-read from the mask, so a non-zero stored mask overrides the
		// autoAddressing and autoGrouping JSON values.
		this.autoAddressing = isBitSet(0);
		this.autoGrouping = isBitSet(1);
		this.option3 = isBitSet(3);
		this.option4 = isBitSet(4);
		bool = isBitSet(6);
		this.option6 = bool;
		notifyChanged(false);
	}

	public void setAutoAddressing(boolean autoAddressing) {
		if (this.autoAddressing != autoAddressing) {
			this.autoAddressing = autoAddressing;
			setBit(0, autoAddressing);
			notifyChanged(true);
		}
	}

	public void setAutoGrouping(boolean autoGrouping) {
		if (this.autoGrouping != autoGrouping) {
			this.autoGrouping = autoGrouping;
			setBit(1, autoGrouping);
			notifyChanged(true);
		}
	}

	public void setControlPriority(ControlPriority priority) {
		// Undefined levels and levels above 15 become manual before the comparison.
		if ((priority == ControlPriority.ControlPriorityUndefined) || (priority.level > 15))
			priority = ControlPriority.ControlPriorityManual;
		if (this.controlPriority != priority) {
			this.controlPriority = priority;
			notifyChanged(true);
		}
	}

	public void setControlSet(FadeCommand fadeCommand) {
		int i;
		if (fadeCommand != null)
			i = fadeCommand.sceneId;
		else
			i = 0;
		if (i != this.controlSet) {
			this.controlSet = i;
			notifyChanged(true);
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("controlPriority", this.controlPriority.level);
			json.put("controlSet", this.controlSet);
			json.put("options", this.options);
		} catch (JSONException e) {
			Log2.error(this + " export: " + e, e);
		}
		return json;
	}

	public JSONObject buildControlPriorityParameter(Casa casa) {
		JSONObject parameter = new JSONObject();
		try {
			parameter.put("name", UiUtils.getString(casa, R.string.gateway_control_priority));
			parameter.put("valueType", 0);
			parameter.put("direction", 0);
			parameter.put("style", "hidden-value");
			parameter.put("length", 8);
			JSONArray optionArray = new JSONArray();
			JSONObject option = makeOption(UiUtils.getString(casa, R.string.gateway_priority_high), 2);
			optionArray.put(option);
			option = makeOption(UiUtils.getString(casa, R.string.gateway_priority_manual), 3);
			optionArray.put(option);
			option = makeOption(UiUtils.getString(casa, R.string.gateway_priority_automation_max), 14);
			optionArray.put(option);
			option = makeOption(UiUtils.getString(casa, R.string.gateway_priority_automation_min), 4);
			optionArray.put(option);
			parameter.put("options", optionArray);
		} catch (JSONException e) {
			Log2.error(this + " controlPriorityParameter: " + e, e);
		}
		return parameter;
	}

	public FadeCommand findControlSet() {
		Unit unit = this.gatewayDevice.unit;
		// Fully qualified because this class imports a different Unit from app.model.
		app.core.model.Unit network;
		if (unit != null)
			network = unit.session;
		else
			network = null;

		Scene scene;
		if (network != null)
			scene = network.findSceneById(this.controlSet);
		else
			scene = null;
		// Returns null when the gateway has no unit or session, when the id matches no scene, or
		// when the scene is not a FadeCommand.
		if ((scene instanceof FadeCommand))
			return (FadeCommand) scene;
		return null;
	}

	@Override
	public String toString() {
		Unit unit = this.gatewayDevice.unit;
		if (unit == null)
			return "DALIGateway (detached)";
		return String.format(Locale.US, "DALIGateway @%d (%s)\"", Integer.valueOf(unit.deviceId), unit.name());
	}
}
