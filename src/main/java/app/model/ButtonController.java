package app.model;

import app.util.Log2;

import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switch configuration of a unit ("switchConfig"): on the extended firmware grade one action
 * per switch input (switches, ControlAction.index is the input), on the others legacy button
 * bindings (buttons, ButtonBinding.type is the button).
 */
public class ButtonController {
    public final Casa casa;
    public final Unit unit;
    public final List<ControlAction> switches = new ArrayList<>();
    public final List<ButtonBinding> buttons = new ArrayList<>();
    public boolean exclusiveScenes;
    public boolean longPressAllOff = true;
    public boolean toggleDisabled;

    public ButtonController(Casa casa, Unit unit) {
        this.casa = casa;
        this.unit = unit;
    }

    /**
     * The action of switch input index; with create a new one is added when there is none.
     */
    public ControlAction findSwitch(int index, boolean create) {
        for (ControlAction a : switches) {
            if (a.index == index) {
                return a;
            }
        }
        if (!create) {
            return null;
        }
        ControlAction a = new ControlAction(unit);
        a.index = index;
        switches.add(a);
        return a;
    }

    /**
     * The binding of button index; with create a new one is added when there is none.
     */
    public ButtonBinding findButton(int index, boolean create) {
        for (ButtonBinding b : buttons) {
            if (b.type == index) {
                return b;
            }
        }
        if (!create) {
            return null;
        }
        ButtonBinding b = new ButtonBinding(casa, this);
        b.type = index;
        buttons.add(b);
        return b;
    }

    /**
     * Stores the configuration on the unit and marks the unit changed.
     */
    public void update() {
        unit.switchConfig = this;
        unit.markChanged(true, false);
    }

    /**
     * Clears every reference to a removed scene, unit or group; true when anything changed.
     */
    public boolean removeReference(Object target) {
        boolean changed = false;
        for (ButtonBinding b : buttons) {
            if (b.targetObject == target) {
                b.targetObject = null;
                b.target = 0;
                b.action.type = ButtonActionType.ButtonActionNone;
                b.action.value = 0;
                changed = true;
            }
        }
        for (ControlAction a : switches) {
            if (target instanceof Scene && a.removeScene((Scene) target)
                    || target instanceof Unit && a.clearUnit((Unit) target)
                    || target instanceof Cell && a.clearGroup((Cell) target)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The form Unit.importFrom reads: "switches" on the extended grade, otherwise "buttons" and
     * "exclusiveScenes"; then the long press and toggle flags. masked is passed on for export
     * without private data; nothing here is private.
     */
    public JSONObject toJson(boolean masked) {
        JSONObject json = new JSONObject();
        try {
            if (unit.session.grade == FirmwareGrade.FirmwareGradeExtended) {
                JSONArray array = new JSONArray();
                for (ControlAction a : switches) {
                    array.put(a.toJson());
                }
                json.put("switches", array);
            } else {
                JSONArray array = new JSONArray();
                for (ButtonBinding b : buttons) {
                    array.put(b.toJson());
                }
                json.put("buttons", array);
                json.put("exclusiveScenes", exclusiveScenes);
            }
            json.put("longPressAllOff", longPressAllOff);
            json.put("toggleDisabled", toggleDisabled);
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }
}
