// Stand-in for a Philips Hue bridge and its discovery service: a plain HTTP server on 127.0.0.1.
package veldenia.ambi.hosts;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * GET /discovery lists the bridge (its address as host:port). The bridge API, v1: POST /api
 * gives a user name within 30 s of the link button; GET /api/USER (full configuration),
 * /api/USER/lights, /api/USER/lights/ID; PUT /api/USER/lights/ID/state sets on, bri, ct, xy,
 * hue, sat. Errors come as the bridge sends them: a list of {"error": {type, address,
 * description}}.
 */
public class HueBridgeStandIn {
    public final String mac = "00:17:88:5e:ab:cd";
    public final String bridgeId = "0017885efffeabcd";
    public final Set<String> users = new HashSet<>();
    public final Map<Integer, JSONObject> lights = new TreeMap<>();
    public long linkButtonPressed;
    public HttpServer server;

    /**
     * Starts the server on a free port; returns the discovery URL.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hue-bridge");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return discoveryUrl();
    }

    public void stop() {
        server.stop(0);
    }

    public String discoveryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/discovery";
    }

    /**
     * Points the app's Hue discovery at this bridge (preference hueDiscoveryUrl).
     */
    public void configure(Context context) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("hueDiscoveryUrl", discoveryUrl()).commit();
    }

    public synchronized void pressLinkButton() {
        linkButtonPressed = System.currentTimeMillis();
    }

    /**
     * A light, off and reachable; returns its id.
     */
    public synchronized int addLight(String name, String type, String modelId) throws Exception {
        int id = lights.size() + 1;
        JSONObject state = new JSONObject().put("on", false).put("bri", 254).put("ct", 366).put("hue", 8402).put("sat", 140)
                .put("xy", new JSONArray().put(0.4573).put(0.41)).put("colormode", "ct").put("alert", "none")
                .put("effect", "none").put("reachable", true);
        lights.put(id, new JSONObject().put("state", state).put("type", type).put("name", name).put("modelid", modelId)
                .put("manufacturername", "Signify Netherlands B.V.").put("uniqueid", String.format("00:17:88:01:00:00:00:%02x-0b", id))
                .put("swversion", "1.50.2_r30933"));
        return id;
    }

    /**
     * The light's state object as the bridge holds it now.
     */
    public synchronized JSONObject state(int id) throws Exception {
        return new JSONObject(lights.get(id).getJSONObject("state").toString());
    }

    /**
     * A change made elsewhere (a wall switch, another app), as PUT .../state would make it.
     */
    public synchronized void setState(int id, JSONObject changes) throws Exception {
        apply(id, changes, new JSONArray());
    }

    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        int status = 200;
        try {
            synchronized (this) {
                answer = answer(method, path, body);
            }
        } catch (Exception e) {
            // Any failure inside answer, such as on given as a string, comes back as error 2; the
            // real bridge keeps that type for unparsable bodies and reports a bad value as error
            // 7.
            answer = error(2, path, "body contains invalid json");
        }
        if (answer == null) {
            status = path.startsWith("/api") ? 200 : 404;
            answer = error(4, path, "method, " + method + ", not available for resource, " + path);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    public Object answer(String method, String path, String body) throws Exception {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (path.equals("/discovery") && method.equals("GET")) {
            // The public discovery service gives internalipaddress as a bare IP address; here it
            // carries the port as well.
            return new JSONArray().put(new JSONObject().put("id", bridgeId)
                    .put("internalipaddress", "127.0.0.1:" + server.getAddress().getPort()).put("macaddress", mac));
        }
        if (p.length < 2 || !p[1].equals("api")) {
            return null;
        }
        if (p.length == 2 && method.equals("POST")) {
            if (!new JSONObject(body).has("devicetype")) {
                return error(5, "/", "invalid/missing parameters in body");
            }
            if (System.currentTimeMillis() - linkButtonPressed > 30000L) {
                return error(101, "", "link button not pressed");
            }
            byte[] b = new byte[20];
            new SecureRandom().nextBytes(b);
            String user = LampStandIn.hex(b);
            users.add(user);
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user)));
        }
        String rest = path.substring(Math.min(path.length(), 5 + (p.length > 2 ? p[2].length() : 0)));
        if (p.length < 3 || !users.contains(p[2])) {
            return error(1, rest.isEmpty() ? "/" : rest, "unauthorized user");
        }
        if (p.length == 3 && method.equals("GET")) {
            JSONObject config = new JSONObject().put("name", "Hue Bridge").put("mac", mac).put("bridgeid", bridgeId.toUpperCase())
                    .put("apiversion", "1.16.0").put("swversion", "1916155010")
                    .put("linkbutton", System.currentTimeMillis() - linkButtonPressed <= 30000L);
            return new JSONObject().put("lights", lightsJson()).put("groups", new JSONObject()).put("config", config)
                    .put("schedules", new JSONObject()).put("scenes", new JSONObject()).put("rules", new JSONObject())
                    .put("sensors", new JSONObject()).put("resourcelinks", new JSONObject());
        }
        if (p.length == 4 && p[3].equals("lights") && method.equals("GET")) {
            return lightsJson();
        }
        if (p.length >= 5 && p[3].equals("lights")) {
            JSONObject light = lights.get(parseId(p[4]));
            if (light == null) {
                return error(3, rest, "resource, " + rest + ", not available");
            }
            if (p.length == 5 && method.equals("GET")) {
                return light;
            }
            if (p.length == 6 && p[5].equals("state") && method.equals("PUT")) {
                JSONArray result = new JSONArray();
                apply(parseId(p[4]), new JSONObject(body), result);
                return result;
            }
        }
        return null;
    }

    /**
     * Writes the attributes into the light's state; xy, ct and hue/sat switch its colour mode.
     */
    public void apply(int id, JSONObject changes, JSONArray result) throws Exception {
        JSONObject state = lights.get(id).getJSONObject("state");
        for (Iterator<String> i = changes.keys(); i.hasNext(); ) {
            String key = i.next();
            String address = "/lights/" + id + "/state/" + key;
            Object value = changes.get(key);
            switch (key) {
                case "on":
                    state.put("on", changes.getBoolean(key));
                    break;
                case "bri":
                    // The real bridge rejects an out-of-range bri or ct with error 7 instead of
                    // clamping it, and refuses state changes other than on while the light is off
                    // with error 201; this stub clamps and applies them whatever on is.
                    state.put("bri", Math.max(1, Math.min(254, changes.getInt(key))));
                    break;
                case "ct":
                    state.put("ct", Math.max(153, Math.min(500, changes.getInt(key)))).put("colormode", "ct");
                    break;
                case "xy":
                    state.put("xy", changes.getJSONArray(key)).put("colormode", "xy");
                    break;
                case "hue":
                case "sat":
                    // hue and sat are stored unchecked, while the real bridge rejects values
                    // outside 0 to 65535 and 0 to 254.
                    state.put(key, changes.getInt(key)).put("colormode", "hs");
                    break;
                default:
                    // Parameters the real bridge accepts, such as transitiontime, alert, effect or
                    // the _inc forms, are answered here with error 6.
                    result.put(error(6, address, "parameter, " + key + ", not available").get(0));
                    continue;
            }
            result.put(new JSONObject().put("success", new JSONObject().put(address, value)));
        }
    }

    public JSONObject lightsJson() throws Exception {
        JSONObject all = new JSONObject();
        for (Map.Entry<Integer, JSONObject> e : lights.entrySet()) {
            all.put(String.valueOf(e.getKey()), e.getValue());
        }
        return all;
    }

    static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static JSONArray error(int type, String address, String description) {
        try {
            return new JSONArray().put(new JSONObject().put("error",
                    new JSONObject().put("type", type).put("address", address).put("description", description)));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
