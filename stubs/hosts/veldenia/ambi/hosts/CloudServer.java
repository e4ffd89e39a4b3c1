// Stands in for the cloud REST server (and, on the same port, the bridge websocket host) that CloudConnector and CloudStream talk to.
package veldenia.ambi.hosts;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A small working cloud server on 127.0.0.1 (random free port), keeping in memory what the app
 * sends: accounts, networks (their stored copy, revisions, history, images, access lists), sites,
 * fixtures, firmware, init data, feedback. CloudApi answers the REST calls under /api/,
 * BridgeServer the websocket under /bridge/; one port takes both and hands each connection on by
 * its request line, as the real hosts sit behind one address for a custom server.
 * <p>
 * Pointing the app at it: CloudConnector reads the server choice from the app's preferences file
 * {@code "veldenia.ambi_preferences"} (Context.MODE_PRIVATE) in its constructor (activity injection):
 * int {@code "server"} = 2 (the custom host slot) and String {@code "customHost"} = the base URL
 * that {@link #start()} returns, e.g. "http://127.0.0.1:41234" (no trailing slash). Set both before
 * the activity starts ({@link #pointApp(Context)} does it); the app then calls
 * {@code <customHost>/api/<path>} (buildApiUrl) and CloudStream opens {@code ws://<host:port>/bridge/}.
 * No address from the code is used then.
 * <p>
 * Test API: {@code start()} / {@code stop()} / {@code url()}; what it holds (snapshots):
 * {@code accounts()}, {@code account(email)}, {@code networks()}, {@code network(id)} (its stored
 * {@code doc}, {@code revision}, {@code history}, {@code acl}), {@code sites()}, {@code images()},
 * {@code feedback()}, {@code mails()} (the mails it would have sent: password resets,
 * invitations), {@code bridge()} (telegrams received on the websocket); what a test gives it:
 * {@code putFixture}, {@code putFixtureFile}, {@code putFirmware}, {@code putPublicKey},
 * {@code putAdmin}, and under {@code synchronized (state())}: {@code state().init} ("update",
 * "motd"), {@code state().androidVersion}.
 */
public final class CloudServer {
    public static final int DENIED = 0, USER = 1, MANAGER = 2, ADMIN = 3;

    public static final class Account {
        public final String uuid;
        public String email, password, firstName, lastName, company, mobile;

        public Account(String uuid) {
            this.uuid = uuid;
        }
    }

    public static final class Network {
        public final String id;
        public String uuid, hueMac;
        /** The stored copy, as the app exports it (exportPublic + token, deviceName, clientInfo). */
        public JSONObject doc;
        public int revision;
        /** Account uuid to role. */
        public final Map<String, Integer> acl = new LinkedHashMap<>();
        public final List<History> history = new ArrayList<>();
        public final List<String> images = new ArrayList<>();
        public int nextHistoryId = 1;

        public Network(String id) {
            this.id = id;
        }
    }

    public static final class History {
        public int id;
        public String type, description;
        public long created;
        public JSONObject doc;
    }

    public static final class Site {
        public final String id;
        public String name, address;
        public int icon;
        public final Map<String, Integer> acl = new LinkedHashMap<>();

        public Site(String id) {
            this.id = id;
        }
    }

    public static final class Session {
        public String token;
        public Account account;
        public Network network;
        public String admin;
        public int role, keyId;
    }

    public static final class Mail {
        public final String to, subject, text;

        public Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    /** Everything the server holds. */
    public static final class State {
        public final Map<String, Account> accounts = new LinkedHashMap<>();
        public final Map<String, Network> networks = new LinkedHashMap<>();
        public final Map<String, Site> sites = new LinkedHashMap<>();
        public final Map<String, Session> sessions = new HashMap<>();
        public final Map<String, byte[]> images = new LinkedHashMap<>();
        public final Map<Integer, JSONObject> fixtures = new HashMap<>();
        /** Fixture files by "<id>/icon", "<id>/firmware", "<id>/vendor_firmware_image", "<id>/addon_firmware_image", "<id>/changeconfig/<target id>". */
        public final Map<String, byte[]> fixtureFiles = new HashMap<>();
        /** Firmware image by "<channel>/<grade ordinal>"; the default channel is "". */
        public final Map<String, byte[]> firmware = new HashMap<>();
        /** Announced firmware version by "<channel>/<grade ordinal>". */
        public final Map<String, Integer> firmwareVersions = new HashMap<>();
        /** Public keys (NetworkKey: id, hex key) sent in init. */
        public final List<JSONObject> publicKeys = new ArrayList<>();
        /** Extra init data: "update" {version, forced}, "motd" {subject, message, published}. */
        public final JSONObject init = new JSONObject();
        public final Map<String, String> admins = new HashMap<>();
        public final List<JSONObject> feedback = new ArrayList<>();
        public final List<Mail> mails = new ArrayList<>();
        /** Latest Android app version (version/android), compared by the settings page. */
        public String androidVersion = "20211213";
        public int nextId = 1000;

        public String newId() {
            return String.valueOf(++nextId);
        }
    }

    static CloudServer running;

    public final State state = new State();
    final HttpServer http;
    final BridgeServer bridge;
    final ServerSocket front;
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    public final String url;

    CloudServer() throws IOException, InterruptedException {
        InetAddress local = InetAddress.getLoopbackAddress();
        bridge = new BridgeServer(new InetSocketAddress(local, 0), state);
        bridge.startAndWait();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", new CloudApi(state, bridge));
        http.start();
        front = new ServerSocket(0, 50, local);
        url = "http://127.0.0.1:" + front.getLocalPort();
        Thread acceptor = new Thread(this::accept, "cloud-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server once and returns its base URL (the app's "customHost"). */
    public static synchronized String start() {
        if (running == null) {
            try {
                running = new CloudServer();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("cloud server: " + e, e);
            }
        }
        return running.url;
    }

    /** Starts the server and writes the two preferences that point the app at it. */
    public static String pointApp(Context context) {
        String base = start();
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("server", 2).putString("customHost", base).commit();
        return base;
    }

    public static synchronized void stop() {
        CloudServer server = running;
        running = null;
        if (server == null) {
            return;
        }
        try {
            server.front.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : server.sockets) {
            close(socket);
        }
        server.http.stop(0);
        try {
            server.bridge.stop(1000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized String url() {
        return running != null ? running.url : null;
    }

    public static State state() {
        CloudServer server = running;
        if (server == null) {
            throw new IllegalStateException("cloud server not started");
        }
        return server.state;
    }

    public static Map<String, Account> accounts() {
        State s = state();
        synchronized (s) {
            return new LinkedHashMap<>(s.accounts);
        }
    }

    public static Map<String, Network> networks() {
        State s = state();
        synchronized (s) {
            return new LinkedHashMap<>(s.networks);
        }
    }

    public static Map<String, Site> sites() {
        State s = state();
        synchronized (s) {
            return new LinkedHashMap<>(s.sites);
        }
    }

    public static Map<String, byte[]> images() {
        State s = state();
        synchronized (s) {
            return new LinkedHashMap<>(s.images);
        }
    }

    public static List<JSONObject> feedback() {
        State s = state();
        synchronized (s) {
            return new ArrayList<>(s.feedback);
        }
    }

    public static List<Mail> mails() {
        State s = state();
        synchronized (s) {
            return new ArrayList<>(s.mails);
        }
    }

    /** Telegrams the bridge received, in order. */
    public static List<JSONObject> bridge() {
        CloudServer server = running;
        if (server == null) {
            throw new IllegalStateException("cloud server not started");
        }
        synchronized (server.bridge.received) {
            return Collections.unmodifiableList(new ArrayList<>(server.bridge.received));
        }
    }

    public static Account account(String email) {
        State s = state();
        synchronized (s) {
            return CloudApi.accountByEmail(s, email);
        }
    }

    public static Network network(String id) {
        State s = state();
        synchronized (s) {
            return s.networks.get(id);
        }
    }

    /** A fixture definition as Fixture.importFromJson reads it, with its icon (PNG bytes, may be null). */
    public static void putFixture(int id, JSONObject json, byte[] icon) {
        State s = state();
        synchronized (s) {
            s.fixtures.put(id, json);
            if (icon != null) {
                s.fixtureFiles.put(id + "/icon", icon);
            }
        }
    }

    /** kind: "firmware", "vendor_firmware_image", "addon_firmware_image" or "changeconfig/<target id>". */
    public static void putFixtureFile(int id, String kind, byte[] data) {
        State s = state();
        synchronized (s) {
            s.fixtureFiles.put(id + "/" + kind, data);
        }
    }

    /** The firmware image of a grade on a channel (null or "" = the default channel), announced in init with its version. */
    public static void putFirmware(String channel, int grade, int version, byte[] image) {
        State s = state();
        String key = (channel != null ? channel : "") + "/" + grade;
        synchronized (s) {
            s.firmware.put(key, image);
            s.firmwareVersions.put(key, version);
        }
    }

    public static void putPublicKey(int id, String hexKey) {
        State s = state();
        synchronized (s) {
            JSONObject key = new JSONObject();
            try {
                key.put("id", id);
                key.put("key", hexKey);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            s.publicKeys.add(key);
        }
    }

    public static void putAdmin(String username, String password) {
        State s = state();
        synchronized (s) {
            s.admins.put(username, password);
        }
    }

    // The one public port: the request line decides whether the connection goes to the REST
    // server or to the websocket server.

    void accept() {
        while (!front.isClosed()) {
            try {
                Socket socket = front.accept();
                Thread thread = new Thread(() -> route(socket), "cloud-route");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void route(Socket client) {
        sockets.add(client);
        Socket back = null;
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (b == '\n') {
                    break;
                }
            }
            String[] line = head.toString(StandardCharsets.ISO_8859_1).split(" ");
            boolean toBridge = line.length > 1 && line[1].startsWith("/bridge");
            back = new Socket(InetAddress.getLoopbackAddress(), toBridge ? bridge.getPort() : http.getAddress().getPort());
            sockets.add(back);
            OutputStream out = back.getOutputStream();
            out.write(head.toByteArray());
            out.flush();
            Socket server = back;
            Thread reply = new Thread(() -> pump(server, client), "cloud-pump");
            reply.setDaemon(true);
            reply.start();
            pump(client, back);
        } catch (IOException e) {
            close(client);
            close(back);
        }
    }

    void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
        sockets.remove(from);
        sockets.remove(to);
    }

    static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
