/*
 * Two steps are chained as in site creation. onFeedback sends the site's JSON to the path for its
 * id. onResult, on success with a logged-in user, has the connector fetch that user with the
 * caller's callback; otherwise the result alone is passed on with null data.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.model.Site;
import app.model.User;

/**
 * Saves the site once the internet is there: PUT site/<id> with the site's data under the user's
 * session; the user is then fetched again so its site list shows the change.
 */
public final class UpdateSiteRequest implements FeedbackCallback, ResultCallback {
    public final CloudConnector cloud;
    public final Site site;
    public final ResultCallback callback;

    public UpdateSiteRequest(CloudConnector cloud, Site site, ResultCallback callback) {
        this.cloud = cloud;
        this.site = site;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        String path = "site/" + site.id;
        cloud.sendRequest(path, "updateSite " + path + ": ", null, true, "PUT", site.exportJson(),
                CloudConnector.ResponseFormat.JsonObject, this);
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        User user = cloud.domain.user;
        // Without a logged-in user there is no site list to refresh, so even a success is passed
        // on as it is.
        if (result != ResultCode.ResultOk || user == null) {
            callback.onResult(result, null);
            return;
        }
        cloud.fetchUser(user, callback);
    }
}
