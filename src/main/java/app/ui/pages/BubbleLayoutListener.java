/*
 * Styles and places a unit view's count badge once the badge has been laid out and has real
 * dimensions. The listener is attached to countLabel and removes itself on the first matching
 * callback. It then gives the label a pill-shaped background coloured by cell type. For root cells
 * it also moves the label onto the 45-degree point of the parent's circular outline before
 * refreshing the count.
 */
package app.ui.pages;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import app.model.CellType;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class BubbleLayoutListener implements View.OnLayoutChangeListener {

    public final UnitView owner;

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextView textView = this.owner.countLabel;
        if (view == textView) {
            // Removing the listener first makes this one-shot, so later layout passes of the label
            // never re-run the styling or repositioning; the background null check below also
            // keeps an existing background in place.
            textView.removeOnLayoutChangeListener(this);
            if (this.owner.countLabel.getBackground() == null) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                Casa casa = this.owner.activity;
                int intValue;
                if (this.owner.cellType == CellType.CellTypeRoot) {
                    intValue = UiUtils.getColor(casa, R.color.bubbleColor);
                } else {
                    intValue = UiUtils.getColor(casa, R.color.nearbybuttoncountbg);
                }
                gradientDrawable.setColor(intValue);
                // A radius of half the height fully rounds the ends; for example, a 20 px tall
                // label gets a 10 px radius.
                gradientDrawable.setCornerRadius(this.owner.countLabel.getHeight() / 2.0f);
                this.owner.countLabel.setBackground(gradientDrawable);
                if (this.owner.cellType == CellType.CellTypeRoot) {
                    float parentWidth = (float) ((View) this.owner.countLabel.getParent()).getWidth();
                    double d = (double) (parentWidth / 2.0f);
                    Double.isNaN(d);
                    Double.isNaN(d);
                    // Offset of the badge from the parent's edge, placed at 45 degrees on its circle
                    float width = (float) (d - (d * 0.7071067811865476d));
                    float height = (float) this.owner.countLabel.getHeight();
                    if (this.owner.activity.mainUi.hasLightingPartner()) {
                        // With parent width 100 and label height 20, the offset is 50 - 35.36 =
                        // 14.64, so X is 4.64 and the label's centre sits 14.64 from the left
                        // edge.
                        this.owner.countLabel.setX(width - (height / 2.0f));
                    } else {
                        // This mirrors the left placement onto the right edge: with the same
                        // numbers, X is 10 - 14.64 + 100 - 20 = 75.36, which puts the centre at
                        // 85.36, which is 14.64 from the right.
                        this.owner.countLabel.setX((height / 2.0f) + -width + parentWidth - height);
                    }
                    this.owner.countLabel.setY(width - (height / 2.0f));
                }
                this.owner.countLabel.bringToFront();
                this.owner.updateCount(0.0f);
            }
        }
    }

    public BubbleLayoutListener(UnitView unitView) {
        this.owner = unitView;
    }
}
