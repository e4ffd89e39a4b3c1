/*
 * States an UnpairCommand reports; new values belong at the end so existing ordinals stay the
 * same.
 */
package app.bluetooth.device;

/**
 * Progress of an unpair command; the unpair page switches on the ordinal.
 */
public enum UnpairState {
    UnpairStateNone,
    UnpairStateStarted,
    UnpairStateSucceeded,
    UnpairStateFailed
}
