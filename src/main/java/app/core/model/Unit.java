/*
 * Holds one lighting network as the app sees it: its units, its grid of cells, photos, scenes,
 * events, circadian profiles, keys and cloud identity. It moves that network between local
 * storage, the cloud and its gateway. applyJson and the import methods rebuild the model from
 * JSON, while exportPublic and exportPrivate write it back; loadConfig and saveConfig pair these
 * with config.plist in the network's own directory. Edits go through add and remove methods that
 * take ids from circular counters guarded by lock, then call notifyChanged, which flags the
 * network for saving and cloud sync. synchronize runs a cloud sync as a state machine in
 * syncState, resumed on the handler thread from each request's callback through onSyncResult and
 * ended by finishSynchronize.
 */
package app.core.model;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.core.gateway.GatewayLink;
import app.core.gateway.GatewayState;
import app.core.gateway.ManualDevice;
import app.core.gateway.cloud.CloudRequest;
import app.cloud.ResultCode;
import app.core.gateway.cloud.CreateNetworkFailure;
import app.core.gateway.cloud.CreateNetworkSuccess;
import app.core.gateway.cloud.ImageDownloadListener;
import app.core.gateway.cloud.ImageUploadFailure;
import app.core.gateway.cloud.ImageUploadSuccess;
import app.core.gateway.cloud.LoginFailure;
import app.core.gateway.cloud.LoginSuccess;
import app.core.gateway.cloud.ResolveUuidHandler;
import app.core.gateway.cloud.SyncFailure;
import app.core.gateway.cloud.SyncSuccess;
import veldenia.bus.DaliGateway;
import app.core.gateway.device.PollTimer;
import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.ConflictMonitor;
import app.core.gateway.link.PendingUnit;
import app.bluetooth.device.ResultCallback;
import app.ui.pages.ConflictNoListener;
import app.ui.pages.ConflictChecker;
import app.core.pages.ConflictTimerTask;
import app.ui.pages.ConflictYesListener;
import app.core.pages.KeyStoreUpdateTask;
import app.ui.pages.NetworkUpdater;
import app.cloud.FeedbackCallback;
import app.cloud.LoginRequest;
import app.bluetooth.device.CompletionCallback;
import app.model.AccessControl;
import app.model.AccessRights;
import app.model.AccountItem;
import app.model.BeaconConfig;
import app.model.ButtonController;
import app.model.Cell;
import app.model.CellType;
import app.model.CircadianProfile;
import app.model.ControlAction;
import app.model.ControlActionDimmer;
import app.model.ControlBehaviour;
import app.model.ControlPointGraph;
import app.model.DeviceAddress;
import app.model.DeviceInfo;
import app.model.DeviceTracker;
import app.model.Event;
import app.model.FadeCommand;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.FixtureRef;
import app.model.FixtureType;
import app.model.KeyStore;
import app.model.LoginCallback;
import app.model.NetworkEvent;
import app.model.NetworkMergeCallback;
import app.model.NetworkMode;
import app.model.NetworkStatus;
import app.model.NetworkType;
import app.model.ParameterValueType;
import app.model.PasswordResetCallback;
import app.model.PasswordResetCallback2;
import app.model.Photo;
import app.model.PhotoImage;
import app.model.RestoreAccessCancelListener;
import app.model.Role;
import app.model.Scene;
import app.model.SceneRef;
import app.model.SceneType;
import app.model.SignatureAuthCallback;
import app.model.SignalInfo;
import app.model.Site;
import app.model.TimeSchedule;
import app.model.User;
import app.model.Weekday;
import app.model.WeekdayEntry;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit extends NetworkBase implements Comparable, AccountItem, app.model.Fixture2 {
    /**
     * Bit mask read through hasGatewayOption. It is filled from the "gateway" object in the JSON,
     * and exportGateway writes it out only when both a token and a name have text.
     */
    public int gatewayOptions;
    public boolean gatewayNotify;
    public boolean externalBridgeEnabled;
    public String externalBridgeUrl;
    /**
     * Cursor into photoImages shared by the upload and download stages of a sync and by
     * downloadImages. Each pass resets it to 0 and moves it one image per step, so a request's
     * callback resumes at the next image instead of starting over.
     */
    public int imageIndex;
    /**
     * Network password used by the login stage of a sync. It is kept only in the private export,
     * and toString and exportDiagnostic mask it. When it is null, a login that a non-open network
     * needs ends the sync as failed.
     */
    public String loginPassword;
    public String guestPassword;
    public String managerPassword;
    public PhotoImage icon;
    // a demo network whose photos are its own files rather than the bundled demo rooms (PhotoImage)
    public boolean customDemoPhotos;
    public PollTimer ticker;
    public String id;
    /**
     * Set when synchronize is called while a sync runs; finishSynchronize clears it and starts one
     * more sync.
     */
    public boolean resyncPending;
    public String uuid;
    /**
     * Time of the last notifyChanged. The end of a sync clears changed only when lastExportTime is
     * later than this, so edits made while a sync runs stay flagged for the next one.
     */
    public long lastChangeTime;
    /**
     * Moved three seconds ahead by markTimestamp and reset to 0 by exportAndSynchronize.
     */
    public long nextSaveTime;
    public long lastExportTime;
    /**
     * Two radio channels packed into one short: the low byte is the first channel and the high
     * byte the second. initializeAsNew writes it, and usesChannel and getSecondChannel read it.
     */
    public short channels;
    public long lastSyncTime;
    public int revision;
    public long lastUpdateNotify;
    public int gwT1;
    public int lastUsedProtocol;
    public int gwT2;
    public boolean awaitingSync;
    public int retryCount;
    /**
     * Sixteen random bytes made by initializeAsNew and stored as hex. The sync uses the owning
     * network's copy as the AES key when it uploads images.
     */
    public byte[] visitorKey;
    public byte[] managerKey;
    public String name;
    public String email;
    public String hueMac;
    public String hueUsername;
    public boolean active;
    /**
     * Set by notifyChanged. A completed sync clears it only if nothing changed after the export,
     * and a skipped sync for a private or demo network always clears it. exportAndSynchronize
     * starts a sync only while it is set.
     */
    public boolean changed;
    public boolean needsResolve;
    /**
     * Makes the next sync log in again even when a session exists. It is set when an open network
     * becomes protected and by loginWithPassword. It is cleared when the login stage creates the
     * network and after an e-mail login.
     */
    public boolean forceLogin;
    /**
     * When a sync completes with this set and the network is active, the gateway configuration is
     * marked dirty and the gateway link is stopped and started again.
     */
    public boolean reloadAfterSync;
    public boolean allowPrototypes;
    /**
     * Counter for image indexes that is only decremented, so images made here get -1, -2 and so
     * on; it is saved with the private config.
     */
    public int sequence;
    public Site site;
    public DeviceInfo settings;
    /**
     * Id of the site the network belongs to. updateSite turns it into site, and both null and an
     * empty string count as no site.
     */
    public String siteId;
    public KeyStore keyStore;
    public String session;
    /**
     * Key store being applied but not yet committed. exportPublic writes it in place of keyStore,
     * while exportPrivate stores both under separate keys.
     */
    public KeyStore keyStorePending;
    public AccessRights securityOptions;
    public int keyId;
    public String gatewayToken;
    public String gatewayName;
    /**
     * Guards the id counters and the generation reset done by resetGeneration. addEvent takes this
     * object's own monitor instead.
     */
    public final Object lock = new Object();
    public Role role;
    public NetworkStatus status;
    public NetworkMode mode;
    public FirmwareGrade grade;
    /**
     * Stage of the cloud sync state machine. STATE_NONE means idle, which is what isSyncing tests.
     */
    public SyncState syncState;
    public Role lastSyncRole;
    public NetworkType type;
    /**
     * Work queued until the network is loaded. runPendingTasks drains it on the UI thread, both on
     * activation and when a sync finishes.
     */
    public final List<Runnable> pendingTasks;
    public String defaultEmail;
    public final Domain domain;
    public int placeId;
    public final List<app.model.Unit> units;
    public final Cell cellRoot;
    public final List<Photo> photos;
    public final List<Scene> scenes;
    public final List<PhotoImage> photoImages;
    public final List<Event> events;
    public final List<CircadianProfile> circadianProfiles;
    /**
     * Listeners of the running sync. finishSynchronize hands a copy of the list to a delayed task
     * and clears it.
     */
    public final List<FeedbackCallback> pendingRequests;
    public final DeviceTracker deviceTracker;
    /**
     * Raised by bumpGeneration each time an id counter wraps, which also resets every counter and
     * revision. A value of 0 read from JSON becomes 1.
     */
    public int generation;
    public double longitude;
    public double latitude;
    public TimeZone timeZone;
    public final GatewayLink gatewayLink;
    /**
     * Last ids handed out. Each allocator increments before testing, so ids start at 1 and 0 means
     * no id.
     */
    public int nextEventId;
    public int nextSceneId;
    public int nextUnitId;
    public int nextControlId;
    public int nextGroupId;
    public int nextCircadianId;
    public boolean nearbyEnabled;
    public int protocolVersion;
    public boolean reservedFlag;
    public final FadeCommand levelAnimator;
    public boolean keysChanged;
    public boolean willUpdate;
    public boolean notFound;
    public boolean isPreview;
    public boolean canLeave;
    public float progress;
    public long lastUpdateCheck;

    public Unit(Domain domain, int placeId) {
        super(domain.eventDispatcher);
        // A new network grants no role until a config or a login supplies one, and lastSyncRole
        // starts from the same denied role.
        Role denied = role = Role.RoleDenied;
        status = NetworkStatus.NetworkStatusLoading;
        mode = NetworkMode.NetworkMode1M;
        grade = FirmwareGrade.FirmwareGradeRegular;
        syncState = SyncState.STATE_NONE;
        lastSyncRole = denied;
        type = NetworkType.NetworkTypePrivate;
        pendingTasks = new ArrayList<>();
        defaultEmail = "";
        this.domain = domain;
        this.placeId = placeId;
        units = new ArrayList<>();
        cellRoot = new Cell(this, CellType.CellTypeRoot);
        photos = new ArrayList<>();
        scenes = new ArrayList<>();
        photoImages = new ArrayList<>();
        events = new ArrayList<>();
        circadianProfiles = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        deviceTracker = new DeviceTracker(domain);
        generation = 0;
        longitude = 0.0;
        latitude = 0.0;
        timeZone = null;
        gatewayLink = new GatewayLink(this);
        nextEventId = 0;
        nextSceneId = 0;
        nextUnitId = 0;
        nextControlId = 0;
        nextGroupId = 0;
        nextCircadianId = 0;
        nearbyEnabled = true;
        // Default for a freshly built object. applyJson uses 2 when the JSON has no
        // protocolVersion, and initializeAsNew picks 5 or 11 by grade.
        protocolVersion = 11;
        reservedFlag = false;
        levelAnimator = new FadeCommand(this);
    }

    /**
     * Walks the cell tree from the given cell and drops cells of type ordinal 1 that no longer
     * have a unit. Cells of ordinals 0 and 2 recurse into their children, and any other type is
     * left as it is. Removal passes false, so no change notification is sent while the tree is
     * cleaned.
     */
    public static void refreshCellTree(Cell cell) {
        if (cell == null) {
            return;
        }
        int ordinal = cell.type.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                if (cell.unit == null) {
                    cell.removeFromParent(false);
                }
                return;
            }
            if (ordinal != 2) {
                return;
            }
        }
        for (Cell child : cell.getChildren()) {
            refreshCellTree(child);
        }
    }

    /**
     * With a connected gateway runner, the access check runs once the runner is ready and reports
     * through the callback. With no runner, or a disconnected one, the callback gets false on the
     * UI thread at once.
     */
    public final void checkGatewayAccess(ResultCallback callback) {
        ActionRunner runner = gatewayLink.runner;
        if (runner != null && runner.isConnected()) {
            runner.runWhenReady(new GatewayAccessTask(this, callback));
        } else {
            notifyResult(callback, false);
        }
    }

    public Scene findSceneById(int sceneId) {
        // Ids start at 1, so 0 and negative ids never match a scene.
        if (sceneId > 0) {
            for (Scene scene : getScenes()) {
                if (scene.sceneId == sceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * Returns the image registered under this key. If the key is unknown and has eight or more
     * characters, a new image is created under it with the next negative index, added and a save
     * is scheduled. A shorter or null unknown key gives null.
     */
    public PhotoImage findImageByKey(String key) {
        for (PhotoImage image : getImages()) {
            String imageKey = image.demoKey;
            if (imageKey != null && imageKey.equals(key)) {
                return image;
            }
        }
        // With sequence at -3, a new image made here gets index -4, and sequence stays at -4 for
        // the next one.
        if (key != null && key.length() >= 8) {
            PhotoImage image = new PhotoImage(this);
            image.index = --sequence;
            if (!Objects.equals(key, image.demoKey)) {
                image.demoKey = key;
            }
            markTimestamp();
            synchronized (photoImages) {
                photoImages.add(image);
                return image;
            }
        }
        return null;
    }

    public Scene findSceneByName(String key) {
        // Names are compared exactly, and the first scene with the name wins.
        if (key != null) {
            for (Scene scene : getScenes()) {
                if (Objects.equals(scene.name, key)) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * Replaces all profiles from the array. An entry that is not an object still adds an empty
     * profile. resetGraph runs after the graph has been read.
     */
    public final void importCircadianProfiles(JSONArray array) {
        synchronized (circadianProfiles) {
            circadianProfiles.clear();
        }
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                CircadianProfile profile = new CircadianProfile(this);
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    profile.id = json.optInt("id");
                    profile.revision = json.optInt("revision");
                    profile.name = json.optString("name", null);
                    profile.graph = ControlPointGraph.fromJson(json.optJSONObject("graph"));
                    profile.resetGraph();
                }
                synchronized (circadianProfiles) {
                    circadianProfiles.add(profile);
                }
            }
        }
    }

    /**
     * Restores the private config. applyJson first loads the shared fields, then the values only
     * this device keeps follow: change flag, times, status, session, password, role and key id.
     */
    public final void importPrivate(JSONObject json) {
        applyJson(json);
        changed = json.optBoolean("changed");
        lastSyncTime = json.optLong("lastSyncTime");
        lastUpdateNotify = json.optLong("lastUpdateNotify");
        int statusIndex = json.optInt("status", -1);
        NetworkStatus[] statuses = NetworkStatus.VALUES;
        // A missing or out-of-range status index leaves status null rather than a default.
        status = statusIndex >= 0 && statusIndex < statuses.length ? statuses[statusIndex] : null;
        sequence = json.optInt("sequence");
        // When no role is stored, the boolean "manager" picks the default ordinal: 3 if true, 1
        // otherwise.
        int defaultRole = json.optBoolean("manager") ? 3 : 1;
        role = Role.fromOrdinal(json.optInt("role", defaultRole));
        loginPassword = json.optString("loginPassword", null);
        session = json.optString("session", null);
        keyId = json.optInt("keyID");
    }

    /**
     * Replaces all events. Targets come from "targets" when that array exists. Otherwise they come
     * from the "scenes" id list, looked up with findSceneById, which is why applyJson imports
     * scenes before events. An empty or non-object entry still adds a default event.
     */
    public final void importEvents(JSONArray array) {
        synchronized (events) {
            events.clear();
        }
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Event event = new Event(this);
                JSONObject json = array.optJSONObject(i);
                if (json != null && json.length() != 0) {
                    event.enabled = json.optBoolean("enabled", true);
                    event.overridePresence = json.optBoolean("overridePresence", false);
                    event.id = json.optInt("id");
                    event.siteId = json.optInt("siteid");
                    // A stored revision of 0 is raised to 1.
                    if ((event.revision = json.optInt("revision")) == 0) {
                        event.revision = 1;
                    }
                    event.startTime = TimeSchedule.fromJson(event.network.domain.casa, json.optJSONObject("startTime"));
                    event.endTime = TimeSchedule.fromJson(event.network.domain.casa, json.optJSONObject("endTime"));
                    int typeIndex = json.optInt("type", 0);
                    EventType[] types = EventType.VALUES;
                    event.type = typeIndex >= 0 && typeIndex < types.length ? types[typeIndex] : null;
                    event.duration = json.optInt("duration");
                    event.fadeTime = json.optInt("fadeTime");
                    synchronized (event.targets) {
                        event.targets.clear();
                    }
                    JSONArray targets = json.optJSONArray("targets");
                    if (targets != null) {
                        // An empty "targets" array leaves the event without targets and does not
                        // fall back to the scene id list.
                        if (targets.length() > 0) {
                            List<SceneRef> list = event.getTargets();
                            SceneRef.loadSceneRefs(event.network.domain.casa, list, targets, null, null);
                            event.setTargets(list);
                            for (SceneRef ref : event.getTargets()) {
                                ref.resolve(event.network);
                            }
                        }
                    } else {
                        JSONArray sceneIds = json.optJSONArray("scenes");
                        if (sceneIds != null) {
                            int count = sceneIds.length();
                            for (int j = 0; j < count; j++) {
                                Scene scene = event.network.findSceneById(sceneIds.optInt(j));
                                if (scene != null) {
                                    Casa activity = event.network.domain.casa;
                                    synchronized (event.targets) {
                                        event.targets.add(new SceneRef(activity, scene));
                                    }
                                }
                            }
                        }
                    }
                }
                synchronized (events) {
                    events.add(event);
                }
            }
        }
    }

    public void setGatewayToken(String token) {
        // A changed token marks the network changed and also has the activity update its gateway
        // file.
        if (!Objects.equals(gatewayToken, token)) {
            gatewayToken = token;
            notifyChanged();
            domain.casa.updateGatewayFile();
        }
    }

    public void setHueMac(String mac) {
        if (!Objects.equals(mac, hueMac)) {
            hueMac = mac;
            notifyChanged();
        }
    }

    public void setHueUsername(String username) {
        if (!Objects.equals(username, hueUsername)) {
            hueUsername = username;
            notifyChanged();
        }
    }

    @Override
    public Bitmap getIcon() {
        // Every network shows the same bundled icon, decoded again on each call.
        Casa activity = domain.casa;
        return BitmapFactory.decodeResource(activity.getResources(), veldenia.ambi.R.drawable.icon_network);
    }

    /**
     * Images are imported before importPrivate, so applyJson's findImageByKey finds the stored
     * icon image instead of making a new one. Returns false when the file yields no JSON or an
     * empty object, and then nothing is loaded.
     */
    public boolean loadConfig() {
        JSONObject json = UiUtils.readJson(new File(getConfigDir(), "config.plist"));
        if (json != null && json.length() > 0) {
            importImages(json.optJSONArray("images"));
            importPrivate(json);
            return true;
        }
        return false;
    }

    public void setName(String newName) {
        // A real rename marks the network changed and fires networkWasChanged.
        if (!Objects.equals(newName, name)) {
            name = newName;
            notifyChanged();
            dispatchEvent(NetworkEvent.networkWasChanged, this);
        }
    }

    /**
     * Rebuilds photos from JSON. Units must already be loaded, because each control looks up its
     * unit by id. In a demo network the image key is parsed as an integer index into the bundled
     * images; elsewhere it goes through findImageByKey, which may register the key.
     */
    public final void importPhotos(JSONArray array) {
        synchronized (photos) {
            photos.clear();
        }
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Photo photo = new Photo(this);
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    String imageKey = json.optString("image", null);
                    photo.image = photo.network.isDemo()
                            ? new PhotoImage(photo.network, Integer.parseInt(imageKey), imageKey)
                            : photo.network.findImageByKey(imageKey);
                    photo.position = json.optInt("position");
                    photo.height = (float) json.optDouble("height", 0.3);
                    photo.name = json.optString("name", photo.name);
                    JSONArray controls = json.optJSONArray("controls");
                    if (controls != null) {
                        // The list starts from a copy of the photo's current controls. It is then
                        // swapped in whole under the controls lock, so readers never see a
                        // half-filled list.
                        List<FixtureRef> list = photo.copyControls();
                        int count = controls.length();
                        for (int j = 0; j < count; j++) {
                            FixtureRef control = new FixtureRef(photo.network);
                            control.photo = photo;
                            JSONObject controlJson = controls.optJSONObject(j);
                            if (controlJson != null) {
                                control.unit = control.network.findUnitById(controlJson.optInt("unit"));
                                // Frames are stored as an origin and a size in fractions. The
                                // defaults give a 0.2 by 0.2 box at 0.4, 0.4, which becomes the
                                // RectF 0.4, 0.4, 0.6, 0.6.
                                float x = (float) controlJson.optDouble("x", 0.4);
                                float y = (float) controlJson.optDouble("y", 0.4);
                                float width = (float) controlJson.optDouble("width", 0.2);
                                float height = (float) controlJson.optDouble("height", 0.2);
                                control.frame = new RectF(x, y, width + x, height + y);
                            }
                            list.add(control);
                        }
                        synchronized (photo.controls) {
                            photo.controls.clear();
                            photo.controls.addAll(list);
                        }
                    }
                }
                synchronized (photos) {
                    photos.add(photo);
                }
            }
        }
    }

    /**
     * The session is masked in the log. A change only schedules a save and does not mark the
     * network changed, so it alone never triggers a sync.
     */
    public void setSession(String newSession) {
        if (!Objects.equals(newSession, session)) {
            Log2.debug(this + " setSession " + (newSession != null ? "******" : "<nil>"));
            session = newSession;
            markTimestamp();
        }
    }

    /**
     * Loads the shared network description, and the order of steps matters. Images must exist for
     * the icon, units come before the grid and photos, scenes before events and the beacon scene,
     * and siteId before updateSite. A null argument leaves everything untouched.
     */
    public void applyJson(JSONObject json) {
        if (json != null) {
            id = json.optString("id", null);
            uuid = json.optString("uuid", null);
            JSONObject gateway = json.optJSONObject("gateway");
            if (gateway != null) {
                gatewayToken = gateway.optString("token");
                gatewayName = gateway.optString("name");
                gatewayNotify = gateway.optBoolean("notify");
                gatewayOptions = gateway.optInt("options");
                // Any "gateway" object also has the activity update its gateway file.
                domain.casa.updateGatewayFile();
            }
            // The mode index defaults to 1. An out-of-range index selects NetworkModeUnused, with
            // the raw number kept in its value.
            int modeIndex = json.optInt("mode", 1);
            NetworkMode networkMode;
            if (modeIndex >= 0 && modeIndex < NetworkMode.ALL.length) {
                networkMode = NetworkMode.ALL[modeIndex];
            } else {
                networkMode = NetworkMode.NetworkModeUnused;
                networkMode.value = modeIndex;
            }
            mode = networkMode;
            grade = FirmwareGrade.fromIndex(json.optInt("grade", 0));
            channels = (short) json.optInt("channels");
            revision = json.optInt("revision");
            // A generation of 0 is treated as missing and raised to 1.
            if ((generation = json.optInt("generation")) == 0) {
                generation = 1;
            }
            lastUsedProtocol = json.optInt("lastUsedProtocol");
            visitorKey = UiUtils.decodeBytes(json.optString("visitorKey", null));
            managerKey = UiUtils.decodeBytes(json.optString("managerKey", null));
            NetworkType oldType = type;
            NetworkType newType = type = NetworkType.fromIndex(json.optInt("type", -1));
            // A network going from open to protected needs a password login on the next sync.
            if (oldType == NetworkType.NetworkTypeOpen && newType == NetworkType.NetworkTypeProtected) {
                forceLogin = true;
            }
            synchronized (lock) {
                // Counters are masked to 0..255; for example, 300 read from JSON becomes 44.
                nextSceneId = json.optInt("nextSceneID") & 0xFF;
                nextUnitId = json.optInt("nextUnitID") & 0xFF;
                nextEventId = json.optInt("nextEventID") & 0xFF;
                nextControlId = json.optInt("nextControlID") & 0xFF;
                nextGroupId = json.optInt("nextGroupID") & 0xFF;
            }
            protocolVersion = json.optInt("protocolVersion", 2);
            name = json.optString("name", null);
            PhotoImage image = findImageByKey(json.optString("image", null));
            icon = image;
            if (image != null) {
                image.owner = this;
            }
            guestPassword = json.optString("guestPassword", guestPassword);
            managerPassword = json.optString("managerPassword", managerPassword);
            email = json.optString("email", null);
            hueMac = json.optString("hueMAC", null);
            hueUsername = json.optString("hueUsername", null);
            // Positions of the all-units and nearby cells. -1 lets updateAllUnitsCell and
            // updateNearbyCell use their own defaults.
            int allUnitPosition = json.optInt("allUnitPosition", -1);
            int nearUnitPosition = json.optInt("nearUnitPosition", -1);
            String zoneId = json.optString("timeZone", null);
            // TimeZone.getTimeZone gives GMT for an id it does not know, and a missing id leaves
            // timeZone null.
            timeZone = zoneId != null ? TimeZone.getTimeZone(zoneId) : null;
            longitude = json.optDouble("longitude", 0.0);
            latitude = json.optDouble("latitude", 0.0);
            JSONArray unitArray = json.optJSONArray("units");
            // Units are cleared and rebuilt as new objects, so unit objects held elsewhere are no
            // longer part of the network.
            synchronized (units) {
                units.clear();
            }
            if (unitArray != null) {
                int length = unitArray.length();
                for (int i = 0; i < length; i++) {
                    app.model.Unit unit = new app.model.Unit(this);
                    unit.importFrom(unitArray.optJSONObject(i));
                    synchronized (units) {
                        units.add(unit);
                    }
                }
            }
            nearbyEnabled = json.optBoolean("nearbyEnabled", true);
            allowPrototypes = json.optBoolean("allowPrototypes");
            lastSyncRole = Role.fromOrdinal(json.optInt("lastSyncRole"));
            JSONObject grid = json.optJSONObject("grid");
            boolean hasGrid;
            if (grid != null) {
                cellRoot.readJson(grid);
                hasGrid = true;
            } else {
                hasGrid = false;
            }
            // A grid counts only if it parsed to a root cell with at least one child. Otherwise it
            // is rebuilt below from the switchable units at their saved positions.
            if (hasGrid) {
                Cell root = cellRoot;
                if (root.type != CellType.CellTypeRoot || root.getChildCount() == 0) {
                    hasGrid = false;
                }
            }
            if (!hasGrid) {
                // rebuild the grid from the units
                for (Cell child : cellRoot.getChildren()) {
                    child.removeFromParent(false);
                }
                for (app.model.Unit unit : getUnits()) {
                    if (unit.isSwitchable()) {
                        Cell cell = new Cell(unit);
                        cell.setPosition(unit.position, false);
                        cellRoot.addChild(cell, false);
                    }
                }
            }
            // These calls pass notify false, so loading does not mark the network changed.
            updateAllUnitsCell(allUnitPosition, false);
            updateNearbyCell(nearUnitPosition, false);
            importPhotos(json.optJSONArray("photos"));
            importScenes(json.optJSONArray("scenes"));
            importEvents(json.optJSONArray("events"));
            importCircadianProfiles(json.optJSONArray("circadianProfiles"));
            JSONObject settingsJson = json.optJSONObject("settings");
            DeviceInfo deviceInfo;
            if (settingsJson != null) {
                deviceInfo = new DeviceInfo(this);
                // Settings default to revision 1 when none is stored.
                deviceInfo.revision = settingsJson.optInt("revision", 1);
                deviceInfo.key = settingsJson.optString("key", null);
                deviceInfo.beacon = BeaconConfig.fromJson(settingsJson.optJSONObject("beacon"));
                JSONObject controlJson = settingsJson.optJSONObject("control");
                SignalInfo controlInfo;
                if (controlJson == null) {
                    controlInfo = null;
                } else {
                    controlInfo = new SignalInfo();
                    controlInfo.useLastLevels = controlJson.optBoolean("useLastLevels", controlInfo.useLastLevels);
                    controlInfo.startupDuration = controlJson.optInt("startupDuration", controlInfo.startupDuration);
                    controlInfo.tapDuration = controlJson.optInt("tapDuration", controlInfo.tapDuration);
                    controlInfo.dimDuration = controlJson.optInt("dimDuration", controlInfo.dimDuration);
                    // The default behaviour code is replaced by
                    // ManualControlBehaviourTimeoutAlways, so a stored default is never kept as
                    // such.
                    if ((controlInfo.behaviour = ControlBehaviour.fromInt(controlJson.optInt("behaviour")))
                            == ControlBehaviour.ManualControlBehaviourDefault) {
                        controlInfo.behaviour = ControlBehaviour.ManualControlBehaviourTimeoutAlways;
                    }
                    controlInfo.enabled = controlJson.optBoolean("enabled", controlInfo.enabled);
                    controlInfo.activateTimersAfterStartup = controlJson.optBoolean("activateTimersAfterStartup",
                            controlInfo.activateTimersAfterStartup);
                    controlInfo.fadeout = controlJson.optInt("fadeout", controlInfo.fadeout);
                    JSONArray days = controlJson.optJSONArray("weekdays");
                    // Weekday ranges are read only when at least seven entries exist. Entries fill
                    // controlInfo.weekdays in order, and a day number matching no Weekday falls
                    // back to TimeWeekdaySun.
                    if (days != null && days.length() >= 7) {
                        int dayIndex = 0;
                        for (WeekdayEntry range : controlInfo.weekdays) {
                            if (dayIndex < days.length()) {
                                JSONObject dayJson = days.optJSONObject(dayIndex++);
                                if (dayJson != null) {
                                    int dayNumber = dayJson.optInt("weekday");
                                    Weekday[] values = Weekday.values();
                                    Weekday dayValue = Weekday.TimeWeekdaySun;
                                    for (int k = 0; k < 7; k++) {
                                        if (values[k].number == dayNumber) {
                                            dayValue = values[k];
                                            break;
                                        }
                                    }
                                    range.weekday = dayValue;
                                    range.startTime = dayJson.optInt("dayStart");
                                    range.endTime = dayJson.optInt("dayEnd");
                                    range.dayTimeout = dayJson.optInt("dayTimeout");
                                    range.nightTimeout = dayJson.optInt("nightTimeout");
                                }
                            }
                        }
                    }
                }
                deviceInfo.controlOptions = controlInfo;
                BeaconConfig beacon = deviceInfo.beacon;
                // The beacon refers to its scene by id, which can be resolved only now that the
                // scenes are imported.
                if (beacon != null) {
                    int beaconSceneId = beacon.sceneId;
                    if (beaconSceneId > 0) {
                        beacon.scene = findSceneById(beaconSceneId);
                    }
                }
            } else {
                deviceInfo = null;
            }
            settings = deviceInfo;
            // refreshCellTree runs only on a parsed grid, to drop cells whose unit is gone.
            // renumber then runs on every grid, rebuilt or parsed.
            if (hasGrid) {
                refreshCellTree(cellRoot);
            }
            cellRoot.renumber(0, false);
            // Reads "site" with "siteid" as the fallback; an empty id is stored as null.
            if ((siteId = json.optString("site", null)) == null) {
                siteId = json.optString("siteid", null);
            }
            if (siteId != null && siteId.isEmpty()) {
                siteId = null;
            }
            JSONObject keyStoreJson = json.optJSONObject("keyStore");
            if (keyStoreJson != null) {
                // The existing key store object is reused and reloaded, while the pending store is
                // always a new object.
                getKeyStore().loadFromJson(keyStoreJson);
            }
            JSONObject pendingJson = json.optJSONObject("keyStorePending");
            if (pendingJson != null) {
                (keyStorePending = new KeyStore(this)).loadFromJson(pendingJson);
            }
            JSONObject optionsJson = json.optJSONObject("securityOptions");
            AccessRights rights;
            if (optionsJson == null) {
                rights = null;
            } else {
                rights = new AccessRights();
                rights.revision = optionsJson.optInt("revision");
                rights.payloadSize = optionsJson.optInt("payloadSize");
                // The JSON key "saturation" is read into bandwidth.
                rights.bandwidth = (float) optionsJson.optDouble("saturation");
                rights.allowUnpair = optionsJson.optBoolean("allowUnpair");
                rights.allowFlickUnpair = optionsJson.optBoolean("allowFlickUnpair");
                rights.allowAdminUnpair = optionsJson.optBoolean("allowAdminUnpair");
                rights.allowUpdates = optionsJson.optBoolean("allowUpdates");
                rights.alwaysVisible = optionsJson.optBoolean("alwaysVisible");
                rights.visibilityTime = optionsJson.optInt("visibilityTime");
            }
            securityOptions = rights;
            // The site is resolved once siteId is known. Links between units and between scenes
            // are resolved last, when every unit and scene exists.
            updateSite();
            for (app.model.Unit unit : getUnits()) {
                unit.resolveLinks();
            }
            for (Scene scene : getScenes()) {
                scene.linkReferences();
            }
            externalBridgeUrl = json.optString("externalBridgeURL", null);
            externalBridgeEnabled = json.optBoolean("externalBridgeEnabled");
            gwT1 = json.optInt("gwT1");
            gwT2 = json.optInt("gwT2");
        }
    }

    /**
     * Moves the network to another site. With update, the scenes and events of the old site, those
     * with a site id, are removed, and the new site's are copied in. Scenes whose site id is
     * already present are skipped. Without update only site and siteId change and a save is
     * scheduled.
     */
    public void setSite(Site newSite, boolean update) {
        if (site != newSite) {
            Log2.debug(this + " setSite " + newSite + " update=" + update);
            List<Event> siteEvents = null;
            List<Scene> siteScenes;
            if (update) {
                // The old site's items are collected before site changes, and the same lists are
                // then refilled with the new site's items.
                siteScenes = getSiteScenes();
            } else {
                siteScenes = null;
            }
            if (update) {
                siteEvents = getSiteEvents();
            }
            site = newSite;
            // No site is stored as an empty string, which updateSite reads as no site.
            siteId = newSite != null ? newSite.id : "";
            if (update) {
                for (Scene scene : siteScenes) {
                    removeScene(scene, false);
                }
                for (Event event : siteEvents) {
                    removeEvent(event, false);
                }
                if (site != null) {
                    siteScenes.clear();
                    siteEvents.clear();
                    siteScenes.addAll(site.collectControls(true));
                    siteEvents.addAll(site.collectSlots());
                    for (Scene scene : siteScenes) {
                        int sceneSiteId = scene.siteSceneId;
                        if (findSceneBySiteId(sceneSiteId) == null) {
                            // Each site scene is copied and keeps its site scene id, so
                            // findSceneBySiteId matches it on later site changes.
                            addScene(scene.copy(), sceneSiteId, false);
                        }
                    }
                    for (Event event : siteEvents) {
                        event.attachTo(this);
                    }
                }
                notifyChanged();
            } else {
                markTimestamp();
            }
        }
    }

    /**
     * Only extended-grade networks whose gateway runner reports access denied need a restore.
     */
    public final boolean isRestoreAccessNeeded() {
        ActionRunner runner = gatewayLink.runner;
        return grade == FirmwareGrade.FirmwareGradeExtended && runner != null
                && runner.state == GatewayState.GatewayStateAccessDenied;
    }

    /**
     * Replaces all scenes, each built and added under the scenes lock. The type index picks the
     * class: ordinal 1 gives SpecialScene, 2 gives ExtendedScene, and anything else, including a
     * missing or out-of-range index, gives RegularScene.
     */
    public final void importScenes(JSONArray array) {
        synchronized (scenes) {
            scenes.clear();
        }
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                synchronized (scenes) {
                    JSONObject json = array.optJSONObject(i);
                    int typeIndex = json.optInt("type", -1);
                    SceneType sceneType;
                    if (typeIndex >= 0 && typeIndex < SceneType.VALUES.length) {
                        sceneType = SceneType.VALUES[typeIndex];
                    } else {
                        sceneType = SceneType.SceneTypeRegular;
                    }
                    int ordinal = sceneType.ordinal();
                    Scene scene;
                    if (ordinal == 1) {
                        scene = new SpecialScene(this, domain);
                    } else if (ordinal == 2) {
                        scene = new ExtendedScene(this, domain);
                    } else {
                        scene = new RegularScene(this, domain);
                    }
                    scene.readJson(json);
                    scenes.add(scene);
                }
            }
        }
    }

    /**
     * Gives the event the next free id from 1 to 255 and adds it. If all 255 ids are in use, the
     * id stays 0. Wrapping past 255 calls bumpGeneration, which resets the counters and every
     * revision.
     */
    public void addEvent(Event event, boolean notify) {
        if (event != null) {
            synchronized (events) {
                int eventId;
                synchronized (this) {
                    eventId = 0;
                    for (int i = 0; i < 255; i++) {
                        // With nextEventId at 255, the next try wraps: bumpGeneration runs and the
                        // search goes on from 1.
                        if (++nextEventId > 255) {
                            bumpGeneration();
                            nextEventId = 1;
                        }
                        if (findEventById(nextEventId) == null) {
                            eventId = nextEventId;
                            break;
                        }
                    }
                }
                event.id = eventId;
                events.add(event);
            }
            if (notify) {
                notifyChanged();
            }
        }
    }

    public Event findEventBySiteId(int eventSiteId) {
        // Site id 0 marks a local event, so it never matches.
        if (eventSiteId > 0) {
            for (Event event : getEvents()) {
                if (event.siteId == eventSiteId) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Events copied from the site carry a positive siteId; getLocalEvents returns the others.
     */
    public List<Event> getSiteEvents() {
        ArrayList<Event> list = new ArrayList<>();
        for (Event event : getEvents()) {
            if (event.siteId > 0) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Adds a profile that is not yet present, with the next free id from 1 to 255, wrapping
     * through bumpGeneration like the other counters. Only an actual addition marks the network
     * changed.
     */
    public void addCircadianProfile(CircadianProfile profile) {
        if (profile == null) {
            return;
        }
        boolean added;
        synchronized (circadianProfiles) {
            if (!circadianProfiles.contains(profile)) {
                int profileId = 0;
                synchronized (lock) {
                    for (int i = 0; i < 255; i++) {
                        if (++nextCircadianId > 255) {
                            bumpGeneration();
                            nextCircadianId = 1;
                        }
                        if (findCircadianProfileById(nextCircadianId) == null) {
                            profileId = nextCircadianId;
                            break;
                        }
                    }
                }
                profile.id = profileId;
                circadianProfiles.add(profile);
                added = true;
            } else {
                added = false;
            }
        }
        if (added) {
            notifyChanged();
        }
    }

    /**
     * Role from the signed-in user's account. The first access entry that is this object, or a
     * network with the same cloud id, gives the role; no user or no entry means RoleDenied. A site
     * role that includes that role then replaces it, so the site can only raise the role.
     */
    public final Role resolveRole() {
        User user = domain.user;
        if (user == null) {
            return Role.RoleDenied;
        }
        Role resolved = Role.RoleDenied;
        for (AccessControl access : user.networks) {
            AccountItem item = access.extension;
            if (item != this) {
                if (!Objects.equals(((Unit) item).id, id)) {
                    continue;
                }
            }
            resolved = access.role;
            break;
        }
        Site currentSite = site;
        if (currentSite != null) {
            Role siteRole = currentSite.getRole();
            if (siteRole.includes(resolved)) {
                resolved = siteRole;
            }
        }
        return resolved;
    }

    /**
     * Adds a scene once. It takes an id from 1 to 255 under lock, then init receives the id, the
     * site scene id (0 for a local scene) and the number of scenes already present, before the
     * scene joins the list. With notify, listeners hear sceneWasAdded before the change is
     * flagged.
     */
    public void addScene(Scene scene, int siteSceneId, boolean notify) {
        if (scene != null) {
            boolean contains;
            synchronized (scenes) {
                contains = scenes.contains(scene);
            }
            if (!contains) {
                int sceneId;
                synchronized (lock) {
                    sceneId = 0;
                    // Scene ids 1 to 255, circular. Wrapping calls bumpGeneration while the lock
                    // is held, which is fine because Java monitors are re-entrant.
                    for (int i = 0; i < 255; i++) {
                        if (++nextSceneId > 255) {
                            bumpGeneration();
                            nextSceneId = 1;
                        }
                        if (findSceneById(nextSceneId) == null) {
                            sceneId = nextSceneId;
                            break;
                        }
                    }
                }
                int count;
                synchronized (scenes) {
                    count = scenes.size();
                }
                scene.init(sceneId, siteSceneId, count, this);
                synchronized (scenes) {
                    scenes.add(scene);
                }
                if (notify) {
                    dispatchEvent(NetworkEvent.sceneWasAdded, scene);
                    notifyChanged();
                }
            }
        }
    }

    public Scene findSceneBySiteId(int siteSceneId) {
        // Site scene id 0 marks a local scene, so it never matches.
        if (siteSceneId > 0) {
            for (Scene scene : getScenes()) {
                if (scene.siteSceneId == siteSceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * A unit whose device id is already taken is ignored. Otherwise it is added and placed in the
     * grid through onUnitAdded.
     */
    public void addUnit(app.model.Unit unit) {
        if (findUnitById(unit.deviceId) != null) {
            return;
        }
        synchronized (units) {
            units.add(unit);
        }
        onUnitAdded(unit, null);
    }

    /**
     * Scenes copied from a site carry a positive siteSceneId.
     */
    public List<Scene> getSiteScenes() {
        ArrayList<Scene> list = new ArrayList<>();
        for (Scene scene : getScenes()) {
            if (scene.siteSceneId > 0) {
                list.add(scene);
            }
        }
        return list;
    }

    /**
     * Shows an e-mail and password dialog. The OK and Cancel listeners carry the callback, so the
     * result comes from them. An empty suggestion falls back to defaultEmail, the address of the
     * last e-mail login.
     */
    public final void askForEmailAndPassword(String suggestedEmail, ResultCallback callback) {
        String initialEmail = suggestedEmail == null || suggestedEmail.isEmpty() ? defaultEmail : suggestedEmail;
        View customView = domain.casa.getLayoutInflater().inflate(veldenia.ambi.R.layout.dialog_email_password, null);
        EditText editEmail = (EditText) customView.findViewById(veldenia.ambi.R.id.email);
        editEmail.setHint(veldenia.ambi.R.string.placeholder_requiredEmail);
        editEmail.setText(initialEmail);
        UiUtils.styleEditText(domain.casa, editEmail);
        EditText editPassword = (EditText) customView.findViewById(veldenia.ambi.R.id.epassword);
        editPassword.setHint(veldenia.ambi.R.string.placeholder_requiredPassword);
        UiUtils.styleEditText(domain.casa, editPassword);
        AlertDialog.Builder alertDialog = UiUtils.createDialogBuilder(domain.casa, veldenia.ambi.R.string.msg_loginWithEmail, null,
                veldenia.ambi.R.string.msg_enterAdminCredentials, null, veldenia.ambi.R.string.btn_ok,
                new EmailLoginOkListener(this, editEmail, editPassword, callback), veldenia.ambi.R.string.btn_cancel,
                new EmailLoginCancelListener(this, callback));
        alertDialog.setView(customView);
        UiUtils.showDialog(domain.casa, "askForEmailAndPassword", alertDialog, true);
    }

    /**
     * Ends a sync either way. Listeners hear that it synced and finished, queued tasks run if the
     * network is loaded, and each waiting sync listener gets the result 100 ms later. A sync
     * requested meanwhile starts right after.
     */
    public final void finishSynchronize(boolean success) {
        dispatchEvent(NetworkEvent.networkWasSynced, this);
        dispatchEvent(NetworkEvent.networkSyncFinished, this);
        dispatchEvent(NetworkEvent.networkStatusChanged, this);
        runPendingTasks();
        ArrayList<FeedbackCallback> callbacks;
        synchronized (pendingRequests) {
            // The copy goes to the delayed task before the list is cleared, so the callbacks still
            // run after the clear.
            callbacks = new ArrayList<>(pendingRequests);
        }
        handler.postDelayed(new SyncCallbacksTask(callbacks, success), 100L);
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
        reloadAfterSync = false;
        // syncState is already back to none here, so this synchronize starts a new sync instead of
        // setting resyncPending again.
        if (resyncPending) {
            Log2.debug(this + " resync");
            resyncPending = false;
            synchronize(null);
        }
    }

    /**
     * Shows the password dialog. The message covers three cases: a failed attempt; a relogin
     * naming the current key for extended grade or the role otherwise; or a first login, whose
     * text depends on the required role's ordinal. A reset button is added when resetMode is
     * positive. If the dialog cannot be shown, the callback gets false.
     */
    public final void askForPassword(boolean failed, Role requiredRole, int resetMode, ResultCallback callback,
            boolean relogin) {
        UiUtils.alertShowing = false;
        String message;
        int messageId;
        if (failed) {
            message = null;
            messageId = veldenia.ambi.R.string.msg_loginFailed;
        } else if (relogin) {
            String roleName;
            if (grade == FirmwareGrade.FirmwareGradeExtended) {
                KeyStore store = keyStore;
                if (store != null) {
                    KeyStore.KeyEntry entry;
                    // keyId 0 means no key, and the name shown stays empty.
                    if (keyId > 0) {
                        entry = store.findKeyById(keyId);
                    } else {
                        entry = null;
                    }
                    roleName = entry != null ? entry.name : "";
                } else {
                    roleName = "";
                }
            } else {
                roleName = Role.getLabel(domain.casa, isAdmin() ? Role.RoleAdmin : Role.RoleUser);
            }
            message = UiUtils.formatString(domain.casa, veldenia.ambi.R.string.msg_enterReloginPassword, roleName);
            messageId = -1;
        } else {
            message = null;
            int ordinal = requiredRole.ordinal();
            // Ordinals 0 and 1 show no extra message, 2 and 3 ask for the manager and admin
            // passwords, and any higher ordinal picks its text by grade.
            if (ordinal == 0 || ordinal == 1) {
                messageId = -1;
            } else if (ordinal == 2) {
                messageId = veldenia.ambi.R.string.msg_enterManagerPassword;
            } else if (ordinal == 3) {
                messageId = veldenia.ambi.R.string.msg_enterAdminPassword;
            } else {
                messageId = grade == FirmwareGrade.FirmwareGradeExtended ? veldenia.ambi.R.string.msg_enterPassword2
                        : veldenia.ambi.R.string.msg_enterPassword;
            }
        }
        View customView = domain.casa.getLayoutInflater().inflate(veldenia.ambi.R.layout.dialog_password, null);
        EditText passwordField = (EditText) customView.findViewById(veldenia.ambi.R.id.password);
        passwordField.setHint(veldenia.ambi.R.string.placeholder_requiredPassword);
        UiUtils.styleEditText(domain.casa, passwordField);
        Casa activity = domain.casa;
        AlertDialog.Builder alertDialog = UiUtils.createDialogBuilder(activity, -1,
                UiUtils.formatString(activity,
                        relogin ? veldenia.ambi.R.string.msg_reloginToNetwork : veldenia.ambi.R.string.msg_loginToNetwork,
                        name),
                messageId, message, veldenia.ambi.R.string.btn_ok,
                new PasswordOkListener(this, passwordField, relogin, requiredRole, resetMode, callback),
                veldenia.ambi.R.string.btn_cancel, new PasswordCancelListener(this, callback));
        if (resetMode > 0) {
            alertDialog.setNeutralButton(veldenia.ambi.R.string.btn_resetPassword, new PasswordResetListener(this, callback));
        }
        alertDialog.setView(customView);
        if (UiUtils.showDialog(domain.casa, "askForPassword", alertDialog, true) == null) {
            notifyResult(callback, false);
        }
    }

    public void markConfigChanged() {
        // Flags the gateway configuration as dirty under its own lock; with no configuration state
        // nothing happens.
        ConflictMonitor configState = gatewayLink.getConfigState();
        if (configState != null) {
            synchronized (configState.lock) {
                configState.dirty = true;
            }
        }
    }

    /**
     * Starts a cloud sync, or queues the listener behind the running one. Private and demo
     * networks, and a domain that is shutting down, never contact the cloud: the listener is
     * posted a skipped result, changed is cleared and networkWasSynced still fires.
     */
    public void synchronize(FeedbackCallback listener) {
        if (domain.casa.isClosing()) {
            return;
        }
        Log2.debug(this + " synchronize called with block " + listener);
        NetworkType networkType = type;
        if (networkType != NetworkType.NetworkTypePrivate && networkType != NetworkType.NetworkTypeDemo
                && !domain.shuttingDown) {
            if (listener != null) {
                synchronized (pendingRequests) {
                    pendingRequests.add(listener);
                }
            }
            // The listener is already queued, so it is answered when the running sync finishes,
            // and resyncPending then starts another sync.
            if (isSyncing()) {
                resyncPending = true;
                Log2.debug(this + "set sync pending");
                return;
            }
            // The state is set before the first step, so a second call in the meantime sees a sync
            // running.
            syncState = SyncState.STATE_STARTED;
            dispatchEvent(NetworkEvent.networkSyncStarted, this);
            ContinueSyncTask task = new ContinueSyncTask(this);
            // continueSynchronize runs inline when already on the handler thread; otherwise it is
            // posted there.
            if (Thread.currentThread() == handler.getLooper().getThread()) {
                task.run();
            } else {
                Log2.debug(this + " forced to start continueSynchronize in handler thread");
                handler.post(task);
            }
            return;
        }
        if (listener != null) {
            handler.post(new SyncSkippedTask(listener));
        }
        changed = false;
        dispatchEvent(NetworkEvent.networkWasSynced, this);
    }

    /**
     * Creates or reuses a unit for a device. Any other unit with the same address is detached
     * first. A new unit gets a fresh device id, the fixture's model or the device name, the last
     * position and revision 1, and joins the units as pending; it enters the grid only when
     * finishUnitAdd confirms it. An existing unit keeps its id and is not added again.
     */
    public app.model.Unit addDeviceUnit(Device device, app.model.Unit existing) {
        app.model.Unit previous = findUnitByAddress(device.getAddress2());
        if (previous != null) {
            previous.detach();
        }
        int deviceId;
        if (existing != null) {
            deviceId = existing.deviceId;
        } else {
            deviceId = allocateUnitId();
        }
        // allocateUnitId returns 0 when every id is taken, and then no unit is made.
        if (deviceId == 0) {
            return null;
        }
        app.model.Unit unit;
        if (existing != null) {
            unit = existing;
        } else {
            unit = new app.model.Unit(this);
        }
        unit.pending = true;
        unit.setDeviceId(deviceId);
        Fixture deviceType = device.getFixture();
        unit.type = deviceType != null ? deviceType.id : 0;
        if (deviceType != null) {
            unit.fixtureType = deviceType;
        }
        unit.setAddress(device.getAddress2());
        if (existing == null) {
            unit.setName(deviceType != null ? deviceType.model : device.name());
            int count;
            synchronized (units) {
                count = units.size();
            }
            unit.setPosition(count, true);
            // Each check marks the unit changed, without notification, only when the value really
            // differs.
            if (1 != unit.revision) {
                unit.revision = 1;
                unit.markChanged(false, false);
            }
            if (1 != unit.configRevision) {
                unit.configRevision = 1;
                unit.markChanged(false, false);
            }
            unit.setFirmware(device.getFirmware());
            unit.resetModes();
            synchronized (units) {
                units.add(unit);
            }
        }
        return unit;
    }

    /**
     * Events without a site id, read under the events lock instead of from a copy.
     */
    public List<Event> getLocalEvents() {
        ArrayList<Event> list = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                if (event.siteId > 0) {
                    continue;
                }
                list.add(event);
            }
        }
        return list;
    }

    public final void notifyResult(ResultCallback callback, boolean result) {
        // Callbacks always run on the UI thread, even when the result is ready on the caller's
        // thread; a null callback is ignored.
        if (callback != null) {
            domain.casa.runOnUiThread(() -> callback.onResult(result));
        }
    }

    public List<Scene> getLocalScenes(boolean includeHidden) {
        ArrayList<Scene> list = new ArrayList<>();
        for (Scene scene : getScenesAll()) {
            // Only local scenes with siteSceneId 0, from the sorted list; hidden ones are included
            // only when asked.
            if (scene.siteSceneId == 0 && (includeHidden || !scene.hidden)) {
                list.add(scene);
            }
        }
        return list;
    }

    /**
     * Downloads missing cloud images one at a time outside a sync. The first call sets the
     * download state and recurses. Each later step takes the next image, gives it the owner, and
     * either starts a download whose callback continues or recurses to the next image. When the
     * list is done, the state resets and the listener gets onComplete(null, this). Any other
     * running sync state returns without calling the listener.
     */
    public void downloadImages(Unit owner, ImageDownloadListener listener) {
        // ordinal 0: not started, ordinal 6: downloading images
        int ordinal = syncState.ordinal();
        if (ordinal != 0) {
            if (ordinal != 6) {
                return;
            }
            if (imageIndex >= photoImages.size()) {
                syncState = SyncState.STATE_NONE;
                imageIndex = 0;
                listener.onComplete(null, this);
                return;
            }
            PhotoImage image;
            synchronized (photoImages) {
                image = photoImages.get(imageIndex);
            }
            imageIndex++;
            if (image != null) {
                image.owner = owner;
            }
            if (image != null) {
                String key = image.demoKey;
                // Only images with a key longer than eight characters and no local file are
                // fetched.
                if (key != null && key.length() > 8 && !image.hasFile()) {
                    domain.cloudConnector.downloadImage(image, new ImageDownloadCallback(this, owner, listener));
                    return;
                }
            }
        } else {
            syncState = SyncState.STATE_DOWNLOAD_IMAGES;
            imageIndex = 0;
        }
        downloadImages(owner, listener);
    }

    /**
     * A new local image takes the next negative index and uses it as its key: sequence 0 gives
     * index -1 and key "-1". Such short keys are the ones the sync uploads. The image is not added
     * to photoImages; addImage does that.
     */
    public PhotoImage newPhotoImage() {
        PhotoImage image = new PhotoImage(this);
        int imageId = sequence - 1;
        sequence = imageId;
        image.index = imageId;
        image.setDemoKey(String.valueOf(imageId));
        return image;
    }

    public app.model.Unit findUnitByAddress(DeviceAddress address) {
        // A null address never matches.
        for (app.model.Unit unit : getUnits()) {
            if (address != null && address.equals(unit.address)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Picks the next free device id after nextUnitId, up to 250 for extended grade and 127
     * otherwise. It skips ids used by units and by this network's units still pending in the
     * gateway runner. Passing the maximum wraps to 1 through bumpGeneration. Returns 0 when every
     * id is taken.
     */
    public int allocateUnitId() {
        synchronized (lock) {
            int maxId;
            if (grade == FirmwareGrade.FirmwareGradeExtended) {
                maxId = 250;
            } else {
                maxId = 127;
            }
            // maxId + 1 tries are enough to visit every id from 1 to maxId, whatever the start.
            for (int i = 0; i <= maxId; i++) {
                if (++nextUnitId > maxId) {
                    bumpGeneration();
                    // With nextUnitId at 127 on a regular network, the next try wraps: the
                    // generation goes up and id 1 is tried.
                    nextUnitId = 1;
                }
                if (findUnitById(nextUnitId) == null) {
                    // skip ids of units still being added through the gateway
                    boolean inUse = false;
                    ActionRunner runner = gatewayLink.runner;
                    if (runner != null) {
                        for (Object item : runner.getPendingUnits()) {
                            PendingUnit pendingUnit = (PendingUnit) item;
                            if (pendingUnit.network == this && pendingUnit.deviceId == nextUnitId) {
                                inUse = true;
                                break;
                            }
                        }
                    }
                    if (!inUse) {
                        return nextUnitId;
                    }
                }
            }
            return 0;
        }
    }

    public app.model.Unit findUnitById(int deviceId) {
        for (app.model.Unit unit : getUnits()) {
            if (unit.deviceId == deviceId) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Sets up a network made on this device: default name, loaded status, admin role, generation
     * 1, a random 6-byte uuid in hex, and random visitor and manager keys. Regular grade uses
     * protocol 5; other grades use 11 and get default keys for the type. Two radio channels are
     * then chosen.
     */
    public void initializeAsNew(FirmwareGrade firmwareGrade) {
        name = UiUtils.getString(domain.casa, veldenia.ambi.R.string.found_myNetworkDefaultName);
        // A demo network keeps its demo type.
        if (!isDemo()) {
            type = NetworkType.NetworkTypePrivate;
        }
        status = NetworkStatus.NetworkStatusLoaded;
        grade = firmwareGrade;
        if (firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
            protocolVersion = 5;
            mode = NetworkMode.NetworkMode1M;
        } else {
            protocolVersion = 11;
            mode = NetworkMode.NetworkMode1M;
            getKeyStore().ensureDefaultKeys(type);
        }
        role = Role.RoleAdmin;
        generation = 1;
        uuid = UiUtils.toHex(UiUtils.randomBytes(6));
        visitorKey = UiUtils.randomBytes(16);
        managerKey = UiUtils.randomBytes(16);
        // Up to 100 random pairs are tried. The first pair no other loaded network uses is taken;
        // if none is found, the last pair drawn is kept.
        Random random = new Random(System.currentTimeMillis());
        int firstChannel = 0;
        int secondChannel = 1;
        for (int attempt = 0; attempt < 100; attempt++) {
            firstChannel = pickRandomId(random);
            do {
                secondChannel = pickRandomId(random);
            } while (Math.abs(firstChannel - secondChannel) < 13);
            boolean available = true;
            for (Unit network : domain.getNetworks()) {
                if (network != this && network.isLoaded()
                        && (network.usesChannel(firstChannel) || network.usesChannel(secondChannel))) {
                    available = false;
                    break;
                }
            }
            if (available) {
                break;
            }
        }
        // The low byte keeps the first channel and the high byte the second: channels 5 and 30
        // give 30 * 256 + 5 = 7685.
        channels = (short) ((channels & 0xFF00) | (firstChannel & 0xFF));
        channels = (short) ((channels & 0xFF) | ((secondChannel & 0xFF) << 8));
    }

    /**
     * Places a switchable unit in the grid, inside the given group cell or at the root, and
     * refreshes the all-units and nearby cells. Any unit, switchable or not, then fires
     * unitWasAdded and marks the network changed.
     */
    public final void onUnitAdded(app.model.Unit unit, Cell parent) {
        if (unit.isSwitchable()) {
            if (parent != null) {
                parent.attachChild(new Cell(unit), true);
                // A parent group whose groupId is 0 is attached to the root as well.
                if (parent.groupId == 0) {
                    cellRoot.attachChild(parent, true);
                }
            } else {
                cellRoot.attachChild(new Cell(unit), true);
            }
            updateAllUnitsCell(-1, true);
            updateNearbyCell(-1, true);
        }
        dispatchEvent(NetworkEvent.unitWasAdded, unit);
        notifyChanged();
    }

    /**
     * Runs one step of the sync from syncState and returns once a cloud request is started; that
     * request's callback re-enters through onSyncResult. The stages are: resolve the network by
     * uuid, log in or create the network, upload images, PUT the whole network, download missing
     * images, then finish.
     */
    public void continueSynchronize() {
        ResultCode failed = ResultCode.ResultFailed;
        // Re-posted so every step runs on the handler thread.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            Log2.debug(this + " forced to continueSynchronize in handler thread");
            handler.post(this::continueSynchronize);
            return;
        }
        Log2.debug(this + " continueSynchronize syncState: " + syncState);
        // ordinals: 2 resolve, 3 login, 4 upload images, 5 sync, 6 download images
        int ordinal = syncState.ordinal();
        byte[] encrypted = null;
        // Sync runs as a state machine in syncState. Each stage sets the next state before it
        // starts its cloud request, so the request's callback can call continueSynchronize
        // (through onSyncResult) and resume at the following stage. The labelled blocks let a
        // resumed run jump straight to the image upload, the network PUT or the image download.
        downloadImages:
        {
            syncNetwork:
            {
                uploadImages:
                {
                    // Resolve stage: the state moves to login first, so the resolve callback
                    // continues there. A network that needs no resolve falls through to the login
                    // stage in this same call.
                    if (ordinal == 2) {
                        syncState = SyncState.STATE_LOGIN;
                        // Resolving is needed only for a network known just by its uuid; without a
                        // uuid the sync fails.
                        if (needsResolve || type == NetworkType.NetworkTypeUnknown) {
                            if (uuid != null) {
                                CloudConnector cloud = domain.cloudConnector;
                                ResolveUuidCallback resolveCallback = new ResolveUuidCallback(this);
                                cloud.pendingRequest = true;
                                String path = "network/uuid/" + uuid;
                                cloud.sendRequest(path, "resolveNetworkByUUID " + path + ": ", null, false, "GET", null,
                                        CloudConnector.ResponseFormat.JsonObject,
                                        new ResolveUuidHandler(this, resolveCallback));
                            } else {
                                synchronizeFailed();
                            }
                            return;
                        }
                    } else if (ordinal == 4) {
                        break uploadImages;
                    } else if (ordinal == 5) {
                        break syncNetwork;
                    } else if (ordinal == 6) {
                        break downloadImages;
                    } else if (ordinal != 3) {
                        return;
                    }
                    // Login stage: the state moves to image upload before any request, so the
                    // create or login callback resumes there.
                    syncState = SyncState.STATE_UPLOAD_IMAGES;
                    imageIndex = 0;
                    // An existing network session counts, or else the user's cloud session when
                    // the user has a role on this network.
                    boolean canUseSession = session != null
                            || !Role.RoleDenied.includes(resolveRole()) && getCloudSession() != null;
                    // With no cloud id, the network is created by POST; otherwise a password login
                    // opens a session. A network with a usable session and no forced login falls
                    // through to the upload.
                    if (forceLogin || !canUseSession || id == null) {
                        if (id == null) {
                            forceLogin = false;
                            CloudConnector cloud = domain.cloudConnector;
                            CreateNetworkCallback createCallback = new CreateNetworkCallback(this);
                            try {
                                URL url = new URL(cloud.baseUrl, "network");
                                CloudRequest request = new CloudRequest(url, cloud);
                                request.method = "POST";
                                JSONObject data = cloud.exportNetwork(this);
                                // Photos are left out of the create request's body.
                                data.remove("photos");
                                request.setBody(data);
                                request.jsonCallback = new CreateNetworkSuccess(this, createCallback);
                                request.stringCallback = new CreateNetworkFailure(this, createCallback);
                                request.start();
                            } catch (Exception e) {
                                Log2.error("createNetwork failed, network=" + this + " got: " + e, e);
                                createCallback.network.onSyncResult(failed);
                            }
                        } else {
                            // A non-open network needs a password. With none stored, the status
                            // turns to login failed and the sync ends.
                            if (type != NetworkType.NetworkTypeOpen && loginPassword == null) {
                                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                                if (loginFailed != status) {
                                    status = loginFailed;
                                    dispatchEvent(NetworkEvent.networkWasChanged, this);
                                    markTimestamp();
                                }
                                synchronizeFailed();
                                return;
                            }
                            CloudConnector cloud = domain.cloudConnector;
                            LoginCallback loginCallback = new LoginCallback(this, null, email);
                            try {
                                JSONObject data = new JSONObject();
                                data.put("token", domain.token);
                                data.put("password", loginPassword);
                                BluetoothAdapter bluetoothAdapter = cloud.bluetoothAdapter;
                                // The device name comes from the Bluetooth adapter and is empty
                                // when there is no adapter.
                                data.put("deviceName", bluetoothAdapter != null ? bluetoothAdapter.getName() : "");
                                URL url = new URL(cloud.baseUrl, "network/" + id + "/session");
                                CloudRequest request = new CloudRequest(url, cloud);
                                request.method = "POST";
                                request.setBody(data);
                                request.jsonCallback = new LoginSuccess(this, loginCallback);
                                request.stringCallback = new LoginFailure(this, loginCallback);
                                request.start();
                            } catch (Exception e) {
                                Log2.error("login failed to network " + id, e);
                                loginCallback.onResult(failed, null);
                            }
                        }
                        return;
                    }
                }
                // Only managers of a network with a cloud id upload images; others go straight on
                // to the network PUT.
                if (isManager() && id != null) {
                    int index = imageIndex;
                    while (index < getImageCount()) {
                        PhotoImage image;
                        synchronized (photoImages) {
                            if (index >= photoImages.size()) {
                                break;
                            }
                            image = photoImages.get(index);
                        }
                        index++;
                        imageIndex = index;
                        if (image != null) {
                            String key = image.demoKey;
                            // Images whose key already has eight or more characters, or that have
                            // no local file, are skipped.
                            if (key != null && key.length() >= 8 || !image.hasFile()) {
                                continue;
                            }
                            CloudConnector cloud = domain.cloudConnector;
                            UploadImageCallback receiver = new UploadImageCallback(this);
                            Unit owner = image.owner;
                            // Encryption uses the owning network's visitorKey, so an image with no
                            // owner or no key fails the sync.
                            if (owner != null && owner.visitorKey != null) {
                                if (image.readBytes() != null) {
                                    byte[] data = image.readBytes();
                                    byte[] imageKey = image.owner.visitorKey;
                                    if (data != null && imageKey != null) {
                                        try {
                                            // The body is a fresh 16-byte IV followed by the
                                            // AES/CBC ciphertext with PKCS7 padding; a 100-byte
                                            // image gives 112 bytes of ciphertext and a 128-byte
                                            // body.
                                            byte[] iv = UiUtils.randomBytes(16);
                                            IvParameterSpec spec = new IvParameterSpec(iv);
                                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(imageKey, "AES"), spec);
                                            int expectedOutput = cipher.getOutputSize(data.length);
                                            byte[] resultBuf = new byte[iv.length + expectedOutput];
                                            System.arraycopy(iv, 0, resultBuf, 0, iv.length);
                                            int actualOutput = cipher.doFinal(data, 0, data.length, resultBuf, iv.length);
                                            // A size mismatch is only logged, and the buffer is
                                            // sent as it is.
                                            if (actualOutput != expectedOutput) {
                                                Log2.debug("encrypted moved " + actualOutput + " != size " + expectedOutput);
                                            }
                                            encrypted = resultBuf;
                                        } catch (Exception e) {
                                            Log2.error("encrypt failed with " + e, e);
                                        }
                                    }
                                    if (encrypted == null) {
                                        Log2.debug("uploadImage: encrypting failed");
                                    } else {
                                        try {
                                            URL url = new URL(cloud.baseUrl, "network/" + image.owner.id + "/image");
                                            CloudRequest request = new CloudRequest(url, cloud);
                                            request.setSession(image.owner.session != null ? image.owner.session : image.owner.getCloudSession());
                                            request.method = "POST";
                                            request.data = encrypted;
                                            request.contentType = "image/png";
                                            request.jsonCallback = new ImageUploadSuccess(image, receiver);
                                            request.stringCallback = new ImageUploadFailure(image, receiver);
                                            request.start();
                                            // imageIndex already points past this image, so the
                                            // upload callback resumes the loop at the next one.
                                            return;
                                        } catch (Exception e) {
                                            Log2.error("failed upload image " + image + " got: " + e, e);
                                        }
                                    }
                                } else {
                                    Log2.debug("uploadImage: no data in image " + image);
                                }
                            } else {
                                Log2.debug("uploadImage with improper image " + image);
                            }
                            // Any reason this image could not be sent fails the sync through
                            // onSyncResult.
                            receiver.network.onSyncResult(failed);
                            return;
                        }
                    }
                }
                syncState = SyncState.STATE_SYNC;
            }
            // The state moves to the download stage before the PUT is sent, so the PUT's callback
            // resumes there. Without a cloud id no PUT is sent, and the download runs at once.
            syncState = SyncState.STATE_DOWNLOAD_IMAGES;
            imageIndex = 0;
            if (id != null) {
                CloudConnector cloud = domain.cloudConnector;
                NetworkMergeCallback syncCallback = new NetworkMergeCallback(this);
                try {
                    URL url = new URL(cloud.baseUrl, "network/" + id);
                    CloudRequest request = new CloudRequest(url, cloud);
                    request.setSession(session != null ? session : getCloudSession());
                    request.method = "PUT";
                    // The body is the full network export produced by the cloud connector.
                    request.setBody(cloud.exportNetwork(this));
                    request.jsonCallback = new SyncSuccess(syncCallback);
                    request.stringCallback = new SyncFailure(this, syncCallback);
                    request.start();
                } catch (Exception e) {
                    Log2.error("syncNetwork failed, network=" + this + " got: " + e, e);
                    syncCallback.onResult(failed, null);
                }
                return;
            }
        }
        // Download stage: it fetches the next image with a key longer than eight characters and no
        // file, and that download's callback re-enters here.
        int index = imageIndex;
        while (true) {
            int size;
            synchronized (photoImages) {
                size = photoImages.size();
            }
            if (index >= size) {
                break;
            }
            PhotoImage image;
            synchronized (photoImages) {
                if (index >= photoImages.size()) {
                    break;
                }
                image = photoImages.get(index);
            }
            index++;
            imageIndex = index;
            if (image != null) {
                String key = image.demoKey;
                if (key != null && key.length() > 8 && !image.hasFile()) {
                    domain.cloudConnector.downloadImage(image, new SyncImageDownloadCallback(this, image));
                    return;
                }
            }
        }
        Log2.debug(this + " synchronizeOK");
        status = NetworkStatus.NetworkStatusLoaded;
        lastSyncTime = System.currentTimeMillis();
        syncState = SyncState.STATE_NONE;
        // changed is cleared only when the last export came after the last change, so edits made
        // during the sync survive for the next one.
        if (lastExportTime > lastChangeTime) {
            changed = false;
        }
        // reloadAfterSync restarts the gateway link of an active network, with its configuration
        // marked dirty.
        if (reloadAfterSync) {
            resyncPending = false;
            reloadAfterSync = false;
            if (active) {
                markConfigChanged();
                gatewayLink.stop();
                gatewayLink.start();
            }
        }
        Domain owner = domain;
        // Other entries of unknown type with the same uuid are removed from the domain's list and
        // announced as removed.
        for (Unit other : owner.getNetworks()) {
            if (other != this && other.type == NetworkType.NetworkTypeUnknown && Objects.equals(other.uuid, uuid)) {
                synchronized (owner.networks) {
                    owner.networks.remove(other);
                }
                other.dispatchEvent(NetworkEvent.networkWasRemoved, other);
            }
        }
        // The config is written before finishSynchronize tells the listeners the sync is done.
        saveConfig();
        finishSynchronize(true);
    }

    /**
     * Online networks sort before offline ones. Within the same group, named networks sort by name
     * and come before unnamed ones, and two unnamed networks compare equal. For example, an online
     * "B" comes before an offline "A"; with both offline, "A" comes before "B" and before an
     * unnamed network.
     */
    @Override
    public int compareTo(Object other) {
        Unit network = (Unit) other;
        boolean online = isOnline();
        int result = -1;
        if (!online || network.isOnline()) {
            if (isOnline() || !network.isOnline()) {
                String ownName = name;
                String otherName = network.name;
                if (ownName != null && !ownName.isEmpty()) {
                    if (otherName != null && !otherName.isEmpty()) {
                        result = ownName.compareTo(otherName);
                    }
                    return result;
                }
                if (otherName == null || otherName.isEmpty()) {
                    return 0;
                }
            }
            result = 1;
        }
        return result;
    }

    /**
     * Takes the result of a cloud step and decides how to go on. Unauthorized and forbidden clear
     * the session, key id and role and mark the login failed; forbidden also makes the network
     * closed. With a stored password, the sync restarts at resolve to log in again; without one it
     * fails. Not found resets the network to not found, and other failures end the sync.
     */
    public void onSyncResult(ResultCode result) {
        NetworkEvent networkWasChanged = NetworkEvent.networkWasChanged;
        SyncState resolveState = SyncState.STATE_RESOLVE;
        Log2.debug(this + " continueSynchronize: " + result);
        if (result != ResultCode.ResultOk) {
            if (result == ResultCode.ResultUnauthorized) {
                setSession(null);
                keyId = 0;
                role = Role.RoleDenied;
                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                if (loginFailed != status) {
                    status = loginFailed;
                    dispatchEvent(networkWasChanged, this);
                    markTimestamp();
                }
                if (loginPassword == null) {
                    // Unauthorized without a password resets only a closed network; forbidden
                    // without one always resets.
                    if (type == NetworkType.NetworkTypeClosed) {
                        resetToNotFound();
                    }
                    synchronizeFailed();
                    return;
                }
            } else {
                if (result != ResultCode.ResultForbidden) {
                    if (result == ResultCode.ResultNotFound) {
                        resetToNotFound();
                    }
                    synchronizeFailed();
                    return;
                }
                setSession(null);
                keyId = 0;
                role = Role.RoleDenied;
                setType(NetworkType.NetworkTypeClosed);
                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                if (loginFailed != status) {
                    status = loginFailed;
                    dispatchEvent(networkWasChanged, this);
                    markTimestamp();
                }
                if (loginPassword == null) {
                    resetToNotFound();
                    synchronizeFailed();
                    return;
                }
            }
            // Restarting at resolve takes the sync through the login stage again with the stored
            // password.
            syncState = resolveState;
        } else if (forceLogin) {
            syncState = resolveState;
        }
        continueSynchronize();
    }

    public int countNearbyUnits() {
        int count = 0;
        for (app.model.Unit unit : getUnits()) {
            // Only switchable units with a known address count.
            if (unit.address != null && unit.isSwitchable()) {
                count++;
            }
        }
        return count;
    }

    public int countGridUnits(boolean activeOnly) {
        int count = 0;
        for (app.model.Unit unit : getUnits()) {
            // With activeOnly, only switchable units whose active flag is set count.
            if (unit.isSwitchable() && (!activeOnly || unit.active)) {
                count++;
            }
        }
        return count;
    }

    public boolean isControlEnabled() {
        // False when no settings or control options were loaded.
        DeviceInfo deviceInfo = settings;
        if (deviceInfo != null) {
            SignalInfo control = deviceInfo.controlOptions;
            if (control != null) {
                return control.enabled;
            }
        }
        return false;
    }

    /**
     * Stops the gateway link and drops the decoded bitmaps of photos, unit images and the icon.
     * Calling it on an inactive network does nothing.
     */
    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        gatewayLink.stop();
        for (Photo photo : getPhotosCopy()) {
            PhotoImage image = photo.image;
            if (image != null) {
                image.bitmap = null;
            }
        }
        for (app.model.Unit unit : getUnits()) {
            PhotoImage image = unit.image;
            if (image != null) {
                image.bitmap = null;
            }
        }
        PhotoImage image = icon;
        if (image != null) {
            image.bitmap = null;
        }
    }

    /**
     * Adds or re-provisions a unit from a code of the form product, "ID", address code, "OOB",
     * key. For example, "LampID1234ABCDOOBk1" gives product "Lamp", address code "1234ABCD" and
     * key "k1". A code without exactly one "ID" and at least one "OOB" is ignored, as is a new
     * unit whose address is already known.
     */
    public void addUnitFromCode(String code, int sequenceCounter, app.model.Unit existing, boolean extended) {
        String[] idParts;
        String[] parts;
        if (code != null && !code.isEmpty() && (idParts = code.split("ID")).length == 2) {
            String[] keyParts = idParts[1].split("OOB");
            parts = keyParts.length >= 2 ? new String[]{idParts[0], keyParts[0], keyParts[1]} : UiUtils.EMPTY_STRINGS;
        } else {
            parts = UiUtils.EMPTY_STRINGS;
        }
        if (parts.length == 3) {
            String product = parts[0];
            String addressCode = parts[1];
            String securityKey = parts[2];
            Log2.debug("prod=" + product + " addresscode=" + addressCode + " secKey=******");
            DeviceAddress address = DeviceAddress.parse(
                    (addressCode.length() == 8 ? extended ? "E500" : "E215" : "") + addressCode);
            Log2.debug("address=" + address);
            if (existing == null && findUnitByAddress(address) != null) {
                return;
            }
            if (existing != null) {
                // An existing unit is released from the gateway runner before it is set up again.
                ActionRunner runner = gatewayLink.runner;
                if (runner != null) {
                    runner.releaseUnit(existing);
                }
            }
            // A new unit gets a default fixture type id picked by extended; an existing one keeps
            // its type.
            int deviceTypeId = existing != null ? existing.type : extended ? 300000 : 200001;
            Fixture deviceType = domain.getFixture(deviceTypeId);
            ManualDevice device = new ManualDevice(address, deviceType);
            app.model.Unit unit = addDeviceUnit(device, existing);
            if (unit == null) {
                return;
            }
            unit.setName(existing != null ? existing.name() : product);
            unit.setPendingDevice(device);
            unit.securityKey = securityKey;
            unit.sequenceCounter = sequenceCounter;
            // finishUnitAdd with confirmed true puts a new, pending unit into the grid, or updates
            // an existing unit's address. The pending device is set only around this call.
            finishUnitAdd(unit, null, device, true);
            unit.setPendingDevice(null);
            if (existing != null) {
                // A re-provisioned unit is marked changed with notification.
                unit.markChanged(true, false);
            }
        }
    }

    public List<app.model.Unit> getUnitsByType(FixtureType fixtureType) {
        ArrayList<app.model.Unit> list = new ArrayList<>();
        for (app.model.Unit unit : getUnits()) {
            // FixtureTypeGateway also matches any fixture that reports isGateway.
            if (fixtureType == FixtureType.FixtureTypeGateway && unit.fixtureType.isGateway()
                    || unit.fixtureType.fixtureType == fixtureType) {
                list.add(unit);
            }
        }
        return list;
    }

    public void setPollingEnabled(boolean enabled) {
        if (enabled) {
            if (ticker == null) {
                (ticker = new NetworkPollTimer(this)).nextRun = System.currentTimeMillis() + 10000L;
            }
        } else {
            PollTimer timer = ticker;
            if (timer != null) {
                timer.cancel();
                ticker = null;
            }
        }
    }

    /**
     * Extended networks need site keys for user, manager and admin. Missing ones are added to a
     * copy of the key store, which is applied through a NetworkUpdater posted to the handler; the
     * callback runs when that finishes. Otherwise the callback runs at once.
     */
    public void ensureSiteKeys(NetworkReadyCallback callback) {
        KeyStore update;
        if (grade == FirmwareGrade.FirmwareGradeExtended) {
            KeyStore store = getKeyStore();
            KeyStore.KeyType siteType = KeyStore.KeyType.KeyTypeSite;
            Role userRole = Role.RoleUser;
            if (!(store.findKey(siteType, userRole) != null && store.findKey(siteType, Role.RoleManager) != null
                    && store.findKey(siteType, Role.RoleAdmin) != null)) {
                update = store.copy();
                update.addKeyIfMissing(siteType, userRole, "siteUser");
                update.addKeyIfMissing(siteType, Role.RoleManager, "siteManager");
                update.addKeyIfMissing(siteType, Role.RoleAdmin, "siteAdmin");
            } else {
                update = null;
            }
        } else {
            update = null;
        }
        if (update != null) {
            NetworkUpdater updater = new NetworkUpdater(this, null, update, new KeyStoreReadyCallback(callback, this));
            handler.post(new KeyStoreUpdateTask(updater));
        } else {
            callback.onReady(this);
        }
    }

    /**
     * A pending unit is put in the grid when confirmed or dropped from the list when not. An
     * already placed unit only takes the device's address on confirmation.
     */
    public void finishUnitAdd(app.model.Unit unit, Cell parent, Device device, boolean confirmed) {
        if (unit != null) {
            if (unit.pending) {
                if (confirmed) {
                    unit.pending = false;
                    onUnitAdded(unit, parent);
                } else {
                    synchronized (units) {
                        units.remove(unit);
                    }
                }
            } else if (confirmed && device != null) {
                unit.setAddress(device.getAddress2());
            }
        }
    }

    public CircadianProfile findCircadianProfileById(int profileId) {
        // Ids start at 1, so 0 and negative ids never match.
        if (profileId > 0) {
            for (CircadianProfile profile : getCircadianProfiles()) {
                if (profile.id == profileId) {
                    return profile;
                }
            }
        }
        return null;
    }

    public Event findEventById(int eventId) {
        // Ids start at 1, so 0 and negative ids never match.
        if (eventId > 0) {
            for (Event event : getEvents()) {
                if (event.id == eventId) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Session of the signed-in user, used when the network has none of its own; null when no user
     * is signed in.
     */
    public String getCloudSession() {
        User user = domain.user;
        return user != null ? user.session : null;
    }

    public final boolean usesChannel(int channel) {
        // With channels 7685 (first 5, second 30), both 5 and 30 are reported as used.
        return (channels & 0xFF) == channel || getSecondChannel() == channel;
    }

    /**
     * Writes the private export, secrets included, to config.plist. Nothing is written while the
     * domain shuts down.
     */
    public void saveConfig() {
        JSONObject root = exportPrivate();
        Domain owner = domain;
        File out = new File(getConfigDir(), "config.plist");
        if (!owner.shuttingDown) {
            UiUtils.writeJson(out, root);
        }
    }

    /**
     * Saves and, when needed, syncs. It runs on the handler thread and records the export time
     * that the sync compares with lastChangeTime. A changed network syncs if the user is a
     * manager; otherwise the listener gets true only when nothing changed. Demo networks, place 0
     * and networks of unknown type are neither saved nor synced and answer false.
     */
    public void exportAndSynchronize(FeedbackCallback listener) {
        nextSaveTime = 0L;
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            Log2.debug(this + " forced to run exportAndSynchronized in handler thread");
            handler.post(() -> exportAndSynchronize(listener));
            return;
        }
        lastExportTime = System.currentTimeMillis();
        if (!isDemo() && placeId != 0 && type != NetworkType.NetworkTypeUnknown) {
            Log2.debug(this + " exportAndSynchronize");
            saveConfig();
            if (changed && isManager()) {
                synchronize(listener);
            } else if (listener != null) {
                listener.onFeedback(!changed);
            }
            return;
        }
        if (listener != null) {
            listener.onFeedback(false);
        }
    }

    public List<Scene> getRegularScenes() {
        ArrayList<Scene> list = new ArrayList<>();
        for (Scene scene : getScenesAll()) {
            // Only local scenes of the regular type, in sorted order.
            if (scene.getType() == SceneType.SceneTypeRegular && scene.siteSceneId == 0) {
                list.add(scene);
            }
        }
        return list;
    }

    /**
     * A profile whose export throws is still added, with the fields written so far.
     */
    public final JSONArray exportCircadianProfiles() {
        JSONArray array = new JSONArray();
        for (CircadianProfile profile : getCircadianProfiles()) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", profile.id);
                json.put("revision", profile.revision);
                json.put("name", profile.name);
                json.put("graph", profile.graph.toJson());
            } catch (JSONException exception) {
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Removes the network for good. In order: the type becomes unknown, it is deactivated, the
     * gateway is closed, and it is taken out of the domain, which is saved only if the network was
     * there. It is deselected if current, listeners are told, and its config directory is deleted.
     */
    public void remove() {
        // setType leaves a demo network's type as it is.
        setType(NetworkType.NetworkTypeUnknown);
        deactivate();
        gatewayLink.close();
        Domain owner = domain;
        boolean removed = false;
        synchronized (owner.networks) {
            if (owner.networks.contains(this)) {
                owner.networks.remove(this);
                removed = true;
            }
        }
        if (removed) {
            owner.save();
        }
        if (this == owner.currentNetwork) {
            owner.casa.mainUi.setSelectedNetwork(null, true);
        }
        dispatchEvent(NetworkEvent.networkWasRemoved, this);
        UiUtils.deleteRecursively(getConfigDir());
    }

    /**
     * Removing an event raises nextEventId to its id, so nearby ids are not handed out again until
     * the counter wraps. With the counter at 5, removing event 9 makes the next id 10.
     */
    public void removeEvent(Event event, boolean notify) {
        boolean removed;
        synchronized (events) {
            if (event != null && events.contains(event)) {
                events.remove(event);
                removed = true;
            } else {
                removed = false;
            }
        }
        if (removed) {
            synchronized (lock) {
                if (nextEventId < event.id) {
                    nextEventId = event.id;
                }
            }
            if (notify) {
                notifyChanged();
            }
        }
    }

    /**
     * Targets are written twice: as plain scene ids, with 0 for a target without a scene, and as
     * full references. importEvents prefers "targets" when it is present.
     */
    public final JSONArray exportEvents() {
        JSONArray array = new JSONArray();
        for (Event event : getEvents()) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", event.id);
                json.put("siteid", event.siteId);
                json.put("enabled", event.enabled);
                json.put("overridePresence", event.overridePresence);
                json.put("revision", event.revision);
                json.put("type", event.type.ordinal());
                TimeSchedule startTime = event.startTime;
                if (startTime != null) {
                    json.put("startTime", startTime.toJson());
                }
                TimeSchedule endTime = event.endTime;
                if (endTime != null) {
                    json.put("endTime", endTime.toJson());
                }
                json.put("duration", event.duration);
                json.put("fadeTime", event.fadeTime);
                JSONArray sceneIds = new JSONArray();
                JSONArray targetArray = new JSONArray();
                for (SceneRef ref : event.getTargets()) {
                    Scene scene = ref.scene;
                    sceneIds.put(scene != null ? scene.sceneId : 0);
                    targetArray.put(ref.toJson());
                }
                json.put("scenes", sceneIds);
                json.put("targets", targetArray);
            } catch (JSONException exception) {
                Log2.error(event + " export: " + exception, exception);
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Removes a scene and every reference to it: unit inputs, switch configs, scene parameters, a
     * DaliGateway control set, other scenes and event targets. Units that change are marked
     * changed. Each event that loses a target gets a new revision, and a revision that reaches
     * 2000 bumps the generation.
     */
    public void removeScene(Scene scene, boolean notify) {
        if (scene != null) {
            boolean contains;
            synchronized (scenes) {
                contains = scenes.contains(scene);
            }
            if (contains) {
                synchronized (scenes) {
                    scenes.remove(scene);
                }
                synchronized (lock) {
                    // As in removeEvent, the counter moves up to the removed id.
                    if (nextSceneId < scene.sceneId) {
                        nextSceneId = scene.sceneId;
                    }
                }
                if (notify) {
                    dispatchEvent(NetworkEvent.sceneWasRemoved, scene);
                }
                for (app.model.Unit unit : getUnits()) {
                    ControlAction smartSwitch = unit.smartSwitch;
                    boolean modified = smartSwitch != null && smartSwitch.removeScene(scene);
                    for (ControlAction button : unit.buttons) {
                        if (button != null && button.removeScene(scene)) {
                            modified = true;
                        }
                    }
                    ControlAction rotarySwitch = unit.rotarySwitch;
                    if (rotarySwitch != null && rotarySwitch.removeScene(scene)) {
                        modified = true;
                    }
                    ControlAction presenceSensor = unit.presenceSensor;
                    if (presenceSensor != null && presenceSensor.removeScene(scene)) {
                        modified = true;
                    }
                    ButtonController switchConfig = unit.switchConfig;
                    if (switchConfig != null && switchConfig.removeReference(scene)) {
                        modified = true;
                    }
                    // A scene parameter that pointed at this scene is cleared to an empty value.
                    if (unit.updateParameter(ParameterValueType.ParameterValueTypeScene, scene.sceneId, "")) {
                        modified = true;
                    }
                    DaliGateway daliGateway = unit.getDaliGateway();
                    if (daliGateway != null) {
                        Scene daliScene = daliGateway.findControlSet();
                        if (daliScene != null && daliScene.sceneId == scene.sceneId) {
                            daliGateway.setControlSet(null);
                            modified = true;
                        }
                    }
                    if (modified) {
                        unit.markChanged(true, false);
                    }
                }
                for (Scene other : getScenes()) {
                    other.removeSceneReference(scene);
                }
                for (Event event : getEvents()) {
                    boolean removed;
                    synchronized (event.targets) {
                        int index = -1;
                        int i = 0;
                        // Only the first reference to the scene in each event is removed.
                        for (SceneRef ref : event.targets) {
                            if (ref.scene == scene) {
                                index = i;
                                break;
                            }
                            i++;
                        }
                        if (index != -1) {
                            event.targets.remove(index);
                            removed = true;
                        } else {
                            removed = false;
                        }
                    }
                    if (removed) {
                        // A revision going from 1999 to 2000 calls bumpGeneration, which resets
                        // every revision to 1.
                        if (++event.revision >= 2000) {
                            event.network.bumpGeneration();
                        }
                        event.network.notifyChanged();
                    }
                }
                if (notify) {
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Removes a unit and its references: photo controls, scenes, and other units' switch configs,
     * buttons, rotary switches and linked sensors. It then updates the unit's grid cell and the
     * all-units and nearby cells. A unit not in the network is ignored.
     */
    public void removeUnit(app.model.Unit unit) {
        boolean contains;
        synchronized (units) {
            contains = units.contains(unit);
        }
        if (contains) {
            for (Photo photo : getPhotosCopy()) {
                for (FixtureRef control : photo.copyControls()) {
                    if (control.unit == unit) {
                        control.clearUnit();
                    }
                }
            }
            for (Scene scene : getScenesAll()) {
                scene.removeUnit(unit);
            }
            synchronized (units) {
                units.remove(unit);
            }
            synchronized (lock) {
                int deviceId = unit.deviceId;
                // The counter moves up to the removed id only when that id lies below the grade's
                // maximum, so the id 250 or 127 never sets it.
                if (nextUnitId < deviceId && deviceId < (grade == FirmwareGrade.FirmwareGradeExtended ? 250 : 127)) {
                    nextUnitId = deviceId;
                }
            }
            for (app.model.Unit other : getUnits()) {
                ButtonController switchConfig = other.switchConfig;
                boolean modified = switchConfig != null && switchConfig.removeReference(unit);
                for (ControlAction button : other.buttons) {
                    if (button != null && button.clearUnit(unit)) {
                        modified = true;
                    }
                }
                ControlAction rotarySwitch = other.rotarySwitch;
                if (rotarySwitch != null && rotarySwitch.clearUnit(unit)) {
                    modified = true;
                }
                // linkedSensor holds a device id, with 0 meaning none.
                if (other.linkedSensor == unit.deviceId) {
                    other.linkedSensor = 0;
                    modified = true;
                }
                if (modified) {
                    other.markChanged(true, false);
                }
            }
            if (unit.isSwitchable()) {
                Cell cell = cellRoot.findCellOfUnit(unit);
                if (cell != null) {
                    cell.removeFromParent(true);
                }
                updateAllUnitsCell(-1, true);
                updateNearbyCell(-1, true);
            }
            dispatchEvent(NetworkEvent.unitWasRemoved, unit);
            notifyChanged();
        }
    }

    /**
     * Photos in sorted order. The image is referenced by its key, which importPhotos resolves
     * through findImageByKey.
     */
    public final JSONArray exportPhotos() {
        JSONArray array = new JSONArray();
        for (Photo photo : getPhotos()) {
            JSONObject json = new JSONObject();
            try {
                PhotoImage image = photo.image;
                if (image != null) {
                    json.put("image", image.demoKey);
                }
                json.put("position", photo.position);
                json.put("height", photo.height);
                json.put("controls", photo.toJson());
                json.put("name", photo.name);
            } catch (JSONException exception) {
                Log2.error("failed to export photo " + photo, exception);
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Grants access at the required role through the callback, asking for a password first when
     * the role is missing. With the role, an extended network whose gateway denies access shows
     * the restore dialog. The current network with a gateway configuration conflict starts the
     * conflict checker instead. Otherwise the callback gets true.
     */
    public void requestAccess(Role requiredRole, ResultCallback callback) {
        if (hasRole(requiredRole)) {
            boolean restoreNeeded = isRestoreAccessNeeded();
            if (restoreNeeded) {
                if (isRestoreAccessNeeded()) {
                    UiUtils.showDialog(domain.casa, "RestoreAccess", veldenia.ambi.R.string.network_restoreAccess_title,
                            veldenia.ambi.R.string.network_restoreAccess_info, veldenia.ambi.R.string.btn_ok,
                            new RestoreAccessOkListener(this, callback), veldenia.ambi.R.string.btn_cancel,
                            new RestoreAccessCancelListener(this, callback));
                } else {
                    notifyResult(callback, true);
                }
            } else {
                ConflictMonitor configState;
                boolean conflict;
                if (domain.currentNetwork == this && (configState = gatewayLink.getConfigState()) != null) {
                    conflict = configState.hasConflict();
                } else {
                    conflict = false;
                }
                if (conflict) {
                    Log2.debug(this + " start conflict resolver");
                    UI ui = domain.casa.mainUi;
                    // One ConflictChecker lives on the main UI and is reused. Its old timers are
                    // cancelled before it is aimed at this network, and a new timer polls it every
                    // 500 ms.
                    if (ui.refreshTask == null) {
                        ui.refreshTask = new ConflictChecker();
                    }
                    ConflictChecker resolver = ui.refreshTask;
                    resolver.cancelTimers();
                    resolver.network = this;
                    resolver.conflictHandler = callback;
                    if (resolver.timer == null) {
                        resolver.timer = new Timer();
                        ConflictTimerTask task = (ConflictTimerTask) (resolver.timerTask = new ConflictTimerTask(resolver));
                        resolver.timer.schedule(task, 0L, 500L);
                    }
                    ConflictMonitor state = resolver.getConflictState();
                    if (state != null && state.hasConflict()) {
                        resolver.alertDialog = UiUtils.showDialog(resolver.getCasa(), "ConflictAlertOne",
                                veldenia.ambi.R.string.network_conflictTitle, veldenia.ambi.R.string.network_conflictMessage,
                                veldenia.ambi.R.string.btn_yes, new ConflictYesListener(resolver),
                                veldenia.ambi.R.string.btn_no, new ConflictNoListener(resolver));
                    }
                } else {
                    notifyResult(callback, true);
                }
            }
        } else {
            askForPassword(false, requiredRole, 0, callback, false);
        }
    }

    /**
     * Adds the values only this device keeps to the public export: session, password, both key
     * stores, key id, role, status, sequence, times and the image pairs. The "keyStore" written
     * here is the committed one and replaces the pending one that exportPublic put under that
     * name.
     */
    public final JSONObject exportPrivate() {
        JSONObject json = exportPublic(false);
        try {
            json.put("session", session);
            json.put("loginPassword", loginPassword);
            KeyStore pending = keyStorePending;
            if (pending != null) {
                json.put("keyStorePending", pending.toJson());
            }
            KeyStore store = keyStore;
            if (store != null) {
                json.put("keyStore", store.toJson());
            }
            json.put("keyID", keyId);
            json.put("role", role.ordinal());
            NetworkStatus currentStatus = status;
            if (currentStatus != null) {
                json.put("status", currentStatus.ordinal());
            }
            json.put("sequence", sequence);
            json.put("lastSyncTime", lastSyncTime);
            json.put("lastUpdateNotify", lastUpdateNotify);
            JSONArray imageArray = new JSONArray();
            for (PhotoImage image : getImages()) {
                // Images are stored as a flat array of index and key pairs, which importImages
                // reads back.
                imageArray.put(image.index);
                imageArray.put(image.demoKey);
            }
            json.put("images", imageArray);
        } catch (JSONException exception) {
            Log2.error("failed to export network " + this, exception);
        }
        return json;
    }

    public void ensureLoaded(ResultCallback callback) {
        if (isLoaded()) {
            notifyResult(callback, true);
        } else {
            // A regular-grade closed network needs the manager role to load; others need the user
            // role.
            askForPassword(false,
                    grade == FirmwareGrade.FirmwareGradeRegular && type == NetworkType.NetworkTypeClosed
                            ? Role.RoleManager : Role.RoleUser,
                    0, callback, false);
        }
    }

    @Override
    public String toString() {
        Locale locale = Locale.US;
        Object[] objArr = new Object[15];
        objArr[0] = Integer.toHexString(hashCode());
        objArr[1] = id;
        objArr[2] = uuid;
        objArr[3] = hueMac;
        objArr[4] = type;
        objArr[5] = role;
        objArr[6] = keyId;
        objArr[7] = gatewayLink.isOnline();
        objArr[8] = name;
        objArr[9] = status;
        // Session and password are shown only as masked markers.
        objArr[10] = session != null ? "******" : null;
        objArr[11] = loginPassword != null ? "******" : null;
        objArr[12] = siteId;
        Site currentSite = site;
        objArr[13] = currentSite != null ? currentSite.name : null;
        objArr[14] = changed;
        return String.format(locale,
                "Network(ptr=%s, id=%s, uuid=%s, huemac=%s, type=%s, role=%s, keyID=%d, online=%s, name=%s, status=%s, session=%s, pw=%s, sid=%s, site=%s, changed=%s",
                objArr);
    }

    /**
     * Writes everything shared with the cloud and other devices. With masked set, unit modes,
     * switch configs and scenes use their masked variants. Keys are written as hex, the pending
     * key store replaces the committed one when present, and lastSyncRole is left out while it is
     * RoleDenied.
     */
    public JSONObject exportPublic(boolean masked) {
        JSONObject json = new JSONObject();
        try {
            json.put("formatVersion", 1);
            json.put("changed", changed);
            json.put("id", id);
            json.put("uuid", uuid);
            json.put("gateway", exportGateway());
            json.put("mode", mode.ordinal());
            json.put("grade", grade.ordinal());
            json.put("channels", channels);
            json.put("revision", revision);
            json.put("generation", generation);
            json.put("lastUsedProtocol", lastUsedProtocol);
            NetworkType networkType = type;
            if (networkType != null) {
                json.put("type", networkType.ordinal());
            }
            synchronized (lock) {
                json.put("nextSceneID", nextSceneId);
                json.put("nextUnitID", nextUnitId);
                json.put("nextEventID", nextEventId);
                json.put("nextControlID", nextControlId);
                json.put("nextGroupID", nextGroupId);
            }
            json.put("protocolVersion", protocolVersion);
            json.put("visitorKey", UiUtils.toHex(visitorKey));
            json.put("managerKey", UiUtils.toHex(managerKey));
            json.put("name", name);
            PhotoImage image = icon;
            String imageKey;
            // A missing icon or icon key is written as an empty string.
            if (image == null || (imageKey = image.demoKey) == null) {
                imageKey = "";
            }
            json.put("image", imageKey);
            json.put("email", email);
            json.put("hueMAC", hueMac);
            json.put("hueUsername", hueUsername);
            json.put("guestPassword", guestPassword);
            json.put("managerPassword", managerPassword);
            TimeZone zone = timeZone;
            if (zone != null) {
                json.put("timeZone", zone.getID());
            }
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("units", exportUnits(masked));
            json.put("grid", cellRoot.toJson());
            json.put("photos", exportPhotos());
            JSONArray scenesArray = new JSONArray();
            for (Scene scene : getScenesAll()) {
                scenesArray.put(scene.toJson(masked));
            }
            json.put("scenes", scenesArray);
            json.put("events", exportEvents());
            json.put("circadianProfiles", exportCircadianProfiles());
            json.put("nearbyEnabled", nearbyEnabled);
            json.put("allowPrototypes", allowPrototypes);
            DeviceInfo deviceInfo = settings;
            if (deviceInfo != null) {
                json.put("settings", deviceInfo.toJson());
            }
            Site currentSite = site;
            // A resolved site wins over the stored siteId.
            if (currentSite != null) {
                json.put("site", currentSite.id);
            } else if (siteId != null) {
                json.put("site", siteId);
            }
            KeyStore activeStore = keyStorePending;
            if (activeStore == null) {
                activeStore = keyStore;
            }
            if (activeStore != null) {
                json.put("keyStore", activeStore.toJson());
            }
            Role syncRole = lastSyncRole;
            if (syncRole != Role.RoleDenied) {
                json.put("lastSyncRole", syncRole.ordinal());
            }
            AccessRights rights = securityOptions;
            if (rights != null) {
                json.put("securityOptions", rights.toJson());
            }
            json.put("externalBridgeURL", externalBridgeUrl);
            json.put("externalBridgeEnabled", externalBridgeEnabled);
            json.put("gwT1", gwT1);
            json.put("gwT2", gwT2);
        } catch (JSONException e) {
            Log2.error("failed exportPublic for network " + this, e);
        }
        return json;
    }

    /**
     * Writes the units in sorted order, leaving out pending ones. A unit without a uuid gets a
     * random one here, so exporting changes the model. Buttons are keyed "pushButton",
     * "pushButton2", "pushButton3" and so on, and the name falls back to the default name when no
     * custom one is set.
     */
    public final JSONArray exportUnits(boolean masked) {
        JSONArray array = new JSONArray();
        for (app.model.Unit unit : getSortedUnits()) {
            if (unit.pending) {
                continue;
            }
            JSONObject json = new JSONObject();
            try {
                if (unit.image != null) {
                    json.put("image", unit.image.demoKey);
                }
                json.put("deviceID", unit.deviceId);
                if (unit.uuid == null) {
                    unit.uuid = UUID.randomUUID().toString();
                }
                json.put("uuid", unit.uuid);
                json.put("hueID", unit.hueId);
                json.put("groupID", unit.groupId);
                json.put("configRevision", unit.configRevision);
                json.put("revision", unit.revision);
                json.put("firmware", unit.firmware);
                if (unit.address != null) {
                    json.put("address", unit.address.hexString());
                }
                json.put("cpu", unit.cpu.ordinal());
                json.put("type", unit.type);
                json.put("appearance", unit.appearance);
                json.put("position", unit.position);
                String unitName = unit.customName;
                if (unitName == null) {
                    unitName = unit.getDefaultName();
                }
                json.put("name", unitName);
                if (unit.securityKey != null) {
                    json.put("securityKey", unit.securityKey);
                    json.put("sequenceCounter", unit.sequenceCounter);
                }
                json.put("modes", unit.toJsonModes(masked));
                if (unit.smartSwitch != null) {
                    json.put("smartSwitch", unit.smartSwitch.toJson());
                }
                for (int i = 0; i < unit.buttons.length; i++) {
                    if (unit.buttons[i] != null) {
                        json.put("pushButton" + (i > 0 ? (Object) Integer.valueOf(i + 1) : ""),
                                unit.buttons[i].toJson());
                    }
                }
                json.put("pushButtonToggleDisabled", unit.pushButtonToggleDisabled);
                if (unit.rotarySwitch != null) {
                    json.put("rotarySwitch", unit.rotarySwitch.toJson());
                }
                if (unit.presenceSensor != null) {
                    json.put("presenceSensor", unit.presenceSensor.toJson());
                }
                if (unit.switchConfig != null) {
                    json.put("switchConfig", unit.switchConfig.toJson(masked));
                }
                if (unit.daylightSensor != null) {
                    json.put("daylightSensor", unit.daylightSensor.toJson());
                }
                json.put("linkedSensor", unit.linkedSensor);
                json.put("gain", unit.gain);
                json.put("startupMode", unit.startupMode.ordinal());
                json.put("minOnLevel", unit.minOnLevel);
                json.put("minLevel", unit.minLevel);
                json.put("maxLevel", unit.maxLevel);
                json.put("behaviour", unit.behaviour.ordinal());
                json.put("timeout", unit.timeout);
                if (unit.beacon != null) {
                    json.put("beacon", unit.beacon.toJson());
                }
                json.put("parameters", unit.toJsonParameters());
                json.put("labels", unit.exportLabels());
                DaliGateway gateway = unit.getDaliGateway();
                if (gateway != null) {
                    json.put("daliGateway", gateway.toJson());
                }
            } catch (JSONException exception) {
                Log2.error("failed exporting unit " + unit, exception);
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Starts a new generation. Under lock, every id counter goes back to 0 and every revision of
     * settings, units, scenes, events and profiles back to 1; the network is then flagged changed.
     */
    public void resetGeneration(int newGeneration) {
        synchronized (lock) {
            nextEventId = 0;
            nextSceneId = 0;
            nextUnitId = 0;
            nextControlId = 0;
            nextGroupId = 0;
            nextCircadianId = 0;
            generation = newGeneration;
            DeviceInfo deviceInfo = settings;
            if (deviceInfo != null && 1 != deviceInfo.revision) {
                deviceInfo.revision = 1;
                deviceInfo.network.notifyChanged();
            }
            for (app.model.Unit unit : getSortedUnits()) {
                if (1 != unit.revision) {
                    unit.revision = 1;
                    unit.markChanged(false, false);
                }
            }
            for (Scene scene : getScenesAll()) {
                scene.revision = 1;
            }
            for (Event event : getEvents()) {
                event.revision = 1;
            }
            for (CircadianProfile profile : getCircadianProfiles()) {
                profile.revision = 1;
            }
        }
        notifyChanged();
    }

    /**
     * Searches each unit's smart switch, buttons, rotary switch and presence sensor for the
     * configuration with this id; the first match wins.
     */
    public final ControlAction findInputConfig(int configId) {
        for (app.model.Unit unit : getUnits()) {
            ControlAction smartSwitch = unit.smartSwitch;
            if (smartSwitch != null && smartSwitch.matchesId(configId)) {
                return unit.smartSwitch;
            }
            ControlActionDimmer[] buttons = unit.buttons;
            if (buttons != null) {
                for (ControlAction button : buttons) {
                    if (button != null && button.matchesId(configId)) {
                        return button;
                    }
                }
            }
            ControlAction rotarySwitch = unit.rotarySwitch;
            if (rotarySwitch != null && rotarySwitch.matchesId(configId)) {
                return unit.rotarySwitch;
            }
            ControlAction presenceSensor = unit.presenceSensor;
            if (presenceSensor != null && presenceSensor.matchesId(configId)) {
                return unit.presenceSensor;
            }
        }
        return null;
    }

    /**
     * Shows the reset dialog with an e-mail field prefilled when a suggestion is given. The OK and
     * Cancel listeners deliver the result to the callback.
     */
    public final void resetPasswordWithEmail(String suggestedEmail, ResultCallback callback) {
        View customView = domain.casa.getLayoutInflater().inflate(veldenia.ambi.R.layout.dialog_reset_with_email, null);
        EditText emailField = (EditText) customView.findViewById(veldenia.ambi.R.id.resetemail);
        emailField.setHint(veldenia.ambi.R.string.placeholder_requiredEmail);
        UiUtils.styleEditText(domain.casa, emailField);
        if (suggestedEmail != null && !suggestedEmail.isEmpty()) {
            emailField.setText(suggestedEmail);
        }
        AlertDialog.Builder alertDialog = UiUtils.createDialogBuilder(domain.casa, veldenia.ambi.R.string.msg_passwordReset, null,
                veldenia.ambi.R.string.msg_enterAdminEmail, null, veldenia.ambi.R.string.btn_ok,
                new ResetEmailOkListener(this, emailField, callback), veldenia.ambi.R.string.btn_cancel,
                new ResetEmailCancelListener(this, callback));
        alertDialog.setView(customView);
        UiUtils.showDialog(domain.casa, "resetPasswordWithEmail", alertDialog, true);
    }

    /**
     * Looks up siteId among the domain's sites. A site where the user's role is denied is dropped
     * through setSite(null, false), which stores an empty siteId and schedules a save. An unknown
     * id leaves site null but keeps siteId.
     */
    public void updateSite() {
        site = null;
        String currentSiteId = siteId;
        if (currentSiteId != null && !currentSiteId.isEmpty()) {
            Site found = null;
            for (Site candidate : domain.getSites()) {
                if (Objects.equals(candidate.id, currentSiteId)) {
                    found = candidate;
                    break;
                }
            }
            site = found;
        }
        Site currentSite = site;
        if (currentSite != null && currentSite.getRole() == Role.RoleDenied) {
            setSite(null, false);
        }
    }

    public final void resetPasswordWithNetwork(ResultCallback callback) {
        // Sends a GET on network/password/<id>; PasswordResetCallback receives the outcome.
        CloudConnector cloud = domain.cloudConnector;
        PasswordResetCallback resetCallback = new PasswordResetCallback(this, callback);
        cloud.pendingRequest = true;
        String path = "network/password/" + id;
        cloud.sendRequest(path, "resetPasswordWithNetwork " + path + ": ", null, false, "GET", null, null, resetCallback);
    }

    /**
     * Any non-empty token means a gateway is set, and it runs on this device when the token equals
     * the domain's own token.
     */
    public app.model.GatewayState getGatewayState() {
        String token = gatewayToken;
        if (token != null && !token.isEmpty()) {
            return Objects.equals(domain.token, gatewayToken)
                    ? app.model.GatewayState.NetworkGatewayEnabledOnThisDevice
                    : app.model.GatewayState.NetworkGatewayEnabledOnOtherDevice;
        }
        return app.model.GatewayState.NetworkGatewayDisabled;
    }

    /**
     * Turns the network into a not-found entry of unknown type. It stops the network, resets the
     * gateway link and deletes image files, then forgets the cloud id, session, passwords and keys
     * and empties units, photos, scenes, events and images. With the type now unknown, the closing
     * exportAndSynchronize only clears nextSaveTime and records the export time.
     */
    public final void resetToNotFound() {
        Log2.debug(this + " resetToNotFound");
        deactivate();
        gatewayLink.reset();
        for (PhotoImage image : getImages()) {
            image.removeFile();
        }
        status = NetworkStatus.NetworkStatusNotFound;
        type = NetworkType.NetworkTypeUnknown;
        session = null;
        loginPassword = null;
        visitorKey = null;
        managerKey = null;
        id = null;
        guestPassword = null;
        synchronized (units) {
            units.clear();
        }
        synchronized (photos) {
            photos.clear();
        }
        synchronized (scenes) {
            scenes.clear();
        }
        synchronized (events) {
            events.clear();
        }
        synchronized (photoImages) {
            photoImages.clear();
        }
        exportAndSynchronize(null);
    }

    public Cell findGroupCell(int groupId) {
        Cell root = cellRoot;
        // Only top-level group cells are searched, and group id 0 means no group.
        if (groupId > 0) {
            for (Cell cell : root.getChildren()) {
                if (cell.type == CellType.CellTypeGroup && groupId == cell.groupId) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Clears the runtime level, state, data and flags of all units. With keepRegistered, units
     * that have a device refresh it and scenes stop through setRunning; without it, only the
     * running flag of each scene is cleared.
     */
    public void resetRuntimeState(boolean keepRegistered) {
        for (app.model.Unit unit : getUnits()) {
            unit.active = false;
            unit.runtimeLevel = 0;
            unit.runtimeState = 0;
            unit.runtimeData = null;
            unit.runtimeFlags = 0;
            if (keepRegistered && unit.device != null) {
                unit.refreshDevice();
            }
        }
        for (Scene scene : getScenes()) {
            if (keepRegistered) {
                scene.setRunning(false);
                continue;
            }
            scene.running = false;
        }
    }

    /**
     * Sets or clears the flag bits: mask 5 with flag 2 gives 7 when enabled, and mask 7 with flag
     * 2 gives 5 when disabled.
     */
    public static int withFlag(int mask, int flag, boolean enable) {
        return enable ? mask | flag : mask & ~flag;
    }

    /**
     * Replaces a field with "******" when it holds a value and with "<nil>" when it is absent or
     * null, so diagnostics show only whether a secret exists.
     */
    public static void maskField(JSONObject json, String field) throws JSONException {
        json.put(field, json.optString(field, null) != null ? "******" : "<nil>");
    }

    /**
     * Draws from 2 to 36 and shifts 12 and above up by two, so results are 2 to 11 or 14 to 38 and
     * 12 and 13 never occur: a draw of 12 gives 14, and 36 gives 38.
     */
    public static int pickRandomId(Random random) {
        int id = random.nextInt(35) + 2;
        return id >= 12 ? id + 2 : id;
    }

    public List<Cell> getGroupCells() {
        return cellRoot.getChildGroups();
    }

    /**
     * Light commands for the whole network go through the gateway link, without a completion
     * callback.
     */
    @Override
    public void setLevel(float value) {
        gatewayLink.setLevel(value, null);
    }

    /**
     * True when any bit of option is set in gatewayOptions: options 6 with option 2 gives true,
     * and options 4 with option 2 gives false.
     */
    public final boolean hasGatewayOption(int option) {
        return (option & gatewayOptions) != 0;
    }

    @Override
    public void setState(int value) {
        gatewayLink.setState(value, null);
    }

    public final int getImageCount() {
        synchronized (photoImages) {
            return photoImages.size();
        }
    }

    public List<Scene> getScenesAll() {
        // A sorted copy, so callers can iterate without holding the scenes lock.
        return (List<Scene>) UiUtils.sorted(getScenes());
    }

    /**
     * A copy taken under the lock, which callers can iterate freely.
     */
    public final List<PhotoImage> getImages() {
        synchronized (photoImages) {
            return new ArrayList<>(photoImages);
        }
    }

    public final List<Scene> getScenes() {
        synchronized (scenes) {
            return new ArrayList<>(scenes);
        }
    }

    /**
     * Returns a fresh default object when none was loaded; changes to that object are not kept in
     * the network.
     */
    public AccessRights getSecurityOptions() {
        AccessRights rights = securityOptions;
        if (rights != null) {
            return rights;
        }
        return new AccessRights();
    }

    /**
     * Reads only the identifying fields of a network summary. With notify, a save is scheduled.
     */
    public void importSummary(JSONObject json, boolean notify) {
        id = json.optString("id", null);
        uuid = json.optString("uuid", null);
        hueMac = json.optString("hueMAC", null);
        name = json.optString("name", null);
        type = NetworkType.fromIndex(json.optInt("type", -1));
        grade = FirmwareGrade.fromIndex(json.optInt("grade"));
        if (notify) {
            markTimestamp();
        }
    }

    /**
     * Replaces all events without assigning ids and marks the network changed.
     */
    public void setEvents(Collection<Event> newEvents) {
        synchronized (events) {
            events.clear();
            if (!newEvents.isEmpty()) {
                events.addAll(newEvents);
            }
        }
        notifyChanged();
    }

    /**
     * Appends images from the flat array that exportPrivate writes. The list is not cleared first,
     * and an array with fewer than two entries adds nothing.
     */
    public final void importImages(JSONArray array) {
        if (array != null && array.length() >= 2) {
            // entries are stored as id/key pairs
            int count = array.length() & ~1;
            // An odd length drops the last entry: five entries give two images.
            int i = 0;
            while (i < count) {
                int imageId = array.optInt(i++);
                String key = array.optString(i++);
                PhotoImage image = new PhotoImage(this, imageId, key);
                synchronized (photoImages) {
                    photoImages.add(image);
                }
            }
        }
    }

    @Override
    public void markTimestamp() {
        nextSaveTime = System.currentTimeMillis() + 3000L;
    }

    @Override
    public void exportChanges() {
        exportAndSynchronize(null);
    }

    /**
     * A demo network never changes type. A real change marks the network changed and fires
     * networkWasChanged.
     */
    public void setType(NetworkType networkType) {
        NetworkType current = type;
        if (current != NetworkType.NetworkTypeDemo && current != networkType) {
            type = networkType;
            notifyChanged();
            dispatchEvent(NetworkEvent.networkWasChanged, this);
        }
    }

    /**
     * Starts the gateway link and runs tasks queued for a loaded network. Calling it again while
     * active does nothing.
     */
    public void activate() {
        if (active) {
            return;
        }
        active = true;
        gatewayLink.start();
        runPendingTasks();
    }

    public void bumpGeneration() {
        // Used by each id allocator when its counter wraps; see resetGeneration.
        resetGeneration(generation + 1);
    }

    /**
     * Created on first use, so callers always get settings to write to.
     */
    public DeviceInfo getOrCreateSettings() {
        if (settings == null) {
            settings = new DeviceInfo(this);
        }
        return settings;
    }

    public boolean isGatewayOnThisDevice() {
        return getGatewayState() == app.model.GatewayState.NetworkGatewayEnabledOnThisDevice;
    }

    /**
     * Adds an image once. With notify a save is scheduled, but the network is not marked changed.
     */
    public void addImage(PhotoImage image, boolean notify) {
        boolean added;
        synchronized (photoImages) {
            if (image != null && !photoImages.contains(image)) {
                photoImages.add(image);
                added = true;
            } else {
                added = false;
            }
        }
        if (added && notify) {
            markTimestamp();
        }
    }

    public KeyStore getKeyStore() {
        // Created empty on first use.
        if (keyStore == null) {
            keyStore = new KeyStore(this);
        }
        return keyStore;
    }

    public boolean hasOptionFour() {
        return hasGatewayOption(4);
    }

    public boolean hasOptionTwo() {
        return hasGatewayOption(2);
    }

    /**
     * Keeps the all-units cell in the grid only while more than one unit is switchable. A new cell
     * takes the given position, or 1000 when that is negative. With one or no switchable unit, an
     * existing cell is removed.
     */
    public final void updateAllUnitsCell(int position, boolean notify) {
        Cell root = cellRoot;
        CellType cellType = CellType.CellTypeAllUnits;
        Cell cell = root.findCellOfType(cellType, true);
        if (countGridUnits(false) > 1) {
            if (cell == null) {
                Cell newCell = new Cell(this, cellType);
                newCell.setPosition(position < 0 ? 1000 : position, notify);
                cellRoot.addChild(newCell, notify);
            }
        } else if (cell != null) {
            cell.removeFromParent(notify);
        }
    }

    /**
     * Same rule for the nearby cell: it needs nearbyEnabled and more than one switchable unit with
     * an address, and its default position is 1001.
     */
    public final void updateNearbyCell(int position, boolean notify) {
        Cell root = cellRoot;
        CellType cellType = CellType.CellTypeNearbyUnits;
        Cell cell = root.findCellOfType(cellType, true);
        if (nearbyEnabled && countNearbyUnits() > 1) {
            if (cell == null) {
                Cell newCell = new Cell(this, cellType);
                newCell.setPosition(position < 0 ? 1001 : position, notify);
                cellRoot.addChild(newCell, notify);
            }
        } else if (cell != null) {
            cell.removeFromParent(notify);
        }
    }

    @Override
    public void setTemperature(float value) {
        // The value is clamped before it is sent; tint and vertical do the same.
        gatewayLink.setTemperature(UiUtils.clamp(value), null);
    }

    /**
     * Resets the state before finishing, so finishSynchronize can start a pending resync.
     */
    public void synchronizeFailed() {
        Log2.debug("synchronizeFailed: " + this);
        syncState = SyncState.STATE_NONE;
        finishSynchronize(false);
    }

    /**
     * The & 0xFF drops the sign bits the shift carries over from the short: 7685 gives 30, and
     * -25600 (0x9C00) gives 156.
     */
    public int getSecondChannel() {
        return channels >> 8 & 0xFF;
    }

    public boolean isSyncing() {
        return syncState != SyncState.STATE_NONE;
    }

    /**
     * Returns the next group id from 1 to 255 that no top-level group cell uses. It wraps to 1
     * without changing the generation and returns 0 when all ids are used.
     */
    public int allocateGroupId() {
        synchronized (lock) {
            for (int i = 0; i < 255; i++) {
                if (++nextGroupId > 255) {
                    nextGroupId = 1;
                }
                if (findGroupCell(nextGroupId) == null) {
                    return nextGroupId;
                }
            }
            return 0;
        }
    }

    @Override
    public void setEffect(int value) {
        gatewayLink.setEffect(value, null);
    }

    /**
     * A copy taken under the lock.
     */
    public ArrayList<CircadianProfile> getCircadianProfiles() {
        synchronized (circadianProfiles) {
            return new ArrayList<>(circadianProfiles);
        }
    }

    public List<app.model.Unit> getSortedUnits() {
        return (List<app.model.Unit>) UiUtils.sorted(getUnits());
    }

    /**
     * Every model change ends here. It sets changed, logging only the first time, records
     * lastChangeTime for the end-of-sync check, schedules a save and marks the gateway
     * configuration dirty.
     */
    public void notifyChanged() {
        if (!changed) {
            changed = true;
            Log2.debug(this + " notifiyChanged");
        }
        lastChangeTime = System.currentTimeMillis();
        markTimestamp();
        markConfigChanged();
    }

    /**
     * A copy taken under the lock, so iteration is not disturbed by concurrent adds and removes.
     */
    public List<app.model.Unit> getUnits() {
        synchronized (units) {
            return new ArrayList<>(units);
        }
    }

    public List<app.model.Unit> getAllUnits() {
        return getUnits();
    }

    public boolean isOnline() {
        return gatewayLink.isOnline();
    }

    public List<app.model.Unit> getSensorUnits(boolean sort) {
        ArrayList<app.model.Unit> list = new ArrayList<>();
        for (app.model.Unit unit : getUnits()) {
            // Units whose isUsable holds, sorted with SensorUnitComparator when asked.
            if (unit.isUsable()) {
                list.add(unit);
            }
        }
        if (sort) {
            Collections.sort(list, SensorUnitComparator.INSTANCE);
        }
        return list;
    }

    public List<app.model.Unit> getFixtureUnits(boolean sort) {
        ArrayList<app.model.Unit> list = new ArrayList<>();
        for (app.model.Unit unit : getUnits()) {
            // Luminaire units, sorted with FixtureUnitComparator when asked.
            if (unit.isLuminaire()) {
                list.add(unit);
            }
        }
        if (sort) {
            Collections.sort(list, FixtureUnitComparator.INSTANCE);
        }
        return list;
    }

    public boolean isDemo() {
        return type == NetworkType.NetworkTypeDemo;
    }

    /**
     * The directory is created on each call if it is missing. A failure is only logged, and the
     * File is returned anyway.
     */
    public final File getConfigDir() {
        File dir = new File(domain.getDataDir(), "place" + placeId);
        if (!dir.mkdir() && !dir.exists()) {
            Log2.debug(this + "path mkdir failed " + dir);
        }
        return dir;
    }

    @Override
    public void setColor(float first, float second) {
        gatewayLink.setColor(first, second, null);
    }

    public List<Photo> getPhotos() {
        // A sorted copy of the photos.
        return (List<Photo>) UiUtils.sorted(getPhotosCopy());
    }

    /**
     * A demo network grants every role. Others must be loaded and hold the role, either the stored
     * one or the one resolved from the user's account and site.
     */
    public boolean hasRole(Role requiredRole) {
        return type == NetworkType.NetworkTypeDemo || status == NetworkStatus.NetworkStatusLoaded
                && (role.includes(requiredRole) || resolveRole().includes(requiredRole));
    }

    public final List<Photo> getPhotosCopy() {
        synchronized (photos) {
            return new ArrayList<>(photos);
        }
    }

    public boolean isAdmin() {
        return hasRole(Role.RoleAdmin);
    }

    @Override
    public List<app.model.Unit> getControlledUnits() {
        ArrayList<app.model.Unit> list = new ArrayList<>();
        for (app.model.Unit unit : getUnits()) {
            if (unit.isSwitchable()) {
                list.add(unit);
            }
        }
        return list;
    }

    public boolean isManager() {
        return hasRole(Role.RoleManager);
    }

    /**
     * Writes only the identifying fields: uuid and hue MAC when set, and always the type ordinal.
     */
    @Override
    public void writeJson(JSONObject json) throws JSONException {
        String networkUuid = uuid;
        if (networkUuid != null) {
            json.put("uuid", networkUuid);
        }
        String mac = hueMac;
        if (mac != null) {
            json.put("hueMAC", mac);
        }
        json.put("type", type.ordinal());
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public boolean isLoaded() {
        return status == NetworkStatus.NetworkStatusLoaded;
    }

    /**
     * Loaded, or loaded before and only its login failed: the network stays usable and can be
     * logged in to again.
     */
    public boolean isReady() {
        return status == NetworkStatus.NetworkStatusLoaded || status == NetworkStatus.NetworkStatusLoginFailed;
    }

    /**
     * Not-found and still-loading networks are unavailable. Otherwise the type ordinal decides: 0,
     * 2, 3 and 5 are available, 1 only once loaded, and any other ordinal is not.
     */
    public boolean isAvailable() {
        NetworkStatus current = status;
        if (current != NetworkStatus.NetworkStatusNotFound && current != NetworkStatus.NetworkStatusLoading) {
            int ordinal = type.ordinal();
            if (ordinal != 0) {
                if (ordinal == 1) {
                    return status == NetworkStatus.NetworkStatusLoaded;
                }
                if (ordinal != 2 && ordinal != 3 && ordinal != 5) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the private export with each unit's diagnostics added (matched by deviceID), the
     * secrets masked and the gateway's runtime state attached. Returns null on a JSON error.
     */
    public JSONObject exportDiagnostic() {
        try {
            JSONObject json = exportPrivate();
            JSONArray unitArray = json.optJSONArray("units");
            if (unitArray != null) {
                int count = unitArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject unitJson = unitArray.optJSONObject(i);
                    if (unitJson != null) {
                        app.model.Unit unit = findUnitById(unitJson.optInt("deviceID"));
                        if (unit != null) {
                            unit.addDiagnostics(unitJson);
                        }
                    }
                }
            }
            maskField(json, "visitorKey");
            maskField(json, "managerKey");
            maskField(json, "guestPassword");
            maskField(json, "managerPassword");
            maskField(json, "loginPassword");
            maskField(json, "session");
            json.put("runtime", gatewayLink.exportRuntime());
            return json;
        } catch (JSONException ex) {
            Log2.error(this + " exportDiagnostic " + ex, ex);
            return null;
        }
    }

    @Override
    public void setTint(float value) {
        gatewayLink.setTint(UiUtils.clamp(value), null);
    }

    @Override
    public void resetControl() {
        gatewayLink.resetControl(null);
    }

    public final JSONObject exportGateway() {
        JSONObject json = new JSONObject();
        try {
            // An empty object is returned unless both token and name have text, so a half-set
            // gateway is not exported.
            if (UiUtils.hasText(gatewayToken) && UiUtils.hasText(gatewayName)) {
                json.put("token", gatewayToken);
                json.put("name", gatewayName);
                json.put("options", gatewayOptions);
                json.put("notify", gatewayNotify);
            }
        } catch (JSONException exception) {
            Log2.error("failed exportGateway for network " + this, exception);
        }
        return json;
    }

    /**
     * Stops the network and clears its runtime and sync state. Queued sync listeners are dropped
     * without being called.
     */
    public void resetSession() {
        deactivate();
        gatewayLink.reset();
        resetRuntimeState(false);
        syncState = SyncState.STATE_NONE;
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
        awaitingSync = false;
        retryCount = 0;
    }

    @Override
    public void setVertical(float value) {
        gatewayLink.setVertical(UiUtils.clamp(value), null);
    }

    @Override
    public void refreshControl() {
        gatewayLink.refreshControl(null);
    }

    /**
     * Ends a restore of gateway access: the waiting request gets the result.
     */
    public void completeRestore(ResultCallback callback, boolean restored) {
        Log2.debug(this + " completeRestore " + restored);
        notifyResult(callback, restored);
    }

    /**
     * The gateway has denied this device access: it is asked to authenticate the device with the
     * restore key the cloud keeps for the network.
     */
    public void restoreAccess(ResultCallback callback) {
        // With no gateway runner, the restore fails at once.
        ActionRunner runner = gatewayLink.runner;
        if (runner != null) {
            runner.authenticate(new SignatureAuthCallback(this, callback));
        } else {
            completeRestore(callback, false);
        }
    }

    /**
     * The cloud login has ended. A running sync goes on after a success and ends after a
     * cancelled login.
     */
    public void finishLogin(CompletionCallback callback, boolean success) {
        // Only a running sync is affected, and the callback runs either way.
        if (isSyncing()) {
            if (success) {
                onSyncResult(ResultCode.ResultOk);
            } else {
                synchronizeFailed();
            }
        }
        if (callback != null) {
            callback.onComplete(success);
        }
    }

    /**
     * Asks for the password again to log in anew, offering a reset.
     */
    public void login(ResultCallback callback) {
        // resetMode 1 adds the reset button, and the user role is enough.
        askForPassword(false, Role.RoleUser, 1, callback, true);
    }

    /**
     * The password is kept for the cloud login, which the sync then runs. The callback gets true
     * once the network grants the required role; otherwise the password is asked again.
     */
    public void loginWithPassword(String password, boolean relogin, Role requiredRole, int resetMode,
            ResultCallback callback) {
        loginPassword = password;
        // forceLogin sends the sync back through the login stage even when a session exists.
        forceLogin = true;
        markTimestamp();
        // The listener ignores the sync result and checks the role instead. A login that leaves
        // the role short asks again, showing the failed message.
        synchronize(success -> {
            if (hasRole(requiredRole)) {
                notifyResult(callback, true);
            } else {
                askForPassword(true, requiredRole, resetMode, callback, relogin);
            }
        });
    }

    /**
     * Asks for an e-mail and password to log in with, offering this address.
     */
    public void loginWithEmail(String suggestedEmail, ResultCallback callback) {
        askForEmailAndPassword(suggestedEmail, callback);
    }

    /**
     * Logs in to the network as its administrator with the e-mail and password of the account.
     * A network not yet at the cloud (the domain's pending network) logs in to the account
     * itself, which lists the networks shared with that address; a failure is shown.
     */
    public void loginWithEmail(String userEmail, String password, ResultCallback callback) {
        CloudConnector cloud = domain.cloudConnector;
        // Kept as defaultEmail for the next e-mail dialog.
        defaultEmail = userEmail;
        // Without a cloud id, the login goes through the cloud account instead of a network
        // session.
        if (id == null) {
            cloud.requireNetwork(new LoginRequest(cloud, password, userEmail,
                    new LoginCallback(this, ok -> notifyResult(callback, ok), userEmail)));
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("token", domain.token);
            data.put("email", userEmail);
            data.put("password", password);
        } catch (JSONException e) {
            Log2.error(this + " loginWithEmail: " + e, e);
        }
        String path = "network/" + id + "/session";
        cloud.sendRequest(path, "loginWithEmail " + path + ": ", null, false, "POST", data,
                CloudConnector.ResponseFormat.JsonObject, (result, response) -> {
                    // Success needs an OK result carrying a JSON object, and the role defaults to
                    // admin when the response has none.
                    boolean ok = result == ResultCode.ResultOk && response instanceof JSONObject;
                    if (ok) {
                        JSONObject json = (JSONObject) response;
                        setSession(json.optString("session", null));
                        keyId = json.optInt("keyID");
                        role = Role.fromOrdinal(json.optInt("role", Role.RoleAdmin.ordinal()));
                        forceLogin = false;
                        status = NetworkStatus.NetworkStatusLoaded;
                        dispatchEvent(NetworkEvent.networkStatusChanged, this);
                    }
                    notifyResult(callback, ok);
                });
    }

    /**
     * Asks the cloud to mail a new network password to the given address.
     */
    public void requestPasswordReset(String userEmail, ResultCallback callback) {
        CloudConnector cloud = domain.cloudConnector;
        cloud.pendingRequest = true;
        String path;
        try {
            // The address is URL-encoded; if the encoding were unavailable, the path without the
            // e-mail query is used.
            path = "network/password/" + id + "?email=" + URLEncoder.encode(userEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            path = "network/password/" + id;
        }
        cloud.sendRequest(path, "resetPasswordWithEmail " + path + ": ", null, false, "GET", null, null,
                new PasswordResetCallback2(this, callback, userEmail));
    }

    public boolean isCloudLinked() {
        return id != null;
    }

    /**
     * The mean level of the units in the grid.
     */
    public float getLevel() {
        // An empty grid gives 0; three units at 0.2, 0.4 and 0.9 give 0.5.
        List<app.model.Unit> list = getControlledUnits();
        if (list.isEmpty()) {
            return 0f;
        }
        float sum = 0f;
        for (app.model.Unit unit : list) {
            sum += unit.getAverageLevel();
        }
        return sum / list.size();
    }

    public boolean isDimmable() {
        for (app.model.Unit unit : getControlledUnits()) {
            if (unit.isDimmable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches (battery switches and push buttons) of the network, by name when sorted.
     */
    public List<app.model.Unit> getSwitchUnits(boolean sort) {
        ArrayList<app.model.Unit> list = new ArrayList<>();
        for (app.model.Unit unit : getUnits()) {
            Fixture fixture = unit.fixtureType;
            // Units without a fixture type are skipped.
            if (fixture != null && (fixture.isBatterySwitch() || fixture.isPushButtonType())) {
                list.add(unit);
            }
        }
        if (sort) {
            Collections.sort(list, SensorUnitComparator.INSTANCE);
        }
        return list;
    }

    /**
     * The local scenes as references, for picking the scenes of an event.
     */
    public List<SceneRef> getUnassignedScenes(boolean includeHidden) {
        List<SceneRef> list = new ArrayList<>();
        for (Scene scene : getLocalScenes(includeHidden)) {
            list.add(new SceneRef(domain.casa, scene));
        }
        return list;
    }

    /**
     * True when some unit runs automation: a switch, sensor or event drives it.
     */
    public boolean hasAutomation(app.model.Unit except) {
        if (!getEvents().isEmpty()) {
            return true;
        }
        // The unit passed as except is left out of the check.
        for (app.model.Unit unit : getUnits()) {
            if (unit != except && (unit.smartSwitch != null || unit.rotarySwitch != null || unit.presenceSensor != null)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasScenes() {
        return !getScenes().isEmpty();
    }

    public boolean hasSwitchableUnits() {
        for (app.model.Unit unit : getUnits()) {
            if (unit.isSwitchable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a scene's settings to the units through the gateway.
     */
    public void storeScene(Scene scene, boolean notify) {
        // A null scene is ignored; with notify, the network is also marked changed.
        if (scene == null) {
            return;
        }
        gatewayLink.storeScene(scene);
        if (notify) {
            notifyChanged();
        }
    }

    public void setProgress(float value) {
        progress = value;
    }

    /**
     * Shows this history preview in place of the network it was taken from.
     */
    public void applyPreview(Unit original, ResultCallback callback) {
        domain.casa.mainUi.openNetwork(this, false);
        notifyResult(callback, true);
    }

    /**
     * The upgrade check needs the network active, so its gateway reports the units' firmware.
     */
    public void beginUpgradeCheck() {
        activate();
    }

    /**
     * Runs the tasks waiting for the network to be loaded (for example opening a scene from a
     * link), on the UI thread.
     */
    public final void runPendingTasks() {
        // Nothing runs until the network is loaded. The queue is copied and emptied under its
        // lock, and each task is then posted to the UI thread, so tasks added meanwhile wait for
        // the next call.
        if (!isLoaded()) {
            return;
        }
        ArrayList<Runnable> tasks;
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                return;
            }
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            domain.casa.runOnUiThread(task);
        }
    }

    /**
     * Another loaded network whose circadian profiles can be imported.
     */
    public boolean isImportSource() {
        // Not the current network, not a demo, loaded, and holding at least one profile.
        return this != domain.currentNetwork && !isDemo() && isLoaded() && !getCircadianProfiles().isEmpty();
    }

    public boolean includesOwnProfiles() {
        return !getCircadianProfiles().isEmpty();
    }
}
