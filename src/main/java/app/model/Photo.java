/*
 * Models a photo cell of a network: a named, positioned image with fixture references placed on it
 * by frame. The controls list is only iterated through copyControls, which snapshots it under the
 * list's own lock, so toJson, collectUnits and getUnits each work on a copy. Position changes are
 * reported to the owning network.
 */
package app.model;

import android.graphics.RectF;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends CellBase implements LevelListener {
    public final app.core.model.Unit network;

    /**
     * Guarded by synchronizing on the list itself; copyControls takes its snapshot under that
     * lock.
     */
    public final List<FixtureRef> controls;

    public int position;
    public String name;

    public float opacity;

    // height of the photo's row as a share of the page (imported as "height", default 0.3)
    public float height = 0.3f;

    public PhotoImage image;

    /**
     * Emits one object per control even when a put fails midway. A frame from (10,20) to (110,70)
     * gives x 10, y 20, width 100, height 50.
     */
    public final JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (FixtureRef control : copyControls()) {
            JSONObject json = new JSONObject();
            try {
                Unit unit = control.unit;
                if (unit != null)
                    json.put("unit", unit.deviceId);
                RectF frame = control.frame;
                if (frame != null) {
                    try {
                        json.put("x", frame.left);
                        json.put("y", frame.top);
                        json.put("width", frame.width());
                        json.put("height", frame.height());
                    } catch (JSONException e) {
                        // ignored
                    }
                }
            } catch (JSONException e) {
                Log2.error("failed to export Control " + control, e);
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Distinct units in control order, compared with contains, so a unit shared by several
     * controls appears once.
     */
    public ArrayList<Unit> collectUnits() {
        ArrayList<Unit> ret = new ArrayList<>();
        for (FixtureRef control : copyControls()) {
            Unit u = control.unit;
            if (u != null && !ret.contains(u)) {
                ret.add(u);
            }
        }
        return ret;
    }

    public ArrayList<FixtureRef> copyControls() {
        synchronized (controls) {
            return new ArrayList<>(controls);
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int pos, boolean u) {
        // Only a real change updates the field and notifies the network.
        if (pos != position) {
            position = pos;
            network.notifyChanged();
        }
    }

    @Override
    public List<Unit> getUnits() {
        return collectUnits();
    }

    public Photo(app.core.model.Unit n) {
        network = n;
        controls = new ArrayList<>();
        name = UiUtils.getString(n.domain.casa, R.string.gallery_defaultName);
    }

    @Override
    public String toString() {
        return "Photo: network=" + network + " pos=" + position;
    }
}
