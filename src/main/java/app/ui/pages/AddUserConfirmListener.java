/*
 * Sends a user-role request for the typed e-mail and reloads the access list when the cloud
 * confirms it. The outcome is handled on the UI thread.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.cloud.UserRoleRequest;
import app.model.AccessControl;
import app.model.Role;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * OK in the add-user dialog of the privileges page: the e-mail gets user access, and the list is
 * fetched again.
 */
public final class AddUserConfirmListener implements DialogInterface.OnClickListener {
    public final SitePrivilegesPage page;
    public final EditText emailInput;

    public AddUserConfirmListener(SitePrivilegesPage page, EditText emailInput) {
        this.page = page;
        this.emailInput = emailInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Spaces are trimmed so that input made only of spaces counts as empty.
        String email = emailInput.getText().toString().trim();
        // The keyboard is hidden before any alert, so the error does not show behind it.
        UiUtils.hideKeyboard(emailInput, Casa.instance, page.parentPage);
        // Without an e-mail or a domain no request is made, and the same error as for a failed
        // request is shown.
        if (!UiUtils.hasText(email) || page.domain == null) {
            page.showErrorAlert(R.string.add_user_role_error);
            return;
        }
        CloudConnector cloud = page.domain.cloudConnector;
        // The site id is null when the page has no site.
        AccessControl access = new AccessControl(page.site != null ? page.site.id : null, email, Role.RoleUser);
        // The request goes through requireNetwork on the domain's connector instead of being sent
        // straight away.
        cloud.requireNetwork(new UserRoleRequest(cloud, page.network, access, Role.RoleUser, email, new ResultCallback() {
            @Override
            public void onResult(final ResultCode result, Object data) {
                Casa.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == ResultCode.ResultOk) {
                            // An empty log text makes the fetch redraw the page, which is already
                            // open.
                            page.fetchAcl("");
                        } else {
                            page.showErrorAlert(R.string.add_user_role_error);
                        }
                    }
                });
            }
        }));
    }
}
