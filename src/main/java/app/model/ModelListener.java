/*
 * Callback interface for model events: every method has an empty default, so a listener overrides
 * only the events it cares about. Events cover the domain, fixtures, Bluetooth devices, device
 * info, networks, units, photos, photo placements, scenes, fade commands and grid cells.
 */
package app.model;

import app.device.Device;

import veldenia.ambi.model.Domain;

/**
 * Receives the model events the event dispatcher sends (veldenia.ambi.model.EventDispatcher).
 * Every callback does nothing unless a listener overrides it.
 */
public interface ModelListener {
    default void onDomainChanged(Domain domain) {
    }

    default void onDomainLoaded(Domain domain) {
    }

    default void onFixtureChanged(Fixture fixture) {
    }

    default void onDeviceAdded(Device device) {
    }

    default void onDeviceChanged(Device device) {
    }

    default void onDeviceRemoved(Device device) {
    }

    default void onDeviceInfo(DeviceInfo info) {
    }

    /**
     * From here the argument is the network, typed as app.core.model.Unit, not the Unit of this
     * package used by the unit callbacks below.
     */
    default void onNetworkAdded(app.core.model.Unit network) {
    }

    default void onNetworkOpened(app.core.model.Unit network) {
    }

    /**
     * Connection, sync, status, list and nearby callbacks all carry only the network, so a
     * listener reads any details from it.
     */
    default void onNetworkConnected(app.core.model.Unit network) {
    }

    default void onNetworkDisconnected(app.core.model.Unit network) {
    }

    default void onNetworkClosed(app.core.model.Unit network) {
    }

    default void onNetworkSynced(app.core.model.Unit network) {
    }

    default void onNetworkUpdated(app.core.model.Unit network) {
    }

    default void onNetworkChanged(app.core.model.Unit network) {
    }

    default void onNetworkRemoved(app.core.model.Unit network) {
    }

    default void onNetworkStatusChanged(app.core.model.Unit network) {
    }

    default void onNetworkSyncStarted(app.core.model.Unit network) {
    }

    default void onNetworkSyncFinished(app.core.model.Unit network) {
    }

    default void onNetworkListChanged(app.core.model.Unit network) {
    }

    default void onNetworkRefreshed(app.core.model.Unit network) {
    }

    default void onNearbyChanged(app.core.model.Unit network) {
    }

    /**
     * Unit callbacks take this package's Unit; state, update and online or offline changes each
     * have their own callback.
     */
    default void onUnitAdded(Unit unit) {
    }

    default void onUnitChanged(Unit unit) {
    }

    default void onUnitStateChanged(Unit unit) {
    }

    default void onUnitUpdated(Unit unit) {
    }

    default void onUnitOnline(Unit unit) {
    }

    default void onUnitOffline(Unit unit) {
    }

    default void onUnitRemoved(Unit unit) {
    }

    default void onPhotoAdded(Photo photo) {
    }

    default void onPhotoChanged(Photo photo) {
    }

    default void onPhotoRemoved(Photo photo) {
    }

    /**
     * Placement callbacks receive the FixtureRef that puts a unit on a photo.
     */
    default void onFixtureRefAdded(FixtureRef ref) {
    }

    default void onFixtureRefChanged(FixtureRef ref) {
    }

    default void onFixtureRefRemoved(FixtureRef ref) {
    }

    default void onSceneAdded(Scene scene) {
    }

    default void onSceneActivated(Scene scene) {
    }

    default void onSceneChanged(Scene scene) {
    }

    default void onSceneRemoved(Scene scene) {
    }

    default void onFadeCommand(FadeCommand command) {
    }

    /**
     * Cell callbacks cover the lamp grid cells.
     */
    default void onCellAdded(Cell cell) {
    }

    default void onCellChanged(Cell cell) {
    }

    default void onCellRemoved(Cell cell) {
    }
}
