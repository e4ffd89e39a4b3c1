/*
 * Android fragment page that creates a network or edits an existing one: its general settings,
 * sharing credentials, radio channels, icon, location and access keys. configure must run first.
 * It picks the model, copies its values into the page's working fields and, for extended firmware,
 * takes a copy of its key store. createChildView and onPopupLayoutChanged then build the views and
 * fill them from those fields. Text watchers, toggles, sub-pages, the map and the image picker
 * write back into the fields and set dirty, and refreshActions keeps the save button in step with
 * validation. On save, validateForSave checks inputs and keys; when creating, applyChanges writes
 * the fields into the model before saveNetwork, which either finishes locally for a private
 * network or starts a NetworkUpdater.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.model.FirmwareGrade;
import app.model.KeyStore;
import app.model.KeyStore.KeyEntry;
import app.model.KeyStore.KeyType;
import app.core.model.Unit;
import app.model.NetworkEvent;
import app.model.NetworkMode;
import app.model.NetworkType;
import app.model.PhotoImage;
import app.model.Role;
import app.model.VariantConfig;

import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implements the map-ready and my-location callbacks so the location sub-screen reports back here,
 * plus the long-click listener for key rows. The same instance also receives clicks, text changes
 * and editor actions from its own views, as onPopupLayoutChanged registers it for them.
 */
public class NetworkPage extends BaseFragment implements MenuListener, OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, View.OnLongClickListener {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * configure turns All and ExtendedUpgrade into both settingsEnabled and sharingEnabled,
     * Settings into settings only, and Sharing into sharing only. ExtendedUpgrade also counts as
     * creating and starts dirty.
     */
    public enum PageMode {
        NetworkPageModeAll,
        NetworkPageModeExtendedUpgrade,
        NetworkPageModeSettings,
        NetworkPageModeSharing
    }

    public PageMode pageMode;
    /**
     * The model being edited; configure creates a fresh one when none is passed. The fields below
     * hold pending edits until applyChanges writes them into this model.
     */
    public Unit network;
    /**
     * Pending text of the four inputs, kept in step by afterTextChanged and readInputs;
     * applyChanges turns an empty name or email into null.
     */
    public String networkName;
    public String networkEmail;
    public String managerPassword;
    public String guestPassword;
    /**
     * Start values only; configure replaces both from the model.
     */
    public NetworkType networkType = NetworkType.NetworkTypePrivate;
    public NetworkMode networkMode = NetworkMode.NetworkMode2M;
    public boolean nearbyEnabled;
    public boolean prototypesEnabled;
    public TimeZone timeZone;
    public Location location;
    public PhotoImage icon;
    /**
     * Set by user edits, by key-store changes and from the start in ExtendedUpgrade mode;
     * refreshActions uses it to enable save, and showHelp lists the save row only when it is set.
     */
    public boolean dirty;
    /**
     * True for a new network and in ExtendedUpgrade mode; it gates channel and prototype edits,
     * the key password rules, the hints and the page title.
     */
    public boolean creatingNetwork;
    /**
     * Receives the outcome from notifyResult, carried in the tags of a throwaway View.
     */
    public View.OnClickListener resultListener;
    /**
     * Both stay false until configure derives them from the page mode; they decide which sections
     * show, which fields are validated and what applyChanges writes.
     */
    public boolean sharingEnabled = false;
    public boolean settingsEnabled = false;

    public EditText nameInput;
    public EditText emailInput;
    public EditText managerPasswordInput;
    public EditText guestPasswordInput;
    /**
     * Working copy of the network's key store, made in configure only for extended firmware and
     * null otherwise. Key pages edit it, cancel rolls it back, and saving attaches it or hands it
     * to the updater.
     */
    public KeyStore keyList;

    public View rootView;
    public TextView typeText;
    public TextView modeText;
    public TextView timeZoneText;
    public TextView locationText;
    public ToggleButton nearbyToggle;
    public ToggleButton prototypesToggle;
    public ImageView iconView;
    public TextView iconPlaceholder;
    /**
     * Temporary file for a camera capture, set before the camera intent starts and deleted once
     * onActivityResult decodes an image.
     */
    public File photoFile;
    public FirmwareGrade firmwareGrade;
    /**
     * Set only when a new network shows the frequency pickers; applyChanges skips the channels
     * while they are null.
     */
    public NumberPicker channel0Picker;
    public NumberPicker channel1Picker;
    /**
     * Key row chosen by long-click for deletion; onClick reads its tag and onStop clears it.
     */
    public View selectedView;
    /**
     * Map from the location sub-screen, set in onMapReady; updateMap does nothing until then.
     */
    public GoogleMap mapController;

    /**
     * Picks the label by the type's ordinal in the networktypes string array; an ordinal at or
     * past the array length yields an empty string instead of throwing.
     */
    public static String networkTypeLabel(Casa casa, NetworkType networkType) {
        String[] stringArray = casa.getResources().getStringArray(R.array.networktypes);
        // Demo networks share the label of the first type
        int ordinal = networkType == NetworkType.NetworkTypeDemo ? 0 : networkType.ordinal();
        return ordinal < stringArray.length ? stringArray[ordinal] : "";
    }

    /**
     * Runs the page setup only when the base class reports the page active. It titles the bar by
     * whether a network is being created, puts cancel on the left and, for extended firmware,
     * turns key edits made on a key page (seen through keyList.changed) into dirty before
     * refreshActions sets the save button.
     */
    @Override
    public boolean updateNavigation(boolean active) {
        if (super.updateNavigation(active)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.setTitleResource(this.creatingNetwork ?
                        R.string.network_addTitle :
                        R.string.tab_settings_title);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", (Drawable) null, this, Boolean.TRUE);
            }
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
                KeyStore keyStore = this.keyList;
                if (keyStore != null && keyStore.changed) {
                    this.dirty = true;
                }
            }
            refreshActions();
            return true;
        }
        return false;
    }

    /**
     * Copies all four inputs into the fields, then validates name, guest password, email and
     * manager password in that order. The && chain stops at the first failure, so only that field
     * gets an error and focus when visible is true.
     */
    public final boolean readInputs(boolean visible) {
        this.networkName = this.nameInput.getText().toString();
        this.guestPassword = this.guestPasswordInput.getText().toString();
        this.networkEmail = this.emailInput.getText().toString();
        this.managerPassword = this.managerPasswordInput.getText().toString();
        return validateField(this.networkName, visible) &&
                validateField(this.guestPassword, visible) &&
                validateField(this.networkEmail, visible) &&
                validateField(this.managerPassword, visible);
    }

    /**
     * Full check run on save: the field rules first, then, for shared extended-firmware networks,
     * the key rules below. A false result comes after opening a key page or showing a dialog, and
     * the caller then does not save.
     */
    public final boolean validateForSave() {
        if (!readInputs(true)) {
            return false;
        }
        if (this.sharingEnabled && this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
            // True for a new network, or for an existing private network being switched to another
            // type; in those cases network keys must carry passwords.
            boolean createOrChanged = this.creatingNetwork;
            if (!createOrChanged && this.network.type == NetworkType.NetworkTypePrivate) {
                createOrChanged = NetworkType.NetworkTypePrivate != this.networkType;
            }
            boolean hasAdminKey = false;
            List<KeyEntry> entries = this.keyList.keysCopy();
            // The first network key without a password stops the loop and opens its page with the
            // password required, provided the target type is not private. Example: a new open
            // network with one password-less key fails here, before the admin check is reached.
            for (KeyEntry next : entries) {
                if (next.type == KeyType.KeyTypeNetwork) {
                    if (createOrChanged) {
                        if (!UiUtils.hasText(next.password) && NetworkType.NetworkTypePrivate != this.networkType) {
                            openKeyPage(next, true);
                            return false;
                        }
                    }
                    if (next.role == Role.RoleAdmin) {
                        hasAdminKey = true;
                    }
                }
            }
            // A private network passes with no admin key; any other type needs at least one
            // network key whose role is admin.
            if (hasAdminKey || NetworkType.NetworkTypePrivate == this.networkType) {
                return true;
            }
            UiUtils.showDialog(Casa.instance, "AlertNeedAdminKey", R.string.network_needsOneAdminKey, R.string.btn_ok, null, -1, null);
            return false;
        }
        return true;
    }

    /**
     * Applies the rule for whichever field value is and returns false when that field is required
     * but empty. changed holds when creating or when the type differs from the model's. A failing
     * rule disables save and, with showError, sets the error text and moves focus; a passing rule
     * clears that input's error.
     */
    public final boolean validateField(String value, boolean showError) {
        boolean changed = this.creatingNetwork;
        if (!changed && this.networkType != this.network.type) {
            changed = true;
        }
        // The fields are told apart by reference
        String name = this.networkName;
        if (value == name) {
            // The name is required only while settings are being edited.
            if (this.settingsEnabled && name.isEmpty()) {
                Log2.debug(this + "no name");
                updateSaveButton(false);
                if (showError) {
                    this.nameInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_required));
                    this.nameInput.requestFocus();
                }
                return false;
            }
            this.nameInput.setError(null);
        } else if (value == this.guestPassword) {
            // The guest password is required only for shared, regular-grade, protected networks
            // that are new or changing type.
            if (this.sharingEnabled && this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular && changed && this.guestPassword.isEmpty() && this.networkType == NetworkType.NetworkTypeProtected) {
                Log2.debug(this + "no guest pw");
                updateSaveButton(false);
                if (showError) {
                    this.guestPasswordInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredPassword));
                    this.guestPasswordInput.requestFocus();
                }
                return false;
            }
            this.guestPasswordInput.setError(null);
        } else if (value == this.networkEmail) {
            // Email is required for any shared non-private network, whether or not it changed.
            if (this.sharingEnabled && this.networkEmail.isEmpty() && this.networkType != NetworkType.NetworkTypePrivate) {
                Log2.debug(this + "no email");
                updateSaveButton(false);
                if (showError) {
                    this.emailInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredEmail));
                    this.emailInput.requestFocus();
                }
                return false;
            }
            this.emailInput.setError(null);
        } else if (value != this.managerPassword) {
            return false;
        } else {
            // The manager password is required for shared, regular-grade, non-private networks
            // that are new or changing type.
            if (this.sharingEnabled && this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular && changed && this.managerPassword.isEmpty() && this.networkType != NetworkType.NetworkTypePrivate) {
                Log2.debug(this + "no managerpw");
                updateSaveButton(false);
                if (showError) {
                    this.managerPasswordInput.setError(UiUtils.getString(Casa.instance, R.string.msg_enterAdminCredentials));
                    this.managerPasswordInput.requestFocus();
                }
                return false;
            }
            this.managerPasswordInput.setError(null);
        }
        return true;
    }

    /**
     * Puts a done button tagged "save" on the right of the action bar; onClick recognizes the
     * press by that tag.
     */
    public final void updateSaveButton(boolean enabled) {
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done), "save", (Drawable) null, this, enabled);
        }
    }

    /**
     * The creation message appears only for a new network in All mode, as a dialog for one vendor
     * variant and a toast otherwise. The page closes and resultListener receives the network
     * whether or not a message was shown.
     */
    public final void finishCreate() {
        if (this.pageMode == PageMode.NetworkPageModeAll && this.creatingNetwork) {
            if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
                UiUtils.showDialog(Casa.instance, "NetworkCreated", R.string.network_created, R.string.btn_ok, null, -1, null);
            } else {
                Toast.makeText(Casa.instance, R.string.network_created, 0).show();
            }
        }
        UiUtils.closePage(Casa.instance, this.parentPage, this);
        notifyResult(this.network);
    }

    /**
     * Opens the key editor on the page's working key store, so its edits land in keyList and come
     * back through keyList.changed. keyEntry may be null, as for the add button. The fragment's
     * fields are set after showPage.
     */
    public final void openKeyPage(KeyEntry keyEntry, boolean passwordRequired) {
        UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
        BaseFragment parentPage = this.parentPage;
        BaseFragment page = BaseFragment.create(NetworkKeyFragment.class.getName(), parentPage, null, null);
        UI.showPage(page, "KeyPage", true, true);
        NetworkKeyFragment keyFragment = (NetworkKeyFragment) page;
        keyFragment.networkEditor = this.keyList;
        keyFragment.pageData = keyEntry;
        keyFragment.passwordRequired = passwordRequired;
        Log2.debug("KeyStore: n=" + this.keyList.network.name);
    }

    /**
     * For a private target, a network that has an id and was not private first gets a confirmation
     * built from the will-be-removed-from-cloud text, whose OK runs RemoveFromCloudAction.
     * Otherwise edits are applied, the key store attached and the page finished.
     */
    public final void saveNetwork() {
        if (this.networkType == NetworkType.NetworkTypePrivate) {
            if (this.network.id != null && this.network.type != NetworkType.NetworkTypePrivate) {
                Casa casa = Casa.instance;
                UiUtils.showDialog(casa, "removeNetworkFromCloud", this.networkName, UiUtils.getString(casa, R.string.network_willBeRemovedFromCloud), R.string.btn_ok, new RemoveFromCloudAction(this), R.string.btn_cancel, null);
            } else {
                applyChanges();
                KeyStore keyStore = this.keyList;
                if (keyStore != null) {
                    keyStore.attach();
                }
                finishCreate();
            }
            return;
        }
        KeyStore keyStore = null;
        // ExtendedUpgrade attaches the key store at once and passes none to the updater; other
        // modes pass it only when it changed.
        if (this.pageMode == PageMode.NetworkPageModeExtendedUpgrade) {
            KeyStore keyStore2 = this.keyList;
            if (keyStore2 != null) {
                keyStore2.attach();
            }
        } else {
            KeyStore keyStore3 = this.keyList;
            if (keyStore3 != null && keyStore3.changed) {
                keyStore = this.keyList;
            }
        }
        // ButtonController and SaveCallback receive this page, and SyncResultListener is added to
        // the completion of the started task.
        NetworkUpdater saveTask = new NetworkUpdater(this.network, new ButtonController(this), keyStore, new SaveCallback(this));
        saveTask.start().completion.addListener(new SyncResultListener(saveTask));
    }

    /**
     * Uses a new View only as a carrier: a non-null network becomes its tag; for null, the tag is
     * "cancel" and the edited network is stored under the network_closed key. Nothing happens
     * without a listener.
     */
    public final void notifyResult(Unit network2) {
        View.OnClickListener onClickListener = this.resultListener;
        if (onClickListener != null) {
            View view = new View(Casa.instance);
            if (network2 == null) {
                view.setTag("cancel");
                view.setTag(R.string.network_closed, this.network);
            } else {
                view.setTag(network2);
            }
            onClickListener.onClick(view);
        }
    }

    /**
     * Must be called before the views are built, since it sets the mode flags, the model and every
     * working field the views show. A null network2 means creating a new network from the given
     * firmware grade, with the device time zone.
     */
    public void configure(Unit network2, FirmwareGrade firmwareGrade2, PageMode mode, View.OnClickListener onClickListener) {
        this.pageMode = mode;
        this.settingsEnabled = mode == PageMode.NetworkPageModeAll || this.pageMode == PageMode.NetworkPageModeExtendedUpgrade || this.pageMode == PageMode.NetworkPageModeSettings;
        this.sharingEnabled = this.pageMode == PageMode.NetworkPageModeAll || this.pageMode == PageMode.NetworkPageModeExtendedUpgrade || this.pageMode == PageMode.NetworkPageModeSharing;
        if (network2 == null) {
            Unit model = Casa.instance.domain.createNetwork();
            this.network = model;
            model.initializeAsNew(firmwareGrade2);
            this.network.setName((String) null);
            TimeZone timeZone2 = TimeZone.getDefault();
            // The device zone is written only when it differs, so an unchanged model is not marked
            // changed.
            if (!Objects.equals(timeZone2, model.timeZone)) {
                model.timeZone = timeZone2;
                model.notifyChanged();
                model.markConfigChanged();
            }
            this.creatingNetwork = true;
        } else {
            this.network = network2;
            // An existing network counts as created anew only when it is being upgraded.
            this.creatingNetwork = mode == PageMode.NetworkPageModeExtendedUpgrade;
        }
        this.firmwareGrade = this.network.grade;
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
            // The copy lets cancel discard key edits; regular-grade networks get no key store,
            // leaving keyList null.
            this.keyList = this.network.getKeyStore().copy();
        }
        this.resultListener = onClickListener;
        this.dirty = mode == PageMode.NetworkPageModeExtendedUpgrade;
        this.icon = this.network.icon;
        boolean skyLux = Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux);
        // An existing network keeps its type. A new one starts as Protected for one vendor
        // variant; otherwise it starts Open only when the network has a cloud session and a user
        // is present, and keeps the model's type if either is missing.
        this.networkType = (!this.creatingNetwork || (!skyLux && (this.network.getCloudSession() == null || Casa.instance.domain.user == null))) ? this.network.type : skyLux ? NetworkType.NetworkTypeProtected : NetworkType.NetworkTypeOpen;
        this.networkMode = this.network.mode;
        this.nearbyEnabled = this.network.nearbyEnabled;
        this.prototypesEnabled = this.network.allowPrototypes;
        this.timeZone = this.network.timeZone;
        // A stored position of exactly 0,0 is read as unset, so location stays null and the map
        // later starts from the user's own position.
        if (this.network.longitude == 0.0d && this.network.latitude == 0.0d) {
            this.location = null;
        } else {
            Location location2 = new Location("gps");
            this.location = location2;
            location2.setLongitude(this.network.longitude);
            this.location.setLatitude(this.network.latitude);
        }
        this.networkName = this.network.name;
        this.networkEmail = this.network.email;
        this.managerPassword = this.network.managerPassword;
        this.guestPassword = this.network.guestPassword;
    }

    /**
     * Writes the pending fields into the model, each group under the same flag that shows its
     * section. A changed value notifies the model; coordinates and time zone also call
     * markConfigChanged, while the other settings only notify.
     */
    public final void applyChanges() {
        if (this.settingsEnabled) {
            this.network.setName(this.networkName.isEmpty() ? null : this.networkName);
            Unit network2 = this.network;
            PhotoImage photoImage = this.icon;
            PhotoImage iconImage = network2.icon;
            // Icons are compared by identity: a new PhotoImage from the picker, or null after
            // delete, replaces the model's, whose file is removed first. An image owned elsewhere
            // is re-owned, and if it has a bitmap the model's icon is given its placeholder
            // bitmap.
            if (photoImage != iconImage) {
                if (iconImage != null) {
                    iconImage.removeFile();
                }
                network2.icon = photoImage;
                if (photoImage != null && photoImage.owner != network2) {
                    photoImage.owner = network2;
                    if (photoImage.getBitmap(null) != null) {
                        PhotoImage newIcon = network2.icon;
                        newIcon.setBitmap(newIcon.getPlaceholder());
                    }
                }
                network2.addImage(network2.icon, false);
                network2.notifyChanged();
                network2.dispatchEvent(NetworkEvent.networkWasChanged, network2);
            }
            Location location2 = this.location;
            if (location2 != null) {
                // Coordinates are kept with one decimal place
                double latitude = (double) Math.round(location2.getLatitude() * 10.0d);
                double roundedLatitude = latitude / 10.0d;
                // Example: latitude 47.36 gives round(473.6) = 474, so 47.4; the model is updated
                // only when roundCoordinate of the old and new values differ.
                if (UiUtils.roundCoordinate(this.network.latitude) != UiUtils.roundCoordinate(roundedLatitude)) {
                    Log2.debug(this.network.name + ": setLatitude to " + roundedLatitude + " was " + this.network.latitude);
                    this.network.latitude = roundedLatitude;
                    this.network.notifyChanged();
                    this.network.markConfigChanged();
                }
                double longitude = (double) Math.round(this.location.getLongitude() * 10.0d);
                double roundedLongitude = longitude / 10.0d;
                if (UiUtils.roundCoordinate(this.network.longitude) != UiUtils.roundCoordinate(roundedLongitude)) {
                    Log2.debug(this.network.name + ": setLongitude to " + roundedLongitude + " was " + this.network.longitude);
                    this.network.longitude = roundedLongitude;
                    this.network.notifyChanged();
                    this.network.markConfigChanged();
                }
            }
            TimeZone timeZone2 = this.timeZone;
            if (!Objects.equals(timeZone2, this.network.timeZone)) {
                this.network.timeZone = timeZone2;
                this.network.notifyChanged();
                this.network.markConfigChanged();
            }
            NetworkMode networkMode2 = this.networkMode;
            // A null mode leaves the model's mode as it is.
            if (networkMode2 != null && networkMode2 != this.network.mode) {
                this.network.mode = networkMode2;
                this.network.notifyChanged();
            }
            // A nearby change also calls updateNearbyCell before notifying.
            boolean nearby = this.nearbyEnabled;
            if (nearby != this.network.nearbyEnabled) {
                this.network.nearbyEnabled = nearby;
                this.network.updateNearbyCell(-1, true);
                this.network.notifyChanged();
            }
            // Permission for prototypes is applied only when creating, matching the toggle being
            // interactive only then.
            if (this.creatingNetwork) {
                this.network.allowPrototypes = this.prototypesEnabled;
            }
        }
        if (this.sharingEnabled) {
            this.network.setType(this.networkType);
            // An empty email becomes null and is written only when it differs from the model's.
            String email = this.networkEmail.isEmpty() ? null : this.networkEmail;
            if (!Objects.equals(email, this.network.email)) {
                this.network.email = email;
                this.network.notifyChanged();
            }
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
                // An empty password field never clears a stored password: only non-empty values
                // that differ are written.
                String managerPassword2 = this.managerPassword.isEmpty() ? null : this.managerPassword;
                if (managerPassword2 != null && !Objects.equals(managerPassword2, this.network.managerPassword)) {
                    this.network.managerPassword = managerPassword2;
                    this.network.notifyChanged();
                }
                String guestPassword2 = this.guestPassword.isEmpty() ? null : this.guestPassword;
                if (guestPassword2 != null && !Objects.equals(guestPassword2, this.network.guestPassword)) {
                    this.network.guestPassword = guestPassword2;
                    this.network.notifyChanged();
                }
                if (this.networkType != NetworkType.NetworkTypeProtected) {
                    // Networks that are not protected keep a blank guest password
                    if (!Objects.equals(" ", this.network.guestPassword)) {
                        this.network.guestPassword = " ";
                        this.network.notifyChanged();
                    }
                }
            }
        }
        // Channels are written only for a new network, since the pickers exist only then.
        if (this.settingsEnabled && this.creatingNetwork) {
            // The low byte holds the first channel, the high byte the second
            NumberPicker lowPicker = this.channel0Picker;
            if (lowPicker != null) {
                // Pickers are zero-based, so value v stores channel v + 1 and the other byte is
                // kept. Example: low picker 4 and high picker 10 leave 0x0B05, with 5 in the low
                // byte and 11 in the high byte.
                this.network.channels = (short) (((lowPicker.getValue() + 1) & 0xff) | (this.network.channels & 0xff00));
            }
            NumberPicker highPicker = this.channel1Picker;
            if (highPicker != null) {
                this.network.channels = (short) ((((highPicker.getValue() + 1) & 0xff) << 8) | (this.network.channels & 0xff));
            }
        }
    }

    /**
     * Sets hints and shows the admin and guest sections by the type's ordinal. Ordinals 0, 5 and 6
     * make each field optional and hide both sections; 1 and 3 require email, require the manager
     * password when changed, and show admin; 2 also requires the guest password when changed and
     * shows both. Other ordinals show admin and leave hints as they were.
     */
    public final void updateHints() {
        int adminShown;
        int guestShown = 0;
        boolean changed = this.creatingNetwork || this.networkType != this.network.type;
        switch (this.networkType.ordinal()) {
            case 0:
            case 5:
            case 6:
                this.emailInput.setHint(R.string.placeholder_optional);
                this.managerPasswordInput.setHint(R.string.placeholder_optional);
                this.guestPasswordInput.setHint(R.string.placeholder_optional);
                adminShown = 0;
                break;
            case 1:
            case 3:
                adminShown = 1;
                this.emailInput.setHint(R.string.placeholder_required);
                this.managerPasswordInput.setHint(changed ? R.string.placeholder_required : R.string.placeholder_optional);
                this.guestPasswordInput.setHint(R.string.placeholder_optional);
                break;
            case 2:
                this.emailInput.setHint(R.string.placeholder_required);
                EditText editText = this.managerPasswordInput;
                int hint = R.string.placeholder_optional;
                editText.setHint(changed ? R.string.placeholder_required : R.string.placeholder_optional);
                EditText editText2 = this.guestPasswordInput;
                if (changed) {
                    hint = R.string.placeholder_required;
                }
                editText2.setHint(hint);
                adminShown = 1;
                guestShown = 1;
                break;
            default:
                adminShown = 1;
                break;
        }
        this.rootView.findViewById(R.id.network_page_admin).setVisibility(adminShown != 0 ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.network_page_guest).setVisibility(guestShown != 0 ? View.VISIBLE : View.GONE);
        // Inside the admin section, regular grade shows the regular part and hides the extended
        // part, and extended grade the reverse.
        if (adminShown != 0) {
            boolean regular = this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular;
            this.rootView.findViewById(R.id.network_page_regular).setVisibility(regular ? View.VISIBLE : View.GONE);
            this.rootView.findViewById(R.id.network_page_extended).setVisibility(regular ? View.GONE : View.VISIBLE);
        }
        UiUtils.styleEditText(Casa.instance, this.nameInput);
        UiUtils.styleEditText(Casa.instance, this.emailInput);
        UiUtils.styleEditText(Casa.instance, this.managerPasswordInput);
        UiUtils.styleEditText(Casa.instance, this.guestPasswordInput);
    }

    /**
     * Rebuilds the key rows from scratch on each call; only network-type keys are counted and
     * listed. Each row carries its KeyEntry as tag, which onClick and onLongClick use to open or
     * delete it.
     */
    public final void refreshKeyList() {
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && this.keyList != null) {
            View addButton = this.rootView.findViewById(R.id.network_page_addpw);
            List<KeyEntry> entries = this.keyList.keysCopy();
            int count = 0;
            for (KeyEntry entry : entries) {
                if (entry.type == KeyType.KeyTypeNetwork) {
                    count++;
                }
            }
            float alpha;
            // No more keys can be added once ten network keys exist
            if (count >= 10) {
                addButton.setOnClickListener(null);
                alpha = 0.5F;
            } else {
                addButton.setOnClickListener(this);
                alpha = 1.0F;
            }
            addButton.setAlpha(alpha);
            ViewGroup viewGroup = (ViewGroup) this.rootView.findViewById(R.id.network_page_pw_container);
            viewGroup.removeAllViews();
            List<KeyEntry> entries2 = this.keyList.keysCopy();
            for (KeyEntry next : entries2) {
                if (next.type == KeyType.KeyTypeNetwork) {
                    View item = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, (ViewGroup) null);
                    item.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
                    item.setTag(next);
                    item.setLongClickable(true);
                    item.setOnLongClickListener(this);
                    item.setOnClickListener(this);
                    ImageView imageView = (ImageView) item.findViewById(R.id.network_item_icon);
                    imageView.setImageResource(R.drawable.icon_password);
                    Casa.instance.mainUi.applyBrandColorFilter(imageView, true, false);
                    ((TextView) item.findViewById(R.id.network_item_label)).setText(next.name);
                    StringBuilder sb = new StringBuilder();
                    sb.append(Role.getLabel(Casa.instance, next.role));
                    // The suffix shows, in priority order: ★ when the key has a password, ✎ for
                    // any key while creating, ✓ for the key whose id equals the network's keyId,
                    // else nothing.
                    sb.append(UiUtils.hasText(next.password) ? " ★" : this.creatingNetwork ? " ✎" : next.id == this.network.keyId ? " ✓" : "");
                    ((TextView) item.findViewById(R.id.network_item_detail)).setText(sb.toString());
                    viewGroup.addView(item);
                }
            }
        }
    }

    /**
     * With valid inputs, save is enabled for a new network or once dirty; with invalid ones it
     * stays enabled only for a dirty existing network. readInputs(false) sets no errors, and the
     * button it disabled on failure is then set again here.
     */
    public void refreshActions() {
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", (Drawable) null, this, Boolean.TRUE);
        }
        updateSaveButton(readInputs(false) ? this.creatingNetwork || this.dirty : !this.creatingNetwork && this.dirty);
    }

    /**
     * Does nothing before onMapReady. With addMarker it drops a draggable marker whose drag end
     * replaces location; without, it clears the map, drops the my-location listener so only one
     * position is taken, and offers done. In both cases the camera jumps to the location at zoom
     * 14.
     */
    public final void updateMap(Location newLocation, boolean addMarker) {
        GoogleMap map = this.mapController;
        if (map != null) {
            this.location = newLocation;
            if (addMarker) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(newLocation.getLatitude(), this.location.getLongitude()))
                        .title(UiUtils.getString(Casa.instance, R.string.network_location))
                        .draggable(true));
                this.mapController.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    // The dropped marker gives the page its new location.
                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // Only location is replaced here; the done branch of onClick marks the
                        // page dirty and refreshes the text.
                        Location dropped = new Location("gps");
                        dropped.setLatitude(marker.getPosition().latitude);
                        dropped.setLongitude(marker.getPosition().longitude);
                        location = dropped;
                    }
                });
            } else {
                map.clear();
            }
            LatLng latLng = new LatLng(this.location.getLatitude(), this.location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(latLng, 14.0f, 0.0f, 0.0f);
            this.mapController.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            this.mapController.setOnMyLocationChangeListener(null);
            if (!addMarker) {
                ActionBarHost actionBarController = getActionBarController();
                if (actionBarController != null) {
                    actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", (Drawable) null, this, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * A failure of setMyLocationEnabled is logged and the listener is still registered. The map's
     * own location button is hidden, and the first fix arrives in onMyLocationChange.
     */
    public final void zoomToUserLocation() {
        try {
            this.mapController.setMyLocationEnabled(true);
        } catch (Exception e2) {
            Log2.error(this + " zoomToUserLocation failed " + e2, e2);
        }
        this.mapController.getUiSettings().setMyLocationButtonEnabled(false);
        this.mapController.setOnMyLocationChangeListener(this);
    }

    /**
     * The user's position, once known, becomes the page's location, shown without a marker.
     */
    @Override
    public void onMyLocationChange(Location myLocation) {
        updateMap(myLocation, false);
    }

    /**
     * Matches the editable against each input's current text object, copies it into the matching
     * field and validates only that field without showing errors. dirty is set only while the page
     * is resumed, so text changes at other times do not count as edits.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String str;
        if (editable == this.nameInput.getText()) {
            str = editable.toString();
            this.networkName = str;
        } else if (editable == this.emailInput.getText()) {
            str = editable.toString();
            this.networkEmail = str;
        } else if (editable == this.guestPasswordInput.getText()) {
            str = editable.toString();
            this.guestPassword = str;
        } else if (editable == this.managerPasswordInput.getText()) {
            str = editable.toString();
            this.managerPassword = str;
        } else {
            str = null;
        }
        validateField(str, false);
        if (isResumed()) {
            this.dirty = true;
            refreshActions();
        }
    }

    /**
     * Binds every view and listener and fills them from the working fields; it returns early
     * without a root view. Text watchers are registered before setText, so filling the inputs
     * fires afterTextChanged. The refresh calls at the end need the inputs bound here.
     */
    @Override
    public void onPopupLayoutChanged() {
        View view = this.rootView;
        if (view == null) {
            return;
        }
        TextView firmwareText = (TextView) view.findViewById(R.id.network_page_firmware_text);
        // A new network hides the firmware row; an existing one shows its grade.
        if (this.creatingNetwork) {
            ViewVisibility.setShown((View) firmwareText.getParent(), false, 0);
        } else {
            firmwareText.setText(this.network.grade == FirmwareGrade.FirmwareGradeExtended ? R.string.devices_firmwareExtended
                    : R.string.devices_firmwareRegular);
            if (Casa.instance.domain.isVendor(VariantConfig.Variant.Duravit)) {
                ((TextView) view.findViewById(R.id.network_page_firmware_label)).setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(Casa.instance, R.drawable.icon_update), (Drawable) null, (Drawable) null, (Drawable) null);
            }
        }
        this.nameInput = (EditText) view.findViewById(R.id.network_page_name);
        this.emailInput = (EditText) view.findViewById(R.id.network_page_email);
        this.managerPasswordInput = (EditText) view.findViewById(R.id.network_page_managerpw);
        this.guestPasswordInput = (EditText) view.findViewById(R.id.network_page_guestpassword);
        this.typeText = (TextView) view.findViewById(R.id.network_page_type_text);
        this.typeText.setOnClickListener(this);
        view.findViewById(R.id.network_page_type_container).setOnClickListener(this);
        TextView modeLabel = (TextView) view.findViewById(R.id.network_page_mode_label);
        this.modeText = (TextView) view.findViewById(R.id.network_page_mode_text);
        View frequenciesShow = view.findViewById(R.id.network_page_frequencies_show);
        View frequenciesSet = view.findViewById(R.id.network_page_frequencies_set);
        View frequenciesTitle = view.findViewById(R.id.network_page_frequencies_title);
        this.prototypesToggle = (ToggleButton) view.findViewById(R.id.network_page_allowPrototypes);
        View prototypesRow = (View) this.prototypesToggle.getParent();
        // The prototypes row appears only in developer mode for extended firmware, and is
        // interactive only while creating.
        if (Casa.instance.domain.developerMode && this.network.grade == FirmwareGrade.FirmwareGradeExtended) {
            ViewVisibility.setShown(prototypesRow, true, 0);
            if (this.creatingNetwork) {
                this.prototypesToggle.setOnCheckedChangeListener(new PrototypesToggleListener(this));
                ((View) this.prototypesToggle.getParent()).setOnClickListener(this);
            }
        } else {
            ViewVisibility.setShown(prototypesRow, false, 0);
        }
        // The frequency block is set up only when its footer is visible; createChildView hides it
        // for a new network of one vendor variant outside developer mode, and then the pickers
        // stay null.
        if (view.findViewById(R.id.network_page_frequencies_footer).getVisibility() != View.GONE) {
            if (this.creatingNetwork) {
                frequenciesShow.setVisibility(View.GONE);
                frequenciesTitle.setVisibility(View.VISIBLE);
                frequenciesSet.setVisibility(View.VISIBLE);
                ((View) this.modeText.getParent()).setOnClickListener(this);
                this.channel0Picker = (NumberPicker) frequenciesSet.findViewById(R.id.network_page_ch0);
                this.channel1Picker = (NumberPicker) frequenciesSet.findViewById(R.id.network_page_ch1);
                ChannelFormatter formatter = ChannelFormatter.INSTANCE;
                ChannelChangeListener changeListener = new ChannelChangeListener(this);
                // Labels for the 39 picker values 0 to 38 come from ChannelFormatter.
                String[] channelLabels = new String[39];
                for (int i = 0; i < 39; i++) {
                    channelLabels[i] = formatter.format(i);
                }
                NumberPicker[] numberPickers = {this.channel0Picker, this.channel1Picker};
                for (int i2 = 0; i2 < 2; i2++) {
                    NumberPicker numberPicker = numberPickers[i2];
                    numberPicker.setFormatter(formatter);
                    numberPicker.setMinValue(0);
                    numberPicker.setMaxValue(38);
                    numberPicker.setDisplayedValues(channelLabels);
                    // Seeds each picker with the stored channel minus one: the low byte for the
                    // first picker, getSecondChannel for the second.
                    numberPicker.setValue((numberPicker == this.channel0Picker ? this.network.channels & 0xff : this.network.getSecondChannel()) - 1);
                    numberPicker.setOnValueChangedListener(changeListener);
                }
            } else {
                // Existing networks get a read-only view. Example: a low byte of 5 with
                // getSecondChannel returning 11 shows "2411, 2423 Mhz".
                frequenciesShow.setVisibility(View.VISIBLE);
                frequenciesTitle.setVisibility(View.GONE);
                frequenciesSet.setVisibility(View.GONE);
                this.modeText.setCompoundDrawables((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
                this.modeText.setTextColor(UiUtils.lightGrayColor);
                UiUtils.styleDisabledLabel(modeLabel);
                TextView showLabel = (TextView) frequenciesShow.findViewById(R.id.network_page_frequencies_show_label);
                TextView showText = (TextView) frequenciesShow.findViewById(R.id.network_page_frequencies_show_text);
                UiUtils.styleDisabledLabel(showLabel);
                showText.setTextColor(UiUtils.lightGrayColor);
                // Channel n lies at 2401 + 2 * n MHz
                showText.setText(String.format(Locale.US, "%d, %d Mhz", Integer.valueOf((this.network.channels & 0xff) * 2 + 2401), Integer.valueOf(this.network.getSecondChannel() * 2 + 2401)));
                if (prototypesRow.getVisibility() == View.VISIBLE) {
                    prototypesRow.setAlpha(0.5f);
                }
            }
        }
        this.nearbyToggle = (ToggleButton) view.findViewById(R.id.network_page_showNearby);
        // The nearby row is interactive in every mode; a tap on it reaches onClick, which flips
        // the toggle.
        this.nearbyToggle.setOnCheckedChangeListener(new NearbyToggleListener(this));
        ((View) this.nearbyToggle.getParent()).setOnClickListener(this);
        this.timeZoneText = (TextView) view.findViewById(R.id.network_page_timezone_text);
        ((View) this.timeZoneText.getParent()).setOnClickListener(this);
        this.locationText = (TextView) view.findViewById(R.id.network_page_location_text);
        ((View) this.locationText.getParent()).setOnClickListener(this);
        this.nameInput.setHint(R.string.placeholder_required);
        this.nameInput.addTextChangedListener(this);
        this.emailInput.addTextChangedListener(this);
        this.managerPasswordInput.addTextChangedListener(this);
        this.guestPasswordInput.addTextChangedListener(this);
        this.nameInput.setOnEditorActionListener(this);
        this.emailInput.setOnEditorActionListener(this);
        this.managerPasswordInput.setOnEditorActionListener(this);
        this.guestPasswordInput.setOnEditorActionListener(this);
        this.nameInput.setFocusableInTouchMode(true);
        this.emailInput.setFocusableInTouchMode(true);
        this.managerPasswordInput.setFocusableInTouchMode(true);
        this.guestPasswordInput.setFocusableInTouchMode(true);
        String str = this.networkName;
        if (str != null) {
            this.nameInput.setText(str);
        }
        String str2 = this.networkEmail;
        if (str2 != null) {
            this.emailInput.setText(str2);
        }
        String str3 = this.managerPassword;
        if (str3 != null) {
            this.managerPasswordInput.setText(str3);
        }
        String str4 = this.guestPassword;
        if (str4 != null) {
            this.guestPasswordInput.setText(str4);
        }
        this.typeText.setText(networkTypeLabel(Casa.instance, this.networkType));
        this.iconView = (ImageView) view.findViewById(R.id.network_page_icon_view);
        this.iconPlaceholder = (TextView) view.findViewById(R.id.network_page_icon);
        ViewGroup iconGroup = (ViewGroup) view.findViewById(R.id.network_page_icon_container);
        if (Casa.instance.domain.iconsEnabled) {
            iconGroup.setOnClickListener(this);
            this.iconView.setOnClickListener(this);
            this.iconPlaceholder.setOnClickListener(this);
        } else {
            ViewVisibility.setShown(iconGroup, false, 0);
        }
        // For a new shared network in All mode, the add-key footer keeps only the text before its
        // first blank line. Example: "A\n\nB" becomes "A".
        if (this.creatingNetwork && this.sharingEnabled && this.pageMode == PageMode.NetworkPageModeAll) {
            TextView addPwFooterText = (TextView) view.findViewById(R.id.network_page_addpw_footer);
            if (addPwFooterText != null) {
                CharSequence footerText = addPwFooterText.getText();
                if (footerText != null) {
                    String charSequence = footerText.toString();
                    int indexOf = charSequence.indexOf("\n\n");
                    if (indexOf != -1) {
                        addPwFooterText.setText(charSequence.substring(0, indexOf));
                    }
                }
            }
        }
        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux) && this.creatingNetwork && this.pageMode == PageMode.NetworkPageModeAll) {
            // Rearrange the sections for a simpler creation flow
            View iconContainer = view.findViewById(R.id.network_page_icon_container);
            View locationFooter = view.findViewById(R.id.network_page_location_footer);
            ViewGroup generalSection = (ViewGroup) iconContainer.getParent();
            if (locationFooter.getParent() == generalSection) {
                // The block moved runs from the child just before the icon container through the
                // location footer, and lands after the add-key footer's parent in that footer's
                // section; this happens only when the location footer shares the icon container's
                // parent.
                int firstIndex = generalSection.indexOfChild(iconContainer) - 1;
                int lastIndex = generalSection.indexOfChild(locationFooter);
                View addPwFooter = view.findViewById(R.id.network_page_addpw_footer);
                addPwFooter.setPadding(addPwFooter.getPaddingLeft(), addPwFooter.getPaddingTop(), addPwFooter.getPaddingRight(), locationFooter.getPaddingBottom());
                locationFooter.setPadding(locationFooter.getPaddingLeft(), locationFooter.getPaddingTop(), locationFooter.getPaddingRight(), 0);
                ViewGroup footerSection = (ViewGroup) addPwFooter.getParent().getParent();
                moveChildren(generalSection, firstIndex, lastIndex, footerSection, footerSection.indexOfChild((View) addPwFooter.getParent()));
                // Next, four children around the email row, from emailIndex - 1 to emailIndex + 2,
                // move after the name row.
                View emailRow = (View) view.findViewById(R.id.network_page_email_label).getParent();
                ViewGroup emailSection = (ViewGroup) emailRow.getParent();
                int emailIndex = emailSection.indexOfChild(emailRow);
                View nameRow = (View) view.findViewById(R.id.network_page_name_label).getParent();
                ViewGroup nameSection = (ViewGroup) nameRow.getParent();
                moveChildren(emailSection, emailIndex - 1, emailIndex + 2, nameSection, nameSection.indexOfChild(nameRow));
                View typeRow = (View) view.findViewById(R.id.network_page_type_label).getParent();
                ViewGroup typeSection = (ViewGroup) typeRow.getParent();
                int typeIndex = typeSection.indexOfChild(typeRow);
                boolean regular = this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular;
                View anchor;
                if (regular) {
                    anchor = (View) view.findViewById(R.id.network_page_managerpw_label).getParent();
                } else {
                    anchor = view.findViewById(R.id.network_page_addpw);
                }
                ViewGroup anchorSection = (ViewGroup) anchor.getParent();
                // With regular grade, the type label's pair is inserted after the child that
                // follows the manager password row, and the child after that is made visible
                // first; with extended grade it goes right after the add-key button.
                int anchorIndex = anchorSection.indexOfChild(anchor) + (regular ? 1 : 0);
                if (regular) {
                    anchorSection.getChildAt(anchorIndex + 1).setVisibility(View.VISIBLE);
                }
                // Neighbours of the type row at offsets -2, +1 and +2 are hidden and the row moves
                // with the child before it. The type is then fixed, so its click listeners and
                // drawables are removed.
                typeSection.getChildAt(typeIndex - 2).setVisibility(View.GONE);
                typeSection.getChildAt(typeIndex + 1).setVisibility(View.GONE);
                typeSection.getChildAt(typeIndex + 2).setVisibility(View.GONE);
                moveChildren(typeSection, typeIndex - 1, typeIndex, anchorSection, anchorIndex);
                ((View) this.typeText.getParent()).setOnClickListener(null);
                this.typeText.setOnClickListener(null);
                this.typeText.setCompoundDrawablesRelative((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
            }
        }
        // These refresh calls need the inputs and texts bound above.
        refreshIcon();
        this.modeText.setText(PairingPage.networkModeName(Casa.instance, this.networkMode));
        updateTimeZoneText();
        updateLocationText();
        updateHints();
        if (this.nearbyEnabled != this.nearbyToggle.isChecked()) {
            this.nearbyToggle.setChecked(this.nearbyEnabled);
        }
        if (this.prototypesEnabled != this.prototypesToggle.isChecked()) {
            this.prototypesToggle.setChecked(this.prototypesEnabled);
        }
        refreshKeyList();
        Casa.instance.mainUi.applyColorFilters(new View[]{view.findViewById(R.id.network_page_name_label), view.findViewById(R.id.network_page_showNearby_label), view.findViewById(R.id.network_page_timezone_label), view.findViewById(R.id.network_page_location_label), view.findViewById(R.id.network_page_mode_label), view.findViewById(R.id.network_page_type_label), view.findViewById(R.id.network_page_guestpassword_label), view.findViewById(R.id.network_page_email_label), view.findViewById(R.id.network_page_managerpw_label), view.findViewById(R.id.network_page_icon_label), view.findViewById(R.id.network_page_frequencies_show_label), view.findViewById(R.id.network_page_allowPrototypes_label), view.findViewById(R.id.network_page_firmware_label), view.findViewById(R.id.network_page_addpw)}, true, false);
        // That vendor variant also hides these four labels.
        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
            UI.hideViews(new View[]{view.findViewById(R.id.network_page_timezone_label), view.findViewById(R.id.network_page_location_label), view.findViewById(R.id.network_page_showNearby_label), view.findViewById(R.id.network_page_mode_label)});
        }
    }

    /**
     * Decodes the camera or gallery result into a bitmap; a null bitmap, as after a cancel, leaves
     * everything unchanged. The new icon stays on the page until applyChanges gives it to the
     * model, and the camera's temporary file is deleted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = UiUtils.decodePickedImage(Casa.instance, requestCode, R.string.lamp_useCamera, R.string.lamp_useGallery, resultCode, data, this.photoFile, 200, true);
        if (bitmap != null) {
            this.icon = this.network.newPhotoImage();
            this.icon.setBitmap(bitmap);
            refreshIcon();
            this.dirty = true;
            refreshActions();
            UiUtils.deleteRecursively(this.photoFile);
            this.photoFile = null;
        }
    }

    /**
     * Inflates the layout and wraps it in a ScrollView; rootView keeps the inner content, which
     * later lookups use, while the scroll view is returned. For an existing network each section
     * shows by its flag; a new network keeps the layout's visibility, except that one vendor
     * variant outside developer mode hides the frequency rows from title to footer.
     */
    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        View content = layoutInflater.inflate(R.layout.network_page, viewGroup, false);
        View generalSection = content.findViewById(R.id.network_page_general);
        View sharingSection = content.findViewById(R.id.network_page_sharing);
        ViewGroup radioSection = (ViewGroup) content.findViewById(R.id.network_page_radio);
        if (!this.creatingNetwork) {
            generalSection.setVisibility(this.settingsEnabled ? View.VISIBLE : View.GONE);
            sharingSection.setVisibility(this.sharingEnabled ? View.VISIBLE : View.GONE);
            radioSection.setVisibility(this.settingsEnabled ? View.VISIBLE : View.GONE);
        } else if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux) && !Casa.instance.domain.developerMode) {
            radioSection.setVisibility(View.VISIBLE);
            View frequenciesTitle = radioSection.findViewById(R.id.network_page_frequencies_title);
            View frequenciesFooter = radioSection.findViewById(R.id.network_page_frequencies_footer);
            int indexOfChild = radioSection.indexOfChild(frequenciesTitle);
            int lastIndex = radioSection.indexOfChild(frequenciesFooter);
            while (indexOfChild <= lastIndex) {
                radioSection.getChildAt(indexOfChild).setVisibility(View.GONE);
                indexOfChild++;
            }
        }
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(Casa.instance.getResources().getColor(R.color.lightbackground));
        scrollView.addView(content);
        this.rootView = content;
        UiUtils.setupView(Casa.instance, content, this);
        return scrollView;
    }

    /**
     * One dispatcher for every view, menu item and action-bar button; the first matching branch
     * handles the view. Menu items are told apart by view ids equal to the string resource ids the
     * menus are built from.
     */
    @Override
    @SuppressLint({"ResourceType"})
    public void onClick(View view) {
        View selected = this.selectedView;
        // Delete from the long-click menu removes the row's entry under the key list's lock; only
        // an actual removal marks the page dirty and rebuilds the list.
        if (selected != null && view.getId() == R.string.btn_delete) {
            KeyEntry keyEntry = (KeyEntry) this.selectedView.getTag();
            if (keyEntry != null) {
                KeyStore keyStore = this.keyList;
                if (keyStore != null) {
                    synchronized (keyStore.keys) {
                        if (keyStore.keys.contains(keyEntry)) {
                            keyStore.keys.remove(keyEntry);
                            Log2.debug("KeyStore: n=" + keyStore.network.name + " deleteEntry deleted KeyEntry(id=" + keyEntry.id + ')');
                            keyStore.changed = true;
                        }
                    }
                    if (this.keyList.changed) {
                        this.dirty = true;
                        refreshKeyList();
                        refreshActions();
                    }
                }
            }
            return;
        }
        // For extended firmware, the add button has no KeyEntry tag and opens a blank key page
        // with the password required; an existing key row requires a password only while creating.
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && (view.getId() == R.id.network_page_addpw || view.getTag() instanceof KeyEntry)) {
            KeyEntry keyEntry = (KeyEntry) view.getTag();
            openKeyPage(keyEntry, this.creatingNetwork || keyEntry == null);
            return;
        }
        // The type and mode pages get this page as back reference so their choice can come back to
        // it.
        if (view == this.typeText || view.getId() == R.id.network_page_type_container) {
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            BaseFragment parentPage = this.parentPage;
            BaseFragment page = BaseFragment.create(NetworkTypePage.class.getName(), parentPage, null, null);
            UI.showPage(page, "NetworkTypePage", true, true);
            ((NetworkTypePage) page).selectedType = this;
            return;
        }
        if (view == this.modeText || view == this.modeText.getParent()) {
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            BaseFragment parentPage2 = this.parentPage;
            BaseFragment page = BaseFragment.create(NetworkModePage.class.getName(), parentPage2, null, null);
            UI.showPage(page, "NetworkModePage", true, true);
            NetworkModePage networkModePage = (NetworkModePage) page;
            FirmwareGrade grade = this.firmwareGrade;
            networkModePage.settings = this;
            networkModePage.firmwareGrade = grade;
            return;
        }
        // Tapping the time zone offers only the device's current zone; SetTimeZoneAction runs on
        // yes.
        if (view == this.timeZoneText || view == this.timeZoneText.getParent()) {
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            TimeZone timeZone2 = TimeZone.getDefault();
            Casa casa = Casa.instance;
            UiUtils.showDialog(casa, "setTimeZone", UiUtils.formatString(casa, R.string.network_timeZoneSetToCurrent, timeZone2.getDisplayName()), R.string.btn_yes, new SetTimeZoneAction(this, timeZone2), R.string.btn_no, null);
            return;
        }
        // Tapping a toggle's row flips the toggle, whose change listener does the rest.
        if (view.getId() == R.id.network_page_showNearby_container) {
            this.nearbyToggle.setChecked(!this.nearbyEnabled);
            return;
        }
        if (view.getId() == R.id.network_page_allowPrototypes_container) {
            this.prototypesToggle.setChecked(!this.prototypesEnabled);
            return;
        }
        if (view == this.nearbyToggle) {
            this.nearbyEnabled = this.nearbyToggle.isChecked();
            if (this.nearbyEnabled != this.nearbyToggle.isChecked()) {
                this.nearbyToggle.setChecked(this.nearbyEnabled);
            }
            this.dirty = true;
            refreshActions();
            return;
        }
        if (view == this.prototypesToggle) {
            this.prototypesEnabled = this.prototypesToggle.isChecked();
            if (this.prototypesEnabled != this.prototypesToggle.isChecked()) {
                this.prototypesToggle.setChecked(this.prototypesEnabled);
            }
            this.dirty = true;
            refreshActions();
            return;
        }
        // Opens the map as a fragment on the root manager's back stack. The right button is
        // "locate" when a location exists, or a disabled done until a position is known, and the
        // map arrives through onMapReady.
        if (view == this.locationText || view == this.locationText.getParent()) {
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                if (this.location != null) {
                    actionBarController.setRightText("", "locate", UiUtils.getDrawable(Casa.instance, R.drawable.icon_marker), this, Boolean.TRUE);
                } else {
                    actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", (Drawable) null, this, Boolean.FALSE);
                }
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            FragmentTransaction transaction = UiUtils.beginTransaction(getRootFragmentManager());
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.mapToolbarEnabled(true);
            googleMapOptions.mapType(1);
            Location location2 = this.location;
            if (location2 != null) {
                googleMapOptions.camera(new CameraPosition(new LatLng(location2.getLatitude(), this.location.getLongitude()), 14.0f, 0.0f, 0.0f));
            }
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(googleMapOptions);
            transaction.add(getContainerId(), mapFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
            mapFragment.getMapAsync(this);
            return;
        }
        // Action-bar tags are compared by reference, which matches the interned string literals
        // given to the action bar in this class.
        if (view.getTag() == "locate") {
            zoomToUserLocation();
            return;
        }
        if (view.getTag() == "back") {
            refreshActions();
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        // Cancel discards key edits with rollback and reports null, so the listener sees the
        // cancel tag; the other pending fields are dropped with the page.
        if (view.getTag() == "cancel") {
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            KeyStore keyStore = this.keyList;
            if (keyStore != null) {
                keyStore.rollback();
            }
            notifyResult(null);
            return;
        }
        // Done accepts the map's result: the page is marked dirty and the text updated only when a
        // location was chosen.
        if (view.getTag() == "done") {
            if (this.location != null) {
                this.dirty = true;
                updateLocationText();
            }
            refreshActions();
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        // The icon menu offers the camera only when the device has one, and delete only when an
        // icon is set.
        if (view.getId() == R.id.network_page_icon || view.getId() == R.id.network_page_icon_view || view.getId() == R.id.network_page_icon_container) {
            ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
            if (Casa.instance.hasCamera()) {
                menu.addItem(R.string.lamp_useCamera, this);
            }
            menu.addItem(R.string.lamp_useGallery, this);
            if (this.icon != null) {
                menu.addItem(R.string.lamp_deleteIcon, this);
            }
            menu.showMenu(this, "NetworkIcon", view);
            return;
        }
        // Gallery and camera pass their string ids as request codes, which onActivityResult hands
        // back to decodePickedImage.
        if (view.getId() == R.string.lamp_useGallery) {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            startCameraIntent(intent, R.string.lamp_useGallery);
            return;
        }
        if (view.getId() == R.string.lamp_useCamera) {
            Intent intent2 = new Intent();
            this.photoFile = UiUtils.prepareCameraIntent(Casa.instance, intent2);
            startCameraIntent(intent2, R.string.lamp_useCamera);
            return;
        }
        if (view.getId() == R.string.lamp_deleteIcon) {
            this.icon = null;
            this.dirty = true;
            refreshIcon();
            refreshActions();
            return;
        }
        // A new network is validated, written into the model, added to the domain and activated
        // before saveNetwork; an existing one goes to saveNetwork after validation.
        if (view.getTag() == "save") {
            Log2.debug(this + "onSave");
            UiUtils.hideKeyboard(this.rootView, Casa.instance, this.parentPage);
            if (this.creatingNetwork) {
                if (validateForSave()) {
                    Log2.debug(this + "creating network");
                    applyChanges();
                    Casa.instance.domain.addNetwork(this.network);
                    this.network.activate();
                    saveNetwork();
                }
            } else if (validateForSave()) {
                Log2.debug(this + "updated network");
                saveNetwork();
            }
        }
    }

    // Moves the children first..last of source into target, each inserted after index
    public static void moveChildren(ViewGroup source, int first, int last, ViewGroup target, int index) {
        // Taking children from the last one down and inserting each at index + 1 keeps the block's
        // order. Example: moving A, B, C inserts C, then B before it, then A, leaving A, B, C
        // after the target's child at index.
        while (last >= first) {
            View childAt = source.getChildAt(last);
            source.removeViewAt(last);
            target.addView(childAt, index + 1);
            last--;
        }
    }

    /**
     * Only key rows react. The row is remembered and highlighted so the delete menu item can find
     * its entry, and returning true consumes the long click.
     */
    @Override
    public boolean onLongClick(View view) {
        if (!(view.getTag() instanceof KeyEntry)) {
            return false;
        }
        ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
        menu.addItem(R.string.btn_delete, this);
        this.selectedView = view;
        view.setSelected(true);
        menu.showMenu(this, "KeyEntry", view);
        return true;
    }

    @Override
    public void showHelp() {
        HelpDialogFragment2 help = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        // The save row is listed only when there are unsaved edits.
        if (this.dirty) {
            help.addTextRow(R.string.btn_save, R.string.help_network_done);
        }
        help.addTextRow(R.string.btn_cancel, R.string.help_network_cancel);
        if (this.settingsEnabled) {
            help.addIconRow(R.drawable.icon_name, R.string.help_network_name, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_network, R.string.help_network_icon, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_signal, R.string.help_network_nearby, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_clock, R.string.help_network_timeZone, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_marker, R.string.help_network_location, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_network, R.string.help_network_mode, UiUtils.highlightFilter);
        }
        if (this.sharingEnabled) {
            help.addIconRow(R.drawable.icon_sharing, R.string.help_network_sharing, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_admin, R.string.help_network_admin, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_email, R.string.help_network_adminEmail, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_password, R.string.help_network_recovery, UiUtils.highlightFilter);
        }
        help.showHelp(Casa.instance.getSupportFragmentManager(), "NetworkPageHelp");
    }

    /**
     * Re-applies the highlight of a row still chosen for deletion.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = this.selectedView;
        if (view != null) {
            view.setSelected(true);
        }
    }

    /**
     * Shows the pending icon, not the model's, scaled down, or the placeholder text when there is
     * no icon or no bitmap. Alpha and visibility are both set so either state fully hides the
     * other.
     */
    public final void refreshIcon() {
        PhotoImage photoImage = this.icon;
        Bitmap bitmap = null;
        if (photoImage != null) {
            bitmap = photoImage.getBitmap(null);
        }
        if (bitmap != null) {
            Log2.debug(this + " refreshIcon " + bitmap.getWidth() + " x " + bitmap.getHeight());
            this.iconView.setImageBitmap(UiUtils.scaleBitmap(bitmap, 300));
            this.iconPlaceholder.setAlpha(0.0f);
            this.iconPlaceholder.setVisibility(View.GONE);
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setAlpha(1.0f);
        } else {
            this.iconView.setAlpha(0.0f);
            this.iconView.setVisibility(View.GONE);
            this.iconPlaceholder.setVisibility(View.VISIBLE);
            this.iconPlaceholder.setAlpha(1.0f);
        }
    }

    /**
     * Empty when location is null or either coordinate is exactly zero. Example: 47.36 and -8.52
     * give "47.4N -8.5W"; the minus sign stays because the raw value is formatted.
     */
    public final void updateLocationText() {
        Location location2 = this.location;
        String str;
        if (location2 != null && location2.getLongitude() != 0.0d && this.location.getLatitude() != 0.0d) {
            str = String.format(Locale.US, "%.1f%c %.1f%c", Double.valueOf(this.location.getLatitude()),
                    Character.valueOf(this.location.getLatitude() > 0.0d ? 'N' : 'S'), Double.valueOf(this.location.getLongitude()),
                    Character.valueOf(this.location.getLongitude() > 0.0d ? 'E' : 'W'));
        } else {
            str = "";
        }
        this.locationText.setText(str);
    }

    /**
     * A null zone shows the device default without storing it.
     */
    public void updateTimeZoneText() {
        TimeZone timeZone2 = this.timeZone;
        if (timeZone2 != null) {
            this.timeZoneText.setText(timeZone2.getDisplayName());
        } else {
            this.timeZoneText.setText(TimeZone.getDefault().getDisplayName());
        }
    }

    /**
     * With a known location a draggable marker is placed there; otherwise the map follows the
     * user's position once.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.mapController = map;
        Location location2 = this.location;
        if (location2 != null) {
            updateMap(location2, true);
            return;
        }
        zoomToUserLocation();
    }

    /**
     * Drops the deletion selection so a later delete press cannot act on a stale row.
     */
    @Override
    public void onStop() {
        super.onStop();
        View view = this.selectedView;
        if (view != null) {
            view.setSelected(false);
            this.selectedView = null;
        }
    }

    /**
     * For editor action id 6, all inputs are read with errors shown; returning false leaves the
     * remaining handling to the system.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        Log2.debug(this + "textView=" + textView + " i=" + actionId + " keyEvent=" + keyEvent);
        if (actionId == 6) {
            readInputs(true);
        }
        return false;
    }
}
