/*
 * Drives a firmware update screen for one Bluetooth device held in updateSession.
 * onPopupLayoutChanged binds the views and keeps the screen on. It then shows either the start
 * button or a waiting state, and in the waiting case starts a timer that fires every 500 ms. run
 * compares current availability with updateAvailable and switches between showReady and
 * showWaiting; showReady stops the timer. A start click goes through startUpdate, which may first
 * show a warning dialog. Progress then arrives through onUpdateProgress, which maps each state to
 * status text and closes the page on success, while onPause clears the screen flag and stops the
 * session and the timer.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.NetworkListener;
import app.bluetooth.device.ResultCallback;
import app.bluetooth.device.UpdateState;
import app.model.FirmwareGrade;
import app.model.FirmwarePackage;
import app.model.Fixture;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdatePage extends BaseFragment implements NetworkListener, Runnable {
    public static final int DEFAULT_FLAGS;
    public ImageView gearImage;
    public ImageView gearImage2;
    public ProgressBar progressBar;
    public Timer progressTimer;
    public TimerTask progressTimerTask;
    public TextView statusText;
    public FirmwareUpdateProcess updateSession;
    public TextView updateText;
    public TextView uploadBtn;
    /**
     * Availability last drawn on screen, set only by showReady and showWaiting; run uses it so the
     * views are redrawn only when availability flips.
     */
    public boolean updateAvailable = false;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Returns true only for a connected device whose fixture id is 52736 or 52737 and whose
     * firmware is at or below a grade-dependent limit: 6678 for the regular grade, 8195 for every
     * other grade. For example, a regular device on 6679 gives false, while a non-regular device
     * on 8000 gives true. A null device, a disconnected one or a null fixture gives false.
     */
    public static boolean isTedFirmware(Device device) {
        boolean z = false;
        if (device != null && device.isConnected()) {
            Fixture fixture = device.getFixture();
            if (fixture != null) {
                int productId = fixture.id;
                if (productId == 52736 || productId == 52737) {
                    // affected versions differ between regular and other firmware grades
                    FirmwareGrade grade = device.getFirmwareGrade();
                    FirmwareGrade regular = FirmwareGrade.FirmwareGradeRegular;
                    int version = device.getFirmware();
                    if (grade == regular) {
                        // The regular grade is decided here and never reaches the higher limit
                        // below.
                        return version <= 6678 ? true : z;
                    }
                    if (version <= 8195) {
                        z = true;
                    }
                }
            }
        }
        return z;
    }

    /**
     * Calls back true at once unless the device, or the device of any unit in its network, passes
     * isTedFirmware. In that case the callback is not invoked here but handed to the confirm and
     * cancel handlers of a warning dialog. A null or disconnected device gives true straight away,
     * and a null or empty network leaves the device itself as the only one checked.
     */
    public static void startUpdate(Casa casa, Device device, ResultCallback resultCallback) {
        if (device != null && device.isConnected()) {
            boolean isTedFirmware = isTedFirmware(device);
            app.core.model.Unit network2 = device.getNetwork();
            List<Unit> list = network2 != null ? network2.getUnits() : null;
            if (list != null && !list.isEmpty()) {
                Iterator<Unit> it = list.iterator();
                // The loop stops at the first matching unit, since one match is enough to require
                // the warning.
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (isTedFirmware(it.next().getDevice())) {
                        isTedFirmware = true;
                        break;
                    }
                }
            }
            if (isTedFirmware) {
                // The confirm handler receives the network and the callback, the cancel handler
                // only the callback; what result either one reports is decided inside those
                // handlers.
                UiUtils.showDialog(casa, "tedWarning", UiUtils.getString(casa, R.string.msg_warning), "Because network contains TED firmware having problems to update the fix is to set them on 100%. Power up all those units and don't switch light off or power them down during update process.", R.string.btn_ok, new TedConfirmCallback(network2, resultCallback), R.string.btn_cancel, new TedCancelCallback(resultCallback));
                return;
            } else {
                resultCallback.onResult(true);
                return;
            }
        }
        resultCallback.onResult(true);
    }

    /**
     * Redraws only when availability differs from updateAvailable, so repeated calls in the same
     * state leave the views untouched; becoming available also cancels the timer through
     * showReady.
     */
    @Override
    public void run() {
        boolean isUpdateAvailable = isUpdateAvailable();
        if (isUpdateAvailable != this.updateAvailable) {
            if (isUpdateAvailable) {
                showReady();
            } else {
                showWaiting();
            }
        }
    }

    /**
     * Ready means the session has a device whose dev is set and whose signal strength is at least
     * -80: rssi -80 passes, -81 does not. updateSession must be non-null, as it is dereferenced
     * without a check.
     */
    public final boolean isUpdateAvailable() {
        BtDevice btDevice = this.updateSession.device;
        return btDevice != null && btDevice.dev != null && btDevice.rssi >= -80;
    }

    @Override
    public void onPause() {
        Casa casa = Casa.instance;
        casa.mainUi.keepScreenOn = false;
        // Undoes the keep-screen-on flag that onPopupLayoutChanged sets.
        casa.getWindow().clearFlags(128);
        stopRotation();
        super.onPause();
        // The session is stopped after super.onPause and the timer after that, so neither keeps
        // running while the page is hidden.
        this.updateSession.stop();
        cancelProgressTimer();
    }

    @Override
    public boolean updateNavigation(boolean z) {
        if (super.updateNavigation(z)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                BtDevice btDevice = this.updateSession.device;
                // An empty title is used while the session has no device.
                actionBarController.setTitle(btDevice != null ? btDevice.devName : "");
                actionBarController.resetViews(false, this);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onUpdateProgress(UpdateState state, float progress) {
        ProgressBar progressBar = this.progressBar;
        // progress is scaled to the 0 to 100 range set on the bar in onPopupLayoutChanged and
        // rounded: 0.456 becomes 45.6 and then 46.
        float percent = progress * 100.0F;
        progressBar.setProgress(Math.round(percent));
        TextView view;
        int textId;
        // ordinals of UpdateState
        switch (state.ordinal()) {
            case 0:
                view = this.statusText;
                textId = R.string.update_stateDownloading;
                break;
            case 1:
            case 2:
                view = this.statusText;
                textId = R.string.update_stateConnecting;
                break;
            // Uploading keeps the bar visible and only changes the text. It returns early so the
            // shared setText below is skipped, and shows nothing new when the session or its
            // firmware image is null.
            case 3:
                {
                    FirmwareUpdateProcess session = this.updateSession;
                    if (session != null) {
                        FirmwarePackage firmwarePackage = session.firmwareImage;
                        if (firmwarePackage != null) {
                            this.statusText.setText(getString(R.string.update_stateUploading, firmwarePackage.describe(Casa.instance)));
                            return;
                        }
                    }
                    return;
                }
            // The percentage moves into the text because the bar is hidden here; progress 0.5 is
            // shown as 50.
            case 4:
                this.progressBar.setAlpha(0.0F);
                this.statusText.setText(UiUtils.formatString(Casa.instance, R.string.update_stateUploadingVendorFw,
                        Integer.valueOf(Math.round(percent))));
                return;
            case 5:
                this.progressBar.setAlpha(0.0F);
                view = this.statusText;
                textId = R.string.update_stateVerifying;
                break;
            // Failure re-enables the upload button as a retry, so the next click runs the start
            // path in onClick again.
            case 6:
                stopRotation();
                this.progressBar.setAlpha(0.0F);
                this.uploadBtn.setAlpha(1.0F);
                this.uploadBtn.setTextColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
                this.uploadBtn.setEnabled(true);
                this.uploadBtn.setText(R.string.btn_retry);
                view = this.statusText;
                textId = R.string.update_stateFailed;
                break;
            // Success closes the page. Cases 3, 4 and 7 return before the shared setText because
            // they set their own text or none.
            case 7:
                this.progressBar.setAlpha(0.0F);
                this.updateText.setAlpha(0.0F);
                this.statusText.setText(R.string.update_stateSucceeded);
                stopRotation();
                UiUtils.closePage(Casa.instance, parentPage, this);
                return;
            default:
                return;
        }
        // Reached only by cases 0, 1, 2, 5 and 6, each of which chose a view and a string id
        // above.
        view.setText(textId);
    }

    @Override
    public void onClick(View view) {
        // Every click greys and disables the upload button, the back button included, before the
        // view is checked.
        this.uploadBtn.setTextColor(UiUtils.getColor(Casa.instance, R.color.textbuttonpressed));
        this.uploadBtn.setEnabled(false);
        // Tags are compared by reference; this matches because the same literal is passed to
        // setLeftText in updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getId() == R.id.update_start) {
            this.statusText.setAlpha(1.0f);
            this.statusText.setText("");
            this.progressBar.setAlpha(1.0f);
            cancelProgressTimer();
            // Availability is checked again at click time, since the signal may have dropped after
            // the button was enabled; if so, the failed state is shown and nothing starts.
            if (isUpdateAvailable()) {
                // GearAnimator is the ResultCallback that startUpdate either calls with true at
                // once or hands to the warning dialog.
                startUpdate(Casa.instance, this.updateSession.device, new GearAnimator(this));
            } else {
                stopRotation();
                this.progressBar.setAlpha(0.0f);
                this.updateText.setAlpha(0.0f);
                this.statusText.setText(R.string.update_stateFailed);
            }
        }
    }

    public final void stopRotation() {
        this.gearImage.clearAnimation();
        this.gearImage2.clearAnimation();
    }

    /**
     * Can be called when nothing is scheduled, since each field is checked for null. A cancelled
     * java.util.Timer discards its tasks and cannot schedule again, so a fresh Timer is created
     * the next time one is needed.
     */
    public final void cancelProgressTimer() {
        if (this.progressTimerTask != null) {
            // Both fields are nulled so that onPopupLayoutChanged can start a new timer later.
            this.progressTimerTask.cancel();
            this.progressTimerTask = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.purge();
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        // attachToRoot is false, leaving the inflated view for the caller to attach.
        return layoutInflater.inflate(R.layout.update_page, viewGroup, false);
    }

    @Override
    public void onPopupLayoutChanged() {
        // The flag is set before the null view check, so it is set even when there is no view yet.
        Casa.instance.getWindow().addFlags(128);
        Casa.instance.mainUi.keepScreenOn = true;
        View view = getView();
        if (view == null) {
            return;
        }
        view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        this.gearImage = (ImageView) view.findViewById(R.id.update_gear);
        this.gearImage2 = (ImageView) view.findViewById(R.id.update_gear2);
        this.statusText = (TextView) view.findViewById(R.id.update_status);
        this.updateText = (TextView) view.findViewById(R.id.update_info);
        this.progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
        TextView textView = (TextView) view.findViewById(R.id.update_start);
        this.uploadBtn = textView;
        textView.setOnClickListener(this);
        // Status and progress stay invisible and the button disabled until showReady, showWaiting
        // or an update changes them.
        this.statusText.setAlpha(0.0f);
        this.progressBar.setAlpha(0.0f);
        this.progressBar.setMax(100);
        this.uploadBtn.setTextColor(UiUtils.getColor(Casa.instance, R.color.textbuttonpressed));
        this.uploadBtn.setEnabled(false);
        String str = Casa.instance.domain.updateChannel;
        TextView textView2 = (TextView) view.findViewById(R.id.update_beta_warning);
        int connectionState = CloudConnector.connectionState;
        // A non-null update channel is a custom channel; only then is the warning shown and a
        // layout rule added tying the upload button to it.
        if (str != null) {
            textView2.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) this.uploadBtn.getLayoutParams()).addRule(3, R.id.update_beta_warning);
        }
        if (str != null) {
            textView2.setText(String.format(Locale.US, "Custom update channel is selected: '%s'\nUpdate only if instructed by Lumora Support.\nSend feedback message \"#update from prod\" to disable.", str));
        }
        // When the device is already available, no timer is started.
        if (isUpdateAvailable()) {
            showReady();
            return;
        }
        showWaiting();
        // Prevents a second timer when the layout changes again while one is still scheduled.
        if (this.progressTimer != null) {
            return;
        }
        this.progressTimer = new Timer();
        TimerTask progressPollTask = new ProgressPollTask(this);
        this.progressTimerTask = progressPollTask;
        // The task first runs immediately, then every 500 ms.
        this.progressTimer.schedule(progressPollTask, 0L, 500L);
    }

    /**
     * Enables the upload button and cancels the timer. showWaiting leaves the timer alone, so it
     * keeps running while the page waits.
     */
    public final void showReady() {
        this.updateAvailable = true;
        this.uploadBtn.setTextColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
        this.uploadBtn.setAlpha(1.0f);
        this.uploadBtn.setEnabled(true);
        this.statusText.setText("");
        this.updateText.setText(R.string.update_info2);
        this.statusText.setAlpha(0.0f);
        cancelProgressTimer();
    }

    public final void showWaiting() {
        this.updateAvailable = false;
        this.uploadBtn.setAlpha(0.0f);
        this.statusText.setAlpha(1.0f);
        this.updateText.setText(R.string.update_info1);
        this.statusText.setText(R.string.update_stateWaiting);
    }
}
