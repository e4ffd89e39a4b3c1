/*
 * Collects an email address and a message, then sends them to the cloud with optional app
 * diagnostics, a recent device log and, when detail is requested, a network diagnostic export.
 * onPopupLayoutChanged binds the form fields and takes a snapshot of the current network. A click
 * on "send" either runs a hidden '#' command that changes a domain setting and stops there, or
 * goes to sendFeedback, after a warning dialog if the email is empty. postFeedback builds the JSON
 * request and queues it through the cloud connector. showSendingProgress dims the form while work
 * is pending, and restoreViewAlpha undoes that on resume.
 */
package app.ui.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.bluetooth.device.RequestTask;
import app.cloud.CloudRequest;
import app.model.FixtureControl;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    /**
     * Snapshot of the domain's current network, taken in onPopupLayoutChanged; when it is null,
     * detailed diagnostics are skipped.
     */
    public Unit network;
    public EditText emailField;
    public ToggleButton diagnosticsToggle;
    public ToggleButton detailToggle;
    public EditText messageField;

    /**
     * Two paths: with detail and a known network, a RequestTask first fetches the network's
     * diagnostic export; otherwise FeedbackSender runs on a new background thread. Both paths
     * start a progress label first.
     */
    public void sendFeedback(boolean diagnostics, boolean detailedDiagnostics, String email, String feedbackText) {
        Log2.debug(this + "onClick send " + diagnostics + " m=" + feedbackText);

        if (detailedDiagnostics && network != null) {
            showSendingProgress(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, 0));
            RequestTask rt = new RequestTask(network, new DiagnosticsRequestListener(this, email, feedbackText, diagnostics));
            // The payload must be set before start() so the task sends the exported diagnostic
            // data.
            rt.data = this.network.exportDiagnostic();
            rt.start();

        } else {
            showSendingProgress(UiUtils.getString(Casa.instance, R.string.feedback_sending));
            new Thread(new FeedbackSender(this, email, feedbackText, diagnostics)).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Tags are compared by identity with the literals "back" and "send" that updateNavigation
        // and afterTextChanged pass to the action bar.
        if (v.getTag() == "back") {
            UiUtils.hideKeyboard(this.getView(), Casa.instance, parentPage);
            UiUtils.closePage(Casa.instance, parentPage, FeedbackFragment.this);
            return;
        }
        if (v.getTag() == "send") {
            UiUtils.hideKeyboard(this.getView(), Casa.instance, parentPage);
            final String email = emailField.getText().toString();
            final boolean diagnostics = this.diagnosticsToggle.isChecked();
            final String message = messageField.getText().toString();

            if (message != null) {
                // Commands are matched on a trimmed, US-lowercased copy, so "  #LOG" also toggles
                // logging; each command shows a toast and returns without sending any feedback.
                String messageNorm = message.trim().toLowerCase(Locale.US);

                // play with features
                if (messageNorm.startsWith("#log")) {
                    Log2.enabled = !Log2.enabled;
                    Toast.makeText(Casa.instance, Log2.enabled ? "logging on" : "logging off", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#beacon") || messageNorm.startsWith("#ibeacon")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.beaconEnabled;
                    boolean y = !x;
                    if (x != y) {
                        domain.beaconEnabled = y;
                        domain.save();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.beaconEnabled ? "beacon on" : "beacon off", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#gwrestart")) {
                    // This flag is a static field on GcmListenerService, not a Domain field; the
                    // domain is saved all the same.
                    GcmListenerService.restartGatewayOnClose = !GcmListenerService.restartGatewayOnClose;
                    Casa.instance.domain.save();
                    Toast.makeText(Casa.instance, GcmListenerService.restartGatewayOnClose ? "gw restart on close enabled" : "gw restart on close disabled", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#utility")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.utilityEnabled;
                    boolean y = !x;
                    if (x != y) {
                        domain.utilityEnabled = y;
                        domain.save();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.utilityEnabled ? "Utility features enabled." : "Utility features disabled.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#doffices")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.hideDesignOfficeTheme;
                    boolean y = !x;
                    if (x != y) {
                        domain.hideDesignOfficeTheme = y;
                        // Showing the theme sets vendor id 38 and hiding it sets 0; the activity
                        // is recreated so the change takes effect on screen.
                        int vendorId = !y ? 38 : 0;
                        domain.casa.domain.setVendorId(vendorId);
                        domain.save();
                        domain.casa.recreate();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.hideDesignOfficeTheme ? "Design Offices theme is not visible." : "Design Offices theme is visible.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#filter")) {
                    // "#filter" is 7 characters, so the rest of the original message, with its
                    // case kept, becomes the vendor filter; for "#filter Acme Lights" the filter
                    // is "Acme Lights", and an empty rest clears it.
                    String vendorNameFilter = message.substring(7).trim();
                    String feedback;
                    if (vendorNameFilter.isEmpty()) {
                        Casa.instance.domain.extraString = null;
                        feedback = "Device filtering disabled. Feature will filter nearby devices according given fixture vendor name.\n\nUsage: #filter vendor name";
                    } else {
                        Casa.instance.domain.extraString = vendorNameFilter;
                        feedback = "Now only showing nearby devices matching the vendor name '" + vendorNameFilter + "'.";
                    }

                    Toast.makeText(Casa.instance, feedback, Toast.LENGTH_SHORT).show();
                    return;

                } else if (messageNorm.startsWith("#extgw")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.extGatewayEnabled;
                    boolean y = !x;
                    if (x != y) {
                        domain.extGatewayEnabled = y;
                        domain.save();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.extGatewayEnabled ? "Extended gateway enabled." : "Extended gateway disabled.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#barcode")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.barcodeEnabled;
                    boolean y = !x;
                    if (x != y) {
                        domain.barcodeEnabled = y;
                        domain.save();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.barcodeEnabled ? "Enocean barcode enabled." : "Enocean barcode disabled.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#googleplayservices")) {
                    Domain domain = Casa.instance.domain;
                    boolean x = domain.googlePlayServicesEnabled;
                    boolean y = !x;
                    if (x != y) {
                        domain.googlePlayServicesEnabled = y;
                        domain.save();
                    }
                    Toast.makeText(Casa.instance, Casa.instance.domain.googlePlayServicesEnabled ? "GooglePlayServices enabled." : "GooglePlayServices disabled.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (messageNorm.startsWith("#extra")) {
                    // "#extra" is 6 characters; the rest is parsed as an int, and the domain is
                    // saved only when the value changes.
                    int newExtra = UiUtils.parseInt(message.substring(6).trim(), 10);
                    int oldExtra = Casa.instance.domain.extra;
                    if (newExtra != oldExtra) {
                        Casa.instance.domain.extra = newExtra;
                        Casa.instance.domain.save();
                    }
                    Toast.makeText(Casa.instance, "Changed extra from " + oldExtra + " to " + newExtra, Toast.LENGTH_SHORT).show();
                    return;

                } else if (messageNorm.startsWith("#update from ")) {
                    // "#update from " is 13 characters and is cut from the lowercased text, so
                    // "#update from Beta" selects channel "beta".
                    String updateChannel = messageNorm.substring(13).trim();
                    if (updateChannel.isEmpty() || updateChannel.equals("prod")) {
                        updateChannel = null; // standard channels
                    }
                    Domain domain = Casa.instance.domain;
                    String oldChannel = domain.updateChannel;
                    // Objects.equals handles null on either side; the domain is saved and loadInit
                    // called only when the channel actually differs.
                    if (!Objects.equals(updateChannel, oldChannel)) {
                        domain.updateChannel = updateChannel;
                        domain.save();
                        domain.loadInit(null);
                    }

                    String feedback;
                    if (updateChannel == null) {
                        feedback = "Returning to normal FW update channels.";
                    } else {
                        feedback = "Setting up targeted update source '" + updateChannel + "'.\n" +
                                "The channel name must be provided by Acme Support.\n" +
                                "Revert back with '#update from prod'";
                    }
                    Toast.makeText(Casa.instance, feedback, Toast.LENGTH_SHORT).show();
                    return;

                } else if (messageNorm.startsWith("#f ")) {
                    // "#f " is 3 characters; the one-element arrays act as out-parameters that
                    // parseFormat fills, and they keep -1 if it leaves them untouched.
                    String fixtureText = message.substring(3);
                    String feedback;
                    int[] parsed = {-1};
                    double[] parsedm = {-1.0};
                    if (FixtureControl.parseFormat(fixtureText, parsed, parsedm)) {
                        feedback = String.format(Locale.US, "p %d, m %f", parsed[0], parsedm[0]);
                    } else {
                        feedback = "failed format";
                    }
                    Toast.makeText(Casa.instance, feedback, Toast.LENGTH_SHORT).show();
                    return;

                } else if (!messageNorm.isEmpty() && messageNorm.charAt(0) == '#') {

                    Toast.makeText(Casa.instance, "Unrecognized command.\n\n#beacon\n#log\n#gwrestart\n#filter vendor name\n#update from CHANNEL", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // An empty email does not block sending: the dialog lets the user confirm, and its
            // listener gets the diagnostics choice but not the detail toggle.
            if (UiUtils.hasText(email)) {
                sendFeedback(diagnostics, detailToggle.isChecked(), email, message);
            } else {

                SendWithoutEmailListener sendListener = new SendWithoutEmailListener(this, diagnostics, email, message);

                UiUtils.showDialog(Casa.instance, "NoEmailWarning", R.string.placeholder_requiredEmail, R.string.feedback_emailInfo, R.string.btn_send, sendListener, R.string.btn_cancel, null);
            }
        }
    }

    /**
     * Returns true when either field has text; a field that is null counts as empty, so an empty
     * email with a non-empty message still enables sending.
     */
    public final boolean isFormFilled() {
        // require email or message to be filled
        if (emailField == null || emailField.getText().length() <= 0) {
            if (messageField == null || messageField.getText().length() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit of either field, since both register this fragment as text
        // watcher, so the send button's enabled state follows isFormFilled.
        ActionBarHost actionBarController = this.getActionBarController();
        if (actionBarController != null) {
            actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_send), "send", null, this, this.isFormFilled());
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(FeedbackFragment.this + "onCreateView ");

        View view2 = inflater.inflate(R.layout.feedback, container, false);
        return view2;
    }

    @Override
    public void onPopupLayoutChanged() {
        View contentView = this.getView();
        if (contentView == null) {
            return;
        }

        // The network is read here rather than at construction, so sendFeedback uses the network
        // that is current when the layout is shown.
        this.network = Casa.instance.domain.currentNetwork;
        contentView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        this.emailField = contentView.findViewById(R.id.feedback_email);
        this.emailField.addTextChangedListener(this);
        this.messageField = contentView.findViewById(R.id.feedback_message);
        this.messageField.addTextChangedListener(this);
        this.diagnosticsToggle = contentView.findViewById(R.id.feedback_diagnostic);
        // Defaults: basic diagnostics on, detailed network diagnostics off.
        this.diagnosticsToggle.setChecked(true);
        this.detailToggle = contentView.findViewById(R.id.feedback_detail_diagnostic);
        this.detailToggle.setChecked(false);
        this.emailField.setHint(R.string.placeholder_requiredEmail);
        // The prefilled email prefers the network's email and falls back to the logged-in user's
        // email; if neither has text only the hint shows.
        if (network != null && UiUtils.hasText(this.network.email)) {
            this.emailField.setText(this.network.email);
        } else if (Casa.instance.domain.user != null && UiUtils.hasText(Casa.instance.domain.user.email)) {
            this.emailField.setText(Casa.instance.domain.user.email);
        }
        UiUtils.styleEditText(Casa.instance, this.emailField);
        UiUtils.styleEditText(Casa.instance, this.messageField);
    }

    /**
     * Request keys: "variant", "email", "message" and a "diagnostics" object that holds app
     * diagnostics, "log" and "network-<id>". A JSONException is logged and the partly built
     * request is still sent.
     */
    public void postFeedback(String email, String feedbackText, boolean diagnostics, JSONObject networkInfo) {
        JSONObject request = new JSONObject();
        int lineCount = 0;
        try {
            request.put("variant", Casa.instance.appMode.key);
            request.put("email", email);
            request.put("message", feedbackText);
            JSONObject diagnosticsJson = new JSONObject();
            if (diagnostics) {
                Casa.instance.buildDiagnostics(diagnosticsJson);
                // logcat -t 1000 prints only the most recent 1000 lines; if reading fails the
                // error is logged and the request goes out without a "log" entry.
                try {// read the recent device log
                    Process process = Runtime.getRuntime().exec("logcat -t 1000 -v time");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    JSONArray logLines = new JSONArray();

                    while ((line = bufferedReader.readLine()) != null) {
                        logLines.put(line);
                        ++lineCount;
                    }
                    diagnosticsJson.put("log", logLines);

                } catch (Exception ex) {
                    Log2.error("add device log " + ex, ex);
                }
                Log2.debug("log lines " + lineCount);
            }

            if (networkInfo != null) {
                // networkInfo is only expected from the detailed path, which requires a non-null
                // network, so network.id is available here.
                diagnosticsJson.put("network-" + this.network.id, networkInfo);
            }
            request.put("diagnostics", diagnosticsJson);

        } catch (JSONException e) {
            Log2.error(this + "sendFeedback " + e, e);
        }

        CloudConnector connector = Casa.instance.cloudConnector;
        FeedbackResultCallback callback = new FeedbackResultCallback(this);
        // The request is queued through requireNetwork, and FeedbackResultCallback receives the
        // cloud result.
        connector.requireNetwork(new CloudRequest(connector, request, callback));
    }

    /**
     * Reverses showSendingProgress: full opacity for the page and the message field, and the
     * status notifier is forced to hide.
     */
    public void restoreViewAlpha() {
        final ViewGroup contentView = (ViewGroup) this.getView();
        if (contentView != null) {
            final SyncFeedback progressUi = Casa.instance.mainUi.getStatusNotifier();
            progressUi.forceHide(2000);
            contentView.setAlpha(1.0f);
            this.messageField.setAlpha(1.0f);
        }
    }

    public void showSendingProgress(CharSequence text) {
        final ViewGroup contentView = (ViewGroup) this.getView();
        if (contentView != null) {
            final SyncFeedback progressUi = Casa.instance.mainUi.getStatusNotifier();
            // The label update is posted to the activity's UI thread, where the notifier's views
            // are changed.
            progressUi.activity.runOnUiThread(new SyncLabelUpdater(progressUi, text));
            // The page is dimmed and the message field made fully transparent while the send is
            // pending; onResume restores both.
            contentView.setAlpha(0.4f);
            this.messageField.setAlpha(0.0f);
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        // Buttons are set only when the base class accepts the navigation update; the send button
        // starts enabled or disabled by isFormFilled.
        if (super.updateNavigation(animated)) {
            ActionBarHost actionBarController = this.getActionBarController();
            if (actionBarController != null) {
                actionBarController.setTitleResource(R.string.settings_feedback);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
                actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_send), "send", null, this, isFormFilled());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.restoreViewAlpha();
    }
}
