/*
 * Single-method callback reporting whether an access check passed, as a boolean.
 */
package app.auth;

/**
 * Told whether the user passed an access check.
 */
public interface AuthCallback {
    void onAuthenticated(boolean ok);
}
