/*
 * Carries a pairing outcome to a PairingPage: when run, a true flag finishes pairing and a false
 * flag shows the pairing-failed message.
 */
package app.ui.pages;

import veldenia.ambi.R;

public final class PairingResultRunnable implements Runnable {

  public PairingResultRunnable(PairingPage page, boolean bool) {
    super();

    this.page = page;
    this.success = bool;
  }

  @Override
  public final void run() {
    final PairingPage page = this.page;
    boolean bool = this.success;
    if (bool) {
      page.finishPairing();
    } else {
      page.showPairingError(R.string.pairing_failed);
    }
  }

  public final PairingPage page;
  public final boolean success;
};
