/*
 * Dialog OK handler that stores a typed custom server and restarts the activity.
 */
package app.ui.connect.cloud;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.cloud.CloudConnector;

/**
 * OK in the custom server dialog: the typed host becomes the custom server (entry 2 of the
 * server list) and the activity reloads with it.
 */
public final class CustomHostListener implements DialogInterface.OnClickListener {
    public final CloudConnector connector;
    public final EditText hostInput;

    public CustomHostListener(CloudConnector connector, EditText hostInput) {
        this.connector = connector;
        this.hostInput = hostInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String host = hostInput.getText().toString().trim();
        // Whitespace is trimmed first, so an entry made only of spaces changes nothing.
        if (host.isEmpty()) {
            return;
        }
        // The server is set before startOver, so the reloaded activity uses it.
        connector.setServer(2, host, true);
        connector.activity.startOver();
    }
}
