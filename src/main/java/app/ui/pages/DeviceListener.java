/*
 * A single callback that a page implements to show its help.
 */
package app.ui.pages;

/**
 * A page that has help to show: the status bar offers its help icon for it.
 */
public interface DeviceListener {
    void showHelp();
}
