/*
 * Dialog click handler that opens the user page under the sites page's parent.
 */
package app.ui.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

/**
 * "Log in" in the sites page's login-required alert: opens the account page.
 */
public final class SiteListLoginListener implements DialogInterface.OnClickListener {
    public final SiteListPage page;

    public SiteListLoginListener(SiteListPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored; the page is opened with true and no further argument.
        UI.openUserPage(page.parentPage, true, null);
    }
}
