/*
 * Stateless marker with one shared instance, INSTANCE.
 */
package app.ui.pages;

/**
 * Marks a slider whose value is minutes, shown as h:mm by FixtureControlView.formatValue.
 */
public final class SliderDefaults implements FixtureControlView.ValueFormat {
    public static final SliderDefaults INSTANCE = new SliderDefaults();
}
