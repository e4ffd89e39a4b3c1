/*
 * Keeps a toggle's background color and its label's click handling in step with the toggle's
 * checked state on a ScannerPage.
 */
package app.ui.pages;

import android.graphics.drawable.GradientDrawable;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class ToggleColorListener implements CompoundButton.OnCheckedChangeListener {
    public final GradientDrawable background;
    public final TextView label;
    public final ScannerPage page;
    public final ToggleButton toggle;

    public ToggleColorListener(ScannerPage page2, ToggleButton toggle2, TextView tv, GradientDrawable background2) {
        this.page = page2;
        this.toggle = toggle2;
        this.label = tv;
        this.background = background2;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Events from any other button are ignored, so one listener serves only its own toggle.
        if (buttonView == this.toggle) {
            int color;
            if (isChecked) {
                // Checking makes the label clickable through a ToggleLabelClickListener and uses
                // the on color; unchecking removes the listener and uses the off color.
                this.label.setOnClickListener(new ToggleLabelClickListener(this.page));
                color = R.color.welcomeOn;
            } else {
                this.label.setOnClickListener(null);
                color = R.color.welcomeOff;
            }
            this.background.setColor(UiUtils.getColor(Casa.instance, color));
        }
    }
}
