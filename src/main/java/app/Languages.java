/*
 * Fixed list of UI language codes offered in settings; only "en" is listed.
 */
package app;

/**
 * UI languages the app's strings are written in, as language codes for the settings page's
 * language choice (besides the device default).
 */
public final class Languages {
    public static final String[] SUPPORTED = {"en"};

    private Languages() {
    }
}
