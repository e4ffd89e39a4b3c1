// Stands in for the cloud's REST endpoints (the /api/ paths of CloudConnector and its requests), answering from CloudServer's state.
package veldenia.ambi.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.hosts.CloudServer.Account;
import veldenia.ambi.hosts.CloudServer.History;
import veldenia.ambi.hosts.CloudServer.Mail;
import veldenia.ambi.hosts.CloudServer.Network;
import veldenia.ambi.hosts.CloudServer.Session;
import veldenia.ambi.hosts.CloudServer.Site;
import veldenia.ambi.hosts.CloudServer.State;

import static veldenia.ambi.hosts.CloudServer.ADMIN;
import static veldenia.ambi.hosts.CloudServer.DENIED;
import static veldenia.ambi.hosts.CloudServer.MANAGER;
import static veldenia.ambi.hosts.CloudServer.USER;

/**
 * Sessions travel as "Authorization: Bearer <session>" (HttpRequest). Status codes as
 * CloudConnector.toResult reads them: 401 a wrong password or a missing/unknown session, 403 a
 * session whose role is too low, 404 an unknown object.
 */
final class CloudApi implements HttpHandler {
    static final SecureRandom random = new SecureRandom();

    final State state;
    final BridgeServer bridge;

    CloudApi(State state, BridgeServer bridge) {
        this.state = state;
        this.bridge = bridge;
    }

    static final class Request {
        String method, token;
        String[] path;
        Map<String, String> query = new HashMap<>();
        byte[] data;

        JSONObject json() throws JSONException {
            String text = new String(data, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        boolean is(String m, int length) {
            return method.equals(m) && path.length == length;
        }
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "/");
            r.path = (path.startsWith("/api/") ? path.substring(5) : "").split("/");
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    r.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            r.data = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (state) {
                reply = answer(r);
            }
        } catch (Exception e) {
            reply = error(e instanceof JSONException ? 400 : 500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    Reply answer(Request r) throws Exception {
        String[] p = r.path;
        switch (p[0]) {
            case "init":
                return r.is("GET", 1) ? init(r.query.get("channel")) : missing();
            case "firmware":
                return r.is("GET", 2) ? firmware(r.query.get("channel"), p[1]) : missing();
            case "fixture":
                return fixture(r);
            case "version":
                return r.is("GET", 2) && p[1].equals("android") ? text(state.androidVersion) : missing();
            case "ping":
                return json(new JSONObject());
            case "image":
                return r.is("GET", 2) ? image(r, p[1]) : missing();
            case "feedback":
                return r.is("POST", 1) ? feedback(r) : missing();
            case "admin":
                return admin(r);
            case "user":
                return user(r);
            case "site":
                return site(r);
            case "network":
                return network(r);
            default:
                return missing();
        }
    }

    // Init, firmware, fixtures, version, feedback, admin ---------------------------------------

    Reply init(String channel) throws JSONException {
        JSONObject init = new JSONObject(state.init.toString());
        init.put("publicKeys", new JSONArray(state.publicKeys));
        Integer regular = firmwareVersion(channel, 0);
        Integer extended = firmwareVersion(channel, 1);
        if (regular != null) {
            init.put("firmware", regular.intValue());
        }
        if (extended != null) {
            init.put("extendedFirmware", extended.intValue());
        }
        return json(init);
    }

    Integer firmwareVersion(String channel, int grade) {
        Integer version = channel != null ? state.firmwareVersions.get(channel + "/" + grade) : null;
        return version != null ? version : state.firmwareVersions.get("/" + grade);
    }

    Reply firmware(String channel, String grade) {
        byte[] image = channel != null ? state.firmware.get(channel + "/" + grade) : null;
        if (image == null) {
            image = state.firmware.get("/" + grade);
        }
        return image != null ? bytes(image) : missing();
    }

    /** fixture/<id>, fixture/<id>/icon, fixture/<id>/firmware/<version>, .../vendor_firmware_image, .../addon_firmware_image, .../changeconfig/<target>/<version>. */
    Reply fixture(Request r) throws JSONException {
        String[] p = r.path;
        if (!r.method.equals("GET") || p.length < 2) {
            return missing();
        }
        if (p.length == 2) {
            JSONObject fixture = state.fixtures.get(parseInt(p[1]));
            return fixture != null ? json(fixture) : missing();
        }
        String kind = p[2];
        if (kind.equals("changeconfig") && p.length > 3) {
            kind += "/" + p[3];
        }
        byte[] data = state.fixtureFiles.get(p[1] + "/" + kind);
        return data != null ? bytes(data) : missing();
    }

    Reply feedback(Request r) throws JSONException {
        JSONObject feedback = r.json();
        String id = state.newId();
        feedback.put("id", id);
        Session session = session(r.token);
        if (session != null && session.account != null) {
            feedback.put("user", session.account.uuid);
        }
        state.feedback.add(feedback);
        return json(new JSONObject().put("id", id));
    }

    /** admin/login {username, password}; admin/diagnostic/<feedback id> under the admin session. */
    Reply admin(Request r) throws JSONException {
        String[] p = r.path;
        if (r.is("POST", 2) && p[1].equals("login")) {
            JSONObject body = r.json();
            String username = body.optString("username", "");
            String password = state.admins.get(username);
            if (password == null || !password.equals(body.optString("password", null))) {
                return error(401, "wrong user name or password");
            }
            Session session = newSession(null, null, ADMIN, 0);
            session.admin = username;
            return json(new JSONObject().put("session", session.token));
        }
        if (r.is("GET", 3) && p[1].equals("diagnostic")) {
            Session session = session(r.token);
            if (session == null || session.admin == null) {
                return error(401, "admin session required");
            }
            for (JSONObject feedback : state.feedback) {
                if (p[2].equals(feedback.optString("id"))) {
                    JSONObject diagnostics = feedback.optJSONObject("diagnostics");
                    return json(diagnostics != null ? diagnostics : new JSONObject());
                }
            }
        }
        return missing();
    }

    // Accounts ---------------------------------------------------------------------------------

    /**
     * POST user (create), POST user/session (log in), GET and PUT user/<uuid>, DELETE user
     * {email, password}, GET user/password?email= (reset).
     */
    Reply user(Request r) throws JSONException {
        String[] p = r.path;
        if (r.is("POST", 1)) {
            JSONObject body = r.json();
            String email = body.optString("email", "");
            String password = body.optString("password", "");
            if (email.isEmpty() || password.isEmpty()) {
                return error(400, "email and password required");
            }
            Account account = accountByEmail(state, email);
            // An account made by an invitation has no password yet: creating it takes it over.
            if (account != null && account.password != null) {
                return error(401, "account exists");
            }
            if (account == null) {
                account = new Account(UUID.randomUUID().toString());
                state.accounts.put(account.uuid, account);
            }
            account.password = password;
            readAccount(account, body);
            Session session = newSession(account, null, DENIED, 0);
            return json(userJson(account).put("user", account.uuid).put("session", session.token));
        }
        if (r.is("POST", 2) && p[1].equals("session")) {
            JSONObject body = r.json();
            Account account = accountByEmail(state, body.optString("email", null));
            if (account == null || account.password == null || !account.password.equals(body.optString("password", null))) {
                return error(401, "wrong email or password");
            }
            Session session = newSession(account, null, DENIED, 0);
            return json(userJson(account).put("user", account.uuid).put("session", session.token));
        }
        if (r.is("DELETE", 1)) {
            JSONObject body = r.json();
            Account account = accountByEmail(state, body.optString("email", null));
            if (account == null) {
                return missing();
            }
            if (account.password == null || !account.password.equals(body.optString("password", null))) {
                return error(401, "wrong password");
            }
            removeAccount(account);
            return json(new JSONObject());
        }
        if (r.is("GET", 2) && p[1].equals("password")) {
            Account account = accountByEmail(state, r.query.get("email"));
            if (account == null) {
                return missing();
            }
            account.password = newPassword();
            state.mails.add(new Mail(account.email, "Your new password", account.password));
            return json(new JSONObject());
        }
        if (p.length == 2 && (r.method.equals("GET") || r.method.equals("PUT"))) {
            Account account = state.accounts.get(p[1]);
            if (account == null) {
                return missing();
            }
            Session session = session(r.token);
            if (session == null || session.account == null) {
                return error(401, "session required");
            }
            if (session.account != account) {
                return error(403, "another account");
            }
            if (r.method.equals("PUT")) {
                JSONObject body = r.json();
                Account other = accountByEmail(state, body.optString("email", null));
                if (other != null && other != account) {
                    return error(401, "email in use");
                }
                String password = body.optString("password", "");
                if (!password.isEmpty()) {
                    account.password = password;
                }
                readAccount(account, body);
            }
            return json(userJson(account));
        }
        return missing();
    }

    void readAccount(Account account, JSONObject body) {
        account.email = body.optString("email", account.email);
        account.firstName = body.optString("firstName", null);
        account.lastName = body.optString("lastName", null);
        account.company = body.optString("company", null);
        account.mobile = body.optString("mobile", null);
    }

    void removeAccount(Account account) {
        state.accounts.remove(account.uuid);
        state.sessions.values().removeIf(s -> s.account == account);
        for (Network network : state.networks.values()) {
            network.acl.remove(account.uuid);
        }
        for (Site site : state.sites.values()) {
            site.acl.remove(account.uuid);
        }
    }

    /** As User.readFromJson reads it: the fields, "sites" and "networks" with the account's roles. */
    JSONObject userJson(Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", account.uuid);
        json.put("email", account.email);
        json.put("firstName", account.firstName);
        json.put("lastName", account.lastName);
        json.put("company", account.company);
        json.put("mobile", account.mobile);
        JSONArray sites = new JSONArray();
        for (Site site : state.sites.values()) {
            Integer role = site.acl.get(account.uuid);
            if (role != null) {
                sites.put(siteJson(site).put("role", role.intValue()));
            }
        }
        json.put("sites", sites);
        JSONArray networks = new JSONArray();
        for (Network network : state.networks.values()) {
            Integer role = network.acl.get(account.uuid);
            if (role != null) {
                networks.put(summary(network).put("role", role.intValue()));
            }
        }
        json.put("networks", networks);
        return json;
    }

    static Account accountByEmail(State state, String email) {
        if (email == null) {
            return null;
        }
        for (Account account : state.accounts.values()) {
            if (email.trim().equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    // Sites ------------------------------------------------------------------------------------

    /** POST site, GET/PUT/DELETE site/<id>, GET and PUT (as network/<id>/acl) site/<id>/acl, DELETE site/<id>/acl/<user uuid>. */
    Reply site(Request r) throws JSONException {
        String[] p = r.path;
        Session session = session(r.token);
        Account account = session != null ? session.account : null;
        if (account == null) {
            return error(401, "user session required");
        }
        if (r.is("POST", 1)) {
            JSONObject body = r.json();
            Site site = new Site(state.newId());
            readSite(site, body);
            site.acl.put(account.uuid, ADMIN);
            state.sites.put(site.id, site);
            return json(siteJson(site).put("role", ADMIN));
        }
        Site site = p.length > 1 ? state.sites.get(p[1]) : null;
        if (site == null) {
            return missing();
        }
        int role = site.acl.getOrDefault(account.uuid, DENIED);
        if (role == DENIED) {
            return error(403, "no access to the site");
        }
        if (r.is("GET", 2)) {
            return json(siteJson(site).put("role", role));
        }
        if (r.is("PUT", 2)) {
            if (role < MANAGER) {
                return error(403, "manager role required");
            }
            readSite(site, r.json());
            return json(siteJson(site).put("role", role));
        }
        if (r.is("DELETE", 2)) {
            if (account.password == null || !account.password.equals(r.json().optString("password", null))) {
                return error(401, "wrong password");
            }
            if (role < ADMIN) {
                return error(403, "admin role required");
            }
            state.sites.remove(site.id);
            return json(new JSONObject());
        }
        if (r.is("GET", 3) && p[2].equals("acl")) {
            return json(aclJson(site.id, site.acl));
        }
        if (r.is("PUT", 3) && p[2].equals("acl")) {
            return role < ADMIN ? error(403, "admin role required") : grant(site.acl, r.json(), site.name);
        }
        if (r.is("DELETE", 4) && p[2].equals("acl")) {
            if (role < ADMIN && !p[3].equals(account.uuid)) {
                return error(403, "admin role required");
            }
            return site.acl.remove(p[3]) != null ? json(new JSONObject()) : missing();
        }
        return missing();
    }

    void readSite(Site site, JSONObject body) {
        site.name = body.optString("name", site.name);
        site.address = body.optString("address", site.address);
        site.icon = body.optInt("icon", site.icon);
    }

    /** As Site.fromJson reads it; the networks are those whose stored copy names the site. */
    JSONObject siteJson(Site site) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", site.id);
        json.put("name", site.name);
        json.put("address", site.address);
        json.put("icon", site.icon);
        JSONArray networks = new JSONArray();
        for (Network network : state.networks.values()) {
            if (site.id.equals(network.doc.optString("site", null))) {
                networks.put(summary(network));
            }
        }
        json.put("networks", networks);
        return json;
    }

    /** Entries {id: the site/network, name: the user's name, role, uuid, email}. */
    JSONArray aclJson(String id, Map<String, Integer> acl) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Integer> entry : acl.entrySet()) {
            Account account = state.accounts.get(entry.getKey());
            if (account == null) {
                continue;
            }
            String name = ((account.firstName != null ? account.firstName : "") + " "
                    + (account.lastName != null ? account.lastName : "")).trim();
            array.put(new JSONObject().put("id", id).put("name", name.isEmpty() ? account.email : name)
                    .put("role", entry.getValue().intValue()).put("uuid", account.uuid).put("email", account.email));
        }
        return array;
    }

    // Networks ---------------------------------------------------------------------------------

    Reply network(Request r) throws Exception {
        String[] p = r.path;
        if (r.is("POST", 1)) {
            return createNetwork(r);
        }
        if (p.length < 2) {
            return missing();
        }
        if (r.is("GET", 3) && p[1].equals("uuid")) {
            for (Network network : state.networks.values()) {
                if (p[2].equals(network.uuid)) {
                    return json(summary(network));
                }
            }
            return missing();
        }
        if (r.is("GET", 3) && p[1].equals("macs")) {
            JSONArray array = new JSONArray();
            for (Network network : state.networks.values()) {
                if (p[2].equalsIgnoreCase(network.hueMac)) {
                    array.put(summary(network));
                }
            }
            return json(array);
        }
        if (r.is("GET", 3) && p[1].equals("password")) {
            return resetNetworkPassword(state.networks.get(p[2]), r.query.get("email"));
        }
        Network network = state.networks.get(p[1]);
        if (network == null) {
            return missing();
        }
        if (r.is("POST", 3) && p[2].equals("session")) {
            return login(network, r.json());
        }
        Session session = session(r.token);
        int role = role(state, network, session);
        if (role < 0) {
            return error(401, "session required");
        }
        if (role == DENIED) {
            return error(403, "no access to the network");
        }
        if (p.length == 2) {
            switch (r.method) {
                case "GET":
                    return json(publicDoc(network.doc));
                case "PUT":
                    return merge(network, session, role, r.json());
                case "DELETE":
                    if (role < ADMIN) {
                        return error(403, "admin role required");
                    }
                    state.networks.remove(network.id);
                    state.sessions.values().removeIf(s -> s.network == network);
                    for (String key : network.images) {
                        state.images.remove(key);
                    }
                    return json(new JSONObject());
                default:
                    return missing();
            }
        }
        switch (p[2]) {
            case "history":
                return history(network, role, r);
            case "acl":
                return networkAcl(network, session, role, r);
            case "restore":
                return r.is("GET", 3) ? restoreKey(network, r.query.get("hash")) : missing();
            case "image":
                if (!r.is("POST", 3)) {
                    return missing();
                }
                if (role < MANAGER) {
                    return error(403, "manager role required");
                }
                String key = newKey();
                state.images.put(key, r.data);
                network.images.add(key);
                return json(new JSONObject().put("key", key));
            default:
                return missing();
        }
    }

    /** POST network: the body is the app's export without photos. The new network's admin is the account of its "email" and the account whose session came along. */
    Reply createNetwork(Request r) throws JSONException {
        JSONObject doc = r.json();
        Network network = new Network(state.newId());
        network.revision = doc.optInt("revision");
        store(network, doc);
        state.networks.put(network.id, network);
        Account owner = accountByEmail(state, doc.optString("email", null));
        if (owner != null) {
            network.acl.put(owner.uuid, ADMIN);
        }
        Session creator = session(r.token);
        if (creator != null && creator.account != null) {
            network.acl.put(creator.account.uuid, ADMIN);
        }
        Session session = newSession(null, network, ADMIN, adminKeyId(doc));
        return json(new JSONObject().put("id", network.id).put("session", session.token).put("keyID", session.keyId));
    }

    /**
     * POST network/<id>/session. With "email": the network's administrator, by the password of
     * that account. Otherwise the network password: a key store entry's password gives its role
     * and key id, the manager password the manager role, the guest password the user role; an
     * open network lets anyone in as a user.
     */
    Reply login(Network network, JSONObject body) throws JSONException {
        String email = body.optString("email", null);
        String password = body.optString("password", null);
        int role = DENIED;
        int keyId = 0;
        if (email != null) {
            Account account = accountByEmail(state, email);
            if (account != null && account.password != null && account.password.equals(password)
                    && (email.trim().equalsIgnoreCase(network.doc.optString("email", ""))
                    || network.acl.getOrDefault(account.uuid, DENIED) == ADMIN)) {
                role = ADMIN;
                keyId = adminKeyId(network.doc);
            }
        } else {
            JSONObject keyStore = network.doc.optJSONObject("keyStore");
            JSONArray keys = keyStore != null ? keyStore.optJSONArray("keys") : null;
            for (int i = 0; keys != null && password != null && i < keys.length(); i++) {
                JSONObject key = keys.optJSONObject(i);
                if (key != null && password.equals(key.optString("password", null)) && key.optInt("role") > role) {
                    role = key.optInt("role");
                    keyId = key.optInt("id");
                }
            }
            if (role < MANAGER && password != null && !password.isEmpty()
                    && password.equals(network.doc.optString("managerPassword", null))) {
                role = MANAGER;
            }
            if (role < USER && password != null && !password.isEmpty()
                    && password.equals(network.doc.optString("guestPassword", null))) {
                role = USER;
            }
            if (role < USER && network.doc.optInt("type", -1) == 3) {
                role = USER;
            }
        }
        if (role == DENIED) {
            return error(401, "wrong password");
        }
        Session session = newSession(null, network, role, keyId);
        return json(new JSONObject().put("session", session.token).put("keyID", keyId).put("role", role));
    }

    /**
     * PUT network/<id>, as NetworkMergeCallback reads the answer: UPTODATE when nothing changed on
     * either side, MERGED when the app's copy is stored (a manager's change on the current or a
     * newer revision), FETCHED or CONFLICT (the app had changes) with the stored copy when the
     * server's is newer or the role may not write.
     */
    Reply merge(Network network, Session session, int role, JSONObject doc) throws JSONException {
        int revision = doc.optInt("revision");
        boolean changed = doc.optBoolean("changed");
        JSONObject answer = new JSONObject();
        if (session.account != null) {
            Session own = newSession(null, network, role, role == ADMIN ? adminKeyId(network.doc) : 0);
            answer.put("session", own.token).put("keyID", own.keyId);
        }
        String status;
        if (revision == network.revision && !changed) {
            status = "UPTODATE";
        } else if (revision >= network.revision && changed && role >= MANAGER) {
            snapshot(network);
            network.revision++;
            store(network, doc);
            bridge.changed(network.id, doc.optString("token", null));
            status = "MERGED";
        } else {
            status = changed ? "CONFLICT" : "FETCHED";
            answer.put("network", publicDoc(network.doc));
        }
        return json(answer.put("status", status).put("revision", network.revision).put("role", role));
    }

    /** The app's copy becomes the stored one; passwords it left out stay as they were. */
    void store(Network network, JSONObject doc) throws JSONException {
        JSONObject old = network.doc;
        for (String key : new String[]{"guestPassword", "managerPassword"}) {
            if (!doc.has(key) && old != null && old.has(key)) {
                doc.put(key, old.get(key));
            }
        }
        doc.put("id", network.id);
        doc.put("revision", network.revision);
        doc.put("changed", false);
        network.doc = doc;
        network.uuid = doc.optString("uuid", null);
        network.hueMac = doc.optString("hueMAC", null);
    }

    /** Each stored revision keeps the one before it as a snapshot in the history. */
    void snapshot(Network network) throws JSONException {
        History entry = new History();
        entry.id = network.nextHistoryId++;
        entry.type = "snapshot";
        entry.description = "";
        entry.created = System.currentTimeMillis();
        entry.doc = new JSONObject(network.doc.toString());
        network.history.add(entry);
    }

    /**
     * GET history (entries, newest first), POST history {type, description} (a backup of the
     * stored copy), GET history/<entry> (its network), PUT history/<entry>/<action>: 1 lists the
     * devices a restore would change, 0 makes the entry the stored copy again.
     */
    Reply history(Network network, int role, Request r) throws JSONException {
        String[] p = r.path;
        if (r.is("GET", 3)) {
            JSONArray array = new JSONArray();
            for (int i = network.history.size() - 1; i >= 0; i--) {
                History entry = network.history.get(i);
                array.put(new JSONObject().put("id", entry.id).put("type", entry.type)
                        .put("description", entry.description).put("created", entry.created));
            }
            return json(array);
        }
        if (r.is("POST", 3)) {
            if (role < MANAGER) {
                return error(403, "manager role required");
            }
            JSONObject body = r.json();
            History entry = new History();
            entry.id = network.nextHistoryId++;
            entry.type = body.optString("type", "backup");
            entry.description = body.optString("description", "");
            entry.created = System.currentTimeMillis();
            entry.doc = new JSONObject(network.doc.toString());
            network.history.add(entry);
            return json(new JSONObject().put("id", entry.id).put("type", entry.type)
                    .put("description", entry.description).put("created", entry.created));
        }
        History entry = null;
        for (History h : network.history) {
            if (p.length > 3 && String.valueOf(h.id).equals(p[3])) {
                entry = h;
            }
        }
        if (entry == null) {
            return missing();
        }
        if (r.is("GET", 4)) {
            JSONObject doc = publicDoc(entry.doc);
            JSONArray images = new JSONArray();
            for (int i = 0; i < network.images.size(); i++) {
                images.put(i + 1).put(network.images.get(i));
            }
            return json(doc.put("images", images));
        }
        if (r.is("PUT", 5)) {
            if (role < MANAGER) {
                return error(403, "manager role required");
            }
            if (p[4].equals("1")) {
                return json(deviceChanges(network, entry.doc));
            }
            snapshot(network);
            network.revision++;
            store(network, new JSONObject(entry.doc.toString()));
            bridge.changed(network.id, null);
            return json(new JSONObject().put("status", "RESTORED").put("revision", network.revision));
        }
        return missing();
    }

    /**
     * Units by address: in the entry but not now (added), now but not in the entry (removed), the
     * same unit id on another address (replaced), an entry's device now in another network
     * (conflicting). Each device as {name}.
     */
    JSONObject deviceChanges(Network network, JSONObject entry) throws JSONException {
        JSONArray before = entry.optJSONArray("units");
        JSONArray now = network.doc.optJSONArray("units");
        JSONArray added = new JSONArray(), removed = new JSONArray(), replaced = new JSONArray(), conflicting = new JSONArray();
        for (int i = 0; before != null && i < before.length(); i++) {
            JSONObject unit = before.optJSONObject(i);
            String address = unit != null ? unit.optString("address", null) : null;
            if (address == null || findUnit(now, "address", address) != null) {
                continue;
            }
            JSONObject device = new JSONObject().put("name", unit.optString("name"));
            boolean elsewhere = false;
            for (Network other : state.networks.values()) {
                elsewhere |= other != network && findUnit(other.doc.optJSONArray("units"), "address", address) != null;
            }
            if (elsewhere) {
                conflicting.put(device);
            } else if (findUnit(now, "deviceID", unit.optString("deviceID")) != null) {
                replaced.put(device);
            } else {
                added.put(device);
            }
        }
        for (int i = 0; now != null && i < now.length(); i++) {
            JSONObject unit = now.optJSONObject(i);
            if (unit != null && findUnit(before, "deviceID", unit.optString("deviceID")) == null) {
                removed.put(new JSONObject().put("name", unit.optString("name")));
            }
        }
        return new JSONObject().put("conflictingDevices", conflicting).put("replacedDevices", replaced)
                .put("addedDevices", added).put("removedDevices", removed);
    }

    static JSONObject findUnit(JSONArray units, String field, String value) {
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            if (unit != null && value.equalsIgnoreCase(unit.optString(field, ""))) {
                return unit;
            }
        }
        return null;
    }

    /**
     * GET network/<id>/acl; PUT network/<id>/acl {email, role} (an unknown address gets an
     * invitation: an account without a password, made complete by creating it); DELETE
     * network/<id>/acl/<user uuid> (an admin, or the user leaving).
     */
    Reply networkAcl(Network network, Session session, int role, Request r) throws JSONException {
        String[] p = r.path;
        if (r.is("GET", 3)) {
            return json(aclJson(network.id, network.acl));
        }
        if (r.is("PUT", 3)) {
            if (role < ADMIN) {
                return error(403, "admin role required");
            }
            return grant(network.acl, r.json(), network.doc.optString("name"));
        }
        if (r.is("DELETE", 4)) {
            boolean self = session.account != null && session.account.uuid.equals(p[3]);
            if (role < ADMIN && !self) {
                return error(403, "admin role required");
            }
            return network.acl.remove(p[3]) != null ? json(new JSONObject()) : missing();
        }
        return missing();
    }

    /** {email, role} on an access list; an unknown address gets an invitation (an account without a password). */
    Reply grant(Map<String, Integer> acl, JSONObject body, String name) {
        String email = body.optString("email", "").trim();
        if (email.isEmpty()) {
            return error(400, "email required");
        }
        Account account = accountByEmail(state, email);
        if (account == null) {
            account = new Account(UUID.randomUUID().toString());
            account.email = email;
            state.accounts.put(account.uuid, account);
            state.mails.add(new Mail(email, "Invitation", "You were given access to " + name));
        }
        int newRole = body.optInt("role", USER);
        if (newRole <= DENIED) {
            acl.remove(account.uuid);
        } else {
            acl.put(account.uuid, Math.min(newRole, ADMIN));
        }
        return json(new JSONObject());
    }

    /** The stored network key whose hash the lamp shows: the first 8 bytes of its SHA-256, as hex. */
    Reply restoreKey(Network network, String hash) throws Exception {
        JSONObject keyStore = network.doc.optJSONObject("keyStore");
        JSONArray keys = keyStore != null ? keyStore.optJSONArray("keys") : null;
        for (int i = 0; hash != null && keys != null && i < keys.length(); i++) {
            JSONObject key = keys.optJSONObject(i);
            String hex = key != null ? key.optString("key", "") : "";
            if (!hex.isEmpty()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(fromHex(hex));
                if (hash.equalsIgnoreCase(toHex(digest).substring(0, 16))) {
                    return text(hex);
                }
            }
        }
        return missing();
    }

    /** GET network/password/<id>[?email=]: a new manager password is mailed to the network's administrator address. */
    Reply resetNetworkPassword(Network network, String email) throws JSONException {
        if (network == null) {
            return missing();
        }
        String admin = network.doc.optString("email", "");
        if (email != null && !email.trim().equalsIgnoreCase(admin)) {
            Account account = accountByEmail(state, email);
            if (account == null || network.acl.getOrDefault(account.uuid, DENIED) != ADMIN) {
                return missing();
            }
            admin = account.email;
        }
        if (admin.isEmpty()) {
            return missing();
        }
        String password = newPassword();
        network.doc.put("managerPassword", password);
        state.mails.add(new Mail(admin, "New password for " + network.doc.optString("name"), password));
        return json(new JSONObject());
    }

    Reply image(Request r, String key) {
        byte[] data = state.images.get(key);
        if (data == null) {
            return missing();
        }
        Session session = session(r.token);
        for (Network network : state.networks.values()) {
            if (network.images.contains(key)) {
                int role = role(state, network, session);
                return role < 0 ? error(401, "session required") : role == DENIED ? error(403, "no access") : bytes(data);
            }
        }
        return missing();
    }

    /** As Unit.importSummary reads it. */
    static JSONObject summary(Network network) throws JSONException {
        JSONObject doc = network.doc;
        return new JSONObject().put("id", network.id).put("uuid", network.uuid).put("hueMAC", network.hueMac)
                .put("name", doc.optString("name", null)).put("type", doc.optInt("type", -1)).put("grade", doc.optInt("grade"));
    }

    /** The stored copy without the network passwords. */
    static JSONObject publicDoc(JSONObject doc) throws JSONException {
        JSONObject copy = new JSONObject(doc.toString());
        copy.remove("guestPassword");
        copy.remove("managerPassword");
        copy.remove("token");
        return copy;
    }

    static int adminKeyId(JSONObject doc) {
        JSONObject keyStore = doc.optJSONObject("keyStore");
        JSONArray keys = keyStore != null ? keyStore.optJSONArray("keys") : null;
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject key = keys.optJSONObject(i);
            if (key != null && key.optInt("type") == 0 && key.optInt("role") == ADMIN) {
                return key.optInt("id");
            }
        }
        return 0;
    }

    // Sessions -----------------------------------------------------------------------------------

    Session session(String token) {
        return token != null ? state.sessions.get(token) : null;
    }

    Session newSession(Account account, Network network, int role, int keyId) {
        Session session = new Session();
        session.token = UUID.randomUUID().toString();
        session.account = account;
        session.network = network;
        session.role = role;
        session.keyId = keyId;
        state.sessions.put(session.token, session);
        return session;
    }

    /** -1 without a session for the network; else the role: a network session's own, an account's from the network's and its site's lists. */
    static int role(State state, Network network, Session session) {
        if (session == null || session.network != null && session.network != network) {
            return -1;
        }
        if (session.network != null) {
            return session.role;
        }
        if (session.account == null) {
            return -1;
        }
        int role = network.acl.getOrDefault(session.account.uuid, DENIED);
        Site site = state.sites.get(network.doc.optString("site", ""));
        return site != null ? Math.max(role, site.acl.getOrDefault(session.account.uuid, DENIED)) : role;
    }

    // Replies ------------------------------------------------------------------------------------

    static Reply json(Object json) {
        return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static Reply text(String text) {
        return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static Reply bytes(byte[] data) {
        return new Reply(200, data, "application/octet-stream");
    }

    static Reply error(int code, String message) {
        String body = "{\"error\":" + JSONObject.quote(message) + "}";
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static Reply missing() {
        return error(404, "not found");
    }

    static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String newPassword() {
        return toHex(randomBytes(4));
    }

    static String newKey() {
        return toHex(randomBytes(8));
    }

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
