/*
 * Writes a picked fade-in time to a SceneCondition and refreshes that condition's row view.
 */
package app.ui.pages;

import android.view.View;

import app.model.SceneCondition;

/**
 * Fade-in time picked for a scene condition: it is stored and its row shows it.
 */
public final class FadePickedCallback implements ValueCallback {
    public final SceneCondition condition;
    public final View view;

    public FadePickedCallback(SceneCondition condition, View view) {
        this.condition = condition;
        this.view = view;
    }

    @Override
    public void onValueSet(int seconds) {
        // The condition is updated first; the static bindFadeValue then refreshes the given view.
        condition.fadeDuration = seconds;
        SceneSettingsPage.bindFadeValue(view);
    }
}
