/*
 * Load states of a fixture definition: loading, loaded, or not found.
 */
package app.model;

public enum FixtureStatus {
    FixtureStatusLoading,
    FixtureStatusLoaded,
    FixtureStatusNotFound
}
