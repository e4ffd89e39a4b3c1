package app.ui.pages;

import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * A while after a successful unpair, the unpair page closes if it is still open.
 */
public final class UnpairUpdateRunnable implements Runnable {
    public final UnpairFragment page;

    public UnpairUpdateRunnable(UnpairFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        if (!this.page.done) {
            UiUtils.closePage(Casa.instance, this.page.parentPage, this.page);
        }
    }
}
