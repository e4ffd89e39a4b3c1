/*
 * Reacts to the result of a cloud request. Only ResultOk calls onSitesChanged on the domain; any
 * other result, and the data argument, are ignored.
 */
package app.model;

import veldenia.ambi.model.Domain;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * A pushed user refresh came back: the sites of the fetched user are applied to the networks and
 * saved.
 */
public final class DomainCallback implements ResultCallback {
    public final Domain domain;

    public DomainCallback(Domain domain) {
        this.domain = domain;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        if (result == ResultCode.ResultOk) {
            domain.onSitesChanged();
        }
    }
}
