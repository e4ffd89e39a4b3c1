/*
 * Turns level, colour and temperature edits on a cell into immediate unit changes plus a record of
 * the resulting states. Each animate method changes every unit of the cell and then calls track.
 * track copies each unit's state into entries and adds the unit to pending, a set that keeps
 * first-change order and holds each unit once. update on each tick, or applyChanges for one cell,
 * takes units out of pending and has each unit's gateway link schedule an apply, so a unit changed
 * many times between sends goes out once.
 */
package app.model;

import veldenia.ambi.model.Domain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A scene that fades its units to their stored states (SceneEntry); gateways run it as one fade
 * command (HueGateway.applyFade, DALI control sets). Each network also keeps one as its level
 * animator: cells hand their level, colour and temperature changes to it (animate*), it changes
 * the units at once, keeps their new states as its entries and sends them on the next tick
 * (update), or right away on applyChanges/sendUpdate.
 */
public class FadeCommand extends Scene {
    // units changed since the last send
    public final Set<Unit> pending = new LinkedHashSet<>();

    public FadeCommand(app.core.model.Unit network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeRegular;
    }

    public FadeCommand(app.core.model.Unit network) {
        // Uses the network's own domain.
        this(network, network.domain);
    }

    public void animateLevel(float level, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            u.dim(level);
        }
        track(cell);
    }

    public void animateBrightness(float value, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            u.setBrightness(value);
        }
        track(cell);
    }

    public void animateColor(int color, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            u.setColor(color);
        }
        track(cell);
    }

    public void animateSaturation(float value, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            u.setBrightness(value);
        }
        track(cell);
    }

    /**
     * value 0 to 1 over each unit's kelvin range.
     */
    public void animateTemperature(float value, CellBase cell) {
        int[] range = new int[2];
        for (Unit u : cell.getUnitsOfCell()) {
            if (u.getKelvinRange(range)) {
                // Maps value onto each unit's own range: with 2700 to 6500 K and value 0.5, 2700 +
                // 0.5 * 3800 = 4600 K. Units without a range are skipped here, but track still
                // records them.
                u.setKelvin(Math.round(range[0] + value * (range[1] - range[0])));
            }
        }
        track(cell);
    }

    public void animateXY(float x, float y, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            u.setXY(x, y);
        }
        track(cell);
    }

    /**
     * Applies the mode with this index on every unit of the cell that has it.
     */
    public void animatePositionIndex(int index, CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            List<ControlTarget> modes = u.getModes();
            // An index past a unit's modes skips only that unit; other units with enough modes
            // still apply it.
            if (index >= 0 && index < modes.size()) {
                u.applyState(modes.get(index).getEffectiveGroup(), null);
            }
        }
        track(cell);
    }

    /**
     * Sends the pending states of the cell's units now.
     */
    public void applyChanges(CellBase cell) {
        List<Unit> units = cell.getUnitsOfCell();
        synchronized (pending) {
            // Removed from pending first, so the next tick does not send these units a second
            // time.
            pending.removeAll(units);
        }
        for (Unit u : units) {
            u.session.gatewayLink.scheduleApply(u);
        }
    }

    public void sendUpdate(CellBase cell) {
        track(cell);
        applyChanges(cell);
    }

    /**
     * The network's tick: sends every state changed since the last one.
     */
    public void update() {
        List<Unit> units;
        synchronized (pending) {
            // Taken and cleared under the lock, then sent outside it, so units tracked during the
            // sends wait for the next tick.
            units = new ArrayList<>(pending);
            pending.clear();
        }
        for (Unit u : units) {
            u.session.gatewayLink.scheduleApply(u);
        }
    }

    // keeps the units' current states as this command's entries and marks them for sending
    public final void track(CellBase cell) {
        for (Unit u : cell.getUnitsOfCell()) {
            ControlGroup state = u.getState();
            synchronized (entries) {
                SceneEntry entry = null;
                for (SceneEntry e : entries) {
                    if (e.unit == u) {
                        entry = e;
                        break;
                    }
                }
                if (entry == null) {
                    // The state is copied, so later changes on the unit do not alter the stored
                    // entry; a unit without a state gets a null group. Each unit has at most one
                    // entry, found by identity.
                    entries.add(new SceneEntry(u, state != null ? state.copy() : null));
                } else {
                    entry.group = state != null ? state.copy() : null;
                }
            }
            synchronized (pending) {
                pending.add(u);
            }
        }
    }
}
