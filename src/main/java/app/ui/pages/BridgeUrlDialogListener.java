/*
 * Applies the URL typed into a dialog's text field as the page gateway's external bridge URL when
 * a dialog button is pressed. When the text differs from the stored URL, it updates the unit and
 * notifies observers. It then sends the URL with the current enabled flag to the domain as the
 * "default" foreign gateway and redraws the page; an unchanged URL does nothing.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.ui.Casa;

import app.core.model.Unit;
import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeUrlDialogListener implements DialogInterface.OnClickListener {
    public final GatewayPage page;
    public final EditText urlField;

    public BridgeUrlDialogListener(GatewayPage page2, EditText urlField2) {
        this.page = page2;
        this.urlField = urlField2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url = this.urlField.getText().toString();
        String original = this.page.gateway.externalBridgeUrl;
        // The which argument is never read, so any dialog button applies the text.
        if (!Objects.equals(original, url)) {
            Unit network = this.page.gateway;
            if (!Objects.equals(url, network.externalBridgeUrl)) {
                network.externalBridgeUrl = url;
                network.notifyChanged();
            }
            JSONObject config = new JSONObject();
            try {
                config.put("bridgeURL", url);
                config.put("enabled", this.page.gateway.externalBridgeEnabled);
                Casa.instance.domain.setForeignGateway("default", config);
            } catch (JSONException e) {
                Log2.error(this + " setExtUrl " + url + ": " + e, e);
            }
            this.page.refreshViews();
        }
    }
}
