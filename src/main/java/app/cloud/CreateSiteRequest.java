/*
 * Two steps are chained through this one object. onFeedback posts the site once the network check
 * passes, and onResult receives that answer, copies the returned id onto the site, and has the
 * connector fetch the user with the caller's callback. A failure at either step, or having no
 * logged-in user, goes straight to the callback with null data.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.model.Site;
import app.model.User;

import org.json.JSONObject;

/**
 * Creates the site once the internet is there: POST site with the site's data under the user's
 * session. The site takes the id in the answer, and the user is fetched again so its site list
 * holds the new site.
 */
public final class CreateSiteRequest implements FeedbackCallback, ResultCallback {
    public final CloudConnector cloud;
    public final ResultCallback callback;
    public final Site site;

    public CreateSiteRequest(CloudConnector cloud, ResultCallback callback, Site site) {
        this.cloud = cloud;
        this.callback = callback;
        this.site = site;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        cloud.sendRequest("site", "createSite site: ", null, true, "POST", site.exportJson(),
                CloudConnector.ResponseFormat.JsonObject, this);
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        User user = cloud.domain.user;
        if (result != ResultCode.ResultOk || user == null) {
            callback.onResult(result, null);
            return;
        }
        // optString keeps the current id when the answer has none.
        site.id = ((JSONObject) data).optString("id", site.id);
        cloud.fetchUser(user, callback);
    }
}
