/*
 * Base for model objects that hand events, listener registration and removal to a shared event
 * dispatcher. Every call checks the dispatcher for null, so an object built without one ignores
 * all of them.
 */
package app.model;

import veldenia.ambi.model.EventDispatcher;

/**
 * A model object whose changes are sent to the listeners of its event dispatcher. The domain and
 * every network share the domain's dispatcher.
 */
public class ObservableModel {
    public final EventDispatcher eventDispatcher;

    public ObservableModel(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void dispatchEvent(NetworkEvent event, Object object) {
        EventDispatcher dispatcher = eventDispatcher;
        if (dispatcher != null) {
            dispatcher.dispatchEvent(event, object);
        }
    }

    /**
     * Registers a listener for the given objects (null for any) and event bits (-1 for all).
     */
    public void register(Object listener, Object[] sources, long mask) {
        EventDispatcher dispatcher = eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(listener, sources, mask);
        }
    }

    public void addListener(Object listener) {
        // Null sources and mask -1, all 64 bits set, subscribe to every event from every object.
        register(listener, null, -1L);
    }

    public void removeListener(Object listener) {
        EventDispatcher dispatcher = eventDispatcher;
        if (dispatcher != null) {
            dispatcher.removeListener(listener);
        }
    }
}
