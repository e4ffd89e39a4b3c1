/*
 * Abstract base shared by networks. It adds control setters, a unit list and an icon on top of
 * ObservableModel, and owns one static handler whose thread is started when the class first loads.
 * Subclasses decide how each setter reaches their units, while markTimestamp and exportChanges
 * separate a deferred save from an immediate one.
 */
package app.core.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import app.model.ObservableModel;
import veldenia.ambi.model.EventDispatcher;

import java.util.List;

/**
 * The part of a network that the control pages and the account list see: it can be controlled as
 * a whole, it saves itself, and it tells the domain's listeners about its changes. Syncs, saves and
 * socket work run on the shared network handler, a background thread.
 */
public abstract class NetworkBase extends ObservableModel {
    /**
     * All networks share this one looper, so work posted to it runs in order, one task at a time.
     */
    public static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("network");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public NetworkBase(EventDispatcher observers) {
        super(observers);
    }

    public abstract Bitmap getIcon();

    public abstract List<app.model.Unit> getControlledUnits();

    public abstract void setLevel(float value);

    public abstract void setState(int value);

    public abstract void setTemperature(float value);

    public abstract void setTint(float value);

    public abstract void setVertical(float value);

    public abstract void setEffect(int value);

    public abstract void setColor(float first, float second);

    public abstract void resetControl();

    public abstract void refreshControl();

    /**
     * Schedules a save of the network.
     */
    public abstract void markTimestamp();

    /**
     * Saves the network now and syncs it when needed.
     */
    public abstract void exportChanges();
}
