/*
 * Holds the editable details of one unit in a DetailsStore loaded from JSON and tracks whether the
 * unit must be notified or the data written back. markDirty and update only accumulate the
 * needsRefresh and needsWriteBack flags. update then notifies the unit and calls
 * scheduleWriteBack, which posts a WriteBackTask after 6000 ms, at most once while
 * writeBackScheduled stays true. Static helpers derive a storage identifier, hold a lazily created
 * shared map and locate the directory of .unit files.
 */
package app.model;

import app.device.Device;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnitDetails {
    public static final Object lock = new Object();
    public static Map<String, Object> cache;
    public static File directory;
    public final String unitId;
    public final Casa casa;
    public final DetailsStore data;
    public Unit unit;
    public boolean needsRefresh;
    public boolean needsWriteBack;
    public boolean writeBackScheduled;

    public UnitDetails(String id, Unit pool, JSONObject details, Casa app) {
        casa = app;
        unitId = id;
        unit = pool;
        data = new DetailsStore(this);
        // Marking the store unchanged after loading keeps the initial load from counting as an
        // edit on the first update.
        this.data.load(details);
        this.data.setChanged(false);
    }

    /**
     * A String is returned as is. A Unit or Device gives its address hex, or 000000000000 without
     * one, followed by its session's uuid when present. Any other object, including null, yields
     * just 000000000000.
     */
    public static String identifierOf(Object object) {
        String address = null;
        String user = "";
        if (object instanceof String) {
            String key = (String)object;
            user = key;
        } else {
            app.core.model.Unit model = null;
            if (object instanceof Unit) {
                Unit unit = (Unit)object;
                if (unit.address != null)
                    address = unit.address.hexString();
                model = unit.session;
            } else if (object instanceof Device) {
                Device device = (Device)object;
                DeviceAddress deviceAddress = device.getAddress2();
                if (deviceAddress != null)
                    address = deviceAddress.hexString();
                model = device.getNetwork();
            }
            if (address == null)
                address = "000000000000";
            user = new StringBuilder().append(address).append((model != null && model.uuid != null) ? model.uuid : "").toString();
        }
        return user;
    }

    public static Map<String, Object> getCache() {
        Map<String, Object> map;
        // Only creation is guarded by the lock, and every caller then receives the same HashMap.
        synchronized (lock) {
            if (cache == null)
                cache = new HashMap<>();
            map = cache;
        }
        return map;
    }

    public static void ensureDirectory(Casa app) {
        File file = new File(app.domain.getDataDir(), "details");
        // Accepts a directory that mkdir created or that already existed. On failure, directory
        // keeps its old value, and fileFor then returns null.
        if (!(file.mkdir() || file.exists())) {
            Log2.info("path mkdir failed " + file);
            return;
        }
        directory = file;
    }

    public static File fileFor(String id, Casa app) {
        if (directory == null)
            ensureDirectory(app);
        return (directory != null && id != null) ? new File(directory, id + ".unit") : null;
    }

    public JSONObject getJson() {
        return this.data.toJson();
    }

    public void scheduleWriteBack() {
        // Consumes the pending state before scheduling, so both flags are cleared even when a task
        // is already scheduled, and writeBackScheduled is not reset here. This requires unit to be
        // set, since its address is read.
        boolean active = this.needsWriteBack || this.data.isChanged();
        if (active) {
            this.needsWriteBack = false;
            this.data.setChanged(false);
        }
        if (active && !this.writeBackScheduled) {
            this.writeBackScheduled = true;
            StringBuilder sb = new StringBuilder();
            sb.append(this).append("request write-back: ");
            sb.append((this.unit.address == null) ? "-" : this.unit.address.hexString());
            UiUtils.runDelayed(this.casa, new WriteBackTask(this), 6000);
        }
    }

    public void update() {
        // An edit in the store sets both flags. Neither flag is cleared here, so each later call
        // notifies the unit again.
        boolean isEdited = this.data.isChanged();
        this.needsWriteBack = this.needsWriteBack || isEdited;
        this.needsRefresh = this.needsRefresh || isEdited;
        if (this.needsRefresh)
            this.unit.notifyChanged();
        if (this.needsWriteBack)
            scheduleWriteBack();
    }

    public void markDirty(boolean flag1, boolean flag2) {
        this.needsWriteBack = this.needsWriteBack || flag1;
        this.needsRefresh = this.needsRefresh || flag2;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("UnitDetails(").append(unitId).append("): ").toString();
    }
}
