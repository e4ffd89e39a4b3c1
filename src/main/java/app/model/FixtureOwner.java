/*
 * The possible sources of a fixture definition; VALUES maps a stored ordinal back to its constant.
 */
package app.model;

/**
 * Where a fixture definition came from; stored by ordinal ("owner").
 */
public enum FixtureOwner {
    FixtureOwnerUnknown,
    FixtureOwnerDevice,
    FixtureOwnerCloud;

    public static final FixtureOwner[] VALUES = values();
}
