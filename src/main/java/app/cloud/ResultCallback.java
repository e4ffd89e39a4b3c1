/*
 * The single callback through which each cloud request here reports its outcome.
 */
package app.cloud;

/**
 * Answer of a cloud request: the result and the data the request's format gives (null on failure).
 */
public interface ResultCallback {
    void onResult(ResultCode result, Object data);
}
