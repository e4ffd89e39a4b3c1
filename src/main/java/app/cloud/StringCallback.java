/*
 * Gets each non-2xx status and each exchange that threw, including when all retries failed.
 */
package app.cloud;

/**
 * Failed HttpRequest: the HTTP status (0 when no answer came) and the error text.
 */
public interface StringCallback {
    void onFailure(int responseCode, String errorText);
}
