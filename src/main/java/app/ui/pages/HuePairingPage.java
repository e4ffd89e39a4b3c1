/*
 * Runs the screen that pairs the app with a Hue bridge. setup stores the bridge and an optional
 * target network, and it must run first because it also creates the networks list.
 * onPopupLayoutChanged binds the info text, progress bar and pair button, and starts pairing at
 * once when a network was given. updateViews fills networks and picks the button label from how
 * many there are. requestPairing either asks the target network for admin access or starts a
 * one-second timer whose ticks call bridge.authenticate and advance the progress bar until it
 * reaches its maximum.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.gateway.hue.HueGateway;
import app.core.model.Unit;
import app.model.Role;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief Hue pairing page
 */
public class HuePairingPage extends BaseFragment implements Runnable {

    public TextView pairButton;

    public TextView infoText;

    public ProgressBar progressBar;

    /**
     * Null while no pairing loop runs. startPairing creates a timer only when this is null and
     * stopPairing sets it back to null, so repeated starts never stack timers.
     */
    public Timer pairingTimer;

    public TimerTask pairingTask;

    public HueGateway bridge;

    /**
     * Holds the networks offered by the pair button. updateViews rebuilds it and setup creates it,
     * so calling updateViews before setup would fail on a null list.
     */
    public ArrayList<Unit> networks;

    /**
     * Holds the network to pair with. Null means pairing goes through the bridge timer to a new
     * network, and onNetworkRemoved clears it when that network disappears.
     */
    public Unit gateway;

    @Override
    public boolean updateNavigation(boolean updateViews) {
        if (super.updateNavigation(updateViews)) {
            ActionBarHost actionBar = getActionBarController();
            if (actionBar != null) {
                actionBar.resetViews(false, this);
                actionBar.setTitleResource(R.string.hue_pairTitle);
                actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }

            return true;
        }
        return false;
    }

    public void setup(HueGateway gateway, Unit network) {
        bridge = gateway;
        this.gateway = network;
        networks = new ArrayList<>();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return inflater.inflate(R.layout.hue_gateway, container, false);
    }

    @Override
    public void onPopupLayoutChanged() {
        View root = getView();
        if (root == null) {
            return;
        }

        Casa.instance.mainUi.pageBusy = true;

        infoText = (TextView)root.findViewById(R.id.hue_info);
        infoText.setText(R.string.hue_foundNewGateway);

        progressBar = (ProgressBar)root.findViewById(R.id.hue_progress);
        // Keeps the bar hidden until startPairing makes it visible.
        progressBar.setAlpha(0);

        pairButton = (TextView)root.findViewById(R.id.hue_pair);
        pairButton.setOnClickListener(this);

        updateViews();

        // Starts pairing without a tap only when setup supplied a network.
        if (gateway != null) {
            requestPairing();
        }

        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }

        if (v.getId() == R.id.hue_pair) {
            // With several networks the choice goes to a network list page, whose
            // NetworkSelectListener holds this page. With exactly one network, that network
            // becomes the target before requestPairing. With none, gateway stays null and pairing
            // targets a new network.
            if (networks.size() > 1) {
                BaseFragment parent = parentPage;
                String lastNetwork = UI.previousNetworkName;
                NetworkListPage list = (NetworkListPage)BaseFragment.create(NetworkListPage.class.getName(), parent, null, null);
                UI.showPage(list, "showNetworks", true, true);
                list.setup(UiUtils.getString(Casa.instance, R.string.found_selectNetwork), new NetworkSelectListener(this));
            }
            else {
                if (networks.size() == 1) {
                    gateway = networks.get(0);
                }
                requestPairing();
            }
        }
    }

    /**
     * Requests pairing to the selected or a new gateway.
     */
    public void requestPairing() {
        if (gateway != null) {
            gateway.requestAccess(Role.RoleAdmin, new RoleCallback(this));
        }
        else {
            // Run pairing with a new network.
            startPairing();
        }
    }

    @Override
    public void run() {
        // Each tick adds one step to the bar, so the attempt count is bounded by the bar's
        // maximum. For example, a maximum of 30 at the 1000 ms period gives up after about 30
        // seconds. On timeout the loop stops and the button is shown again for a retry.
        if (progressBar.getProgress() >= progressBar.getMax()) {
            stopPairing();
            infoText.setText(R.string.hue_pairingFailed);
            progressBar.setAlpha(0);
            pairButton.setAlpha(1);
            return;
        }

        // Authentication is retried on every tick, and the bar advances whatever the result, so
        // only the bar's maximum ends a failing loop.
        bridge.authenticate(new AuthCallback(this));

        progressBar.setProgress(1 + progressBar.getProgress());
    }

    public void startPairing() {
        infoText.setText(R.string.hue_clickPairButton);
        // Resets the bar to zero so a retry after a timeout gets the full number of attempts
        // again.
        progressBar.setProgress(0);
        progressBar.setAlpha(1);

        if (pairingTimer == null) {
            pairingTimer = new Timer();
            pairingTask = new PairingTimerTask(this);
            // With a delay of 0 the first attempt happens at once, then one attempt follows each
            // second.
            pairingTimer.schedule(pairingTask, 0, 1000);
        }
    }

    public void stopPairing() {
        if (pairingTask != null) {
            pairingTask.cancel();
            pairingTask = null;
        }

        if (pairingTimer != null) {
            // Purges cancelled tasks before cancelling the timer itself. Clearing both fields lets
            // the next startPairing build a fresh timer.
            pairingTimer.purge();
            pairingTimer.cancel();
            pairingTimer = null;
        }
    }

    @Override
    public void onNetworkRemoved(Unit network) {
        if (network == gateway) {
            gateway = null;
        }
        updateViews();
    }

    @Override
    public void onNetworkChanged(Unit network) {
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        Casa.instance.mainUi.resetDeviceFound();

        Casa.instance.domain.addListener(this);

        // Stops any pairing loop left over from before the page paused.
        stopPairing();
    }

    public final void updateViews() {
        if (gateway != null) {
            networks.clear();
            networks.add(gateway);
        }
        else {
            networks.clear();
            networks.addAll(Casa.instance.domain.getNetworks());
        }

        if (networks.isEmpty()) {
            pairButton.setText(R.string.hue_pairToNewNetwork);
        }
        else if (networks.size() == 1) {
            pairButton.setText(UiUtils.formatString(Casa.instance, R.string.hue_pairToNetwork, networks.get(0).name));
        }
        else {
            pairButton.setText(R.string.hue_pairToNetworkSelect);
        }

        // Hides the button whenever a fixed network is set, because pairing then goes through
        // requestPairing without a user choice.
        pairButton.setAlpha(gateway != null ? 0 : 1);
    }
}
