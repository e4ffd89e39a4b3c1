/*
 * Enumerates control priority levels 0 to 15, each paired with a drawable id or 0 for none,
 * followed by alias constants that copy the level and icon of an earlier constant; fromLevel maps
 * a stored number back to a constant.
 */
package app.model;

import veldenia.ambi.R;

public enum ControlPriority {
    ControlPriorityUndefined    ( 0,  0),
    ControlPriorityEmergency    ( 1,  R.drawable.icon_alert),
    ControlPriorityControlSystemHigh
                                ( 2,  0),
    ControlPriorityManual       ( 3,  0),
    ControlPriorityAutomationLowest
                                ( 4,  0),
    ControlPriorityOverrideDateTimer
                                ( 5,  R.drawable.icon_clock),
    ControlPriorityOverrideTimer( 6,  R.drawable.icon_clock),
    ControlPriority7            ( 7,  0),
    ControlPriorityPresence     ( 8,  R.drawable.icon_presence),
    ControlPriority9            ( 9,  0),
    ControlPriority10           (10,  0),
    ControlPriorityDateTimer    (11,  R.drawable.icon_clock),
    ControlPriorityTimer        (12,  R.drawable.icon_clock),
    ControlPriority13           (13,  0),
    ControlPriorityAutomationHighest
                                (14,  R.drawable.icon_automation),
    ControlPriorityStartup      (15,  0),

    // aliases sharing the level and icon of the constants above
    ControlPriorityGeneric      (ControlPriorityAutomationHighest.level, ControlPriorityAutomationHighest.iconRes),
    /**
     * Min copies level 15 and Max, below, copies level 1. The referenced constants are declared
     * earlier, so their fields are already set when these arguments are evaluated.
     */
    ControlPriorityMin          (ControlPriorityStartup.level, ControlPriorityStartup.iconRes),
    ControlPriorityMax          (ControlPriorityEmergency.level, ControlPriorityEmergency.iconRes),
    TimerPriorityOverridePresenceHigh
                                (ControlPriorityOverrideDateTimer.level, ControlPriorityOverrideDateTimer.iconRes),
    TimerPriorityOverridePresence
                                (ControlPriorityOverrideTimer.level, ControlPriorityOverrideTimer.iconRes),
    TimerPriorityHigher         (ControlPriorityDateTimer.level, ControlPriorityDateTimer.iconRes),
    TimerPriorityNormal         (ControlPriorityTimer.level, ControlPriorityTimer.iconRes)
    ;

    public final int level;
    public final int iconRes;

    ControlPriority(int p, int r) {
        this.level = p;
        this.iconRes = r;
    }
    
    /**
     * Scans values() in declaration order and returns the first match, so the numbered constants
     * always win over their aliases. For example, fromLevel(14) gives
     * ControlPriorityAutomationHighest, never ControlPriorityGeneric, and fromLevel(1) gives
     * ControlPriorityEmergency rather than ControlPriorityMax. Levels outside 0 to 15, such as 16
     * or -1, fall through to ControlPriorityUndefined, which 0 also reaches by direct match.
     */
    public static ControlPriority fromLevel(int level) {
        for (ControlPriority p: values()) {
            if (p.level == level) {
                return p;
            }
        }
        return ControlPriorityUndefined;
    }

}
