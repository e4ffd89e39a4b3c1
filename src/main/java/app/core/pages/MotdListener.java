/*
 * OK handler of the message-of-the-day dialog. It writes the message's stamp into the domain.
 */
package app.core.pages;

import android.content.DialogInterface;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;

/**
 * OK in the message-of-the-day dialog: the message's published stamp is stored, so it is not
 * shown again.
 */
public final class MotdListener implements DialogInterface.OnClickListener {
    public final UI ui;
    public final long published;

    public MotdListener(UI ui, long published) {
        this.ui = ui;
        this.published = published;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Domain domain = ui.domain;
        domain.shownMOTD = published;
        // Saved at once so the stamp survives a restart.
        domain.save();
    }
}
