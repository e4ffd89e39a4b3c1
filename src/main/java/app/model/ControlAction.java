/*
 * Holds one configured action for a unit's control input (a type, an id, up to two scene lists, a
 * target unit or group, and presence timings) and converts it to and from JSON and a compact
 * binary record. Loading happens in two steps: fromJson keeps raw scene, unit and group ids, and
 * resolveRefs later swaps them for model objects from the owner's session. setType prunes the
 * targets and scenes the new type does not use. getValue and setValue expose the fields by
 * ActionParameter ordinal for editing. removeScene and getScenes lock on scenes, and scenes2Names
 * locks on scenes2.
 */
package app.model;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bluetooth.device.element.ElementType;
import app.core.connection.bluetooth.invocation.Invocation;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

public class ControlAction {

	/**
	 * Written to and read from JSON; fromJson keeps the current value when the key is absent.
	 */
	public int index;
	/**
	 * For presence types this is a control id from assignId; for a control target it is the target
	 * control's bit offset, set by setValue and read by getTarget.
	 */
	public int id;
	/**
	 * Raw ids waiting for resolveRefs; 0 means none, because only ids above 0 are resolved.
	 */
	public int unitId, groupId;
	/**
	 * Raw JSON id arrays waiting for resolveRefs, which nulls each one after loading it.
	 */
	public JSONArray scenesJson, scenes2Json;

	public final ArrayList<Scene> scenes;
	public final ArrayList<Scene> scenes2;
	public Unit unit;
	public Cell group;

	public ControlActionType type;

	public int fadeTime;
	public int lingerTime;
	public boolean excludeOff;

	/**
	 * Supplies the session used for scene and unit lookup, for placeholder scenes and for the
	 * firmware grade in toBinary.
	 */
	public Unit owner;

	/**
	 * New actions start with 120 as the linger time and 10 as the fade time; getDescription shows
	 * a linger of 120 as 2:00.
	 */
	public ControlAction(Unit u) {
		owner = u;
		type = ControlActionType.ControlActionTypeNone;
		scenes = new ArrayList<>();
		scenes2 = new ArrayList<>();
		lingerTime = 120;
		fadeTime = 10;
	}

	public ControlAction(Unit u, ControlActionType t) {
		this(u);
		type = t != null ? t : ControlActionType.ControlActionTypeNone;
	}

	/**
	 * The action type of a switch action code; no code means no action.
	 */
	public static ControlActionType toControlType(SmartSwitchAction s) {
		return s != null ? s.type : ControlActionType.ControlActionTypeNone;
	}

    /**
     * Repairs a null type to None on first read, so callers never get null.
     */
    public ControlActionType getType() {
        if (type == null) {
            type = ControlActionType.ControlActionTypeNone;
        }
        return type;
    }

    /**
     * A copy for editing (UnitControlSettingsPage); copyFrom writes the edit back.
     */
    public ControlAction getParent() {
        // copyFrom does not carry index, owner or the pending JSON ids. The copy gets its own
        // lists, but they hold the same Scene objects.
        ControlAction copy = new ControlAction(owner);
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(ControlAction source) {
		type = source.type;
		id = source.id;
		scenes.clear();
		scenes.addAll(source.scenes);
		scenes2.clear();
		scenes2.addAll(source.scenes2);
		group = source.group;
		unit = source.unit;
		fadeTime = source.fadeTime;
		lingerTime = source.lingerTime;
		excludeOff = source.excludeOff;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other instanceof ControlAction) {
			ControlAction a = (ControlAction) (other);
			if (this.type != a.type ||
			this.id != a.id ||
			this.group != a.group ||
			this.unit != a.unit ||
			this.fadeTime != a.fadeTime ||
			this.lingerTime != a.lingerTime ||
			this.excludeOff != a.excludeOff)
				return false;

			if (!UiUtils.listsEqual(this.scenes, a.scenes, true) ||
				!UiUtils.listsEqual(this.scenes2, a.scenes2, true))
				return false;

			return true;
		}			

		return false;
	}

	public final boolean isPresenceType() {
		return type == ControlActionType.ControlActionTypePresence ||
			   type == ControlActionType.ControlActionTypePresenceAndAbsence ||
			   type == ControlActionType.ControlActionTypeAbsence;
	}

	public boolean matchesId(int ident) {
		return isPresenceType() && id == ident;
	}

	public boolean clearGroup(Cell v) {
		// Returns true only when this exact object was the target, so the caller learns whether
		// this action changed.
		if (v != null && this.group == v) {
			group = null;
			return true;
		}
		return false;
	}

	public boolean removeScene(Scene v) {
		// The lock is on scenes only, even though scenes2 is also changed. Each list loses at most
		// one occurrence of the scene.
		synchronized (scenes) {
			boolean match = false;
			if (v != null) {
				if (scenes.contains(v)) {
					scenes.remove(v);
					match = true;
				}
				if (scenes2.contains(v)) {
					scenes2.remove(v);
					match = true;
				}
			}
			return match;
		}
	}

	public boolean clearUnit(Unit v) {
		if (v != null && this.unit == v) {
			unit = null;
			return true;
		}
		return false;
	}

	/**
	 * Drops entries from the end. For example, three scenes trimmed to 1 keep only the first. A
	 * length at or above the size changes nothing.
	 */
	public final void trimScenes(int length) {
		while (scenes.size() > length)
			scenes.remove(scenes.size()-1);
	}

	public final void trimScenes2(int length) {
		while (scenes2.size() > length)
			scenes2.remove(scenes2.size()-1);
	}

	public final Scene getScene(int pos) {
		// An index out of range gives null instead of throwing, so callers can ask for a second
		// scene that may not exist.
		return pos >= 0 && pos < scenes.size() ? scenes.get(pos) : null;
	}

	public List<Scene> getScenes() {
		synchronized (scenes) {
			return new ArrayList<>(scenes);
		}
	}

	public final String scenesText() {
		return Scene.joinNames(getScenes());
	}

	public final String scenes2Names() {
		ArrayList<Scene> list;
		synchronized (scenes2) {
			list = new ArrayList<Scene>(scenes2);
		}
		return Scene.joinNames(list);
	}


	/**
	 * Only scene ids are written; loadScenes turns them back into Scene objects.
	 */
	public static JSONArray toJsonArray(Iterable<Scene> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Scene sc: list)
				array.put(sc.sceneId);
		}
		return array;
	}

	/**
	 * A missing unit or group is written as 0, which resolveRefs later treats as no target. A
	 * JSONException is logged, and the object built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type.ordinal());
			obj.put("id", id);
			obj.put("scenes", toJsonArray(scenes));
			obj.put("scenes2", toJsonArray(scenes2));
			obj.put("unit", unit != null ? unit.deviceId : 0);
			obj.put("group", group != null ? group.groupId : 0);
			obj.put("lingerTime", lingerTime);
			obj.put("fadeTime", fadeTime);
			obj.put("excludeOFF", excludeOff);
			obj.put("index", index);
		} catch (JSONException e) {
			Log2.error(this + " export: " + e, e);
		}
		return obj;
	}

	/**
	 * Always writes four bytes: control type, function or element code, bit offset and bit length.
	 * A null control gives four zeros. The bigControl layout names a function code, and the other
	 * layout names an element type.
	 */
	public static void writeControlBinary(FixtureControl control, DataOutput dataOutput, boolean bigControl) throws IOException {
		int bits = 0;
		ElementType elem = ElementType.__zeroPlaceHolder;

		if (control != null) {
			ControlType type = control.getControlType();
			dataOutput.writeByte(type == ControlType.FixtureControlTypeUnknown ? 256 : type.ordinal());

			if (bigControl)
			{
				// Stays FunctionResponse when the type matches no case or the group index is
				// outside the lookup table.
				Invocation.FunctionCode function = Invocation.FunctionCode.FunctionResponse;
				// cases are ControlType ordinals
				switch (control.getControlType().ordinal())
				{
					case 1:
					{
						int g = control.getGroup();
						if (g >= 0 && g < Invocation.FunctionCode.DIMMER_FUNCTIONS.length)
							function = Invocation.FunctionCode.DIMMER_FUNCTIONS[g];
						break;
					}
					case 15:
					case 16:
					case 17:
					case 18:
					{
						int g = control.getGroup();
						if (g >= 0 && g < Invocation.FunctionCode.ELEMENT_FUNCTIONS.length)
							function = Invocation.FunctionCode.ELEMENT_FUNCTIONS[g];
						break;
					}
				}

				dataOutput.writeByte(function.ordinal());
				dataOutput.writeByte(control.bitOffset);
				bits = control.bitLength;

			}
			else
			{
				// Other control types keep the placeholder element.
				if (control.getControlType() == ControlType.FixtureControlTypeDimmer) {
					int g = control.getGroup();
					elem = g < 0 || g >= ElementType.DIMMER_TYPES.length ? ElementType.__zeroPlaceHolder : ElementType.DIMMER_TYPES[g];
				} else if (control.isRangeType()) {
					int g = control.getGroup();
					elem = g >= ElementType.RANGE_TYPES.length ? ElementType.__zeroPlaceHolder : ElementType.RANGE_TYPES[g];
				}
				dataOutput.writeByte(elem.ordinal());
				dataOutput.writeByte(control.bitOffset);
				bits = control.bitLength;
			}
		} else {
			dataOutput.writeByte(0);
			dataOutput.writeByte(0);
			dataOutput.writeByte(0);
		}
		dataOutput.writeByte(bits);
	}

	/**
	 * The record is the switch action code, a zero byte, an optional payload (a scene list, a
	 * group id, a unit id or a unit element), optional presence fields, and then the flags. The
	 * flags go through writeFlags(flag, 1) last, because they are known only after the payload.
	 */
	public byte[] toBinary() {
		ByteWriter bytes = new ByteWriter(16);
		try {
			bytes.writeByte(SmartSwitchAction.fromType(type).ordinal());
			bytes.writeByte(0);
			int flag = 0;
			int x = scenes.size() + scenes2.size();
			if (x > 0) {
				flag |= 0x02;
				// PresenceAndAbsence adds one to the count for the 0 byte that separates the two
				// lists. For example, two scenes plus one second scene give a count of 4 and then
				// s0 s1 0 t0.
				bytes.writeByte(type == ControlActionType.ControlActionTypePresenceAndAbsence ? x+1 : x);
				for (Scene sc: scenes)
					bytes.writeByte(sc.sceneId);
				if (type == ControlActionType.ControlActionTypePresenceAndAbsence)
					bytes.writeByte(0);
				for (Scene sc: scenes2)
					bytes.writeByte(sc.sceneId);

			} else if (group != null) {
				flag |= 0x01;
				bytes.writeByte(group.groupId);
			} else if (unit != null) {
				// A unit element target writes 5, the device id, and the four control bytes for
				// the control at offset id. The extended firmware grade selects the larger layout.
				if (type == ControlActionType.ControlActionTypeControlUnitElement) {
					bytes.writeByte(5);
					bytes.writeByte(unit.deviceId);
					writeControlBinary(unit.fixtureType.getControlAtOffset(id), bytes, this.owner.session.grade == FirmwareGrade.FirmwareGradeExtended);
					flag |= 0x02;
				} else {
					flag |= 0x01;
					bytes.writeByte(unit.deviceId);
				}
			}

			// With the defaults (linger 120, fade 10, id 0, off not excluded) a presence action
			// gets flag 0x04|0x08|0x10 = 0x1C, plus 0x02 when it has scenes.
			if (isPresenceType()) {
				if (lingerTime > 0) {
					flag |= 0x04;
					bytes.writeVarInt(lingerTime);
				}

				if (fadeTime > 0) {
					flag |= 0x08;
					bytes.writeVarInt(fadeTime);
				}

				if (this.id > 0) {
					flag |= 0x20;
					bytes.writeByte(this.id);
				}
			}

			// Bit 0x10 is set when the off step is included.
			if (!excludeOff)
				flag |= 0x10;
			bytes.writeFlags(flag, 1);
		}
		catch (IOException e) {
			Log2.error(this + " exportBinary " + e, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * A null or empty array, or a null list, leaves the list untouched. An unknown id becomes a
	 * new blank Scene, so the positions of the other scenes are kept.
	 */
	public void loadScenes(JSONArray arr, Collection<Scene> list) {
		if (arr == null)
			return;

		int length = arr.length();
		if (length <= 0 || list == null)
			return;

		list.clear();
		int j = 0;
		while (j < length) {
			int sid = arr.optInt(j);
			Scene sc = owner.session.findSceneById(sid);
			if (sc == null)
				sc = new Scene(owner.session, owner.session.domain);
			list.add(sc);
			j++;
		}
	}

	/**
	 * The pending fields are cleared after use, so a second call does not overwrite later edits.
	 * When there is no session, unitId and groupId stay pending for a later call.
	 */
	public void resolveRefs() {
		if (scenesJson != null) {
			loadScenes(scenesJson, scenes);
			scenesJson = null;
		}

		if (scenes2Json != null) {
			loadScenes(scenes2Json, scenes2);
			scenes2Json = null;
		}

		app.core.model.Unit session = owner != null ? owner.session : null;
		if (session != null) {
			if (unitId > 0) {
				unit = session.findUnitById(unitId);
				unitId = 0;
			}
			if (groupId > 0) {
				group = session.findGroupCell(groupId);
				groupId = 0;
			}
		}
	}

	public final String sceneName(int pos) {
		// A missing scene or a null name gives an empty string, never null.
		Scene sc = getScene(pos);
		String s = sc != null ? sc.name : null;
		return s != null ? s : "";
	}

	/**
	 * Returns null when there is no unit or when no control sits at bit offset id.
	 */
	public final ControlDescriptor getTarget()
	{
		Unit u = unit;
		if (u == null) return null;
		FixtureControl control = u.fixtureType.getControlAtOffset(this.id);
		if (control == null) return null;
		return new ControlDescriptor(unit, control);
	}

	public Object getValue(ActionParameter param)
	{
		// cases are ActionParameter ordinals
		switch(param.ordinal())
		{
			case 0: return unit;
			case 1: return group;
			case 2:
			case 6: return getScene(0);
			case 3:
			case 4:
			case 8: return scenes;
			// This is inverted: true means the off step is included. setValue inverts it back.
			case 5: return !excludeOff;
			case 7: return getScene(1);
			case 9:
			case 10: return scenes2;
			case 11: return lingerTime;
			case 12: return fadeTime;
			case 13: return getTarget();
			case 14: return !!excludeOff;
		}

		return null;
	}

	/**
	 * Pads with blank scenes until pos exists. For example, an empty list with pos 1 gets a
	 * placeholder at 0, and then sc is stored at 1.
	 */
	public final void setScene(Scene sc, int pos)
	{
		while (scenes.size() <= pos) scenes.add(new Scene(owner.session, owner.session.domain));
		scenes.set(pos, sc);
	}

	/**
	 * Parameters that take objects ignore a value of the wrong type. Parameters 5, 11, 12 and 14
	 * cast directly, so a wrong type or null throws.
	 */
	public void setValue(ActionParameter param, Object value)
	{
		// cases are ActionParameter ordinals
		switch(param.ordinal())
		{
			case 0:
				if (value instanceof Unit) unit = (Unit) value;
				break;
			case 1: if (value instanceof Cell) group = (Cell) value; break;
			case 2:
			case 6: if (value instanceof Scene) setScene((Scene) value, 0); break;
			case 3:
			case 4:
			case 8:
				if (value instanceof List) {
					scenes.clear();
					scenes.addAll((Collection<Scene>)value);
				}
				break;
			case 5:
				excludeOff = !(Boolean) value;
				break;
			case 7: if (value instanceof Scene) setScene((Scene) value, 1); break;
			case 9:
			case 10:
				if (value instanceof List) {
					scenes2.clear();
					scenes2.addAll((Collection<Scene>)value);
				}
				break;
			case 11: lingerTime = (Integer) value; break;
			case 12: fadeTime = (Integer) value; break;
			case 13:
			{
				if (value instanceof ControlDescriptor) {
					ControlDescriptor ctr = (ControlDescriptor) value;
					unit =ctr.unit;
					// Stores the control's bit offset in id, which getTarget uses to look the
					// control up again.
					id = ctr.control.bitOffset;
				}
				break;
			}
			case 14: excludeOff = (Boolean) value; break;
		}
	}

	/**
	 * Clears every field the new type does not use. For ordinals 7, 15 and 18 the group survives,
	 * and for 0, 6 and 14 the unit survives, but only when the type is unchanged.
	 */
	public void setType(ControlActionType nt) {
		ControlActionType ot = this.type;
		this.type = nt != null ? nt : ControlActionType.ControlActionTypeNone;

		// cases are ControlActionType ordinals
		switch (type.ordinal()) {
			case 2:
			case 19: {
				unit = null;
				group = null;
				trimScenes(1);
				trimScenes2(0);
				break;
			}
			case 3:
			case 10: {
				unit = null;
				group = null;
				trimScenes2(0);
				break;
			}
			case 4:
			case 11: {
				unit = null;
				group = null;
				trimScenes(2);
				trimScenes2(0);
				break;
			}
			case 12: {
				unit = null;
				group = null;
				trimScenes(2);
				trimScenes2(2);
				break;
			}
			case 13: {
				unit = null;
				group = null;
				trimScenes(0);
				trimScenes2(2);
				break;
			}
			case 7:
			case 15:
			case 18:
			{
				if (type != ot)
					group = null;
				unit = null;
				trimScenes(0);
				trimScenes2(0);
				break;
			}
			case 0:
			case 6:
			case 14:
			{
				if (type != ot)
					unit = null;
				group = null;
				trimScenes(0);
				trimScenes2(0);
				break;
			}
			default: {
				unit = null;
				group = null;
				trimScenes(0);
				trimScenes2(0);
				break;
			}
		}

		// excludeOff resets to false except when type 3 is set again or the type moves between 11
		// and 12. For example, 11 to 12 keeps it, and 2 to 3 clears it.
		switch (this.type.ordinal()) {
			case 3: {
				if (nt == ot)
					return;
				break;
			}
			case 11:
			case 12: {
				int old = ot.ordinal();
				if (old == 11 || old == 12)
					return;
				break;
			}
		}
		excludeOff = false;
	}
	
	public void fromJson(JSONObject obj) {
		if (obj == null)
			return;

		int n = obj.optInt("type", -1);
		// An out-of-range or missing type becomes None.
		ControlActionType nt = n >= 0 && n < ControlActionType.all.length ? ControlActionType.all[n] : ControlActionType.ControlActionTypeNone;
		this.type = nt;
		id = obj.optInt("id");
		scenesJson = obj.optJSONArray("scenes");
		scenes2Json = obj.optJSONArray("scenes2");
		unitId = obj.optInt("unit");
		groupId = obj.optInt("group");
		// A missing key gives 0 here, not the constructor defaults of 120 and 10.
		lingerTime = obj.optInt("lingerTime");
		fadeTime = obj.optInt("fadeTime");
		excludeOff = obj.optBoolean("excludeOFF");
		index = obj.optInt("index", index);
	}

	/**
	 * The title of the action type for the kind of input: smart switch, push button, presence
	 * sensor or rotary switch.
	 */
	public String getTitle() {
		// The key is 2 for ControlActionSwitch, 1 for ControlActionDimmer, 3 for RotarySwitch and
		// 0 otherwise. A resource id of 0 gives an empty title.
		int key = this instanceof ControlActionSwitch ? 2 : this instanceof ControlActionDimmer ? 1 : this instanceof RotarySwitch ? 3 : 0;
		int res = getType().getTitleResource(key);
		return res != 0 ? UiUtils.getString(owner.getCasa(), res) : "";
	}

	public String getDescription() {
		// cases are ControlActionType ordinals
		switch (type.ordinal()) {
			case 0:
			case 6: {
				Unit u = unit;
				// The else pairs with the inner if. It falls back to owner when an owner exists
				// and either the type is ControlUnit or owner.getKelvinRange(null) is true.
				if (u == null)
					if (owner == null || type != ControlActionType.ControlActionTypeControlUnit && !owner.getKelvinRange(null))
						return "";
					else u = owner;
				return u.name();
			}
			case 2:
			case 19: {
				return sceneName(0);
			}
			// Joins the scene names with arrows and ends with an arrow and an empty-set sign when
			// the off step is included.
			case 3: {
				StringBuilder sb = new StringBuilder();
				for (Scene sc : getScenes()) {
					if (sb.length() > 0)
						sb.append(" \u2192\ufe0e ");
					String name = sc.name;
					if (name == null)
						name = " ";
					sb.append(name);
				}
				if (!excludeOff)
					sb.append(" \u2192\ufe0e \u2205");
				return sb.toString();
			}
			case 4: {
				return (scenes.size() >= 2) ? sceneName(0) + " \u2190\ufe0e\u2192\ufe0e " + sceneName(1) : "";
			}
			case 7:
			case 15:
			case 18: {
				return group != null ? group.name : "";
			}
			case 10: {
				return scenesText();
			}
			case 11:
				// The linger time is shown in minutes and seconds, so 75 gives [1:15].
				return String.format(Locale.US, "%s [%d:%02d]", scenesText(), lingerTime / 60, lingerTime % 60);
			case 12: {
				return String.format(Locale.US, "%s \u2192\ufe0e %s [%d:%02d]", scenesText(), scenes2Names(), lingerTime / 60, lingerTime % 60);
			}
			case 13: {
				return String.format(Locale.US, "%s [%d:%02d]", scenes2Names(), lingerTime / 60, lingerTime % 60);
			}
			case 14:
			{
				ControlDescriptor ctr = getTarget();
				return ctr != null ? ctr.toString() : "";
			}
			default: {
				return "";
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + "(type=" + type + ", index=" + index + ", id=" + id + ", scenes=" + scenesText() + ", scenes2=" + scenes2Names() + ", unit=" + unit + ", group=" + group + ")";
	}

	/**
	 * Only presence types that have no id yet get a new one. The id is the next value of the
	 * session counter, wrapping from 255 to 1, that findCircadianProfileById does not find. This
	 * is checked under the session lock.
	 */
	public void assignId(Unit owner) {
		int newid = 0;
		if (isPresenceType()) {
			if (this.id != 0)
				return;
			Unit u = owner;
			if (u != null) {
				app.core.model.Unit session = u.session;
				synchronized (session.lock) {
					// At most 255 candidates are tried. If none is free, newid stays 0.
					for (int i = 0; i < 255; i++) {
						if (++session.nextControlId > 255)
							session.nextControlId = 1;
						if (session.findCircadianProfileById(session.nextControlId) == null) {
							newid = session.nextControlId;
							break;
						}
					}
				}
			}
		} else if (type == ControlActionType.ControlActionTypeControlUnitElement)
			return;

		id = newid;
	}
}
