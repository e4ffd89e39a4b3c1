/*
 * Keeps an in-memory map of devices keyed by a long id and stores it as JSON in "devices.plist"
 * under the domain's data directory. track() creates or updates an entry and sets the dirty flag
 * only when something changed. save() serializes every non-null entry, but only when dirty, and
 * writes the file only while the domain is not shutting down. resetStale() moves entries in state
 * 2 back to state 1 and leaves the dirty flag alone.
 */
package app.model;

import android.util.LongSparseArray;

import veldenia.ambi.model.Domain;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Log2;
import app.util.UiUtils;

public class DeviceTracker {
   public final Domain domain;
   /**
    * Map from device id to entry; save() and resetStale() walk it by index with valueAt.
    */
   public final LongSparseArray<DeviceEntry> devices = new LongSparseArray<>();
   /**
    * Set by track() when an entry is added or changed, and cleared at the end of save() whether or
    * not the file was written.
    */
   public boolean dirty;

   public DeviceTracker(Domain domain) {
      this.domain = domain;
   }

   public void save() {
      if(this.dirty) {
         JSONObject json = new JSONObject();
         JSONArray entries = new JSONArray();
         LongSparseArray<DeviceEntry> devices = this.devices;
         int size = devices.size();

         for(int i = 0; i < size; ++i) {
            DeviceEntry entry = devices.valueAt(i);
            if(entry != null) {
               // Each entry becomes a positional array, so the file reads
               // {"devices":[[id,lastSeen,value,type,flags,state],...]}.
               entries.put(entry.toJson());
            }
         }

         StringBuilder message;
         try {
            json.put("devices", entries);
         } catch (JSONException e) {
            message = new StringBuilder();
            message.append(this);
            message.append(" export ");
            message.append(e);
            Log2.error(message.toString(), e);
         }

         Domain domain = this.domain;
         File file = new File(this.domain.getDataDir(), "devices.plist");
         // During shutdown the write is skipped, yet dirty is still cleared below, so those
         // changes reach the file only after a later track() sets dirty again.
         if(!domain.shuttingDown) {
            UiUtils.writeJson(file, json);
         }

         this.dirty = false;
      }
   }

   public void track(long id, long value, int type, int flags) {
      DeviceEntry existing = this.devices.get(id);
      DeviceEntry entry = existing;
      if(existing == null) {
         entry = new DeviceEntry();
         entry.id = id;
         entry.lastSeen = System.currentTimeMillis();
         entry.value = value;
         entry.type = type;
         entry.flags = flags;
         entry.state = 1;
         this.dirty = true;
         this.devices.put(id, entry);
      } else if(entry.value != value || entry.type != type || entry.flags != flags) {
         entry.lastSeen = System.currentTimeMillis();
         entry.value = value;
         entry.type = type;
         entry.flags = flags;
         entry.state = 1;
         this.dirty = true;
      }
   }

   public void resetStale() {
      LongSparseArray<DeviceEntry> devices = this.devices;
      int size = devices.size();

      for(int i = 0; i < size; ++i) {
         DeviceEntry entry = devices.valueAt(i);
         if(entry != null && entry.state == 2) {
            entry.state = 1;
         }
      }

   }

   @Override
   public String toString() {
      return "DeviceTracker: ";
   }

   public static class DeviceEntry {
      public long id;
      public long lastSeen;
      public long value;
      public int type;
      public int flags;
      public int state;

      /**
       * The order of these puts fixes the column order in the saved file.
       */
      public JSONArray toJson() {
         JSONArray json = new JSONArray();
         json.put(this.id);
         json.put(this.lastSeen);
         json.put(this.value);
         json.put(this.type);
         json.put(this.flags);
         json.put(this.state);
         return json;
      }
   }
}
