/*
 * Links a network model to a Hue bridge over HTTP. It reads the bridge's light list, keeps one
 * HueDevice per bridge light, and finds or creates a network Unit for each so that bridge state
 * reaches the model, while model changes are pushed to those devices through applyState. start
 * sets running and calls fetchState; each response updates lights, resets or raises failCount and
 * clears fetchInProgress, and stop drops the devices and unlinks their units. Nothing in this
 * class calls fetchState again after start, so further polling depends on outside callers.
 * setNetwork registers the gateway in the network's Hue slot and sets status, while authenticate
 * is a separate pairing request whose result goes to AuthResponseHandler.
 */
package app.gateway.hue;

import veldenia.ambi.gateway.hue.HueConnector;

import app.cloud.HttpRequest;
import app.cloud.JsonCallback;
import app.cloud.StringCallback;
import app.core.gateway.GatewayLink;
import app.core.gateway.update.GatewayUpdate;
import app.device.Device;
import app.gateway.Gateway;
import app.model.ControlGroup;
import app.model.Fixture;
import app.model.FadeCommand;
import app.model.Scene;
import app.model.SceneEntry;
import app.model.Unit;
import app.util.Log2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway for Philips Hue Bridge devices
 */
public class HueGateway extends Gateway {

    /**
     * Threshold shared by isAvailable, which reports false once failCount reaches 10, and
     * onFetchFailed, which stops the gateway only when the count before its increment is above 10,
     * on the twelfth failure in a row.
     */
    private static final int failLimit = 10;

    /**
     * Starts as resolving, and setNetwork or unpair set it to paired or unpaired; buildDiagnostics
     * reports its ordinal.
     */
    public GatewayStatus status;
    public final HueConnector connector;
    public final String mac;
    public final String baseUrl;
    /**
     * Consecutive failed fetches, reset to zero by any HTTP 200 response whose body is a JSON
     * object.
     */
    public int failCount;
    /**
     * Text of the most recent bridge error or transport failure, cleared on a successful object
     * response.
     */
    public String lastError;
    /**
     * Devices built from the bridge's response, keyed by the bridge light id; emptied by stop and
     * by setNetwork(null).
     */
    public final ArrayList<HueDevice> lights;
    /**
     * Guards against a second GET while one is pending; the JSON and failure callbacks clear it
     * when the response arrives.
     */
    public boolean fetchInProgress;
    /**
     * Path suffix after the user name in the GET URL: empty requests the full bridge state, and
     * "/lights" is set once the bridge reports API version 1.3 or later.
     */
    public String lightsPath;
    public boolean disposed;
    /**
     * Set by start and cleared by stop; both test it first, so repeated calls have no effect.
     */
    public boolean running;

    public HueGateway(HueConnector connector, String mac, String baseUrl) {
        // No network is bound here; it is attached later through setNetwork or found by MAC in
        // checkNetwork.
        super(null);

        this.connector = connector;
        this.mac = mac;
        this.baseUrl = baseUrl;
        this.status = GatewayStatus.GatewayResolving;
        this.lights = new ArrayList<>();
        this.lightsPath = "";
        this.running = false;
    }

    @Override
    public void detach() {
        this.stop();

        // Iterates over a copy of the list and unlinks each device from its unit before the
        // gateway is stopped and released from its network.
        for (HueDevice d : new ArrayList<>(lights)) {
            if (d.unit != null) {
                d.unit.setDevice(null);
            }
        }

        this.setNetwork(null);
    }

    @Override
    public void close() {
        // Closing unpairs, which destroys the Hue units and clears the network's stored bridge
        // credentials.
        this.unpair();
    }


    /**
     * Check network for consistency
     */
    @Override
    public void checkNetwork() {
        // Lazily get the network it is associated to.
        if (this.network == null) {
            // Several networks can share one bridge MAC, so the one chosen is the one whose Hue
            // slot already refers to this gateway.
            ArrayList<app.core.model.Unit> networks = connector.domain.findNetworksByMac(this.mac);
            for (app.core.model.Unit n : networks) {
                if (n.gatewayLink.gateways[GatewayLink.SLOT_HUE] == this) {
                    this.setNetwork(n);
                    Log2.debug(this + " reset network should not happen!");
                    break;
                }
            }
        }

        // Polling starts only for an active network; for an inactive one the gateway stays as it
        // is.
        if (network != null && network.active) {
            this.start();
        }
    }

    public void unpair() {
        // Remove all units that have been associated to this.gateway
        this.stop();

        // getUnits runs after stop, and stop does not remove units from the network, so all units
        // with a Hue id are destroyed here.
        for (Unit u : this.getUnits()) {
            u.destroy();
        }

        // Clearing the stored MAC, user name and slot makes the network forget the bridge, and
        // disposed marks this gateway as finished.
        if (network != null) {
            network.setHueMac(null);
            network.setHueUsername(null);
            network.gatewayLink.setGateway(GatewayLink.SLOT_HUE, null);
            network = null;
        }

        status = GatewayStatus.GatewayUnpaired;
        disposed = true;
    }

    @Override
    public boolean isAvailable() {
        return this.failCount < failLimit;
    }

    @Override
    public List<Unit> getUnits() {
        // Hue units are those with a positive hueId, the value fetchState gives units it creates
        // or links; without a network the list is empty.
        ArrayList<Unit> allUnits = new ArrayList<>();
        if (this.network != null) {
            for (Unit u : this.network.getUnits()) {
                if (u.hueId > 0) {
                    allUnits.add(u);
                }
            }
        }

        return allUnits;
    }

    @Override
    public void applyStates(List<GatewayUpdate> changes) {
        if (changes != null && !changes.isEmpty()) {
            for (GatewayUpdate u : changes) {
                applyState(u.unit, u.state, u.scene);
            }
        }
    }

    @Override
    public void applyState(Unit unit, ControlGroup group, Scene scene) {
        // Units without a Hue id belong to other gateways and are ignored; the state is only
        // passed on when the unit's device is a HueDevice.
        if (unit == null || unit.hueId <= 0) {
            return;
        }

        Device dev = unit.getDevice();
        if (dev instanceof HueDevice) {
            HueDevice hueDev = (HueDevice) dev;
            hueDev.setState(group);
        }
    }

    @Override
    public void applyFade(float level, Scene scene) {
        // Only FadeCommand scenes are handled, and entries for units without a Hue id are skipped.
        if (scene instanceof FadeCommand) {
            for (SceneEntry r : scene.getFixtureStates()) {
                if (r.unit.hueId <= 0) {
                    continue;
                }

                // At level 0 the group is dimmed to zero and applied with no scene, which detaches
                // the unit from the fading scene; any other level keeps the scene reference.
                if (level == 0) {
                    ControlGroup off = r.unit.fixtureType.applyDimming(r.group, 0.0f);
                    r.unit.applyState(off, null);
                } else {
                    ControlGroup g = r.unit.fixtureType.applyDimming(r.group, level);
                    r.unit.applyState(g, scene);
                }
            }
        }
    }

    @Override
    public void onUnitTick(float dt, float x, float y, Unit u) {
        // Not used for Hue
    }

    @Override
    public synchronized void stop() {
        if (!this.running) {
            return;
        }

        this.running = false;
        this.fetchInProgress = false;

        // Clear all devices
        for (Unit u : this.getUnits()) {
            // Units stay in the network but lose their device link until the next fetch rebuilds
            // lights and links them again.
            u.setDevice(null);
        }
        lights.clear();
    }

    @Override
    public synchronized void start() {
        if (this.running) {
            return;
        }

        // Clears any pending flag left from before, so the first fetch after a restart is never
        // skipped.
        this.fetchInProgress = false;
        this.running = true;
        this.fetchState();
    }

    public synchronized void onFetchFailed() {
        Log2.debug(this + "fetchFailed " + failCount);
        // Post-increment compares the old count: with the limit of 10, counts 0 to 10 only log,
        // and the twelfth consecutive failure, with an old count of 11, stops polling.
        if (failCount++ > failLimit) {
            this.stop();
        }
    }

    /**
     * Linear search by bridge light id; null means the id is not present in the latest responses.
     */
    public HueDevice findLight(int id) {
        for (HueDevice light : lights) {
            if (light.id == id) {
                return light;
            }
        }
        return null;
    }

    /**
     * Build diagnostics
     */
    public JSONObject buildDiagnostics() {
        JSONObject result = new JSONObject();

        try {
            result.put("status", status.ordinal());
            result.put("failCount", failCount);
            if (lastError != null) {
                result.put("lastError", lastError);
            }
            // True once a bridge reported API version 1.3 or later and fetches switched to the
            // lights-only path.
            result.put("supportsDirectLights", lightsPath != null && !lightsPath.isEmpty());
            if (network != null) {
                result.put("network", network.uuid);
            }
            if (mac != null) {
                result.put("mac", mac);
            }
            if (baseUrl != null) {
                result.put("baseURL", baseUrl);
            }

            JSONArray deviceArray = new JSONArray();
            // Each entry comes from HueDevice.buildDiagnostics, in the order lights were first
            // seen.
            for (HueDevice light : lights) {
                deviceArray.put(light.buildDiagnostics());
            }
            result.put("lights", deviceArray);
        } catch (JSONException e) {
            Log2.error(this + " buildDiagnostics " + e, e);
        }

        return result;
    }

    // ========== HTTP requests ==========

    /**
     * Fetch the state of all lights from the Hue Bridge
     */
    public void fetchState() {
        // Abort if not running
        if (!this.running) {
            return;
        }

        // Fetch already in progress
        if (this.fetchInProgress) {
            return;
        }

        // Without a bound network there are no credentials or units to update, so nothing is
        // requested.
        if (this.network == null) {
            return;
        }

        // Need username to get the configuration
        if (network.hueUsername != null) {
            try {
                // baseUrl is joined with no separator, so it must end with a slash; the result is
                // <base>api/<user> for a full fetch or <base>api/<user>/lights once lightsPath is
                // set.
                String uriBuilder = baseUrl + "api/" +
                        network.hueUsername + this.lightsPath;

                HttpRequest request = new HttpRequest(new URL(uriBuilder), null);
                request.async = true;
                request.method = "GET";
                request.prepare();

                request.jsonCallback = new JsonCallback() {
                    @Override
                    public void onJson(int responseCode, Object data) {
                        // A response that is not 200 leaves failCount and lastError unchanged;
                        // only fetchInProgress is cleared at the end.
                        if (responseCode == 200) {
                            if (data instanceof JSONObject) {
                                failCount = 0;
                                lastError = null;

                                JSONObject root = (JSONObject) data;
                                // A lights-only request returns the light map as the root, while a
                                // full fetch nests it under "lights".
                                JSONObject lightsNode = request.url.toString().endsWith("/lights") ? root : root.optJSONObject("lights");

                                // Check supported bridge api level to ensure, it supports direct lights fetching
                                JSONObject configNode = root.optJSONObject("config");
                                if (configNode != null) {
                                    String apiVersion = configNode.optString("apiversion", null);
                                    if (apiVersion != null) {
                                        // For example "1.16.0" splits into 1, 16, 0, which passes
                                        // because major 1 has minor 16 of at least 3; "1.2" stays
                                        // on the full fetch.
                                        int[] versions = Arrays.stream(apiVersion.split("\\.")).mapToInt(Integer::parseInt).toArray();
                                        if (versions.length >= 2 && (versions[0] == 1 && versions[1] >= 3 || versions[0] > 1)) {
                                            lightsPath = "/lights";
                                            lightsNode = root.optJSONObject("lights");
                                        }
                                    }
                                }

                                // Parse lights based on fetched ID
                                if (lightsNode != null && lightsNode.length() > 0 && HueGateway.this.network != null) {
                                    // Convert to light devices
                                    // Key:   ID of the light
                                    // Value: Light detailed information
                                    Iterator<String> lightKeys = lightsNode.keys();
                                    while (lightKeys.hasNext()) {
                                        String key = lightKeys.next();
                                        JSONObject value = lightsNode.optJSONObject(key);
                                        if (value == null)
                                            continue;

                                        // Apply the state to a new or existing light
                                        int lightId = Integer.parseInt(key);
                                        HueDevice light = findLight(lightId);
                                        if (light != null) {
                                            light.updateFromJson(value);
                                        } else {
                                            light = new HueDevice(HueGateway.this, lightId);
                                            light.updateFromJson(value);
                                            lights.add(light);
                                        }
                                    }

                                    // Ensure there is a unit for every light and link them
                                    for (HueDevice light : new ArrayList<>(lights)) {
                                        Unit unit = null;
                                        if (light.id > 0) {
                                            for (Unit u : network.getUnits()) {
                                                if (u.hueId == light.id) {
                                                    unit = u;
                                                    break;
                                                }
                                            }
                                        }

                                        if (unit == null) {
                                            unit = new Unit(network);
                                            unit.updating = true;
                                            // A unit is made while updating is true so its setup
                                            // counts as one change, and only the Hue id is marked
                                            // changed.
                                            if (light.id != unit.hueId) {
                                                unit.hueId = light.id;
                                                unit.markChanged(false, false);
                                            }
                                            // The device id is the light id plus 1000, so light 3
                                            // becomes device 1003; the admin cleanup below
                                            // reverses this to find the light.
                                            unit.setDeviceId(light.id + 1000);
                                            Fixture fixture = light.getFixture();
                                            if (fixture != null) {
                                                unit.fixtureType = fixture;
                                            }
                                            unit.type = light.getFixture().id;
                                            unit.setName(light.deviceName);
                                            unit.resetModes();
                                            unit.updating = false;
                                            network.addUnit(unit);
                                            Log2.debug("HUE.addUnit " + light + " -> " + unit);
                                        }

                                        unit.setDevice(light);
                                        unit.setOnline(light.state.reachable);
                                        // Fresh state from the bridge is pushed into the unit only
                                        // when the pairing of unit and light is new, such as a
                                        // newly created unit or the first fetch after start; later
                                        // fetches only update the device and the online flag.
                                        if (unit != light.unit) {
                                            light.unit = unit;
                                            Fixture fixture = light.fixture = unit.fixtureType;
                                            unit.setStateFromAir(light.state.toControlGroup(fixture), light.unit.sceneId,
                                                    light.state.reachable, true, 0, 0);
                                        }
                                    }

                                    // If admin, remove units whose light no longer exists
                                    if (network.isAdmin()) {
                                        for (Unit u : network.getUnits()) {
                                            if (u.deviceId >= 1000 && (findLight(u.deviceId - 1000) == null)) {
                                                u.destroy();
                                            }
                                        }
                                    }
                                }
                            } else if (data instanceof JSONArray) {
                                // The bridge returned an error list
                                if (HueGateway.this.network != null && Log2.debugEnabled) {
                                    Log2.debug(this + " network=" + HueGateway.this.network.name +
                                            " hueuser=" + (HueGateway.this.network.hueUsername != null ? "[hidden]" : "null")
                                            + " fetchState error " + data);
                                }

                                // Only the first entry of the bridge's error list is read, giving
                                // text such as "code=1, description=..." from its type and
                                // description.
                                JSONObject errorObj = null;
                                JSONObject firstEntry = ((JSONArray) data).optJSONObject(0);
                                if (firstEntry != null)
                                    errorObj = firstEntry.optJSONObject("error");

                                if (errorObj != null) {
                                    int errorType = errorObj.optInt("type");
                                    String description = errorObj.optString("description", "");
                                    lastError = String.format(Locale.US, "code=%d, description=%s", errorType, description);
                                }

                                onFetchFailed();
                            }
                        }

                        // Runs for every JSON response, whatever the status code, so a later
                        // fetchState can send again.
                        fetchInProgress = false;
                    }
                };

                request.stringCallback = new StringCallback() {
                    @Override
                    public void onFailure(int responseCode, String errorText) {
                        if (HueGateway.this.network != null && Log2.debugEnabled) {
                            Log2.debug(this + " network=" + HueGateway.this.network.name +
                                    " hueuser=" + (HueGateway.this.network.hueUsername != null ? "[hidden]" : "null")
                                    + " fetchState onFailure status=" + responseCode + " error=" + errorText);
                        }

                        // Transport or HTTP failures count toward the fail limit like bridge
                        // errors, and clear the pending flag so the next fetch can run.
                        lastError = String.format(Locale.US, "statusCode=%d, error=%s", responseCode, errorText);
                        onFetchFailed();
                        fetchInProgress = false;
                    }
                };

                // Set before send so a fetchState call during the request returns early.
                fetchInProgress = true;
                request.send();
            } catch (Exception e) {
                Log2.error(this + "fetchState " + e, e);
                // A failure to build or send the request counts as a failed fetch.
                onFetchFailed();
            }
        }
    }

    /**
     * Asks the bridge for a user name (POST api); the bridge grants it only within 30 s of its
     * link button being pressed.
     */
    public void authenticate(app.ui.pages.AuthCallback callback) {
        try {
            JSONObject body = new JSONObject();
            // The device type names this client to the bridge in the user request body.
            body.put("devicetype", "lightapp#android");
            HttpRequest request = new HttpRequest(new URL(baseUrl + "api"), body);
            request.async = true;
            request.method = "POST";
            request.prepare();
            // The handler reports the granted user name or the error to the caller; storing the
            // name on the network is left to that callback.
            request.jsonCallback = new AuthResponseHandler(callback);
            request.send();
        } catch (Exception e) {
            Log2.error(this + "authenticate " + e, e);
        }
    }

    public void setNetwork(app.core.model.Unit newNetwork) {
        // Setting the same network again skips the slot change, but status is still recomputed
        // below.
        if (this.network != newNetwork) {
            app.core.model.Unit oldNetwork = this.network;

            // Move the listener registration from the old network to the new one
            if (oldNetwork != null) {
                oldNetwork.gatewayLink.setGateway(GatewayLink.SLOT_HUE, null);
            }
            this.network = newNetwork;
            if (newNetwork != null) {
                newNetwork.gatewayLink.setGateway(GatewayLink.SLOT_HUE, this);
            }
        }

        status = (this.network != null) ? GatewayStatus.GatewayPaired : GatewayStatus.GatewayUnpaired;

        // Losing the network drops all devices, since their units belonged to the old network.
        if (this.network == null) {
            lights.clear();
        }
    }

    @Override
    public String toString() {
        return "HueGateway(" + this.hashCode() + "): ";
    }

    /**
     * Authentication callback
     */
    public static final class AuthResponseHandler implements JsonCallback {
        public final app.ui.pages.AuthCallback callback;

        public AuthResponseHandler(app.ui.pages.AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onJson(int httpStatusCode, Object data) {
            JSONObject errorJson = null;
            JSONObject successJson = null;

            if (data instanceof JSONArray) {
                JSONArray array = (JSONArray) data;
                if (array.length() > 0) {
                    JSONObject objects = array.optJSONObject(0);
                    if (objects != null) {
                        errorJson = objects.optJSONObject("error");
                    }

                    if (objects != null) {
                        successJson = objects.optJSONObject("success");
                    }

                    // A success entry wins over an error entry in the same element, reporting true
                    // with the user name.
                    if (successJson != null) {
                        String username = successJson.optString("username");
                        Log2.debug(this + "Authenticated");
                        if (this.callback != null) {
                            this.callback.onResult(true, username);
                        }
                    } else if (errorJson != null) {
                        Log2.debug(this + "authenticate error " + errorJson);
                        if (this.callback != null) {
                            // On error the callback gets false with the raw error object as JSON
                            // text instead of a user name.
                            this.callback.onResult(false, errorJson.toString());
                        }
                    }
                }
            }
        }
    }
}
