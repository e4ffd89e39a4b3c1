/*
 * Waits two seconds on its own thread. If the unpair fragment is still not done after that, it
 * closes the fragment's network when that network is open, then posts an UnpairUpdateRunnable to
 * the UI thread.
 */
package app.ui.pages;

import veldenia.ambi.ui.Casa;

public final class DelayedCheckTask implements Runnable {

    public final UnpairFragment session;

    public DelayedCheckTask(UnpairFragment session) {
        this.session = session;
    }

    @Override
    public final void run() {
        UnpairFragment fragment = session;
        if (!fragment.done) {
            try {
                // Sleeping blocks the calling thread for the full wait. An interrupt just ends the
                // wait early.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }

            // done is read again after the wait, since it may have been set in the meantime. If it
            // was set, nothing more happens.
            fragment = session;
            if (!fragment.done) {
                Casa casa;
                if (!fragment.network.isClosed()) {
                    casa = Casa.instance;
                    casa.domain.closeNetwork(session.network.getNetwork());
                }

                casa = Casa.instance;
                casa.runOnUiThread(new UnpairUpdateRunnable(session));
            }

        }
    }
}
