/*
 * Holds a signed-in account: contact fields, password, session and uuid, plus two lists of
 * AccessControl entries, one for sites and one for directly shared networks. readFromJson rebuilds
 * both lists from JSON. It attaches to each site entry a Site linked both ways with its networks,
 * and to each network entry a network imported into the domain. toJson writes the lists back.
 * Removing an entry saves the domain, and resetAll synchronizes every network reachable from
 * either list.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;

import app.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements AccountItem
{
    public final Domain domain;

    public String email;
    public String password;
    public String uuid;
    public String session;
    public String firstName;
    public String lastName;
    public String company;
    public String mobile;

    /**
     * equals compares these lists position by position, so their order matters.
     */
    public final List<AccessControl> sites;
    public final List<AccessControl> networks;

    public static User fromJson(JSONObject json, Domain domain)
    {
        // Null JSON, or JSON without an email, yields null rather than a User.
        if (json == null) return null;

        User u = new User(Objects.requireNonNull(domain));
        u.readFromJson(json);
        return u.email != null ? u : null;
    }

    public void readFromJson(JSONObject json)
    {
        email = json.optString("email", null);
        String p = json.optString("password", null);
        // An absent or empty password or session keeps the current value, so rereading data does
        // not wipe stored credentials. The other fields are overwritten, with null when absent.
        if (p != null && !p.isEmpty())
        {
            password = p;
        }
        firstName = json.optString("firstName", null);
        lastName = json.optString("lastName", null);
        company = json.optString("company", null);
        mobile = json.optString("mobile", null);
        uuid = json.optString("uuid", null);
        String s = json.optString("session", null);
        if (s != null && !s.isEmpty())
        {
            session = s;
        }

        JSONArray a = json.optJSONArray("sites");
        // Both lists are cleared before refilling, so every read replaces all entries with new
        // objects.
        sites.clear();

        if (a != null)
        {
            int count = a.length();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    JSONObject j = a.optJSONObject(i);
                    // Each site entry is parsed twice from the same JSON: once as the access
                    // control, and once as the Site stored in its extension.
                    AccessControl ac = AccessControl.fromJson(j, domain);

                    Site site = Site.fromJson(j, domain, false);
                    ac.extension = site;

                    if (!ac.networks.isEmpty())
                    {
                        // Links each network both ways with the site, then refreshes the site's
                        // limits once after all are added.
                        for (app.core.model.Unit network : ac.networks)
                        {
                            site.networks.add(network);
                            network.setSite(site, false);
                        }
                        site.refreshLimits();
                    }

                    sites.add(ac);
                }
            }
        }

        a = json.optJSONArray("networks");
        networks.clear();

        if (a != null)
        {
            int count = a.length();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    JSONObject j = a.optJSONObject(i);
                    AccessControl ac = AccessControl.fromJson(j, domain);
                    // Direct network entries get the network that domain.importNetwork builds from
                    // the same JSON.
                    ac.extension = domain.importNetwork(j);

                    networks.add(ac);
                }
            }
        }
    }

    /**
     * Returns null when any put fails, whereas toBaseJson throws.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject obj = toBaseJson();
            // session and uuid appear only in the full export, not in toBaseJson.
            if (session != null)
            {
                obj.put("session", session);
            }
            if (uuid != null)
            {
                obj.put("uuid", uuid);
            }

            JSONArray a = new JSONArray();
            for (AccessControl ac : sites)
            {
                a.put(ac.toJson());
            }
            obj.put("sites", a);

            a = new JSONArray();
            for (AccessControl ac : networks)
            {
                a.put(ac.toJson());
            }
            obj.put("networks", a);

            return obj;
        }
        catch (JSONException e)
        {
            Log2.error(this + " export: " + e, e);
            return null;
        }
    }

    public JSONObject toBaseJson() throws JSONException
    {
        JSONObject obj = new JSONObject();
        // Null fields are left out, since org.json's put with a null value removes the key.
        obj.put("email", email);
        obj.put("password", password);
        obj.put("firstName", firstName);
        obj.put("lastName", lastName);
        obj.put("company", company);
        obj.put("mobile", mobile);
        return obj;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof User)) return false;
        User u = (User) o;
        // Every field counts, password and session included, and both lists must match entry by
        // entry in order.
        return Objects.equals(uuid, u.uuid) && Objects.equals(email, u.email) && Objects.equals(password, u.password) && Objects
                .equals(session, u.session) && Objects.equals(firstName, u.firstName) && Objects.equals(lastName, u.lastName) && Objects
                .equals(company, u.company) && Objects.equals(mobile, u.mobile) && sameItems(sites, u.getSiteList()) && sameItems(
                networks, u.networks);
    }

    /**
     * The same reference is equal and a null first list is not; b must be non-null when a is. Each
     * pair is compared with equals.
     */
    public static boolean sameItems(Collection<AccessControl> a, List<AccessControl> b)
    {
        if (a == b) return true;
        if (a == null || a.size() != b.size()) return false;
        int index = 0;
        for (AccessControl o : a)
        {
            if (!o.equals(b.get(index++))) return false;
        }
        return true;
    }

    public User(Domain domain)
    {
        this.domain = domain;
        sites = new ArrayList<>();
        networks = new ArrayList<>();
    }

    public List<AccessControl> getSiteList()
    {
        // Returns a copy, so callers cannot change the stored list through it.
        return new ArrayList<>(sites);
    }

    /**
     * Gathers the networks of every site entry and every direct network entry, then calls
     * synchronize(null) on each.
     */
    public void resetAll()
    {
        // make list of networks for all sites and all networks
        List<app.core.model.Unit> networks = new ArrayList<>();
        for (AccessControl s : sites)
        {
            s.addNetworksTo(networks);
        }
        for (AccessControl n : this.networks)
        {
            n.addNetworksTo(networks);
        }
        // sync them
        for (app.core.model.Unit network : networks)
        {
            network.synchronize(null);
        }
    }

    public void removeSite(AccessControl site)
    {
        // Looks the entry up by id, so a different instance with the same id removes the stored
        // one. With no match nothing is removed and the domain is not saved.
        site = findById(site.id, sites);
        if (sites.contains(site))
        {
            sites.remove(site);
            domain.save();
        }
    }

    /**
     * Returns the first entry whose id equals the given one, with null ids matching each other;
     * null when none matches.
     */
    public static AccessControl findById(String id, Iterable<AccessControl> source)
    {
        for (AccessControl a : source)
        {
            if (Objects.equals(a.id, id))
            {
                return a;
            }
        }
        return null;
    }

    public void removeNetwork(AccessControl network)
    {
        network = findById(network.id, networks);
        if (networks.contains(network))
        {
            networks.remove(network);
            domain.save();
        }
    }

    @Override
    public String toString()
    {
        return String.format("User(email=%s, uuid=%s, first=%s, last=%s, c=%s, m=%s, session=%s)", email, uuid, firstName, lastName, company, mobile, session);
    }

    @Override
    public void loadExtras(JSONObject json) { }

    @Override
    public Bitmap getIcon()
    {
        // The icon is decoded anew on every call.
        return BitmapFactory.decodeResource(domain.casa.getResources(), R.drawable.icon_account);
    }
}
