/*
 * A string callback for a failed bridge discovery request that logs the failure and resets the
 * connector's last discovery time.
 */
package app.core.gateway.hue;

import veldenia.ambi.gateway.hue.HueConnector;

import app.cloud.StringCallback;
import app.util.Log2;

/**
 * The bridge discovery request failed: discovery may start again at once.
 */
public final class DiscoveryFailedCallback implements StringCallback {
    public final HueConnector connector;

    public DiscoveryFailedCallback(HueConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug(connector + "discovery failed " + responseCode + " " + errorText);
        // Setting the time to zero makes the next discovery check see no recent attempt.
        connector.lastDiscoveryTime = 0L;
    }
}
