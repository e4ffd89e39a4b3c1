/*
 * Defines each control action a configurable control can be set to, as a fixed table of Android
 * resource ids plus the parameters the action takes. Every constant carries three title ids, three
 * icon ids and four info ids, one per slot, and 0 means the action has no text or icon for that
 * slot. Where a slot is filled, most constants use switch_ resources in slot 0, pushButton_ in
 * slot 1, presenceSensor_ in slot 2 and rotarySwitch_ in info slot 3. Callers read the public
 * arrays directly or through getTitleResource, while isPresenceRelated classifies constants by
 * their declaration position.
 */
package app.model;

import veldenia.ambi.R;

public enum ControlActionType {
    /**
     * Ordinal 0. Only slot 1 of titles and icons is filled, with a rotarySwitch_ info in slot 3,
     * and the action takes a single unit parameter.
     */
    ControlActionTypeControlUnit(
            new int[] { 0, R.string.pushButton_config0_title, 0 },
            new int[] { 0, R.string.pushButton_config0_info, 0, R.string.rotarySwitch_config0_info },
            new int[] { 0, R.drawable.icon_lamp, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterUnit } ),

    /**
     * Titles exist in slots 0 and 1 but not in slot 2, so a slot-2 lookup returns 0 here.
     */
    ControlActionTypeCycleModes(
            new int[] { R.string.switch_config1_title, R.string.pushButton_config1_title, 0 },
            new int[] { R.string.switch_config1_info, R.string.pushButton_config1_info, 0, R.string.rotarySwitch_config1_info },
            new int[] { R.drawable.icon_loop, R.drawable.icon_loop, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterIncludeOffUnits } ),

    ControlActionTypeControlScene(
            new int[] { 0, R.string.pushButton_config2_title, 0 },
            new int[] { 0, R.string.pushButton_config2_info, 0, R.string.rotarySwitch_config2_info },
            new int[] { 0, R.drawable.icon_scene, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterScene } ),

    /**
     * Takes two parameters, the scene list first and then the include-off-units flag, and
     * parameters keeps that array order.
     */
    ControlActionTypeCycleScenes(
            new int[] { R.string.switch_config3_title, R.string.pushButton_config3_title, 0 },
            new int[] { R.string.switch_config3_info, R.string.pushButton_config3_info, 0, R.string.rotarySwitch_config3_info },
            new int[] { R.drawable.icon_scene, R.drawable.icon_scene, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterSceneList, ActionParameter.ActionParameterIncludeOffUnits } ),

    ControlActionTypeActiveStandby(
            new int[] { R.string.switch_config4_title, R.string.pushButton_config4_title, 0 },
            new int[] { R.string.switch_config4_info, R.string.pushButton_config4_info, 0, R.string.rotarySwitch_config4_info },
            new int[] { R.drawable.icon_scene, R.drawable.icon_scene, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterActiveScene, ActionParameter.ActionParameterStandbyScene } ),

    /**
     * Ordinal 5. It fills every title, info and icon slot and takes no parameters, with the delete
     * icon in slots 1 and 2.
     */
    ControlActionTypeNone(
            new int[] { R.string.switch_config5_title, R.string.pushButton_config5_title, R.string.presenceSensor_config5_title },
            new int[] { R.string.switch_config5_info, R.string.pushButton_config5_info, R.string.presenceSensor_config5_info, R.string.rotarySwitch_config5_info },
            new int[] { R.drawable.icon_control, R.drawable.icon_delete_round, R.drawable.icon_delete_round },
            new ActionParameter[] { } ),

    ControlActionTypeControlUnitTemperature(
            new int[] { 0, R.string.pushButton_config6_title, 0 },
            new int[] { 0, R.string.pushButton_config6_info, 0, R.string.rotarySwitch_config6_info },
            new int[] { 0, R.drawable.icon_temperature, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterUnit } ),

    ControlActionTypeControlGroup(
            new int[] { 0, R.string.pushButton_config7_title, 0 },
            new int[] { 0, R.string.pushButton_config7_info, 0, R.string.rotarySwitch_config7_info },
            new int[] { 0, R.drawable.icon_group, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterGroup } ),

    ControlActionTypeControlNetwork(
            new int[] { 0, R.string.pushButton_config8_title, 0 },
            new int[] { 0, R.string.pushButton_config8_info, 0, R.string.rotarySwitch_config8_info },
            new int[] { 0, R.drawable.icon_network, 0 },
            new ActionParameter[] {  } ),

    /**
     * Ordinal 9. Only slot 0 is filled, and unlike the slot-1 actions its info slot 3 is 0.
     */
    ControlActionTypeDimAndSave(
            new int[] { R.string.switch_config0_title, 0, 0 },
            new int[] { R.string.switch_config0_info, 0, 0, 0 },
            new int[] { R.drawable.icon_dim_save, 0, 0 },
            new ActionParameter[] {  } ),

    ControlActionTypeControlScenes(
            new int[] { R.string.switch_config2_title, 0, 0 },
            new int[] { R.string.switch_config2_info, 0, 0, 0 },
            new int[] { R.drawable.icon_scene, 0, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterSceneSet } ),

    /**
     * Ordinals 11 to 13 (this constant and the next two) are the range isPresenceRelated tests, so
     * inserting or reordering constants above here changes its result. All three reuse one title,
     * info and icon across the three slots and leave info slot 3 at 0.
     */
    ControlActionTypePresence(
            new int[] { R.string.presenceSensor_config11_title, R.string.presenceSensor_config11_title, R.string.presenceSensor_config11_title },
            new int[] { R.string.presenceSensor_config11_info, R.string.presenceSensor_config11_info, R.string.presenceSensor_config11_info, 0 },
            new int[] { R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence },
            new ActionParameter[] { ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual } ),

    ControlActionTypePresenceAndAbsence(
            new int[] { R.string.presenceSensor_config12_title, R.string.presenceSensor_config12_title, R.string.presenceSensor_config12_title },
            new int[] { R.string.presenceSensor_config12_info, R.string.presenceSensor_config12_info, R.string.presenceSensor_config12_info, 0 },
            new int[] { R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence },
            new ActionParameter[] { ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterPresenceAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual } ),

    ControlActionTypeAbsence(
            new int[] { R.string.presenceSensor_config13_title, R.string.presenceSensor_config13_title, R.string.presenceSensor_config13_title },
            new int[] { R.string.presenceSensor_config13_info, R.string.presenceSensor_config13_info, R.string.presenceSensor_config13_info, 0 },
            new int[] { R.drawable.icon_absence, R.drawable.icon_absence, R.drawable.icon_absence },
            new ActionParameter[] { ActionParameter.ActionParameterAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime } ),

    /**
     * Ordinal 14, just past the presence range; it takes a unit attribute parameter rather than a
     * whole unit.
     */
    ControlActionTypeControlUnitElement(
            new int[] { 0, R.string.pushButton_config14_title, 0 },
            new int[] { 0, R.string.pushButton_config14_info, 0, R.string.rotarySwitch_config14_info },
            new int[] { 0, R.drawable.icon_lamp, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterUnitAttribute } ),

    ControlActionTypeControlGroupColorTemperature(
            new int[] { 0, R.string.pushButton_config15_title, 0 },
            new int[] { 0, R.string.pushButton_config15_info, 0, R.string.rotarySwitch_config15_info },
            new int[] { 0, R.drawable.icon_temperature, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterGroup } ),

    ControlActionTypeControlNetworkColorTemperature(
            new int[] { 0, R.string.pushButton_config16_title, 0 },
            new int[] { 0, R.string.pushButton_config16_info, 0, R.string.rotarySwitch_config16_info },
            new int[] { 0, R.drawable.icon_temperature, 0 },
            new ActionParameter[] {  } ),

    /**
     * Ordinals 17 (this constant) and 18 (the next) are also reported by isPresenceRelated. Both
     * reuse the same pushButton_ resource in every slot, including info slot 3.
     */
    ControlActionTypeResumeAutomationNetwork(
            new int[] { R.string.pushButton_config17_title, R.string.pushButton_config17_title, R.string.pushButton_config17_title },
            new int[] { R.string.pushButton_config17_info, R.string.pushButton_config17_info, R.string.pushButton_config17_info, R.string.pushButton_config17_info },
            new int[] { R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation },
            new ActionParameter[] {  } ),

    ControlActionTypeResumeAutomationGroup(
            new int[] { R.string.pushButton_config18_title, R.string.pushButton_config18_title, R.string.pushButton_config18_title },
            new int[] { R.string.pushButton_config18_info, R.string.pushButton_config18_info, R.string.pushButton_config18_info, R.string.pushButton_config18_info },
            new int[] { R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation },
            new ActionParameter[] { ActionParameter.ActionParameterGroup } ),

    /**
     * Ordinal 19, the last constant; only slot 0 is filled, and it takes one scene parameter.
     */
    ControlActionTypeEmergency(
            new int[] { R.string.switch_config19_title, 0, 0 },
            new int[] { R.string.switch_config19_info, 0, 0, 0 },
            new int[] { R.drawable.icon_alert, 0, 0 },
            new ActionParameter[] { ActionParameter.ActionParameterScene } );

    /**
     * Title string ids indexed by slot 0 to 2, where 0 marks a slot without this action.
     */
    public final int[] titles;
    /**
     * Info string ids with four entries; the extra slot 3 holds the rotarySwitch_ text where one
     * is present.
     */
    public final int[] infos;
    /**
     * Drawable ids parallel to titles, 0 where the slot has no icon.
     */
    public final int[] icons;
    /**
     * Parameters this action is configured with; the array may be empty, but every constant passes
     * a non-null one.
     */
    public final ActionParameter[] parameters;

    /**
     * Built once from values(), which would otherwise allocate a fresh copy on each call. Every
     * reader shares this one array, so writing into it affects all of them.
     */
    public static final ControlActionType[] all = values();

    /**
     * Decides purely by ordinal. It returns true for 11 to 13 (Presence, PresenceAndAbsence,
     * Absence) and for 17 and 18 (the two ResumeAutomation constants), and false for the other 15
     * constants.
     */
    public boolean isPresenceRelated() {
        return (this.ordinal() >= 11 && this.ordinal() <= 13) || this.ordinal() == 18 || this.ordinal() == 17;
    }

    /**
     * Keeps the passed arrays by reference; each constant builds its own literals, so no two
     * constants share an array.
     */
    ControlActionType(int[] ttls, int[] befs, int[] icns, ActionParameter[] prms) {
        this.titles = ttls;
        this.infos = befs;
        this.icons = icns;
        this.parameters = prms;
    }

    // keys 3 and 4 share the title of key 1
    public int getTitleResource(int key) {
        // Any other key indexes titles directly, so only 0 to 4 are valid, and 5 or a negative key
        // throws ArrayIndexOutOfBoundsException. For example,
        // ControlActionTypeCycleModes.getTitleResource(4) returns titles[1],
        // R.string.pushButton_config1_title, and ControlActionTypeDimAndSave.getTitleResource(3)
        // returns 0.
        int id = key == 3 || key == 4 ? 1 : key;
        return this.titles[id];
    }
}
