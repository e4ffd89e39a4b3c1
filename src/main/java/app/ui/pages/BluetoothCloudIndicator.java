/*
 * Shows two small status badges on the page, slot 0 for Bluetooth and slot 1 for the cloud. Each
 * badge is inflated the first time it is needed and starts fully transparent. It carries its own
 * fade-in animator in the view tag and a rounded dark background that is applied after its first
 * layout. showBluetooth and showCloud do no view work themselves. They post an IndicatorUpdater to
 * the UI thread, which reads and writes the ready and pendingHide flags held here.
 */
package app.ui.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class BluetoothCloudIndicator extends IndicatorBase {

    public static BluetoothCloudIndicator instance;
    /**
     * Index 0 is Bluetooth and index 1 is cloud in all three arrays. ready holds the visibility
     * last acted on by IndicatorUpdater, and pendingHide marks a hide that has been scheduled and
     * can still be cancelled by a later show.
     */
    public final View[] indicators = {null, null};
    public final boolean[] ready = {false, false};
    public final boolean[] pendingHide = {false, false};

    /**
     * Gives the watched view a pill-shaped background, which can only be computed once its height
     * is known after layout.
     */
    public static final class RoundBackgroundListener implements View.OnLayoutChangeListener {

        public final View v;

        public RoundBackgroundListener(final View v) {
            this.v = v;
        }

        @Override
        public void onLayoutChange(final View view, final int l, final int t, final int r, final int b, final int ol, final int ot, final int or, final int ob) {
            if (v == view) {
                final GradientDrawable backgroundGradient = new GradientDrawable();
                backgroundGradient.setShape(GradientDrawable.RECTANGLE);
                backgroundGradient.setColor(0xFF101010);
                // The radius is half the height in integer pixels; for example, a 48 px tall view
                // gets radius 24, so both ends become semicircles.
                backgroundGradient.setCornerRadius(view.getHeight() / 2);
                view.setBackground(backgroundGradient);

                // Removing the listener makes this one-shot, so later layout passes keep the first
                // background.
                v.removeOnLayoutChangeListener(this);
            }
        }
    }

    public BluetoothCloudIndicator(final Casa casa) {
        super(casa);
    }

    /**
     * Inflates and caches the badge on first use, so later calls return the same view. The icon is
     * tinted with the highlight colour and alpha starts at 0, so the badge stays invisible until
     * it is faded in.
     */
    public View getIndicator(final int index) {
        if (indicators[index] == null) {
            final View indicator = activity.getLayoutInflater().inflate(index == 0 ? R.layout.bluetooth_indicator : R.layout.cloud_indicator, null);

            ((ImageView)indicator.findViewById(index == 0 ? R.id.bluetooth : R.id.cloud)).setColorFilter(UiUtils.highlightColor);

            final View ind = indicator.findViewById(R.id.indicator);
            ind.addOnLayoutChangeListener(new RoundBackgroundListener(ind));
            indicator.setAlpha(0);

            // Fades alpha from 0 to 1 over 400 ms; it is kept in the view tag so other code can
            // reach it from the view alone.
            final ObjectAnimator fader = ObjectAnimator.ofObject(indicator, "alpha", new FloatEvaluator(), 0.f, 1.f);
            fader.setDuration(400L);
            indicator.setTag(fader);
            indicators[index] = indicator;
        }
        return indicators[index];
    }

    public void showBluetooth(final boolean visible, final int showTime, final boolean showProgress) {
        // showTime is passed on as the message string resource id, and a hide waits up to 2000 ms
        // after the badge was last shown.
        updateIndicator(0, visible, showTime, showProgress, 2000);
    }

    public void showCloud(final boolean visible, final int showTime, final boolean showProgress) {
        updateIndicator(1, visible, showTime, showProgress, 2000);
    }

    public final void updateIndicator(final int index, final boolean visible, final int msgID, final boolean showProgress, final int delay) {
        activity.runOnUiThread(new IndicatorUpdater(this, msgID, index, showProgress, visible, delay));
    }
}
