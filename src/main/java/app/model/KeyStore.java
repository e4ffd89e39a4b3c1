/*
 * Holds the keys of one network unit and converts them to and from JSON and a compact byte form.
 * Every change to the key list happens while holding the list's own monitor, and readers iterate
 * snapshots from keysCopy(). Key ids come from allocateId(), which cycles through 1..255 and skips
 * ids in use; ensureDefaultKeys(), setKey() and addKeyIfMissing() draw from it and set the changed
 * flag. attach() makes a store current for its network, and rollback() drops it when it is only
 * the network's pending store.
 */
package app.model;

import veldenia.ambi.R;

import app.bluetooth.device.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

public class KeyStore {
   public final app.core.model.Unit network;
   /**
    * Starts at 1 for a new store; loadFromJson() replaces it with the stored value, or 0 when the
    * field is missing.
    */
   public int revision;
   /**
    * Next id to try; it is 0 after construction, and allocateId() maps 0 to 1.
    */
   public int nextKeyId;
   public final List<KeyEntry> keys;
   /**
    * Set by each add, replacement or removal of a key; attach() clears it, and it is saved and
    * loaded with the JSON.
    */
   public boolean changed;
   public ResultCallback session;

   public KeyStore(app.core.model.Unit network) {
      this.network = network;
      this.revision = 1;
      this.keys = new ArrayList<>();
   }

   /**
    * For an open network a user-role open key is created if absent; for any other network type an
    * existing one is removed. Separately, when no network-type admin key exists, a random 16-byte
    * admin key named from a string resource is added through setKey().
    */
   public void ensureDefaultKeys(NetworkType networkType) {
      KeyType keyType = KeyType.KeyTypeOpen;
      if(networkType == NetworkType.NetworkTypeOpen) {
         this.addKeyIfMissing(keyType, Role.RoleUser, "open");
      } else {
         KeyEntry openKey = this.findKey(keyType, Role.RoleUser);
         if(openKey != null) {
            List<KeyEntry> lock = this.keys;
            // The removal works on the live list, so it runs under the lock shared with adders and
            // snapshot copies.
            synchronized(lock) {
               this.keys.remove(openKey);
               this.changed = true;
            }
         }
      }

      keyType = KeyType.KeyTypeNetwork;
      Role adminRole = Role.RoleAdmin;
      boolean noAdminKey = true;

      // Same test as findKey(KeyTypeNetwork, RoleAdmin), made over a snapshot.
      for(KeyEntry entry : this.keysCopy()) {
         if(entry.type == keyType && entry.role == adminRole) {
            noAdminKey = false;
            break;
         }
      }

      if(noAdminKey) {
         String name = UiUtils.getString(this.network.domain.casa, R.string.network_adminPassword);
         this.setKey(UiUtils.randomBytes(16), (String)null, Role.RoleAdmin, name, (KeyEntry)null);
      }

   }

   /**
    * Installs this store as the network's key store and marks the network's keys as changed, while
    * this store's own changed flag is reset.
    */
   public void attach() {
      this.changed = false;
      app.core.model.Unit network = this.network;
      network.keyStore = this;
      network.keysChanged = true;
   }

   /**
    * The copy takes revision and nextKeyId but starts with changed false and no session. Each
    * entry is rebuilt, yet the key byte arrays are the same objects as in this store.
    */
   public KeyStore copy() {
      KeyStore copy = new KeyStore(this.network);
      copy.revision = this.revision;
      copy.nextKeyId = this.nextKeyId;
      Iterator<KeyEntry> iterator = this.keysCopy().iterator();

      while(iterator.hasNext()) {
         KeyEntry entry = iterator.next();
         List<KeyEntry> lock = copy.keys;
         synchronized(lock) {
            copy.keys.add(new KeyEntry(entry.key, entry.id, entry.type, entry.role, entry.password, entry.name));
         }
      }

      return copy;
   }

   public KeyEntry findKeyById(int id) {
      for(KeyEntry entry : this.keysCopy()) {
         if(entry.id == id) {
            return entry;
         }
      }

      return null;
   }

   public final KeyEntry findKey(KeyType type, Role role) {
      for(KeyEntry entry : this.keysCopy()) {
         if(entry.type == type && entry.role == role) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Each entry becomes an object with type and role as enum ordinals and the key as hex; password
    * is written only when set. A failure inside one entry is logged, and the partly filled object
    * is still added.
    */
   public JSONObject toJson() {
      JSONArray entries = new JSONArray();
      Iterator<KeyEntry> iterator = this.keysCopy().iterator();

      while(iterator.hasNext()) {
         KeyEntry entry = iterator.next();
         JSONObject entryJson = new JSONObject();
         try {
            entryJson.put("id", entry.id);
            entryJson.put("type", entry.type.ordinal());
            entryJson.put("role", entry.role.ordinal());
            entryJson.put("name", entry.name);
            entryJson.put("key", UiUtils.toHex(entry.key));
            String password = entry.password;
            if(password != null) {
               entryJson.put("password", password);
            }
         } catch (JSONException e) {
            StringBuilder message = new StringBuilder();
            message.append("KeyEntry(id=");
            message.append(entry.id);
            message.append(')');
            message.append(" export: ");
            message.append(e);
            Log2.error(message.toString(), e);
         }

         entries.put(entryJson);
      }

      JSONObject json = new JSONObject();
      try {
         json.put("revision", this.revision);
         json.put("nextKeyID", this.nextKeyId);
         json.put("keys", entries);
         json.put("changed", this.changed);
      } catch (JSONException e) {
         StringBuilder message = new StringBuilder();
         message.append("KeyStore: n=");
         message.append(this.network.name);
         message.append(" export: ");
         message.append(e);
         Log2.error(message.toString(), e);
      }

      return json;
   }

   /**
    * Missing fields fall back to the opt defaults, 0 and false. The list is cleared first, so an
    * absent or empty "keys" array leaves no keys; elements that are not objects are skipped.
    */
   public void loadFromJson(JSONObject json) {
      this.nextKeyId = json.optInt("nextKeyID");
      this.revision = json.optInt("revision");
      this.changed = json.optBoolean("changed");
      List<KeyEntry> lock = this.keys;
      synchronized(lock) {
         this.keys.clear();
         JSONArray entries = json.optJSONArray("keys");
         if(entries != null) {
            int length = entries.length();
            if(length > 0) {
               for(int i = 0; i < length; ++i) {
                  JSONObject entryJson = entries.optJSONObject(i);
                  if(entryJson != null) {
                     KeyEntry entry = KeyEntry.fromJson(entryJson);
                     this.keys.add(entry);
                  }
               }
            }
         }
      }

   }

   /**
    * The new list is built under the lock; later edits to the store don't show in it, and changes
    * to it don't reach the store.
    */
   public List<KeyEntry> keysCopy() {
      List<KeyEntry> lock = this.keys;
      synchronized(lock) {
         ArrayList<KeyEntry> copy = new ArrayList<>(this.keys);
         return copy;
      }
   }

   // Adds a new network key, or puts it in place of the given entry if that is present.
   public void setKey(byte[] key, String password, Role role, String name, KeyEntry replaced) {
      // A fresh id is drawn even when replacing, so the replacement gets a new id and not the old
      // entry's. When allocateId() returns 0 the call does nothing.
      int id = this.allocateId();
      if(id > 0) {
         KeyEntry entry = new KeyEntry(key, id, KeyType.KeyTypeNetwork, role, password, name);
         List<KeyEntry> lock = this.keys;
         synchronized(lock) {
            int index;
            if(replaced != null) {
               index = this.keys.indexOf(replaced);
            } else {
               index = -1;
            }

            // KeyEntry does not override equals, so indexOf finds only the same object; if that
            // entry is not in the list, the new one is appended.
            if(index == -1) {
               this.keys.add(entry);
            } else {
               this.keys.set(index, entry);
            }

            this.changed = true;
         }
      }

   }

   public void addKeyIfMissing(KeyType type, Role role, String name) {
      if(this.findKey(type, role) == null) {
         int id = this.allocateId();
         if(id > 0) {
            KeyEntry entry = new KeyEntry(UiUtils.randomBytes(16), id, type, role, (String)null, name);
            List<KeyEntry> lock = this.keys;
            synchronized(lock) {
               this.keys.add(entry);
               this.changed = true;
            }
         }
      }

   }

   // Key ids run from 1 to 255 and wrap around; returns 0 when every id is taken.
   public final int allocateId() {
      // Example: with nextKeyId 0 the first id is 0, remapped to 1 with nextKeyId 2; with
      // nextKeyId 256 the id 256 is likewise remapped to 1. Starting anywhere from 0 to 256, the
      // 256 attempts reach each of the 255 ids at least once.
      for(int attempt = 0; attempt < 256; ++attempt) {
         int id = this.nextKeyId++;
         if(id > 255 || id == 0) {
            this.nextKeyId = 2;
            id = 1;
         }

         if(this.findKeyById(id) == null) {
            return id;
         }
      }

      return 0;
   }

   public void rollback() {
      // The call is ignored unless this store is the one pending on the network.
      if(this.network.keyStorePending == this) {
         StringBuilder message = new StringBuilder();
         message.append("KeyStore: n=");
         message.append(this.network.name);
         message.append(" rollback: ");
         message.append(this.network);
         Log2.info(message.toString());
         app.core.model.Unit network = this.network;
         network.keyStorePending = null;
         network.markTimestamp();
      }

   }

   /**
    * Layout: one count byte, then for each key its id byte, its role ordinal byte and the raw key
    * bytes. Two 16-byte keys give 1 + 2 × (1 + 1 + 16) = 37 bytes. Returns null if the writer
    * throws an IOException.
    */
   public byte[] toBytes() {
      ByteWriter writer = new ByteWriter(180);
      List<KeyEntry> entries = this.keysCopy();
      int count = entries.size();
      try {
         writer.writeByte(count);
         Iterator<KeyEntry> iterator = entries.iterator();

         while(iterator.hasNext()) {
            KeyEntry entry = iterator.next();
            // Ids from allocateId() lie in 1..255, so they fit in one byte.
            writer.writeByte(entry.id);
            writer.writeByte(entry.role.ordinal());
            writer.write(entry.key);
         }
      } catch (IOException e) {
         StringBuilder message = new StringBuilder();
         message.append("KeyStore: n=");
         message.append(this.network.name);
         message.append(" buildEntry: ");
         message.append(e);
         Log2.error(message.toString(), e);
         return null;
      }

      return writer.toByteArray();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("KeyStore: n=");
      builder.append(this.network.name);
      builder.append('\n');
      Iterator<KeyEntry> iterator = this.keysCopy().iterator();

      while(iterator.hasNext()) {
         KeyEntry entry = iterator.next();
         builder.append(entry);
         builder.append('\n');
      }

      return builder.toString();
   }

   public static enum KeyType {
      KeyTypeNetwork,
      KeyTypeOpen,
      KeyTypeSite;
   }

   public static class KeyEntry {
      public final Role role;
      public final byte[] key;
      public final String name;
      public final int id;
      public final KeyType type;
      public String password;

      public static KeyEntry fromJson(JSONObject json) {
         int id = json.optInt("id");
         KeyType type;
         // The default of -1 sends a missing type to the else branch; missing or out-of-range
         // ordinals become KeyTypeNetwork.
         int typeIndex = json.optInt("type", -1);
         if(typeIndex >= 0 && typeIndex < KeyType.values().length) {
            type = KeyType.values()[typeIndex];
         } else {
            type = KeyType.KeyTypeNetwork;
         }

         // A missing role is read as ordinal 0 before Role.fromOrdinal.
         Role role = Role.fromOrdinal(json.optInt("role"));
         String name = json.optString("name", (String)null);
         byte[] key = UiUtils.decodeBytes(json.optString("key", (String)null));
         String password = json.optString("password", (String)null);
         return new KeyEntry(key, id, type, role, password, name);
      }

      /**
       * The key array is kept as passed, not copied.
       */
      public KeyEntry(byte[] key, int id, KeyType type, Role role, String password, String name) {
         this.key = key;
         this.id = id;
         this.type = type;
         this.role = role;
         this.password = password;
         this.name = name;
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("KeyEntry(id=");
         builder.append(this.id);
         builder.append(", type=");
         builder.append(this.type);
         builder.append(", role=");
         builder.append(this.role);
         builder.append(", name=");
         builder.append(this.name);
         builder.append(", pwd=");
         builder.append(this.password);
         builder.append(", key=");
         builder.append(UiUtils.toHex(this.key));
         builder.append(')');
         return builder.toString();
      }
   }
}
