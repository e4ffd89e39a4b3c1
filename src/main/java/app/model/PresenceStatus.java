/*
 * Three presence readings indexed by ordinal, so the constant order must match the control's
 * values.
 */
package app.model;

/**
 * Value of the presence control, indexed by ordinal: nothing detected, presence with priority,
 * presence without priority.
 */
public enum PresenceStatus {
    PresenceStatusNone,
    PresencePrio,
    PresenceNonPrio
}
