/*
 * Reads an identifier from the dialog's text field and builds the admin diagnostic path from it.
 * That path is sent as a GET through the shared cloud connector, and the result code and data of
 * the answer are handed to the UI thread.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * OK in the diagnostic identifier dialog: the support snapshot with that id is fetched with the
 * admin session and loaded by DomainLoadRunnable.
 */
public final class DiagnosticIdListener implements DialogInterface.OnClickListener {
    public final SettingsPage page;
    public final EditText idInput;

    public DiagnosticIdListener(SettingsPage page, EditText idInput) {
        this.page = page;
        this.idInput = idInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Surrounding spaces are trimmed, so " ab12 " requests admin/diagnostic/ab12, and a field
        // of only spaces counts as empty.
        String id = idInput.getText().toString().trim();
        if (id.isEmpty()) {
            // An empty id sends no request; the page's dialog is shown again with this prompt.
            page.showDiagnosticDialog("Enter the diagnostic identifier.");
            return;
        }
        String path = "admin/diagnostic/" + id;
        CloudConnector connector = Casa.instance.cloudConnector;
        // The label argument is the path with a loadDiagnostic prefix. The request uses the
        // domain's admin session and expects a JsonObject.
        connector.sendRequest(path, "loadDiagnostic " + path + ": ", Casa.instance.domain.adminSession, true, "GET", null,
                CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
                    @Override
                    public void onResult(ResultCode result, Object data) {
                        // The result and data are moved to the UI thread through runOnUiThread
                        // before DomainLoadRunnable handles them.
                        Casa.instance.runOnUiThread(new DomainLoadRunnable(page, result, data));
                    }
                });
    }
}
