/*
 * Turns a cloud access-list answer into AccessControl entries on the privileges page. The handling
 * runs on the UI thread.
 */
package app.ui.pages;

import org.json.JSONArray;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.AccessControl;
import app.util.Log2;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud answer with the access list of a site or network. The first fetch (no log text) opens
 * the privileges page, later ones redraw it; a failed fetch is reported.
 */
public final class AclFetchCallback implements ResultCallback {
    public final SitePrivilegesPage page;
    /**
     * Null only for the first fetch; later fetches pass text, for example the empty string from
     * AclState.
     */
    public final String log;

    public AclFetchCallback(SitePrivilegesPage page, String log) {
        this.page = page;
        this.log = log;
    }

    @Override
    public final void onResult(final ResultCode result, final Object data) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log2.debug(page + " acl " + log + " result=" + result);
                // On failure the page keeps its old roles, and the page is neither opened nor
                // redrawn.
                if (result != ResultCode.ResultOk) {
                    page.showErrorAlert(R.string.site_acl_get_failed);
                    return;
                }
                // The roles are stored before the page is shown or redrawn, so either path draws
                // the new list.
                page.roles = toRoles(data);
                if (log == null) {
                    UI.showPage(page, "SitePrivilegesPage", !Casa.instance.isLargeScreen(), true);
                } else {
                    page.onPopupLayoutChanged();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public final List<AccessControl> toRoles(Object data) {
        List<AccessControl> roles = new ArrayList<>();
        if (data instanceof List) {
            // The list is copied, so later changes to the cloud's list do not reach the page.
            roles.addAll((List<AccessControl>) data);
        } else if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and any entry for
                // which fromJson returns null is skipped. An array of three where one is
                // unreadable therefore yields two roles.
                AccessControl access = AccessControl.fromJson(array.optJSONObject(i), page.domain);
                if (access != null) {
                    roles.add(access);
                }
            }
        }
        return roles;
    }
}
