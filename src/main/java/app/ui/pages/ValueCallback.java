package app.ui.pages;

/**
 * Receives the interval chosen on an IntervalPickerPage, in seconds.
 */
public interface ValueCallback {
    void onValueSet(int seconds);
}
