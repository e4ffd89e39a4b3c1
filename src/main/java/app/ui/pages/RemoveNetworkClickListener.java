/*
 * Handles the "Yes" button of the delete-network alert, which carries a code to type back. A wrong
 * code logs and stops. A network without a cloud id loses its row at once. Otherwise a DELETE is
 * sent with the network's session, and NetworkDeleteTask handles the reply on the UI thread.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.util.Log2;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * "Yes" in the delete-network alert. Only the code shown in the alert, typed back, deletes: a
 * cloud network is deleted on the server first, a local one at once.
 */
public final class RemoveNetworkClickListener implements DialogInterface.OnClickListener {
    public final NetworkListPage page;
    public final EditText codeInput;
    public final int code;
    public final Unit network;
    public final View cell;

    public RemoveNetworkClickListener(NetworkListPage page, EditText codeInput, int code, Unit network, View cell) {
        this.page = page;
        this.codeInput = codeInput;
        this.code = code;
        this.network = network;
        this.cell = cell;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The selection is cleared on every press, even when the code turns out to be wrong.
        page.clearSelection();
        // The text is trimmed and compared as a string. For example, with code 4821, " 4821 "
        // passes while "04821" fails.
        if (!String.valueOf(code).equals(codeInput.getText().toString().trim())) {
            Log2.debug(page + " delete network: wrong code");
            return;
        }
        // A null id marks a local network, so its row is removed right away without any server
        // request.
        if (network.id == null) {
            page.removeNetworkItem(cell);
            return;
        }
        String path = "network/" + network.id;
        Casa.instance.cloudConnector.sendRequest(path, "deleteNetwork " + path + ": ", network.session, true, "DELETE", null,
                CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
                    @Override
                    public void onResult(ResultCode result, Object data) {
                        // NetworkDeleteTask receives the raw result and the row on the UI thread
                        // and decides there what happens to the cell.
                        Casa.instance.runOnUiThread(new NetworkDeleteTask(page, result, cell));
                    }
                });
    }
}
