/*
 * Holds the app's model state and its persistence: load reads app.plist, the stored fixture files
 * and every listed network, then starts a timer whose DomainUpdateTask runs every 250 ms after a
 * one-second delay. The lists networks, fixtures, keys, ignoredUnits and recentIntervals are
 * reached from several threads, so each is guarded by synchronizing on itself, and readers iterate
 * the copies returned by getNetworks and getFixtures. Most mutators end in save, which rebuilds
 * app.plist from exportSettings plus the place ids. Fixture, init and firmware requests go through
 * cloudConnector, which is assigned after construction.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import app.core.model.Unit;
import app.device.Device;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.bluetooth.device.CompletionCallback;
import app.model.AccessControl;
import app.model.CloudInitCallback;
import app.model.ColorDot;
import app.model.DomainEvent;
import app.model.DomainUpdateTask;
import app.model.Fixture;
import app.model.FirmwareGrade;
import app.model.FirmwareCallback;
import app.model.FirmwareDownloadCallback;
import app.model.FirmwareInfo;
import app.model.FirmwarePackage;
import app.model.FixtureStatus;
import app.model.NetworkEvent;
import app.model.NetworkKey;
import app.model.NetworkStatus;
import app.model.NetworkType;
import app.model.ObservableModel;
import app.model.Role;
import app.model.Site;
import app.model.User;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the app knows: the networks, the signed-in user with his sites, the fixture
 * definitions, the firmware, the keys and the settings. The settings and the user are kept in
 * app.plist in the data directory, each network in its own place directory.
 */
public class Domain extends ObservableModel {
    /**
     * The owning activity: its files directory is the data directory, and it supplies resources,
     * the navigator's variants, streams and the main UI.
     */
    public final Casa casa;
    /**
     * Assigned after construction; loadFixture sends no request while it is null.
     */
    public CloudConnector cloudConnector;

    /**
     * Guarded by its own monitor; iterate getNetworks' copy so that a concurrent add cannot
     * disturb the loop.
     */
    public final List<Unit> networks = new ArrayList<>();
    public final List<Fixture> fixtures = new ArrayList<>();
    public final List<NetworkKey> keys = new ArrayList<>();
    /**
     * Hex addresses from deviceKey of devices the user unpaired.
     */
    public final List<String> ignoredUnits = new ArrayList<>();
    public final List<Integer> recentIntervals = new ArrayList<>();
    public final Collection<ColorDot> palette = new ArrayList<>();

    public User user;
    /**
     * closeNetwork never deactivates this one.
     */
    public Unit currentNetwork;
    public Site currentPlace;
    public Unit pendingNetwork;
    /**
     * Counter consumed by createStorageId; loadSettings clamps it to at least 1, so place 0 stays
     * free for the demo network and the log-in row.
     */
    public int nextPlaceId = 1;

    /**
     * Source of firmwareVersion, which load and save derive from its "firmware" value.
     */
    public JSONObject initData;
    public long lastInitTime;
    public JSONObject foreignGateway;
    /**
     * Random UUID created on the first load and kept in app.plist from then on.
     */
    public String token;
    public String notificationToken;
    public String adminUsername;
    public String adminSession;
    public String updateChannel;
    public String preferredUiLanguage;
    public String lastUpdateVersion;
    public long shownMOTD;
    public int firmwareVersion;
    /**
     * -1 until a vendor is chosen; the same value serves as the theme.
     */
    public int vendorId = -1;
    public int extra;
    public String extraString;

    public boolean siteEnabled;
    public boolean helpLinkEnabled;
    public boolean beaconEnabled;
    public boolean utilityEnabled;
    public boolean hideDesignOfficeTheme;
    public boolean extGatewayEnabled;
    public boolean barcodeEnabled;
    /**
     * These flags start true; only googlePlayServicesEnabled is stored, so iconsEnabled,
     * simulationMode and signedIn are rebuilt on each start.
     */
    public boolean googlePlayServicesEnabled = true;
    public boolean developerMode;
    public boolean deviceNotificationDisabled;
    public boolean bluetoothDisabled;
    public boolean hueDisabled;
    public boolean helpDisabled;
    public boolean dimmerEnabled;
    public boolean preferPreviousNetwork;
    public boolean unitGridHintShown;
    public boolean photoViewAddHintShown;
    public boolean iconsEnabled = true;
    public boolean simulationMode;
    public boolean signedIn;

    /**
     * Set for the duration of load.
     */
    public boolean loading;
    public boolean active;
    /**
     * While set, save and writeFileIfEnabled write nothing and loadFixture sends no request.
     */
    public boolean shuttingDown;

    /**
     * Created once by startTimer.
     */
    public Timer timer;
    public TimerTask timerTask;

    public Domain(Casa casa) {
        super(new EventDispatcher());
        this.casa = casa;
        // Stored networks read their unit details through casa.domain while they load.
        casa.domain = this;
        // load runs before cloudConnector exists, so nothing fetched from the cloud happens during
        // construction.
        load();
        // The network list's "log in" row: a network not in the list, without a cloud id, that
        // asks for an account's e-mail and password.
        pendingNetwork = new Unit(this, 0);
    }

    /**
     * Reads the stored settings, user, fixtures and networks, then starts the update timer that
     * saves and syncs the networks.
     */
    public void load() {
        loading = true;
        // A missing or unreadable file becomes an empty object, so every setting takes its
        // default.
        JSONObject json = UiUtils.readJson(new File(getDataDir(), "app.plist"));
        if (json == null) {
            json = new JSONObject();
        }
        loadSettings(json);
        // Saved at once so the generated token survives a restart.
        if (token == null) {
            token = UUID.randomUUID().toString();
            save();
        }
        importLocalFixtures();
        JSONArray places = json.optJSONArray("places");
        if (places != null) {
            int count = places.length();
            for (int i = 0; i < count; i++) {
                int placeId = places.optInt(i);
                // Non-positive entries are skipped; place 0 belongs to the demo network and the
                // log-in row.
                if (placeId > 0) {
                    Unit network = new Unit(this, placeId);
                    network.loadConfig();
                    synchronized (networks) {
                        networks.add(network);
                    }
                }
            }
        }
        // updateSite runs only once both the networks and the user with his sites are present, as
        // setUser and onSitesChanged also do.
        loadUser(json);
        for (Unit network : getNetworks()) {
            network.updateSite();
        }
        loading = false;
        active = true;
        startTimer();
    }

    public final void startTimer() {
        // The null check makes repeated calls harmless: only one timer and task ever run.
        if (timer == null) {
            timer = new Timer("domain");
            timerTask = new DomainUpdateTask(this);
            timer.schedule(timerTask, 1000L, 250L);
        }
    }

    /**
     * Reads the settings part of a stored or received "app" object. Missing values take their
     * defaults.
     */
    public void loadSettings(JSONObject json) {
        // A null object leaves every setting as it was.
        if (json == null) {
            return;
        }
        vendorId = json.optInt("vendorID", -1);
        siteEnabled = json.optBoolean("siteEnabled");
        helpLinkEnabled = json.optBoolean("helpLinkEnabled");
        beaconEnabled = json.optBoolean("beaconEnabled");
        utilityEnabled = json.optBoolean("utilityEnabled");
        hideDesignOfficeTheme = json.optBoolean("hideDesignOfficeTheme");
        extGatewayEnabled = json.optBoolean("extGatewayEnabled");
        barcodeEnabled = json.optBoolean("barcodeEnabled");
        googlePlayServicesEnabled = json.optBoolean("googlePlayServicesEnabled", true);
        developerMode = json.optBoolean("developerMode");
        deviceNotificationDisabled = json.optBoolean("deviceNotificationDisabled");
        bluetoothDisabled = json.optBoolean("bluetoothDisabled");
        hueDisabled = json.optBoolean("hueDisabled");
        helpDisabled = json.optBoolean("helpDisabled");
        dimmerEnabled = json.optBoolean("dimmerEnabled");
        preferPreviousNetwork = json.optBoolean("preferPreviousNetwork");
        unitGridHintShown = json.optBoolean("unitGridHintShown");
        photoViewAddHintShown = json.optBoolean("photoViewAddHintShown");
        extra = json.optInt("extra");
        updateChannel = json.optString("updateChannel", null);
        preferredUiLanguage = json.optString("preferredUILanguage", null);
        lastUpdateVersion = json.optString("lastUpdateVersion", null);
        shownMOTD = json.optLong("shownMOTD");
        lastInitTime = json.optLong("lastInitTime");
        initData = json.optJSONObject("initData");
        firmwareVersion = initData != null ? initData.optInt("firmware") : 0;
        foreignGateway = json.optJSONObject("foreignGateway");
        // Only an object that carries "token" replaces it, so received settings without one keep
        // the generated token.
        if (json.has("token")) {
            token = json.optString("token", null);
        }
        // Unlike the token, these become null when the key is missing.
        notificationToken = json.optString("notificationToken", null);
        adminUsername = json.optString("adminUsername", null);
        adminSession = json.optString("adminSession", null);
        // A stored 0 or negative value becomes 1.
        nextPlaceId = Math.max(1, json.optInt("nextPlaceID", 1));
        synchronized (recentIntervals) {
            // Cleared first, so the loaded list replaces the old one instead of extending it.
            recentIntervals.clear();
            JSONArray intervals = json.optJSONArray("recentIntervals");
            if (intervals != null) {
                for (int i = 0; i < intervals.length(); i++) {
                    recentIntervals.add(intervals.optInt(i));
                }
            }
        }
        synchronized (ignoredUnits) {
            ignoredUnits.clear();
            JSONArray ignored = json.optJSONArray("ignoredUnits");
            if (ignored != null) {
                for (int i = 0; i < ignored.length(); i++) {
                    ignoredUnits.add(ignored.optString(i));
                }
            }
        }
        // Keys are not cleared first: each loaded key replaces one with the same id, and keys
        // missing from the object stay. Passing false avoids a save per key.
        JSONArray publicKeys = json.optJSONArray("publicKeys");
        if (publicKeys != null) {
            for (int i = 0; i < publicKeys.length(); i++) {
                addPublicKey(NetworkKey.fromJson(publicKeys.optJSONObject(i)), false);
            }
        }
    }

    /**
     * The user is read from "user" of the same object as the settings. A missing user signs out.
     */
    public void loadUser(JSONObject json) {
        JSONObject userJson = json != null ? json.optJSONObject("user") : null;
        user = userJson != null ? User.fromJson(userJson, this) : null;
        // A user without a session counts as signed out.
        signedIn = user != null && user.session != null;
    }

    public JSONObject exportSettings() {
        JSONObject json = new JSONObject();
        try {
            json.put("vendorID", vendorId);
            json.put("siteEnabled", siteEnabled);
            json.put("helpLinkEnabled", helpLinkEnabled);
            json.put("beaconEnabled", beaconEnabled);
            json.put("utilityEnabled", utilityEnabled);
            json.put("hideDesignOfficeTheme", hideDesignOfficeTheme);
            json.put("extGatewayEnabled", extGatewayEnabled);
            json.put("barcodeEnabled", barcodeEnabled);
            json.put("googlePlayServicesEnabled", googlePlayServicesEnabled);
            json.put("developerMode", developerMode);
            json.put("deviceNotificationDisabled", deviceNotificationDisabled);
            json.put("bluetoothDisabled", bluetoothDisabled);
            json.put("hueDisabled", hueDisabled);
            json.put("helpDisabled", helpDisabled);
            json.put("dimmerEnabled", dimmerEnabled);
            json.put("preferPreviousNetwork", preferPreviousNetwork);
            json.put("unitGridHintShown", unitGridHintShown);
            json.put("photoViewAddHintShown", photoViewAddHintShown);
            json.put("extra", extra);
            json.put("updateChannel", updateChannel);
            json.put("preferredUILanguage", preferredUiLanguage);
            json.put("lastUpdateVersion", lastUpdateVersion);
            json.put("shownMOTD", shownMOTD);
            json.put("lastInitTime", lastInitTime);
            // org.json drops a key whose value is null, so null fields are absent from the file
            // and read back as their defaults.
            json.put("initData", initData);
            json.put("foreignGateway", foreignGateway);
            json.put("token", token);
            json.put("notificationToken", notificationToken);
            json.put("adminUsername", adminUsername);
            json.put("adminSession", adminSession);
            json.put("nextPlaceID", nextPlaceId);
            JSONArray intervals = new JSONArray();
            synchronized (recentIntervals) {
                for (Integer interval : recentIntervals) {
                    intervals.put(interval);
                }
            }
            json.put("recentIntervals", intervals);
            JSONArray ignored = new JSONArray();
            synchronized (ignoredUnits) {
                for (String address : ignoredUnits) {
                    ignored.put(address);
                }
            }
            json.put("ignoredUnits", ignored);
            JSONArray publicKeys = new JSONArray();
            synchronized (keys) {
                for (NetworkKey key : keys) {
                    publicKeys.put(key.toJson());
                }
            }
            json.put("publicKeys", publicKeys);
            // A local copy, so a concurrent setUser cannot null the user between the check and its
            // use.
            User currentUser = user;
            if (currentUser != null) {
                json.put("user", currentUser.toJson());
            }
        } catch (JSONException e) {
            // The partly filled object is still returned.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    /**
     * Writes the settings, the user and the list of stored networks. Demo and unknown networks are
     * not listed. Nothing is written while shutting down.
     */
    public void save() {
        // Kept in step with initData before anything is written.
        firmwareVersion = initData != null ? initData.optInt("firmware") : 0;
        JSONObject json = exportSettings();
        JSONArray places = new JSONArray();
        for (Unit network : getNetworks()) {
            // Only positive, non-demo networks of known type are listed, so a placeholder from
            // findOrCreateNetwork is remembered only after it is resolved.
            if (network.placeId > 0 && !network.isDemo() && network.type != NetworkType.NetworkTypeUnknown) {
                places.put(network.placeId);
            }
        }
        try {
            json.put("places", places);
        } catch (JSONException e) {
            Log2.error(this + " save: " + e, e);
        }
        // The object is still built while shutting down; only the write is skipped.
        if (!shuttingDown) {
            UiUtils.writeJson(new File(getDataDir(), "app.plist"), json);
        }
    }

    /**
     * The snapshot read back by the settings page's diagnostic load: "app" with the settings and
     * the user, "fixtures" and "networks".
     */
    public void buildDiagnostics(JSONObject json) throws JSONException {
        json.put("app", exportSettings());
        JSONArray fixtureArray = new JSONArray();
        for (Fixture fixture : getFixtures()) {
            fixtureArray.put(fixture.toJson());
        }
        json.put("fixtures", fixtureArray);
        JSONArray networkArray = new JSONArray();
        for (Unit network : getNetworks()) {
            // Networks that export nothing are left out.
            JSONObject networkJson = network.exportDiagnostic();
            if (networkJson != null) {
                networkArray.put(networkJson);
            }
        }
        json.put("networks", networkArray);
    }

    /**
     * Drops every network, fixture and the user from memory, without touching stored files.
     */
    public void resetState() {
        for (Unit network : getNetworks()) {
            // Sessions are reset before the list is cleared. Nothing is saved, so app.plist still
            // lists the networks.
            network.resetSession();
        }
        synchronized (networks) {
            networks.clear();
        }
        synchronized (fixtures) {
            fixtures.clear();
        }
        currentNetwork = null;
        currentPlace = null;
        user = null;
        signedIn = false;
    }

    public File getDataDir() {
        return casa.getFilesDir();
    }

    public boolean writeFile(byte[] data, File file) {
        // Returns whatever UiUtils reports for the write.
        return UiUtils.writeFile(file, data);
    }

    public void writeFileIfEnabled(byte[] data, File file) {
        if (!shuttingDown) {
            writeFile(data, file);
        }
    }

    /**
     * A change of the domain's own data, such as a palette dot: it is saved.
     */
    public void notifyChanged() {
        save();
    }

    /**
     * Stores the configuration of an external bridge under its name and, when it is enabled,
     * opens its stream.
     */
    public void setForeignGateway(String name, JSONObject config) throws JSONException {
        if (foreignGateway == null) {
            foreignGateway = new JSONObject();
        }
        // A config with the same name is replaced.
        foreignGateway.put(name, config);
        save();
        if (config.optBoolean("enabled")) {
            // The stream is named "@" plus the gateway's name and points at the config's
            // bridgeURL.
            casa.createStream("@" + name, config.optString("bridgeURL"));
        }
    }

    public void notifyListeners(DomainEvent event, Object object) {
        eventDispatcher.dispatchDomainEvent(event, this);
    }

    // Vendor -------------------------------------------------------------------------------------

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int id) {
        if (vendorId != id) {
            vendorId = id;
            save();
        }
    }

    /**
     * True when the chosen vendor is one of the given variants.
     */
    public boolean isVendor(VariantConfig.Variant... variants) {
        // No variants given means false.
        for (VariantConfig.Variant variant : variants) {
            if (variant.code == vendorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A vendor is enabled when the variant configuration lists it as visible. The Design Offices
     * theme can be hidden.
     */
    public boolean isVendorEnabled(int id) {
        // Hiding Design Offices wins over its visible flag in the variant settings.
        if (hideDesignOfficeTheme && id == VariantConfig.Variant.DesignOffices.code) {
            return false;
        }
        for (Map.Entry<VariantConfig.Variant, VariantConfig.VariantSettings> entry : casa.navigator.variants.entrySet()) {
            if (entry.getKey().code == id) {
                return entry.getValue().visible;
            }
        }
        // An id that no variant carries is never enabled.
        return false;
    }

    public List<String> getVendorNames() {
        List<String> names = new ArrayList<>();
        // Names follow the iteration order of the variants map.
        for (Map.Entry<VariantConfig.Variant, VariantConfig.VariantSettings> entry : casa.navigator.variants.entrySet()) {
            if (isVendorEnabled(entry.getKey().code)) {
                names.add(entry.getValue().displayName);
            }
        }
        return names;
    }

    /**
     * The theme is the vendor whose look is applied (ThemeSelectPage lists vendors by code).
     */
    public int getTheme() {
        return vendorId;
    }

    public void setTheme(int newTheme) {
        // Like setVendorId, it saves only when the value changes.
        setVendorId(newTheme);
    }

    public boolean isHelpDisabled() {
        return helpDisabled;
    }

    public boolean isCloudDisabled() {
        return hueDisabled;
    }

    // Networks -----------------------------------------------------------------------------------

    public ArrayList<Unit> getNetworks() {
        synchronized (networks) {
            // A copy taken under the lock; changes to it do not reach the domain.
            return new ArrayList<>(networks);
        }
    }

    public List<Unit> getOnlineNetworks() {
        List<Unit> list = new ArrayList<>();
        for (Unit network : getNetworks()) {
            if (network.isOnline()) {
                list.add(network);
            }
        }
        return list;
    }

    public boolean hasActiveNetworks() {
        for (Unit network : getNetworks()) {
            if (network.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Networks whose Hue bridge has the given MAC address.
     */
    public ArrayList<Unit> findNetworksByMac(String mac) {
        ArrayList<Unit> list = new ArrayList<>();
        for (Unit network : getNetworks()) {
            // Case-insensitive; a null MAC matches nothing.
            if (mac != null && mac.equalsIgnoreCase(network.hueMac)) {
                list.add(network);
            }
        }
        return list;
    }

    public Unit findNetwork(String id) {
        if (id != null) {
            for (Unit network : getNetworks()) {
                // Matches the cloud id only; findOrCreateNetwork also accepts a uuid.
                if (Objects.equals(network.id, id)) {
                    return network;
                }
            }
        }
        return null;
    }

    public Unit findNetworkByPlaceId(int placeId) {
        // Place 0 is never looked up, so the demo network and the log-in row are never found this
        // way.
        if (placeId != 0) {
            for (Unit network : getNetworks()) {
                if (network.placeId == placeId) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * Looks a network up by cloud id or uuid. With create, a missing one is added as a new network
     * of unknown type that the next sync resolves.
     */
    public Unit findOrCreateNetwork(String key, boolean create) {
        if (key == null) {
            return null;
        }
        for (Unit network : getNetworks()) {
            // A key matches either a cloud id or a uuid.
            if (Objects.equals(network.id, key) || Objects.equals(network.uuid, key)) {
                return network;
            }
        }
        if (!create) {
            return null;
        }
        // addNetwork stores this placeholder's config, but save leaves it out of the places list
        // while its type is unknown.
        Unit network = createNetwork();
        network.uuid = key;
        network.type = NetworkType.NetworkTypeUnknown;
        network.needsResolve = true;
        network.status = NetworkStatus.NetworkStatusLoading;
        addNetwork(network);
        return network;
    }

    /**
     * A new network with the next free place id. It is not in the list until addNetwork.
     */
    public Unit createNetwork() {
        return new Unit(this, createStorageId());
    }

    /**
     * The next free place id, the name of a network's directory.
     */
    public int createStorageId() {
        synchronized (networks) {
            // Ids already taken are skipped. Example: nextPlaceId 3 with places 3 and 4 in use
            // returns 5 and leaves the counter at 6. findNetworkByPlaceId takes the same monitor
            // again, which Java allows.
            int placeId = nextPlaceId++;
            while (findNetworkByPlaceId(placeId) != null) {
                placeId = nextPlaceId++;
            }
            return placeId;
        }
    }

    public void addNetwork(Unit network) {
        boolean added = false;
        synchronized (networks) {
            // Null or an already listed network is ignored.
            if (network != null && !networks.contains(network)) {
                networks.add(network);
                added = true;
            }
        }
        // Saving and dispatching happen outside the lock, so listeners may call back into the
        // list.
        if (added) {
            save();
            network.saveConfig();
            network.dispatchEvent(NetworkEvent.networkWasAdded, network);
        }
    }

    /**
     * A network named by the cloud (id, uuid, name, type, grade). A known one is updated, any
     * other is added and loaded by its next sync.
     */
    public Unit importNetwork(JSONObject json) {
        String id = json.optString("id", null);
        String uuid = json.optString("uuid", null);
        // Looked up by cloud id first, then by uuid only.
        Unit network = findNetwork(id);
        if (network == null && uuid != null) {
            network = findOrCreateNetwork(uuid, false);
        }
        if (network == null) {
            network = createNetwork();
            network.importSummary(json, false);
            network.status = NetworkStatus.NetworkStatusLoading;
            addNetwork(network);
        } else if (!network.isLoaded()) {
            network.importSummary(json, true);
            network.dispatchEvent(NetworkEvent.networkWasRefreshed, network);
        }
        return network;
    }

    /**
     * The demo network lives in place 0 and is never saved. Its content is the raw resource
     * demo_network, a network config as saved in config.plist.
     */
    public Unit buildDemoNetwork() {
        Unit network = new Unit(this, 0);
        network.type = NetworkType.NetworkTypeDemo;
        network.initializeAsNew(FirmwareGrade.FirmwareGradeRegular);
        // getIdentifier returns 0 when the resource is absent; the demo then has no units.
        int id = casa.getResources().getIdentifier("demo_network", "raw", casa.getPackageName());
        if (id > 0) {
            try {
                InputStream in = casa.getResources().openRawResource(id);
                JSONObject json = new JSONObject(new String(UiUtils.readFully(in), StandardCharsets.UTF_8));
                // The type is set first: demo photos read their image keys as resource numbers.
                json.put("type", NetworkType.NetworkTypeDemo.ordinal());
                network.applyJson(json);
            } catch (Exception e) {
                Log2.error("buildDemoNetwork: " + e, e);
            }
        }
        // As UnitGridPage.addUnitFromTemplate does for a demo unit: a virtual device, online, in
        // its first mode (the fixture's default state).
        for (app.model.Unit unit : network.getUnits()) {
            unit.setDevice(new app.bluetooth.virtual.VirtualDevice(unit));
            unit.setOnline(true);
            unit.applyState(unit.getFixtureType().getDefaultState(), null);
        }
        // Set again after applyJson, together with the loaded status and the admin role; changed
        // is cleared so the new demo starts unmodified.
        network.type = NetworkType.NetworkTypeDemo;
        network.status = NetworkStatus.NetworkStatusLoaded;
        network.role = Role.RoleAdmin;
        network.changed = false;
        return network;
    }

    /**
     * Stops a network that is open but no longer selected.
     */
    public void closeNetwork(Unit network) {
        // Null and the selected network are ignored.
        if (network != null && network != currentNetwork) {
            network.deactivate();
        }
    }

    public void setNetwork(Unit network) {
        casa.mainUi.setSelectedNetwork(network, false);
    }

    /**
     * Networks whose login failed or that were not found are loaded again by the next sync.
     */
    public void resetFailedNetworks() {
        for (Unit network : getNetworks()) {
            NetworkStatus status = network.status;
            if (status == NetworkStatus.NetworkStatusLoginFailed || status == NetworkStatus.NetworkStatusNotFound) {
                network.status = NetworkStatus.NetworkStatusLoading;
                // Each reset network announces its own status change.
                network.dispatchEvent(NetworkEvent.networkStatusChanged, network);
            }
        }
    }

    // Sites and user -----------------------------------------------------------------------------

    public List<Site> getSites() {
        List<Site> list = new ArrayList<>();
        User currentUser = user;
        if (currentUser != null) {
            for (AccessControl access : currentUser.getSiteList()) {
                // Only site entries whose extension is a Site are listed; with no user the list is
                // empty.
                if (access.extension instanceof Site) {
                    list.add((Site) access.extension);
                }
            }
        }
        return list;
    }

    public void onSitesChanged() {
        for (Unit network : getNetworks()) {
            network.updateSite();
        }
        save();
        notifyListeners(DomainEvent.initWasRefreshed, this);
    }

    public void setUser(User newUser) {
        user = newUser;
        // A user without a session is kept but counts as signed out.
        signedIn = newUser != null && newUser.session != null;
        for (Unit network : getNetworks()) {
            network.updateSite();
        }
        save();
    }

    /**
     * Takes the fetched user in place of the stored one unless both are equal.
     */
    public void updateUser(User newUser) {
        // Relies on User.equals, so an equal fetched user causes no save.
        if (!Objects.equals(user, newUser)) {
            setUser(newUser);
        }
    }

    /**
     * A server change invalidates every cloud session.
     */
    public void onServerChanged() {
        for (Unit network : getNetworks()) {
            // Sessions are cleared before the user is dropped and saved; initData is then emptied
            // and fetched again without a callback.
            network.setSession(null);
        }
        setUser(null);
        initData = null;
        loadInit(null);
    }

    /**
     * Fetches the server's init data (keys, firmware versions, messages). CloudInitCallback stores
     * it.
     */
    public void loadInit(CompletionCallback callback) {
        cloudConnector.requestWithChannel("init", "loadInit", CloudConnector.ResponseFormat.JsonObject,
                new CloudInitCallback(this, callback));
    }

    // Devices ------------------------------------------------------------------------------------

    public static String deviceKey(Device device) {
        // A device without an address gives null, so it can never be ignored.
        return device.getAddress2() != null ? device.getAddress2().hexString() : null;
    }

    public boolean isIgnoredUnit(Device device) {
        String key = deviceKey(device);
        synchronized (ignoredUnits) {
            return key != null && ignoredUnits.contains(key);
        }
    }

    public void removeIgnoredUnit(Device device) {
        String key = deviceKey(device);
        boolean removed;
        synchronized (ignoredUnits) {
            // The list is saved only when something was removed.
            removed = ignoredUnits.remove(key);
        }
        if (removed) {
            save();
        }
    }

    /**
     * An unpaired device is remembered, so it is listed last and greyed until paired again.
     */
    public void unpairDevice(Device device) {
        String key = deviceKey(device);
        boolean added = false;
        synchronized (ignoredUnits) {
            // A device without an address, or one already listed, changes nothing and causes no
            // save.
            if (key != null && !ignoredUnits.contains(key)) {
                ignoredUnits.add(key);
                added = true;
            }
        }
        if (added) {
            save();
        }
    }

    /**
     * True when a network of the domain has a unit at the device's address.
     */
    public boolean containsDevice(Device device) {
        // A device without an address is never contained.
        if (device.getAddress2() != null) {
            for (Unit network : getNetworks()) {
                if (network.findUnitByAddress(device.getAddress2()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    // Keys ---------------------------------------------------------------------------------------

    /**
     * A key with the same id is replaced.
     */
    public void addPublicKey(NetworkKey key, boolean save) {
        if (key == null) {
            return;
        }
        synchronized (keys) {
            // Runs backwards so that removing an entry does not skip the next one; afterwards
            // there is one key per id.
            for (int i = keys.size() - 1; i >= 0; i--) {
                if (keys.get(i).id == key.id) {
                    keys.remove(i);
                }
            }
            keys.add(key);
        }
        if (save) {
            save();
        }
    }

    public NetworkKey findKey(int keyId) {
        synchronized (keys) {
            for (NetworkKey key : keys) {
                if (key.id == keyId) {
                    return key;
                }
            }
        }
        return null;
    }

    // Fixtures -----------------------------------------------------------------------------------

    public List<Fixture> getFixtures() {
        synchronized (fixtures) {
            return new ArrayList<>(fixtures);
        }
    }

    public Fixture getFixtureById(int id) {
        // getFixture calls this while holding the same monitor, which is reentrant.
        synchronized (fixtures) {
            for (Fixture fixture : fixtures) {
                if (fixture.id == id) {
                    return fixture;
                }
            }
        }
        return null;
    }

    /**
     * A fixture matched by its model name, or by its id written as text.
     */
    public Fixture getFixtureByKey(String key) {
        if (key != null) {
            for (Fixture fixture : getFixtures()) {
                // The key may be a model name or the decimal id, e.g. "42".
                if (key.equals(fixture.model) || key.equals(String.valueOf(fixture.id))) {
                    return fixture;
                }
            }
        }
        return null;
    }

    /**
     * The known fixture with this id, or a new one that is loaded from the server.
     */
    public Fixture getFixture(int id) {
        Fixture fixture;
        // The lookup and the add share one lock, so two callers asking for the same id get the
        // same Fixture. The request is sent outside the lock, and the fixture returned may still
        // be loading.
        synchronized (fixtures) {
            fixture = getFixtureById(id);
            if (fixture != null) {
                return fixture;
            }
            fixture = new Fixture(casa, id);
            fixtures.add(fixture);
        }
        loadFixture(fixture, null);
        return fixture;
    }

    /**
     * Fetches the fixture definition. A loaded one is stored as id.device, its icon is fetched
     * and the listeners hear of it. The callback gets the result with the fixture.
     */
    public void loadFixture(Fixture fixture, ResultCallback callback) {
        // While the domain is built the cloud connector does not exist yet; the fixture stays
        // loading and is fetched when next asked for.
        if (shuttingDown || cloudConnector == null) {
            return;
        }
        // Not reached after the early return, so the status keeps whatever the caller set.
        fixture.status = FixtureStatus.FixtureStatusLoading;
        cloudConnector.requestWithChannel("fixture/" + fixture.id, "loadFixture", CloudConnector.ResponseFormat.JsonObject,
                (result, data) -> {
                    if (result == ResultCode.ResultOk && data instanceof JSONObject) {
                        fixture.importFromJson((JSONObject) data);
                        fixture.status = FixtureStatus.FixtureStatusLoaded;
                        fixture.loadTime = System.currentTimeMillis();
                        fixture.save();
                        // Listeners hear of the fixture twice: once at once for its definition,
                        // and again when the icon request finishes, whatever its result.
                        cloudConnector.loadFixtureIcon(fixture, (iconResult, icon) -> dispatchEvent(NetworkEvent.fixtureWasLoaded, fixture));
                        dispatchEvent(NetworkEvent.fixtureWasLoaded, fixture);
                    } else {
                        // Only not-found is final; any other failure leaves the fixture loading,
                        // so a later request can try again.
                        fixture.status = result == ResultCode.ResultNotFound ? FixtureStatus.FixtureStatusNotFound
                                : FixtureStatus.FixtureStatusLoading;
                    }
                    // The callback runs on success and on failure, but not after the early return
                    // above.
                    if (callback != null) {
                        callback.onResult(result, fixture);
                    }
                });
    }

    public void loadFixtureFromServer(Fixture fixture, ResultCallback callback) {
        // The loading status is set even when loadFixture returns without a request.
        fixture.status = FixtureStatus.FixtureStatusLoading;
        loadFixture(fixture, callback);
    }

    /**
     * Reads every stored fixture definition (id.device) of the data directory.
     */
    public void importLocalFixtures() {
        File[] files = getDataDir().listFiles();
        // listFiles gives null when the directory cannot be listed.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (!fileName.endsWith(".device")) {
                continue;
            }
            // The seven-character ".device" suffix is cut off, so "12.device" is parsed as id 12.
            int id = UiUtils.parseInt(fileName.substring(0, fileName.length() - 7), 10);
            JSONObject json = UiUtils.readJson(file);
            // Unreadable files are skipped, and a fixture already in memory is not replaced.
            if (json != null && getFixtureById(id) == null) {
                Fixture fixture = new Fixture(casa, id);
                fixture.importFromJson(json);
                // The id from the file name overrides whatever importFromJson set.
                fixture.id = id;
                fixture.status = FixtureStatus.FixtureStatusLoaded;
                synchronized (fixtures) {
                    fixtures.add(fixture);
                }
            }
        }
    }

    /**
     * Drops the decoded fixture icons, which are read again when next shown.
     */
    public void clearFixtureReferences() {
        for (Fixture fixture : getFixtures()) {
            fixture.icon = null;
        }
    }

    // Firmware -----------------------------------------------------------------------------------

    public File getFirmwareFile(FirmwareGrade grade) {
        // One file per grade, named by its ordinal: the first grade is firmware0.bin.
        return new File(getDataDir(), "firmware" + grade.ordinal() + ".bin");
    }

    /**
     * The stored firmware of a grade, or null when there is none.
     */
    public FirmwareInfo getFirmwareInfo(FirmwareGrade grade) {
        byte[] data = UiUtils.readFile(getFirmwareFile(grade));
        // getFirmwareInfo and loadFirmware read the same file and parse it into different types.
        return data != null ? new FirmwareInfo(data) : null;
    }

    public FirmwarePackage loadFirmware(FirmwareGrade grade) {
        byte[] data = UiUtils.readFile(getFirmwareFile(grade));
        return data != null ? new FirmwarePackage(data) : null;
    }

    /**
     * Fetches the firmware of a grade from the update channel. FirmwareDownloadCallback stores a
     * valid image in the grade's file.
     */
    public void downloadFirmware(FirmwareGrade grade, FirmwareCallback callback) {
        // The request path carries the grade's ordinal, the same number as in its file name.
        cloudConnector.requestWithChannel("firmware/" + grade.ordinal(), "downloadFirmware",
                CloudConnector.ResponseFormat.ByteArray, new FirmwareDownloadCallback(this, grade, callback));
    }

    @Override
    public String toString() {
        return "Domain(networks=" + networks.size() + ", user=" + user + ")";
    }
}
