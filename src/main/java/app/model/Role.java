/*
 * Access levels in ascending order, so includes holds when this role's ordinal is at least the
 * other's. For example, RoleAdmin includes RoleUser, while RoleUser does not include RoleManager.
 */
package app.model;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public enum Role {
    RoleDenied,
    RoleUser,
    RoleManager,
    RoleAdmin;
    
    public static final Role[] roles = values();

    public static Role fromOrdinal(int ordinal) {
        // Indexes below 0 or past the last value map to RoleDenied.
        return (ordinal < 0 || ordinal >= roles.length) ? RoleDenied : roles[ordinal];
    }

    public static String getLabel(Casa casa, Role role) {
        int i;
        int ordinal = role.ordinal();
        // User reads as read access, manager as write, admin as manage, and anything else as
        // denied.
        if (ordinal == 1) {
            i = R.string.access_level_read;
        } else if (ordinal == 2) {
            i = R.string.access_level_write;
        } else if (ordinal != 3) {
            i = R.string.access_level_denied;
        } else {
            i = R.string.access_level_manage;
        }
        return UiUtils.getString(casa, i);
    }

    public boolean includes(Role other) {
        return ordinal() >= other.ordinal();
    }
}
