/*
 * Saves the page's security settings unchanged when pressed; the dialog and the button pressed are
 * ignored.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK in the warning that every unpair option is off: the security settings are saved as they
 * are.
 */
public final class UnpairConfirmListener implements DialogInterface.OnClickListener {
    public final SecurityPage page;

    public UnpairConfirmListener(SecurityPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        page.saveSettings();
    }
}
