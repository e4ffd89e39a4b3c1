/*
 * Has one constant, so domain listeners can only receive initWasRefreshed.
 */
package app.model;

/**
 * Events of the domain itself (Domain.notifyListeners).
 */
public enum DomainEvent {
    initWasRefreshed
}
