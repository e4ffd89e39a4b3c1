/*
 * Builds a tree of cells (root, group and unit cells) that arranges a network's units. Each node
 * keeps its children in a list that callers lock by synchronizing on the list, and readers work on
 * snapshot copies of it. Adding, removing, renaming and renumbering cells keeps unit group ids in
 * step with their group cells and reports changes through the network's dispatchEvent and
 * notifyChanged. Most level setters send group cells whose units all pass isFullyHighRes through
 * the network's level animator and send other cells to CellBase. toJson and readJson convert the
 * tree to nested JSON keyed by type ordinal, position and a child "cells" array, and readJson
 * resolves unit ids through the network.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util.Log2;
import app.util.UiUtils;
import app.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cell extends CellBase implements LevelListener, Displayable {
    /**
     * Group number pushed down to units; addChild may replace it with a newly allocated id, and
     * assignGroupId resets it to 0 on root cells.
     */
    public int groupId;
    /**
     * Set by addChild and readJson; removeFromParent uses it to find the list to remove this cell
     * from.
     */
    public Cell parent;
    /**
     * Starts as root unless a constructor or readJson sets it; readJson sets it to null when the
     * stored index is outside CellType.values().
     */
    public CellType type = CellType.CellTypeRoot;
    /**
     * Set by the Unit constructor and by readJson for ordinal-1 entries; getUnits treats any cell
     * with a non-null unit as a leaf.
     */
    public Unit unit;
    /**
     * Supplies events, group-id allocation and the level animator; it stays null when the cell is
     * built from a Domain alone, and only setPosition and setName check it for null.
     */
    public app.core.model.Unit network;
    /**
     * Index within the parent, written by setPosition, attachChild and renumber.
     */
    public int position;
    public String name = "";
    /**
     * Also serves as the lock for every child-list access; loops iterate over copies from
     * getChildrenSnapshot, so the list can change during a loop without a
     * ConcurrentModificationException.
     */
    public final ArrayList<Cell> children = new ArrayList<>();
    public final Domain domain;

    /**
     * Leaves network and unit null and type root.
     */
    public Cell(Domain domain) {
        super();
        this.domain = domain;
    }

    public Cell(app.core.model.Unit network, CellType type) {
        super();
        this.network = network;
        this.domain = network.domain;
        this.type = type;
    }

    /**
     * Takes network from the unit's session and domain from that network, so both must be non-null
     * here.
     */
    public Cell(Unit unit) {
        super();
        this.unit = unit;
        this.network = unit.session;
        this.domain = this.network.domain;
        this.type = CellType.CellTypeUnit;
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    /**
     * Links the child under the list lock, then syncs group ids outside it. A group child receives
     * a newly allocated id, which is passed to each unit among its direct children. A unit child's
     * unit takes this cell's groupId. A null or already present child changes nothing and sends no
     * event.
     */
    public void addChild(Cell child, boolean notify) {
        boolean added;
        synchronized (this.children) {
            if (child != null && !this.children.contains(child)) {
                child.parent = this;
                this.children.add(child);
                added = true;
            } else {
                added = false;
            }
        }

        if (added) {
            CellType childType = child.type;
            if (childType == CellType.CellTypeGroup) {
                // An id is allocated on every add, so a group moved elsewhere gets a new one; the
                // block below runs only when the id actually differs.
                int newGroupId = this.network.allocateGroupId();
                if (child.groupId != newGroupId) {
                    Log2.info(child + " setGroupID name=" + child.name + " id=" + newGroupId);
                    child.groupId = newGroupId;
                    // Runs even when notify is false, and uses the child's network rather than
                    // this cell's.
                    child.network.notifyChanged();
                    for (Cell grandChild : child.getChildrenSnapshot()) {
                        if (grandChild.type == CellType.CellTypeUnit) {
                            grandChild.unit.setGroup(newGroupId, true);
                        }
                    }
                }
            } else if (childType == CellType.CellTypeUnit) {
                // As in the group branch, the unit's group is set with notify true whatever the
                // notify argument says.
                child.unit.setGroup(this.groupId, true);
            }

            if (notify) {
                this.network.dispatchEvent(NetworkEvent.cellWasAdded, child);
                this.network.notifyChanged();
            }
        }
    }

    /**
     * Copies under the lock so callers can iterate or recurse without holding it.
     */
    public final List<Cell> getChildrenSnapshot() {
        synchronized (this.children) {
            return new ArrayList<>(this.children);
        }
    }

    /**
     * Walks the subtree. A group ignores the passed id, keeps its own unless that is 0 (then
     * allocates one), and hands it down. A unit cell's unit takes the passed id. A root forces 0
     * on itself and everything below, and other types are left alone. Example: root → group with
     * id 0 → unit; the group gets a fresh id, say 5, and the unit is set to 5.
     */
    public void assignGroupId(int groupId, boolean notify) {
        switch (this.type) {
            case CellTypeGroup:
                if (this.groupId == 0) {
                    this.groupId = this.network.allocateGroupId();
                }
                for (Cell child : this.getChildrenSnapshot()) {
                    child.assignGroupId(this.groupId, notify);
                }
                break;
            case CellTypeUnit:
                Unit cellUnit = this.unit;
                if (cellUnit != null) {
                    cellUnit.setGroup(groupId, notify);
                }
                break;
            case CellTypeRoot:
                this.groupId = 0;
                for (Cell child : this.getChildrenSnapshot()) {
                    child.assignGroupId(0, notify);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Direct children only; groups nested deeper are not included.
     */
    public List<Cell> getChildGroups() {
        ArrayList<Cell> groups = new ArrayList<>();
        for (Cell child : this.getChildren()) {
            if (child.type == CellType.CellTypeGroup) {
                groups.add(child);
            }
        }

        return groups;
    }

    /**
     * Read-only list built from a snapshot, so later changes to this cell are not reflected in it.
     */
    public List<Cell> getChildren() {
        return Utils.toUnmodifiableList(this.getChildrenSnapshot());
    }

    public int getChildCount() {
        synchronized (this.children) {
            return this.children.size();
        }
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    /**
     * Does nothing when the value is unchanged; events need both notify and a non-null network.
     */
    @Override
    public void setPosition(int position, boolean notify) {
        if (this.position != position) {
            this.position = position;
            if (notify && this.network != null) {
                this.network.dispatchEvent(NetworkEvent.cellWasChanged, this);
                this.network.notifyChanged();
            }
        }
    }

    /**
     * Numbers the children in list order from first, and the children of groups below them from
     * 0; returns the next free number.
     */
    public int renumber(int first, boolean notify) {
        // Example: with first 0 and children [unit A, group G holding two units, unit B], A gets
        // 0, G gets 1 and its units 0 and 1, B gets 2, and 3 is returned.
        int position = first;
        for (Cell child : this.getChildrenSnapshot()) {
            child.setPosition(position++, notify);
            if (child.type == CellType.CellTypeGroup) {
                child.renumber(0, notify);
            }
        }
        return position;
    }

    /**
     * Depth-first over the whole subtree: a child with a unit is a leaf and a child without one is
     * descended. Unlike getChildUnits, this includes units inside nested groups.
     */
    public List<Unit> getUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        for (Cell child : this.getChildrenSnapshot()) {
            if (child.unit != null) {
                units.add(child.unit);
            } else {
                units.addAll(child.getUnits());
            }
        }

        return units;
    }

    /**
     * A unit cell yields a one-element list; any other cell yields only its direct unit children
     * through getChildUnits, which is empty for types other than group and root.
     */
    @Override
    public List<Unit> getUnitsOfCell() {
        if (this.type == CellType.CellTypeUnit && this.unit != null) {
            ArrayList<Unit> units = new ArrayList<>();
            units.add(this.unit);
            return units;
        } else {
            return this.getChildUnits();
        }
    }

    /**
     * Counts the units from getUnitsOfCell, so a group shows only its direct unit children.
     */
    @Override
    public String getSubtitle() {
        int unitCount = this.getUnitsOfCell().size();
        return UiUtils.formatUnitCount(this.domain.casa, unitCount);
    }

    /**
     * Decodes the group drawable anew on every call; non-group cells return null.
     */
    @Override
    public Bitmap getIcon() {
        if (this.type == CellType.CellTypeGroup) {
            return BitmapFactory.decodeResource(this.domain.casa.getResources(), R.drawable.icon_group);
        } else {
            return null;
        }
    }

    /**
     * Unlike the setters below, brightness always goes through the level animator, for every cell
     * type.
     */
    @Override
    public void setBrightness(float value) {
        this.network.levelAnimator.animateBrightness(value, this);
    }

    /**
     * The setters from here through applyChanges share one rule: a group passing isFullyHighRes
     * hands the value and itself to the network's level animator, and any other cell, unit cells
     * included, uses the CellBase implementation.
     */
    @Override
    public void setColor(int color) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animateColor(color, this);
        } else {
            super.setColor(color);
        }
    }

    @Override
    public void setSaturation(float value) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animateSaturation(value, this);
        } else {
            super.setSaturation(value);
        }
    }

    @Override
    public void setTemperature(float value) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animateTemperature(value, this);
        } else {
            super.setTemperature(value);
        }
    }

    @Override
    public void setXY(float x, float y) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animateXY(x, y, this);
        } else {
            super.setXY(x, y);
        }
    }

    @Override
    public void setLevel(float value) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animateLevel(value, this);
        } else {
            super.setLevel(value);
        }
    }

    @Override
    public void setPositionIndex(int index) {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.animatePositionIndex(index, this);
        } else {
            super.setPositionIndex(index);
        }
    }

    @Override
    public void applyChanges() {
        if (this.isFullyHighRes()) {
            this.network.levelAnimator.applyChanges(this);
        } else {
            super.applyChanges();
        }
    }

    /**
     * Always delegated to the level animator, whatever the type.
     */
    @Override
    public void sendUpdate() {
        this.network.levelAnimator.sendUpdate(this);
    }

    // true only for groups whose units all run firmware 4116 or newer
    public final boolean isFullyHighRes() {
        // Only direct unit children are checked, so a group with no unit children counts as true.
        if (this.type == CellType.CellTypeGroup) {
            for (Unit member : this.getUnitsOfCell()) {
                if (member.firmware < 4116) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the type as its ordinal, plus the position. Ordinal 1 adds the unit's device id.
     * Ordinal 2 adds name and groupID, then falls through to ordinal 0's nested cells array, and
     * other ordinals stop there. A JSONException is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("type", this.type.ordinal());
            json.put("position", this.position);
            switch (this.type.ordinal()) {
                case 1:
                    json.put("unit", this.unit.deviceId);
                    break;
                case 2:
                    json.put("name", this.name);
                    json.put("groupID", this.groupId);
                    // groups also export their child cells
                case 0:
                    // Children are exported recursively in list order, and readJson rebuilds them
                    // in the same order.
                    JSONArray cells = new JSONArray();
                    for (Cell child : this.getChildrenSnapshot()) {
                        cells.put(child.toJson());
                    }

                    json.put("cells", cells);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log2.error("export " + this + " failed " + e, e);
        }

        return json;
    }

    /**
     * Rebuilds this cell in place: clears the children, then reads fields by type ordinal. A
     * missing type reads as 0. An index outside CellType.values() sets type null and returns true
     * with no children. It returns false only for an ordinal-1 entry whose unit id the network
     * cannot find or whose unit is not switchable, and the parent then leaves that entry out.
     */
    public boolean readJson(JSONObject json) {
        CellType readType = null;
        int typeIndex = json.optInt("type");
        if (typeIndex >= 0) {
            CellType[] types = CellType.values();
            if (typeIndex < types.length) {
                readType = types[typeIndex];
            }
        }

        this.type = readType;
        this.position = json.optInt("position");
        synchronized (this.children) {
            this.children.clear();
        }

        if (this.type == null) {
            return true;
        } else {
            switch (this.type.ordinal()) {
                case 2:
                    this.groupId = json.optInt("groupID");
                    // groups also read the name and child cells
                case 0:
                    this.name = json.optString("name", "");
                    JSONArray cells = json.optJSONArray("cells");
                    // Children are read only when this cell has a network, since each child is
                    // built on it; each starts as a unit cell, but its own readJson overwrites the
                    // type.
                    if (cells != null && this.network != null) {
                        int length = cells.length();

                        for (int i = 0; i < length; ++i) {
                            JSONObject cellJson = cells.optJSONObject(i);
                            if (cellJson != null) {
                                Cell child = new Cell(this.network, CellType.CellTypeUnit);
                                child.parent = this;
                                if (child.readJson(cellJson)) {
                                    // Added directly rather than through addChild, so no events
                                    // fire and no group ids are reallocated.
                                    synchronized (this.children) {
                                        this.children.add(child);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    this.unit = this.network.findUnitById(json.optInt("unit"));
                    return this.unit != null && this.unit.isSwitchable();
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Gives the child the next index before adding it; with three children already present it gets
     * position 3.
     */
    public void attachChild(Cell child, boolean notify) {
        child.setPosition(this.getChildCount(), notify);
        this.addChild(child, notify);
    }

    /**
     * Removes this cell from its parent under the parent's lock, and with notify false that is all
     * it does. With notify, it sends cellWasRemoved. If the parent is a group left empty, it also
     * removes the parent, always notifying, so the removal can climb through empty groups. It then
     * strips that group from every unit of the network before calling notifyChanged.
     */
    public void removeFromParent(boolean notify) {
        Cell parentCell = this.parent;
        if (parentCell != null) {
            boolean removed;
            boolean parentEmptied;
            synchronized (parentCell.children) {
                if (parentCell.children.contains(this)) {
                    parentCell.children.remove(this);
                    removed = true;
                    // Evaluated inside the lock so the emptiness test matches the removal just
                    // made.
                    parentEmptied = parentCell.children.isEmpty() && parentCell.type == CellType.CellTypeGroup;
                } else {
                    removed = false;
                    parentEmptied = false;
                }
            }

            if (removed && notify) {
                parentCell.network.dispatchEvent(NetworkEvent.cellWasRemoved, this);
                if (parentEmptied) {
                    // an empty group is removed too, and references to it are cleared
                    parentCell.removeFromParent(true);
                    // For each unit, references to the removed group are cleared from its switch
                    // config, each button action, the rotary action and its group parameter; the
                    // unit is marked changed only if one of these reported a change.
                    for (Unit member : parentCell.network.getUnits()) {
                        ButtonController switchConfig = member.switchConfig;
                        boolean changed = switchConfig != null && switchConfig.removeReference(parentCell);

                        ControlActionDimmer[] actions = member.buttons;
                        for (int i = 0; i < actions.length; ++i) {
                            ControlAction action = actions[i];
                            if (action != null && action.clearGroup(parentCell)) {
                                changed = true;
                            }
                        }

                        ControlAction rotary = member.rotarySwitch;
                        if (rotary != null && rotary.clearGroup(parentCell)) {
                            changed = true;
                        }

                        if (member.updateParameter(ParameterValueType.ParameterValueTypeGroup, parentCell.groupId, "")) {
                            changed = true;
                        }

                        if (changed) {
                            member.markChanged(true, false);
                        }
                    }
                }

                // Reached once per removal with notify, whether or not the parent was emptied.
                parentCell.network.notifyChanged();
            }
        }
    }

    @Override
    public String name() {
        return this.name;
    }

    /**
     * Ignores null and unchanged names; unlike setPosition it has no notify flag, so a network
     * always receives the event.
     */
    public void setName(String name) {
        if (name != null && !Objects.equals(name, this.name)) {
            this.name = name;
            if (this.network != null) {
                this.network.dispatchEvent(NetworkEvent.cellWasChanged, this);
                this.network.notifyChanged();
            }
        }
    }

    /**
     * Collects only direct unit-type children of a group or root, skipping deeper units; other
     * types return an empty list.
     */
    public List<Unit> getChildUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        if (this.type == CellType.CellTypeGroup || this.type == CellType.CellTypeRoot) {
            for (Cell child : this.getChildren()) {
                if (child.type == CellType.CellTypeUnit) {
                    units.add(child.unit);
                }
            }
        }

        return units;
    }

    /**
     * Ordinals 1 and 2 build detailed text, and a group's text includes its children's own
     * toString, so it covers the whole subtree. Ordinals 3 and 4 and all others get fixed labels.
     */
    @Override
    public String toString() {
        String text;
        switch (this.type.ordinal()) {
            case 1:
                StringBuilder unitText = new StringBuilder();
                unitText.append("UnitCell p=");
                unitText.append(this.position);
                unitText.append(" u=");
                unitText.append(this.unit.deviceId);
                unitText.append('@');
                unitText.append(this.unit.groupId);
                return unitText.toString();
            case 2:
                StringBuilder groupText = new StringBuilder();
                groupText.append("GroupCell p=");
                groupText.append(this.position);
                groupText.append(" id=");
                groupText.append(this.groupId);
                groupText.append(" n=");
                groupText.append(this.name);
                groupText.append(" c=");
                groupText.append(this.children);
                return groupText.toString();
            case 3:
                text = "AllUnitsCell";
                break;
            case 4:
                text = "NearByUnitsCell";
                break;
            default:
                text = "RootCell";
        }

        return text;
    }

    /**
     * Depth-first: ordinals 0 and 2 are searched through their children in order and never match
     * themselves. Any other cell matches when its unit is the same object as target or has the
     * same device id. The first match in child order wins.
     */
    public Cell findCellOfUnit(Unit target) {
        int ordinal = this.type.ordinal();
        if (ordinal != 0 && ordinal != 2) {
            Unit cellUnit = this.unit;
            if (cellUnit == target || (target != null && cellUnit != null && cellUnit.deviceId == target.deviceId)) {
                return this;
            }
        } else {
            for (Cell child : this.getChildrenSnapshot()) {
                Cell found = child.findCellOfUnit(target);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Non-recursive, only the direct children's types are compared. Recursive, each child is
     * searched instead, so a container child (ordinal 0 or 2) is descended rather than compared
     * and only non-container cells can match. A non-container cell called directly compares its
     * own type.
     */
    public Cell findCellOfType(CellType wanted, boolean recursive) {
        int ordinal = this.type.ordinal();
        if (ordinal != 0 && ordinal != 2) {
            if (this.type == wanted) {
                return this;
            }
        } else {
            for (Cell child : this.getChildrenSnapshot()) {
                if (recursive) {
                    Cell found = child.findCellOfType(wanted, true);
                    if (found != null) {
                        return found;
                    }
                    continue;
                }

                if (child.type == wanted) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Compares only direct unit children against the units referenced by the photo's copied
     * controls; a null photo or no unit children gives false.
     */
    public boolean overlapsScene(Photo photo) {
        boolean overlaps = false;
        if (photo == null) {
            return false;
        } else {
            List<Unit> units = this.getChildUnits();
            if (!units.isEmpty()) {
                for (FixtureRef ref : photo.copyControls()) {
                    if (units.contains(ref.unit)) {
                        overlaps = true;
                        break;
                    }
                }
            }

            return overlaps;
        }
    }
}
