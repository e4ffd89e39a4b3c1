/*
 * A result callback that stores fetched icon bytes on the fixture and passes the fixture on, or
 * reports failure with null data.
 */
package app.core.gateway.cloud;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.Fixture;

/**
 * A fetched fixture icon: the image data is stored with the fixture, which decodes it when the
 * icon is next shown.
 */
public final class LoadFixtureIconCallback implements ResultCallback {
    public final Fixture fixture;
    public final ResultCallback callback;

    public LoadFixtureIconCallback(Fixture fixture, ResultCallback callback) {
        this.fixture = fixture;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        // Empty data or data that is not a byte array counts as failure. In that case an OK result
        // becomes ResultFailed, and any other result goes through unchanged.
        if (result == ResultCode.ResultOk && data instanceof byte[] && ((byte[]) data).length > 0) {
            // Clearing icon first drops the icon decoded from the old data.
            fixture.icon = null;
            fixture.setIconData((byte[]) data, true);
            callback.onResult(result, fixture);
        } else {
            callback.onResult(result == ResultCode.ResultOk ? ResultCode.ResultFailed : result, null);
        }
    }
}
