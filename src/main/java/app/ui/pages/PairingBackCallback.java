/*
 * A Runnable that calls finishPairing on the pairing page each time it runs, so a later event can
 * retry the final pairing step.
 */
package app.ui.pages;

/**
 * Tries the end of a pairing again, once the paired device has its unit.
 */
public final class PairingBackCallback implements Runnable {
    public final PairingPage page;

    public PairingBackCallback(PairingPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.finishPairing();
    }
}
