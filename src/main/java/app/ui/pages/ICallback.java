/*
 * Adapts the boolean access answer to an abstract callback that takes Object. onResult is final,
 * so subclasses implement only callback and receive the flag autoboxed as a Boolean.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Access answer handed on as an object: a granted request gives Boolean true.
 */
public abstract class ICallback implements ResultCallback {
    @Override
    public final void onResult(boolean ok) {
        callback(ok);
    }

    public abstract void callback(Object object);
}
