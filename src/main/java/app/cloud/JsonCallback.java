/*
 * Receives only 2xx answers; data is whatever HttpRequest.parse made of the body.
 */
package app.cloud;

/**
 * Successful answer of an HttpRequest: the HTTP status and the JSON object or array of the body
 * (the text when it is no JSON, null when empty).
 */
public interface JsonCallback {
    void onJson(int responseCode, Object data);
}
