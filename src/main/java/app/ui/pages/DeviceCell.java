/*
 * Holds the views of one device row and fills them from a Device and its Fixture. The constructor
 * looks up the child views, hides the update icon and banner, and tags the root so fromView can
 * recover the cell from the row view. bind stores the device and, unless forced, redraws only
 * while the row is on screen: header, text colours, banner, update icon, firmware label, pairing
 * status, signal bar and row opacity. startAnimation and stopAnimation pulse the status text
 * colour, and the animating flag keeps bind from overwriting that colour meanwhile. highlightMatch
 * dims rows that do not fit a given unit.
 */
package app.ui.pages;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.Fixture;
import app.model.FirmwareGrade;
import app.core.model.Unit;
import app.bluetooth.device.CpuType;
import app.bluetooth.device.Compatibility;
import app.device.Device;
import app.util.UiUtils;

import java.util.Locale;
import java.util.Objects;

public final class DeviceCell {
    public final Casa          activity;
    /**
     * Reused buffer for getGlobalVisibleRect in bind, so each visibility check does not allocate a
     * new Rect.
     */
    public final Rect          visibleBounds = new Rect();
    public final ImageView     lampIcon;
    public final TextView      lampLabel;
    public final TextView      lampDetail;
    public final TextView      lampStatus;
    public final TextView      lampVersion;
    public final TextView      bannerView;
    public final ImageView     updateIcon;
    public final ProgressBar   signalBar;
    public final ViewGroup     root;
    /**
     * Built only when the layout has an update icon; null otherwise, which is why start and stop
     * check it first.
     */
    public final ObjectAnimator statusAnimator;
    /**
     * Read from the label's layout colour at construction so bind can restore it after greying an
     * ignored unit.
     */
    public final int           defaultTextColor;

    public Device  device;
    public Fixture fixture;
    /**
     * True between startAnimation and stopAnimation; while set, bind leaves the status colour to
     * the animator.
     */
    public boolean animating;

    // ------------------------------------------------------------------------------
    public DeviceCell(Casa activity, ViewGroup root){

        this.activity = activity;
        this.root     = root;

        lampIcon    = root.findViewById(R.id.lamp_icon);
        lampLabel   = root.findViewById(R.id.lamp_label);
        lampDetail  = root.findViewById(R.id.lamp_detail);
        lampStatus  = root.findViewById(R.id.lamp_status);
        lampVersion = root.findViewById(R.id.lamp_version);
        signalBar   = root.findViewById(R.id.lamp_signal);
        updateIcon  = root.findViewById(R.id.lamp_update);
        if(updateIcon != null) updateIcon.setVisibility(View.INVISIBLE);

        bannerView = root.findViewById(R.id.lamp_banner);
        if(bannerView != null) bannerView.setVisibility(View.INVISIBLE);

        if(signalBar != null){
            // updateProgress scales the signal strength by this maximum, so a strength of 0.5
            // fills 30 of 60 steps.
            signalBar.setMax(60);
        }

        // lampLabel is read here without a null check, so the layout must provide the lamp_label
        // view.
        defaultTextColor = lampLabel.getCurrentTextColor();

        root.setTag(this);

        if(updateIcon != null){
            // Fades the status text from the highlight colour to the detail colour over 400 ms,
            // repeating until stopAnimation ends it.
            statusAnimator = ObjectAnimator.ofObject(lampStatus, "textColor", new ArgbEvaluator(), UiUtils.highlightColor, UiUtils.getColor(activity, R.color.deviceDetail));
            statusAnimator.setDuration(400L);
            statusAnimator.setRepeatCount(ValueAnimator.INFINITE);
        } else {
            statusAnimator = null;
        }

        if(lampVersion != null){
            lampVersion.setTextColor(UiUtils.getColor(activity, R.color.deviceDetail));
        }

        animating   = false;
    }

    public String toString(){
        if(device != null){
            return "Cell device: " + device;
        } else {
            return "Cell fixture: " + fixture;
        }
    }

    // ------------------------------------------------------------------------------
    public DeviceCell(final Casa activity, final Device device, ViewGroup root){
        // The fixture comes from the device, and bind is forced so the cell is filled even before
        // it is visible on screen.
        this(activity, root);
        this.device = device;
        this.fixture = device.getFixture();
        bind(this.device, true);

        if(signalBar != null && this.device.usesWideSignalBar()){
            // Special tweak for the Signal meter

            ViewGroup.LayoutParams params = signalBar.getLayoutParams();
            int width = params.width;
            // A width of 50 becomes Math.round(60.0) = 60; the special values -1 and -2 round back
            // to -1 and -2 and stay unchanged.
            signalBar.getLayoutParams().width = Math.round(width * 1.2f);

            // Square off the corners of every progress layer
            LayerDrawable stack = (LayerDrawable) signalBar.getProgressDrawable().mutate();
            for(int i = 0, n = stack.getNumberOfLayers(); i < n; i++){
                Drawable layerDrawable = stack.getDrawable(i);

                GradientDrawable layer = null;

                if(layerDrawable instanceof GradientDrawable){
                    layer = (GradientDrawable)layerDrawable;
                } else if(layerDrawable instanceof ClipDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    layer = (GradientDrawable)((DrawableWrapper)layerDrawable).getDrawable();
                }

                if(layer != null) layer.setCornerRadius(0f);
            }
        }
    }

    // ------------------------------------------------------------------------------
    public static DeviceCell fromView(View view){
        // Gives null for a null view or for a view whose tag is not a cell.
        return view != null && (view.getTag() instanceof DeviceCell) ? (DeviceCell)view.getTag() : null;
    }

    // ------------------------------------------------------------------------------
    public void startAnimation(){
        if(statusAnimator != null) statusAnimator.start();
        animating = true;
    }

    // ------------------------------------------------------------------------------
    public void stopAnimation(){
        // end jumps the animator to its last colour; the unforced bind then redraws the status
        // colour, but only if the row is visible.
        if(statusAnimator != null) statusAnimator.end();
        animating = false;
        bind(device, false);
    }

    // ------------------------------------------------------------------------------
    public void bind(Device device, boolean force){

        this.device = device;
        this.fixture = device.getFixture();

        // device and fixture are stored first, so a later bind has current data even when this one
        // returns early because no part of the row is on screen.
        if(!force && !root.getGlobalVisibleRect(visibleBounds)) return;

        // ----------------------------------------------
        updateHeader();

        // ----------------------------------------------
        // Local labels

        if(this.device != null){
            if(lampLabel != null){
                // Ignored units have their label, detail and status text greyed; other units go
                // back to their normal colours.
                if(activity.domain.isIgnoredUnit(this.device)){
                    lampLabel.setTextColor(Color.GRAY);
                    if(lampDetail != null) lampDetail.setTextColor(Color.GRAY);
                    if(lampStatus != null) lampStatus.setTextColor(Color.GRAY);
                } else {
                    lampLabel.setTextColor(defaultTextColor);
                    if(lampDetail != null) lampDetail.setTextColor(UiUtils.getColor(activity, R.color.tableText));
                    if(lampStatus != null) lampStatus.setTextColor(UiUtils.getColor(activity, R.color.deviceDetail));
                }
            }

            boolean productionDevice = this.device.isProduction();
            boolean trustedDevice    = productionDevice && this.device.isTrusted();

            // Production and trusted gives the OK text, production and untrusted the untrusted
            // text, and non-production the development text.
            int resId = productionDevice ? (trustedDevice ? R.string.btn_ok : R.string.device_untrusted) : R.string.device_development;
            // The banner shows only while the device has a signal and is not a trusted production
            // unit.
            bannerView.setVisibility(!this.device.hasSignal() || trustedDevice ? View.INVISIBLE : View.VISIBLE);
            bannerView.setText(String.format(Locale.US, " %s ", UiUtils.getString(activity, resId)));

            boolean isLoaded = fixture != null && fixture.isLoaded();

            int updateProgress = this.device.getUpdateState();

            // Only values 1 to 100 count as a transfer in progress; for 42 the transfer icon shows
            // and the version reads label plus " (42%)". Zero or any other value falls through to
            // the pending-update check.
            if(updateProgress > 0 && updateProgress <= 100){

                updateIcon.setImageBitmap(BitmapFactory.decodeResource(root.getContext().getResources(), R.drawable.icon_transfer_opaque));
                if(updateIcon.getVisibility() != View.VISIBLE){
                    updateIcon.setVisibility(View.VISIBLE);
                    updateIcon.bringToFront();
                }

                updateDetail(isLoaded);

                if(lampVersion != null) UiUtils.setText(activity, lampVersion, -1, getFirmwareLabel() + " (" + updateProgress + "%)");
            } else {

                // Any one of the three pending update kinds shows the update icon; otherwise the
                // icon is hidden.
                if(this.device.needsVendorFirmwareUpdate() || this.device.needsFirmwareUpdate() || this.device.needsAddonUpdate()){
                    updateIcon.setImageBitmap(BitmapFactory.decodeResource(root.getContext().getResources(), R.drawable.icon_update_opaque));
                    if(updateIcon.getVisibility() != View.VISIBLE){
                        updateIcon.setVisibility(View.VISIBLE);
                        updateIcon.bringToFront();
                    }
                } else {
                    if(updateIcon.getVisibility() != View.INVISIBLE) updateIcon.setVisibility(View.INVISIBLE);
                }

                updateDetail(isLoaded);

                if(lampVersion != null) UiUtils.setText(activity, lampVersion, -1, getFirmwareLabel());
            }

            // ----------------------------------------------
            // Paired state

            if(lampStatus != null){
                int     resId2 = -1;
                String  txt    = null;

                int color = UiUtils.getColor(activity, R.color.deviceDetail);
                // A paired device with a named network shows "@name". Once that network is loaded,
                // "/unitId" is added in red when the device has no unit, or in magenta when the
                // unit's address differs from the device's. Paired without a network name, and
                // unpaired, each fall back to a string resource.
                if(this.device.isPaired()){
                    Unit network = this.device.getNetwork();
                    txt = network != null ? network.name : null;
                    if(txt != null){
                        txt = "@" + txt;
                        if(network.isLoaded()){
                            if(this.device.getUnit() == null){
                                txt = txt + "/" + this.device.getUnitId();

                                color = Color.RED;
                            } else if(!Objects.equals(this.device.getAddress2(), this.device.getUnit().address)){
                                txt = txt + "/" + this.device.getUnitId();

                                color = Color.MAGENTA;
                            }
                        }
                    } else {
                        resId2 = R.string.devices_statePaired;
                    }

                } else {
                    resId2 = R.string.devices_stateUnpaired;
                }
                UiUtils.setText(activity, lampStatus, resId2, txt);
                // While the pulse runs, the animator owns the status colour.
                if(!animating) lampStatus.setTextColor(color);
            }

            // ----------------------------------------------
            updateProgress();
        }

        // ----------------------------------------------
        Unit network = device.getNetwork();
        boolean isDemo  = network != null && network.isDemo();

        // Full opacity needs a Bluetooth device, simulation mode or a demo network; otherwise the
        // row drops to 0.2.
        root.setAlpha(device.getBluetoothDevice() != null || activity.domain.simulationMode || isDemo ? 1.0f : 0.2f);
    }

    // ------------------------------------------------------------------------------
    public void highlightMatch(app.model.Unit unit){

        // Any missing piece, including a device without a Bluetooth device, returns without
        // touching the row.
        if(root == null || unit == null || device == null || fixture == null || device.getBluetoothDevice() == null) return;

        // A match needs the same fixture type, an unpaired device and OK compatibility with the
        // unit's session.
        boolean matched  = unit.fixtureType == fixture && !device.isPaired()    // Only unpaired devices.
                                                       && device.getCompatibility(unit.session) == Compatibility.CompatibilityOK;

        // Show a banner when the unit's address matches this device
        if(matched){
            // The address-match banner is set only on equal addresses; otherwise the banner keeps
            // whatever bind left.
            if(Objects.equals(device.getAddress2(), unit.address)){
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setText(String.format(Locale.US, " %s ", UiUtils.getString(activity, R.string.device_addressMatch)));
            }
        }

        // Rows that do not match are dimmed to 0.3 regardless of the banner.
        root.setAlpha(matched ? 1.0f : 0.3f);
    }

    // ------------------------------------------------------------------------------
    public final void updateHeader(){
        if(fixture != null){
            // Update Fixture Image
            if(lampIcon != null) lampIcon.setImageBitmap(fixture.getIcon());
        }

        boolean isLoaded = fixture != null && fixture.isLoaded();

        // ----------------------------------------------

        if(lampLabel != null){
            // The label prefers the unit name, then the loaded fixture's model, then the device
            // name, and stays empty if none applies.
            String txt = "";
            if(device != null && device.getUnit() != null){
                txt = device.getUnit().name();
            } else if(isLoaded){
                txt = fixture.model;
            } else if(device != null){
                txt = device.name();
            }
            UiUtils.setText(activity, lampLabel, -1, txt);
        }

        updateDetail(isLoaded);

        // ----------------------------------------------
        // Hide the signal meter and status without a signal
        if(device == null || !device.hasSignal()){
            // With no device the meter and status are removed from layout (GONE); a device without
            // signal only hides them (INVISIBLE), keeping their space.
            if(signalBar != null) signalBar.setVisibility(device == null ? View.GONE : View.INVISIBLE);
            if(lampStatus != null) lampStatus.setVisibility(device != null ? View.INVISIBLE : View.GONE);
        } else {
            if(signalBar != null) signalBar.setVisibility(View.VISIBLE);
            if(lampStatus != null) lampStatus.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------------------
    public final void updateDetail(boolean isLoaded){
        if(lampDetail != null){
            // The vendor appears only for a loaded fixture; otherwise the text is a single space.
            UiUtils.setText(activity, lampDetail, -1, isLoaded ? fixture.vendor : " ");
            lampDetail.setTextColor(UiUtils.getColor(activity, R.color.deviceDetail));
        }
    }

    // ------------------------------------------------------------------------------
    public void updateProgress(){
        if(device != null && device.hasSignal() && signalBar != null){
            // A strength of 0.25 gives Math.round(15.0) = 15 of 60.
            int val = Math.round(device.signalStrength() * signalBar.getMax());
            signalBar.setProgress(val);
        }
    }

    public final String getFirmwareLabel(){

        if(device == null) return "";

        int firmwareVersion = device.getFirmware();

        // Firmware 0 yields an empty label.
        if(firmwareVersion == 0) return "";

        // nRF52 devices get the grade text and a slash before the formatted version; other CPUs
        // show the version alone.
        return (device.getCpuType() == CpuType.CPU_nRF52 ? UiUtils.getString(activity, device.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended ? R.string.devices_firmwareExtended : R.string.devices_firmwareRegular) + '/' : "") + UiUtils.formatVersion(firmwareVersion);
    }
}
