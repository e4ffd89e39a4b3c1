/*
 * Opens the about page when the More page's about row is tapped.
 */
package app.ui.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Opens the about page from the More page's about row. On large screens it goes into the More
 * page's right pane.
 */
public final class AboutClickTask implements Runnable {
    public final MorePage page;

    public AboutClickTask(MorePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // On a large screen the More page is passed as the parent, and on a small one no parent is
        // passed.
        PopupFragment aboutPage = PopupFragment.create(AboutPage.class.getName(), Casa.instance.isLargeScreen() ? this.page : null, null, null);
        // The third flag is true only on small screens, the inverse of the parent choice above.
        UI.showPage(aboutPage, "AboutPage", !Casa.instance.isLargeScreen(), true);
    }
}
