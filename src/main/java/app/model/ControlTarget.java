/*
 * Represents one mode of a unit as a mutable record holding its owner unit, a group state, an
 * index, an enabled flag and a name key. Each setter compares first and calls the owning unit's
 * markChanged only on a real change. The flag pair passed differs between the name-key setter and
 * the group or enabled setters.
 */
package app.model;

import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ControlTarget extends CellBase {
    public Unit unit;

    public ControlGroup group;

    public int index;

    public boolean enabled;

    public String nameKey;

    // stored name of the mode ("name" in the unit's modes JSON) and whether cycling includes it
    public String name;

    public boolean cycle;

    public void setNameKey(String key) {
        if (!Objects.equals(key, this.nameKey)) {
            this.nameKey = key;
            if (this.unit != null) {
                this.unit.markChanged(false, false);
            }
        }
    }

    public void setGroup(ControlGroup group) {
        if (!Objects.equals(group, this.group)) {
            this.group = group;
            if (this.unit != null) {
                this.unit.markChanged(true, false);
            }
        }
    }

    /**
     * Returns the stored group unless the unit's fixture is loaded and the group is null or its
     * length differs from the fixture's stateLength. In that case it returns the fixture's default
     * state instead and leaves the field itself unchanged.
     */
    public ControlGroup getEffectiveGroup() {
        ControlGroup group = this.group;
        Unit unit = this.unit;
        if (unit != null) {
            Fixture info = unit.fixtureType;
            if (info != null && info.isLoaded() && (group == null || group.length != info.stateLength)) {
                group = info.getDefaultState();
            }
        }
        return group;
    }

    @Override
    public List<Unit> getUnits() {
        // The list always has exactly one element, which is null when no unit is set.
        List<Unit> units = new ArrayList<>();
        units.add(this.unit);
        return units;
    }

    public String name() {
        String name = this.nameKey;
        Unit unit = this.unit;
        if (unit != null) {
            app.core.model.Unit session = unit.session;
            if (session != null) {
                Casa casa = session.domain.casa;
                if (casa != null) {
                    // getIdentifier yields 0 when no string resource has this name, and label
                    // resolution receives that id along with the raw key. Without a unit, session
                    // or casa, the raw nameKey is returned.
                    int resourceID = casa.getResources().getIdentifier(this.nameKey, "string", "veldenia.ambi");
                    name = this.unit.resolveLabel(this.nameKey, resourceID, casa);
                }
            }
        }
        return name;
    }

    public void setEnabled(boolean flag) {
        if (flag != this.enabled) {
            this.enabled = flag;
            if (this.unit != null) {
                this.unit.markChanged(true, false);
            }
        }
    }

    public int getIndex() {
        return this.index;
    }
}
