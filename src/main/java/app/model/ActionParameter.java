/*
 * Lists the parameters an action can take, each tied to an icon, an optional info text, a title
 * text and the ActionParameterType that decides what kind of value it holds. Several entries share
 * one type and differ only in their texts, so code that edits a value can branch on the type
 * rather than on each entry.
 */
package app.model;

import veldenia.ambi.R;

public enum ActionParameter {
    /**
     * Arguments are icon, info text, title text and type, in that order; an info value of 0 is
     * used where the entry has no info text.
     */
    ActionParameterUnit(R.drawable.icon_lamp, 0, R.string.control_param_target_unit_text, ActionParameterType.ActionParameterTypeUnit),
    ActionParameterGroup(R.drawable.icon_group, 0, R.string.control_param_target_group_text, ActionParameterType.ActionParameterTypeGroup),
    ActionParameterScene(R.drawable.icon_scene, 0, R.string.control_param_scene_text, ActionParameterType.ActionParameterTypeScene),
    ActionParameterSceneList(R.drawable.icon_scene, R.string.control_param_scenes_list_info, R.string.control_param_scenes_text, ActionParameterType.ActionParameterTypeSceneList),
    ActionParameterSceneSet(R.drawable.icon_scene, 0, R.string.control_param_scenes_text, ActionParameterType.ActionParameterTypeSceneSet),
    ActionParameterIncludeOffUnits(R.drawable.icon_delete_round, R.string.control_param_includeoff_info, R.string.control_param_includeoff_text, ActionParameterType.ActionParameterTypeYesNo),
    /**
     * The active and standby scene entries reuse the single-scene type of ActionParameterScene,
     * with their own titles.
     */
    ActionParameterActiveScene(R.drawable.icon_scene, 0, R.string.control_param_active_scene_text, ActionParameterType.ActionParameterTypeScene),
    ActionParameterStandbyScene(R.drawable.icon_scene, 0, R.string.control_param_standby_scene_text, ActionParameterType.ActionParameterTypeScene),
    /**
     * The three presence and absence entries share the one-or-two-scenes type, and each carries
     * its own info text.
     */
    ActionParameterPresenceScenes(R.drawable.icon_scene, R.string.control_param_presence_scene_info, R.string.control_param_presence_scene_text, ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    ActionParameterPresenceAbsenceScenes(R.drawable.icon_scene, R.string.control_param_presence_absence_scene_info, R.string.control_param_presence_absence_scene_text, ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    ActionParameterAbsenceScenes(R.drawable.icon_scene, R.string.control_param_absence_scene_info, R.string.control_param_absence_scene_text, ActionParameterType.ActionParameterTypeOneOrTwoScenes),
    /**
     * Linger time and fade time share the duration type.
     */
    ActionParameterLingerTime(R.drawable.icon_timer, R.string.control_param_timeout_info, R.string.control_param_timeout_text, ActionParameterType.ActionParameterTypeDuration),
    ActionParameterFadeTime(R.drawable.icon_timer, R.string.control_param_fadetime_info, R.string.control_param_fadetime_text, ActionParameterType.ActionParameterTypeDuration),
    ActionParameterUnitAttribute(R.drawable.icon_lamp, 0, R.string.control_param_target_unit_attribute_text, ActionParameterType.ActionParameterTypeUnitAttribute),
    ActionParameterRemoveManual(R.drawable.icon_automation, R.string.control_param_removeManual_info, R.string.control_param_removeManual_text, ActionParameterType.ActionParameterTypeYesNo);
    
    public final int iconRes;
    /**
     * 0 for entries without an info text, such as the unit, group and single-scene entries.
     */
    public final int infoRes;

    public final ActionParameterType type;
    public final int titleRes;

    ActionParameter(int iconRes, int infoRes, int titleRes, ActionParameterType type) {
        this.iconRes = iconRes;
        this.infoRes = infoRes;
        this.titleRes = titleRes;
        this.type = type;
    }
}
