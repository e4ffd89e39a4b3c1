/*
 * Tri-state result of the radio-settings conflict check; unknown means no answer yet.
 */
package app.model;

/**
 * Result of the check for another network on the same radio settings.
 */
public enum ConflictState {
    ConflictStateUnknown,
    ConflictStateNo,
    ConflictStateYes
}
