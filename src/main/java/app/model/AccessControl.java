/*
 * Represents one access entry: an id, a name and a Role, plus the network units it covers and an
 * optional AccountItem extension. fromJson builds the entry from a JSON object, mapping the
 * numeric role through Role.fromOrdinal and handing each network object to the Domain for import.
 * toJson does the reverse: it writes the role as its ordinal, each network as id, name and the
 * unit's own fields, and the extension's keys at top level. equals compares id, name, role and the
 * networks by position.
 */
package app.model;

import veldenia.ambi.model.Domain;

import app.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessControl {
    public AccountItem extension;
    public final String id;
    public String name;
    /**
     * Final, so its contents are replaced in place rather than the list being swapped, and any
     * caller holding the list sees the change.
     */
    public final List<app.core.model.Unit> networks = new ArrayList();
    public Role role;

    public AccessControl(String id, String name, Role role) {
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public static AccessControl fromJson(JSONObject jSONObject, Domain domain) {
        if (jSONObject == null) {
            return null;
        }
        // An absent id or name stays null. A missing or out-of-range role becomes RoleDenied,
        // since optInt falls back to 0 and fromOrdinal maps bad indexes to RoleDenied.
        AccessControl accessControl = new AccessControl(jSONObject.optString("id", null), jSONObject.optString("name", null), Role.fromOrdinal(jSONObject.optInt("role")));
        JSONArray optJSONArray = jSONObject.optJSONArray("networks");
        if (optJSONArray != null) {
            int length = optJSONArray.length();
            if (length > 0) {
                Log2.debug("AccessControl importFrom networks: " + optJSONArray);
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < length; i++) {
                    // Entries that are not objects are skipped, so the imported list can be
                    // shorter than the array.
                    JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    if (optJSONObject != null) {
                        arrayList.add(domain.importNetwork(optJSONObject));
                    }
                }
                // The list is filled only after every entry has been imported, so an import that
                // throws leaves it untouched.
                accessControl.networks.clear();
                accessControl.networks.addAll(arrayList);
            }
        }
        return accessControl;
    }

    /**
     * Adds each network not already present, so merging several entries into one collection yields
     * no duplicates by the units' equals.
     */
    public void addNetworksTo(Collection<app.core.model.Unit> collection) {
        for (app.core.model.Unit unit : this.networks) {
            if (!collection.contains(unit)) {
                collection.add(unit);
            }
        }
    }

    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            String id = this.id;
            if (id != null) {
                jSONObject.put("id", id);
            }
            String name = this.name;
            if (name != null) {
                jSONObject.put("name", name);
            }
            // Written as an ordinal so fromJson can read it back with Role.fromOrdinal; role must
            // not be null here.
            jSONObject.put("role", this.role.ordinal());
            if (!this.networks.isEmpty()) {
                JSONArray jSONArray = new JSONArray();
                for (app.core.model.Unit unit : this.networks) {
                    Objects.requireNonNull(unit);
                    JSONObject networkJson = new JSONObject();
                    String networkId = unit.id;
                    if (networkId != null) {
                        networkJson.put("id", networkId);
                    }
                    String networkName = unit.name;
                    if (networkName != null) {
                        networkJson.put("name", networkName);
                    }
                    // Runs after id and name are put, so any keys the unit writes under those same
                    // names replace them.
                    unit.writeJson(networkJson);
                    jSONArray.put(networkJson);
                }
                jSONObject.put("networks", jSONArray);
            }
            AccountItem extension2 = this.extension;
            if (extension2 != null) {
                // The extension writes into this same object, so its keys sit beside id, name and
                // role.
                extension2.writeJson(jSONObject);
            }
        } catch (JSONException e) {
            // A JSON failure is logged and the partly filled object is still returned.
            Log2.error(this + " export: " + e, e);
        }
        return jSONObject;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccessControl)) {
            return false;
        }
        AccessControl accessControl = (AccessControl) obj;
        if (!Objects.equals(this.id, accessControl.id) || !Objects.equals(this.name, accessControl.name) || this.role != accessControl.role) {
            return false;
        }
        List<app.core.model.Unit> otherNetworks = accessControl.networks;
        if (this.networks == otherNetworks) {
            return true;
        }
        if (this.networks == null || otherNetworks == null || this.networks.size() != otherNetworks.size()) {
            return false;
        }
        // Networks are compared by position, using only their id and name.
        int index = 0;
        for (app.core.model.Unit unit : this.networks) {
            app.core.model.Unit other = otherNetworks.get(index++);
            if (!Objects.equals(unit.id, other.id) || !Objects.equals(unit.name, other.name)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AccessControl: name=");
        sb.append(this.name);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", role=");
        sb.append(this.role);
        return sb.toString();
    }
}
