/*
 * A Runnable that calls onPopupLayoutChanged on the parameter list, used as a delayed rebuild so
 * that several row changes lead to one rebuild.
 */
package app.ui.pages;

/**
 * The parameter list's delayed rebuild, merging a burst of row changes into one.
 */
public final class RefreshRunnable2 implements Runnable {
    public final ParameterListFragment page;

    public RefreshRunnable2(ParameterListFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.onPopupLayoutChanged();
    }
}
