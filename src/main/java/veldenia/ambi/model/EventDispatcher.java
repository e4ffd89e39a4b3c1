/*
 * Routes model and domain events from any thread to the UI thread and on to the listeners whose
 * registration matches. register and removeListener edit a shared list of weakly held
 * registrations under that list's own lock. dispatchEvent hands each event to deliver on the main
 * looper, deliver asks collect for a snapshot of matching listeners, and notify maps the event to
 * one or two ModelListener callbacks. dispatchDomainEvent skips the matching and calls
 * onDomainChanged on every live listener.
 */
package veldenia.ambi.model;

import android.os.Handler;
import android.os.Looper;

import app.device.Device;
import app.model.Cell;
import app.model.DomainEvent;
import app.model.Fixture;
import app.model.FixtureRef;
import app.model.ModelListener;
import app.model.NetworkEvent;
import app.model.Photo;
import app.model.Scene;
import app.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends model events to registered listeners on the UI thread. A listener registers with the
 * objects it shows (null for any) and a mask of event bits (-1 for all). Registering again adds
 * the new objects and bits to the earlier ones. Listeners are held weakly, so a view that is gone
 * drops out by itself.
 */
public class EventDispatcher {

    /**
     * Per-listener filter: mask holds the event bits and sources the objects of interest, with
     * null meaning any object; register changes both in place under the registrations lock.
     */
    public static final class Registration {
        public final WeakReference<Object> listener;
        public List<Object> sources;
        public long mask;

        public Registration(Object listener, Object[] sources, long mask) {
            this.listener = new WeakReference<>(listener);
            // no objects named is the same as null: any object
            this.sources = sources != null && sources.length > 0 ? new ArrayList<>(Arrays.asList(sources)) : null;
            this.mask = mask;
        }

        /**
         * An event passes when it shares at least one bit with mask and either its object is null,
         * the list is null, or the object is in the list by identity (==, not equals). Example:
         * mask 0x5 with eventMask 0x4 passes the bit test, while eventMask 0x2 fails at once.
         */
        public boolean accepts(long eventMask, Object object) {
            if ((mask & eventMask) == 0) {
                return false;
            }
            if (sources == null || object == null) {
                return true;
            }
            for (Object source : sources) {
                if (source == object) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Guarded by synchronizing on the list itself, and every read and write in this class does so.
     */
    public final List<Registration> registrations = new ArrayList<>();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A listener already present (by identity) is merged rather than added twice. Mask bits are
     * ORed, so 0x1 then 0x4 gives 0x5, and sources [a] plus [b] gives [a, b] without duplicates. A
     * null or empty sources widens an existing list to any object, and once a registration takes
     * any object, later sources are ignored and it stays that way. A null listener is ignored.
     */
    public void register(Object listener, Object[] sources, long mask) {
        if (listener == null) {
            return;
        }
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.listener.get() == listener) {
                    if (registration.sources != null) {
                        if (sources == null || sources.length == 0) {
                            registration.sources = null;
                        } else {
                            for (Object source : sources) {
                                if (!registration.sources.contains(source)) {
                                    registration.sources.add(source);
                                }
                            }
                        }
                    }
                    registration.mask |= mask;
                    return;
                }
            }
            registrations.add(new Registration(listener, sources, mask));
        }
    }

    public void removeListener(Object listener) {
        synchronized (registrations) {
            // Walks backward so that removing by index does not skip the next entry; it also drops
            // registrations whose listener has been collected.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Object registered = registrations.get(i).listener.get();
                if (registered == null || registered == listener) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Delivers at once on the UI thread and posts to it from any other thread.
     */
    public void dispatchEvent(NetworkEvent event, Object object) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, object);
        } else {
            // Posted delivery runs later, so the listener sees the object as it is then, not as it
            // was when dispatched.
            mainHandler.post(() -> deliver(event, object));
        }
    }

    /**
     * Domain events reach every listener, whatever its objects and mask.
     */
    public void dispatchDomainEvent(DomainEvent event, Domain domain) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters itself on the UI thread, so the loop below only ever runs there.
            mainHandler.post(() -> dispatchDomainEvent(event, domain));
            return;
        }
        // -1L sets every bit and a null object passes any source list, so every live listener is
        // selected.
        for (Object listener : collect(-1L, null)) {
            if (listener instanceof ModelListener) {
                ((ModelListener) listener).onDomainChanged(domain);
            }
        }
    }

    /**
     * Builds a fresh list under the lock and returns it, so callbacks run outside the lock and a
     * listener may register or remove itself during delivery without disturbing the iteration.
     * Cleared weak references are skipped here but are only pruned by removeListener.
     */
    public final List<Object> collect(long eventMask, Object object) {
        List<Object> listeners = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                Object listener = registration.listener.get();
                if (listener != null && registration.accepts(eventMask, object)) {
                    listeners.add(listener);
                }
            }
        }
        return listeners;
    }

    public final void deliver(NetworkEvent event, Object object) {
        // networkWillUpdate is an update only when the server's copy replaces the network
        // (willUpdate); its delivery spends the flag.
        if (event == NetworkEvent.networkWillUpdate) {
            if (!((app.core.model.Unit) object).willUpdate) {
                return;
            }
            ((app.core.model.Unit) object).willUpdate = false;
        }
        // Each listener is guarded separately, so one that throws is logged and the rest still get
        // the event.
        for (Object listener : collect(event.mask(), object)) {
            if (listener instanceof ModelListener) {
                try {
                    notify((ModelListener) listener, event, object);
                } catch (RuntimeException e) {
                    Log2.error("event " + event + " to " + listener + ": " + e, e);
                }
            }
        }
    }

    /**
     * Casts object to the type the event implies, so a caller must pass the matching type or the
     * cast throws, which deliver catches and logs. Some events fan out to two callbacks, and an
     * event with no case here reaches no callback.
     */
    public static void notify(ModelListener listener, NetworkEvent event, Object object) {
        switch (event) {
            case fixtureWasLoaded:
                listener.onFixtureChanged((Fixture) object);
                break;
            case deviceFound:
                listener.onDeviceAdded((Device) object);
                // A found device also refreshes the nearby view of its network, and only when it
                // has one.
                if (((Device) object).getNetwork() != null) {
                    listener.onNearbyChanged(((Device) object).getNetwork());
                }
                break;
            case deviceWasRemoved:
                listener.onDeviceRemoved((Device) object);
                break;
            case networkWasSynced:
                listener.onNetworkSynced((app.core.model.Unit) object);
                break;
            case unitWasChanged:
            case unitBeaconChanged:
                listener.onUnitChanged((app.model.Unit) object);
                break;
            case parameterValueChanged:
                listener.onUnitChanged((app.model.Unit) object);
                // A parameter change is reported both as a general unit change and as an update.
                listener.onUnitUpdated((app.model.Unit) object);
                break;
            case unitWasRemoved:
                listener.onUnitRemoved((app.model.Unit) object);
                break;
            case unitStateWasChanged:
                listener.onUnitStateChanged((app.model.Unit) object);
                break;
            case unitWasAdded:
                listener.onUnitAdded((app.model.Unit) object);
                // The lamp grid takes an added unit as a change (an empty page rebuilds into a grid).
                listener.onUnitChanged((app.model.Unit) object);
                break;
            case photoWasAdded:
                listener.onPhotoAdded((Photo) object);
                break;
            case photoWasUpdated:
                listener.onPhotoChanged((Photo) object);
                break;
            case photoWasRemoved:
                listener.onPhotoRemoved((Photo) object);
                break;
            case controlWasAdded:
                listener.onFixtureRefAdded((FixtureRef) object);
                break;
            case sceneWasAdded:
                listener.onSceneAdded((Scene) object);
                break;
            case sceneStateWasChanged:
                listener.onSceneActivated((Scene) object);
                break;
            case sceneWasChanged:
                listener.onSceneChanged((Scene) object);
                break;
            case sceneWasRemoved:
                listener.onSceneRemoved((Scene) object);
                // The scene grid takes a removal as a change (an emptied list shows the empty page).
                listener.onSceneChanged((Scene) object);
                break;
            case cellWasAdded:
                listener.onCellAdded((Cell) object);
                break;
            case cellWasChanged:
                listener.onCellChanged((Cell) object);
                break;
            case cellWasRemoved:
                listener.onCellRemoved((Cell) object);
                break;
            case networkWasChanged:
            case networkBeaconChanged:
                listener.onNetworkChanged((app.core.model.Unit) object);
                break;
            case networkWasRemoved:
                listener.onNetworkRemoved((app.core.model.Unit) object);
                // Adding or removing a network also signals that the network list itself changed.
                listener.onNetworkListChanged((app.core.model.Unit) object);
                break;
            case networkWasAdded:
                listener.onNetworkAdded((app.core.model.Unit) object);
                listener.onNetworkListChanged((app.core.model.Unit) object);
                break;
            case networkSyncStarted:
                listener.onNetworkSyncStarted((app.core.model.Unit) object);
                break;
            case networkSyncFinished:
                listener.onNetworkSyncFinished((app.core.model.Unit) object);
                break;
            case networkStatusChanged:
                listener.onNetworkStatusChanged((app.core.model.Unit) object);
                break;
            case networkWasRefreshed:
                listener.onNetworkRefreshed((app.core.model.Unit) object);
                break;
            case networkWillUpdate:
                listener.onNetworkUpdated((app.core.model.Unit) object);
                break;
            case helpButtonVisibilityChanged:
                listener.onDomainChanged((Domain) object);
                break;
        }
    }
}
