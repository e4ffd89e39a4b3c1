package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.ui.Casa;

/**
 * End of the search for a pressed switch: the identify prompt goes and the list is rebuilt with
 * what the search learned.
 */
public final class FindInputCallback implements ResultCallback {
    public final SwitchListPage page;

    public FindInputCallback(SwitchListPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean found) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Casa.instance.mainUi.getIdentifyPrompt().hide();
                page.suppressReload = false;
                page.dismiss();
            }
        });
    }
}
