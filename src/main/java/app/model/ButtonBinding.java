/*
 * Binds one button of a controller to an action and a target, keeping both the target object and a
 * numeric target id derived from it. setAction sets both from the object's class and calls
 * controller.update() only when the action type or id changed. toJson exports the type, an action
 * code and the id, buildAction turns the binding into a ControlAction for controller.unit, and
 * toString gives its label. The switches in buildAction and toString go by ordinal, so the order
 * of ButtonActionType constants must not change.
 */
package app.model;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonBinding
{
    public final Casa casa;
    public final ButtonController controller;

    public int type;
    /**
     * Starts as no action; setAction changes this object's type and value in place instead of
     * replacing it.
     */
    public ButtonAction action = new ButtonAction(ButtonActionType.ButtonActionNone);
    /**
     * Holds a scene id, device id, group id, 0xFF for a network, or 0, depending on what setAction
     * was given.
     */
    public int target;
    public Object targetObject;

    public ButtonBinding(Casa casa, ButtonController controller)
    {
        this.casa = casa;
        this.controller = controller;
    }

    public JSONObject toJson()
    {
        // A group's id is reread here, so the export carries the Cell's current groupId rather
        // than the one copied in setAction.
        if (targetObject instanceof Cell)
        {
            target = ((Cell) targetObject).groupId;
        }

        JSONObject obj = new JSONObject();

        try
        {
            obj.put("type", type);

            int actionCode = 0;
            if (action != null)
            {
                ButtonActionType at = action.type;
                // Firmware element actions are packed as 64 plus the element value, so value 3
                // becomes 67; every other type is stored as its ordinal, and a null action as 0.
                actionCode = at == ButtonActionType.ButtonActionControlUnitElementFirmware ? 64 + action.getValue() : at.ordinal();
            }
            obj.put("action", actionCode);
            obj.put("target", target);
        }
        catch (JSONException e)
        {
            Log2.error("Button: export " + e, e);
        }
        return obj;
    }

    public void setAction(Object target, ButtonActionType newAction)
    {
        ButtonActionType oldAction = action.type;
        int oldTarget = this.target;
        action.type = newAction;
        // The value is reset on every call, so an element selection from a previous action does
        // not carry over.
        action.value = 0;

        if (target instanceof Scene)
        {
            targetObject = target;
            this.target = ((Scene) target).sceneId;
        }
        else if (target instanceof Unit)
        {
            targetObject = target;
            this.target = ((Unit) target).deviceId;
        }
        else if (target instanceof Cell)
        {
            targetObject = target;
            this.target = ((Cell) target).groupId;
        }
        else if (target instanceof app.core.model.Unit)
        {
            // app.model.Unit is tested first, so this branch only catches the core network Unit,
            // which binds to 0xFF with no target object.
            this.target = 0xFF;
            targetObject = null;
        }
        else if (newAction == ButtonActionType.ButtonActionControlResumeAutomation)
        {
            // Resume automation keeps whatever target it was given, null included, with id 0.
            targetObject = target;
            this.target = 0;
        }
        else
        {
            // Any other target, null included, resets the binding to no action.
            targetObject = null;
            this.target = 0;
            action.type = ButtonActionType.ButtonActionNone;
            action.value = 0;
        }

        // A different object with the same id and action triggers no update, though targetObject
        // has still been replaced.
        if (oldAction != action.type || oldTarget != this.target)
        {
            controller.update();
        }
    }

    public ControlAction buildAction()
    {
        // Parameter kind passed to setValue: unit, unless a case below switches it.
        ActionParameter type = ActionParameter.ActionParameterUnit;
        ControlAction act = new ControlAction(controller.unit);
        act.index = this.type;
        switch (action.type.ordinal())
        {
        case 1:
            act.setType(ControlActionType.ControlActionTypeControlScene);
            type = ActionParameter.ActionParameterScene;
            break;

        case 2:
            act.setType(ControlActionType.ControlActionTypeControlUnit);
            break;

        case 3:
        case 7:
            act.setType(ControlActionType.ControlActionTypeControlGroup);
            type = ActionParameter.ActionParameterGroup;
            break;

        case 4:
            // Network and resume-automation actions carry no target value, so they return before
            // setValue.
            act.setType(ControlActionType.ControlActionTypeControlNetwork);
            return act;

        case 5:
            // Element actions look up the control by action value in the fixture of
            // controller.unit; without a fixture or control, the action returns with no type set.
            Fixture fix = controller.unit.fixtureType;
            FixtureControl ctrl = fix != null ? fix.getControlAt(action.getValue()) : null;
            if (ctrl == null)
            {
                return act;
            }
            act.setType(ControlActionType.ControlActionTypeControlUnitElement);
            type = ActionParameter.ActionParameterUnit;
            act.setValue(type, targetObject);
            // The control's bit offset serves as the action id.
            act.id = ctrl.bitOffset;
            return act;

        case 6:
            act.setType(ControlActionType.ControlActionTypeResumeAutomationNetwork);
            return act;

        default:
            // No action, or an ordinal outside 1 to 7, yields an action with only its index set
            // here.
            return act;
        }

        act.setValue(type, targetObject);
        return act;
    }

    @Override
    public String toString()
    {
        switch (action.type.ordinal())
        {
        case 1:
        case 2:
        case 3:
        case 7:
            // Scene, unit and group targets show their name only when the target is a Displayable.
            return targetObject instanceof Displayable ? ((Displayable) targetObject).name() : "";

        case 4:
            return UiUtils.getString(casa, R.string.lamps_allLamps);

        case 5:
            // Element labels come from the target unit's own fixture, unlike buildAction, which
            // reads controller.unit's; without a matching control the label is empty.
            if (targetObject instanceof Unit)
            {
                Unit u = (Unit) targetObject;
                Fixture fix = u.fixtureType;
                FixtureControl fc = fix != null ? fix.getControlAt(action.getValue()) : null;
                if (fc != null)
                {
                    return new ControlDescriptor(u, fc).toString();
                }
            }
            break;
        }
        return "";
    }
}
