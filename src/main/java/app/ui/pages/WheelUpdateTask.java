/*
 * Performs the color wheel's layout-dependent work on the UI thread. A call with posted unset only
 * marks it and reposts itself to the activity's UI thread. The first pass, with listener.ready
 * unset, gives the HSV wheel a border and one-pixel padding and builds a row of palette dots wired
 * to the controller's click handlers, then sets ready. Later passes copy the fixture's current
 * color or XY point into the controller and place the selector without writing back.
 */
package app.ui.pages;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ColorDot;
import veldenia.ambi.R;
import veldenia.ambi.model.Domain;

import java.util.ArrayList;
import java.util.Collection;

public class WheelUpdateTask implements Runnable {
    /**
     * After the first sync pass posted stays true, so from then on run performs the sync directly
     * on the calling thread.
     */
    public boolean posted;
    public final WheelLayoutListener listener;

    public WheelUpdateTask(WheelLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!posted) {
            posted = true;
            listener.colorWheel.activity.runOnUiThread(this);
        } else {
            if (listener.ready) {
                PointF hsv = null;
                int color = 0;

                // In HSV mode hsv stays null, which readPosition ignores in that mode.
                if (listener.colorWheel.isXyMode) {
                    hsv = listener.colorWheel.controller.getCenter();
                    listener.colorWheel.pointPosition.set(hsv);
                } else {
                    color = listener.colorWheel.controller.getCurrentLevel();
                    listener.colorWheel.currentColor = color;
                }

                listener.colorWheel.readPosition(color, hsv);
                PointF position = listener.colorWheel.toScreenPoint(listener.colorWheel.position);
                // Non-animated with changeColor false: the selector becomes visible at the
                // fixture's value and nothing is written back.
                listener.colorWheel.moveSelector(position, color, hsv, false, false);
            } else {
                if (!listener.colorWheel.isXyMode) {
                    int width = listener.colorWheel.colorWheelView.getWidth();
                    int height = listener.colorWheel.colorWheelView.getHeight();

                    // Create border
                    GradientDrawable border = new GradientDrawable();
                    {
                        border.setShape(GradientDrawable.RECTANGLE);
                        border.setColor(Color.BLACK);
                        border.setCornerRadius(0.0F);
                        // A black fill and a dashed one-pixel stroke; the one-pixel padding is the
                        // inset that getWheelWidth and getWheelHeight subtract.
                        border.setStroke(1, 0xFF000000, width + height, width);
                        listener.colorWheel.colorWheelView.setBackground(border);
                        listener.colorWheel.colorWheelView.setPadding(1, 1, 1, 1);
                    }

                    final Domain domain = listener.colorWheel.activity.domain;
                    // The loop works on a snapshot of the palette.
                    Collection<ColorDot> palettes = new ArrayList<>(domain.palette);

                    if (!palettes.isEmpty()) {
                        // Each dot gets an equal share of the wheel width; its height is that
                        // share capped at 40 dp.
                        float columnWidth = width / (float)palettes.size();
                        final DisplayMetrics dm = listener.colorWheel.activity.getResources().getDisplayMetrics();
                        final int dotSize = Math.round(40 * dm.density);
                        final LinearLayout parent = listener.group.findViewById(R.id.color_dots);
                        RelativeLayout.LayoutParams slp;

                        slp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
                        {
                            slp.setMargins(0, 0, 0, 0);
                        }

                        int availableSize = Math.min(dotSize, Math.round(columnWidth));
                        int sum = 0;
                        float delta = 0.0F;
                        int i = 0;

                        for (ColorDot p : palettes) {
                            // Rounding error is carried in delta and the last dot takes any
                            // remainder, so sizes add up to width exactly. For width 100 and three
                            // dots of 33.33: 33 with delta -0.33, then 34 with delta 0.33, then 33
                            // with delta 0, sum 100.
                            int size = Math.round(columnWidth - delta);
                            delta += size - columnWidth;

                            sum += size;
                            ++i;
                            size += ((i == palettes.size()) ? (width - sum) : 0);

                            TextView colorDot = new TextView(parent.getContext());
                            colorDot.setMinimumHeight(availableSize);
                            colorDot.setMinimumWidth(size);
                            colorDot.setTag(p);

                            GradientDrawable dotDrawable = new GradientDrawable();
                            {
                                dotDrawable.setShape(GradientDrawable.RECTANGLE);
                                dotDrawable.setColor(p.getColor());
                                // Only the first dot gets a full border; the others use a dashed
                                // stroke sized from the dot.
                                if (i == 1) {
                                    dotDrawable.setStroke(1, Color.BLACK);
                                } else {
                                    dotDrawable.setStroke(1, 0xFF000000, size * 2 + availableSize - 1, availableSize);
                                }
                            }
                            colorDot.setBackground(dotDrawable);

                            parent.addView(colorDot, size, availableSize);
                            // Taps and long presses reach the controller's onClick and
                            // onLongClick, which read the ColorDot from the tag.
                            colorDot.setOnClickListener(listener.colorWheel);
                            colorDot.setOnLongClickListener(listener.colorWheel);
                        }
                    }
                }

                // ready makes later passes sync the selector; clearing posted makes the next call
                // repost to the UI thread.
                listener.ready = true;
                posted = false;
            }
        }
    }
}
