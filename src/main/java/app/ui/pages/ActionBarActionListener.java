package app.ui.pages;

/**
 * Marks a page whose action bar buttons it handles itself through its click handling.
 */
public interface ActionBarActionListener {
}
