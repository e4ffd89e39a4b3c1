/*
 * Reveals the scanner view once it has been laid out with a nonzero height, then enables back
 * navigation and stops listening. On one vendor variant, the button row is shifted right by half
 * the width of the networks count view. On large screens it first derives a bottom padding from
 * the view's visible top. It then retries through LayoutRetryRunnable until the view's padding
 * matches that value.
 */
package app.ui.pages;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class ScannerLayoutListener implements View.OnLayoutChangeListener {

    public final ScannerPage page;
    public int padding;

    public ScannerLayoutListener(ScannerPage page) {
        this.page = page;
        // Stays -1 until a padding is computed from the visible top.
        padding = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        Log2.debug(" v=" + v + " h=" + v.getHeight() + " pad=" + padding + " bpad=" + v.getPaddingBottom());

        // Zero height means the view has not been laid out yet; the listener stays attached for
        // the next pass.
        if (v.getHeight() <= 0) {
            return;
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
            LinearLayout buttonLayout = (LinearLayout) v.findViewById(R.id.scanner_buttons);
            TextView view = page.networksCountView;
            if (view != null) {
                int bw = view.getWidth();
                Log2.debug("bw=" + bw);
                buttonLayout.setTranslationX(bw / 2f);
            }
        }

        if (Casa.instance.isLargeScreen()) {
            Rect visibleRect = new Rect();
            v.getGlobalVisibleRect(visibleRect);
            if (visibleRect.top > 0) {
                if (v.getPaddingBottom() != padding) {
                    // Retry shortly with padding derived from the visible top
                    padding = Math.round(visibleRect.top * 0.3f);
                    UiUtils.runDelayed(Casa.instance, new LayoutRetryRunnable(this, v), 10);
                    return;
                }
            }
            v.setVisibility(View.VISIBLE);
            page.canNavigateBack = true;
            v.removeOnLayoutChangeListener(this);
            page.updateNavigation(false);
        } else {
            v.removeOnLayoutChangeListener(this);
            v.setVisibility(View.VISIBLE);
            page.canNavigateBack = true;
            page.updateNavigation(false);
        }
    }
}
