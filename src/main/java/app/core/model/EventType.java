/*
 * Event kinds of the scheduler. VALUES caches values(), so a stored ordinal maps back without
 * building a new array.
 */
package app.core.model;

/**
 * What a scheduled event does with its scenes: turn them on, turn them off, turn them on and off
 * at set times, or turn them on for a duration. Stored by ordinal.
 */
public enum EventType {
    EventTypeOn,
    EventTypeOff,
    EventTypeOnOff,
    EventTypeOnDuration;

    public static final EventType[] VALUES = values();
}
