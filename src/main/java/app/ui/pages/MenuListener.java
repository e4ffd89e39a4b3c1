/*
 * Implemented by pages; HelpClickListener finds one in the help box's tag and calls showHelp.
 */
package app.ui.pages;

/**
 * A page with its own help overlay, opened from the help icon or the page menu.
 */
public interface MenuListener {
    void showHelp();
}
