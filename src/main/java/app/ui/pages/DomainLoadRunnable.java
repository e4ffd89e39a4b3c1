/*
 * Applies a domain snapshot once a request finishes. On failure it only shows a diagnostic dialog;
 * on success it rebuilds the shared domain from the JSON payload and restarts the main UI. The run
 * resets the domain, then fills in its settings, fixtures, networks, user, Bluetooth devices and
 * Hue gateways, in that order, skipping any array entry that is not a JSON object. Every network
 * is added before the user is loaded and sites are updated, so those steps see the complete list.
 * It ends by closing the settings page it was created for and returning to the splash screen.
 */
package app.ui.pages;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.core.gateway.GatewayLink;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConnectionState;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.cloud.ResultCode;
import app.gateway.hue.GatewayStatus;
import app.gateway.hue.HueGateway;
import app.ui.gateway.request.GatewayRequest;
import app.model.DeviceAddress;
import app.ui.model.EmptyCallback;
import app.model.Fixture;
import app.model.FixtureStatus;
import app.core.model.Unit;
import app.model.Role;
import app.model.User;
import app.util.UiUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payload must be a JSONObject whenever the result is ResultOk, because run casts it without a
 * check.
 */
public final class DomainLoadRunnable implements Runnable {
    public final SettingsPage page;
    public final ResultCode result;
    public final Object payload;

    public DomainLoadRunnable(SettingsPage settingsPage, ResultCode resultCode, Object obj) {
        this.page = settingsPage;
        this.result = resultCode;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsPage settingsPage = this.page;
        ResultCode res = this.result;
        int count;
        // Any result other than ResultOk stops here with the dialog, and the domain is not
        // touched.
        if (res != ResultCode.ResultOk) {
            settingsPage.showDiagnosticDialog("Not found or access denied.");
        } else {
            JSONObject data = (JSONObject) this.payload;
            Casa casa = Casa.instance;
            Domain domain = casa.domain;
            // The reset comes first so that everything below is imported into a reset domain;
            // local fixtures are re-added before the payload's own fixtures.
            domain.resetState();
            domain.importLocalFixtures();
            domain.shuttingDown = true;
            JSONObject appJson = data.optJSONObject("app");
            domain.loadSettings(appJson);
            JSONArray fixturesJson = data.optJSONArray("fixtures");
            // The null test short-circuits, so length is read only from an existing array; an
            // empty array skips the loop.
            if (fixturesJson != null && (count = fixturesJson.length()) > 0) {
                for (int i = 0; i < count; i++) {
                    JSONObject fixtureJson = fixturesJson.optJSONObject(i);
                    if (fixtureJson != null) {
                        Casa casaRef = domain.casa;
                        // A missing "id" gives fixture id 0 through optInt.
                        int fixtureId = fixtureJson.optInt("id");
                        Fixture fixture = new Fixture(casaRef, fixtureId);
                        fixture.importFromJson(fixtureJson);
                        fixture.status = FixtureStatus.FixtureStatusLoaded;
                        domain.fixtures.add(fixture);
                        // Icon loading is requested for each fixture with a no-op callback;
                        // nothing here depends on its outcome.
                        domain.cloudConnector.loadFixtureIcon(fixture, EmptyCallback.INSTANCE);
                    }
                }
            }

            JSONArray networksJson = data.optJSONArray("networks");
            if (networksJson != null && (count = networksJson.length()) > 0) {
                for (int i = 0; i < count; i++) {
                    JSONObject networkJson = networksJson.optJSONObject(i);
                    if (networkJson != null) {
                        Unit network = domain.createNetwork();
                        network.applyJson(networkJson);
                        network.role = Role.RoleAdmin;

                        JSONObject runtimeJson = networkJson.optJSONObject("runtime");
                        // A "runtime" object takes precedence over "gateway"; a network with
                        // neither gets no gateway request.
                        JSONObject gatewayJson = runtimeJson != null ? runtimeJson : networkJson.optJSONObject("gateway");

                        GatewayLink link = network.gatewayLink;
                        // The request is queued only when the chosen object holds a "bluetooth" or
                        // a "hue" object; other gateway contents are ignored here.
                        if (gatewayJson != null &&
                                (gatewayJson.optJSONObject("bluetooth") != null ||
                                        gatewayJson.optJSONObject("hue") != null)) {
                            link.enqueue(2, new GatewayRequest(link.network));
                        }

                        // The network joins the domain only after its gateway request is queued.
                        domain.networks.add(network);
                    }
                }
            }

            // The user is read from the same "app" object that supplied the settings.
            JSONObject userJson = appJson;
            domain.loadUser(userJson);
            // Sites are updated only after every network from the payload is in the list.
            for (Unit net : domain.networks) {
                net.updateSite();
            }
            User updatedUser = domain.user;
            if (updatedUser != null) {
                updatedUser.resetAll();
            }

            BluetoothConnector btConnector = casa.bluetoothConnector;
            // Devices are imported only when a Bluetooth connector exists; scanning is stopped
            // first, and parsed devices are appended to the connector's list.
            if (btConnector != null) {
                btConnector.stopScan();

                JSONArray devicesJson = data.optJSONArray("devices");
                if (devicesJson != null && (count = devicesJson.length()) > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject devJson = devicesJson.optJSONObject(i);
                        if (devJson != null) {
                            List<BtDevice> btDevices = btConnector.devices;
                            int defaultFlagRef = BtDevice.defaultFlag;

                            String addressStr = devJson.optString("address", null);
                            DeviceAddress address = DeviceAddress.parse(addressStr);
                            BtDevice device = new ExtendedBtDevice(address, btConnector);
                            device.dev = null;
                            device.devName = devJson.optString("name", null);

                            // "type" is not stored on the device; it serves as the key for the
                            // fixture lookup below.
                            int typeVal = devJson.optInt("type");
                            device.firmware = UiUtils.toFirmwareInt(devJson.opt("firmware"));
                            device.vendorFirmware = UiUtils.toFirmwareInt(devJson.opt("vendorFirmware"));
                            device.unitId = devJson.optInt("unitID");
                            device.vendorId = (byte)devJson.optInt("vendorID");
                            device.flags = devJson.optInt("flags");
                            device.protocolVersion = devJson.optInt("protocolVersion");

                            // The state is an index into the ConnectionState values: 1 picks the
                            // second value, while -1 or any index past the end falls back to
                            // ConnectionClosed.
                            int stateIdx = devJson.optInt("state");
                            ConnectionState[] allStates = ConnectionState.cachedValues;
                            device.connState = (stateIdx >= 0 && stateIdx < allStates.length)
                                    ? allStates[stateIdx]
                                    : ConnectionState.ConnectionClosed;

                            device.rssi = devJson.optInt("rssi");
                            device.updateState = devJson.optInt("updateState");

                            device.fixture = btConnector.domain.getFixture(typeVal);

                            // When present, the network UUID string is parsed with radix 16 into
                            // nwid; the same string is the key used to find or create the device's
                            // network.
                            String networkUuid = devJson.optString("networkUUID", null);
                            if (networkUuid != null) {
                                device.nwid = UiUtils.parseInt(networkUuid, 16);
                            }

                            device.network = btConnector.domain.findOrCreateNetwork(networkUuid, false);

                            // The unit is looked up only when a network was returned, and stays
                            // unset otherwise.
                            if (device.network != null) {
                                device.unit = device.network.findUnitById(device.unitId);
                            }
                            btDevices.add(device);
                        }
                    }
                }
            }

            // Hue gateways are replaced only for the standard gateway connector: discovery and
            // polling stop first, then the list is cleared while holding the list itself as a
            // lock, the same lock used for each add below.
            if (casa.hueConnector.isStandardGateway()) {
                HueConnector hue = casa.hueConnector;
                hue.stopDiscovery();
                hue.cancelPolling();
                synchronized (hue.gateways) {
                    hue.gateways.clear();
                }
                JSONArray g2Json = data.optJSONArray("hueGateways");
                if (g2Json != null && (count = g2Json.length()) > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject gJson = g2Json.optJSONObject(i);
                        if (gJson != null) {
                            String macAddr = gJson.optString("mac", null);
                            String baseUrl = gJson.optString("baseURL", null);
                            HueGateway hueGateway = null;
                            // An entry needs both "mac" and "baseURL"; if either is missing, the
                            // entry is dropped.
                            if (macAddr != null && baseUrl != null) {
                                hueGateway = new HueGateway(hue, macAddr, baseUrl);
                                int statusIdx = gJson.optInt("status");
                                GatewayStatus[] allStatuses = GatewayStatus.cachedValues;
                                // A status index out of range falls back to GatewayResolving, just
                                // as device states fall back to ConnectionClosed.
                                hueGateway.status = (statusIdx >= 0 && statusIdx < allStatuses.length)
                                        ? allStatuses[statusIdx]
                                        : GatewayStatus.GatewayResolving;
                                hueGateway.failCount = gJson.optInt("failCount");
                                hueGateway.lastError = gJson.optString("lastError", null);
                                // The "supportsDirectLights" flag chooses between the "/lights"
                                // path and an empty path.
                                hueGateway.lightsPath = gJson.optBoolean("supportsDirectLights") ? "/lights" : "";
                                String netId = gJson.optString("network", null);
                                if (netId != null) {
                                    hueGateway.network = hue.domain.findOrCreateNetwork(netId, false);
                                }
                            }

                            if (hueGateway != null) {
                                synchronized (hue.gateways) {
                                    hue.gateways.add(hueGateway);
                                }
                            }
                        }
                    }
                }
            }

            // Closing steps run in order: the main UI's start hook sees the new domain, then the
            // settings page is closed from its parent and the splash screen is shown.
            casa.mainUi.onStart();
            UiUtils.closePage(Casa.instance, settingsPage.parentPage, settingsPage);
            Casa.instance.mainUi.returnToSplashScreen(null);
        }
    }
}
