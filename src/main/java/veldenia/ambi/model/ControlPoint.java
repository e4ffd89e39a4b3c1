/*
 * Adapts PointF to the graph library's data-point interface by widening its float coordinates to
 * doubles.
 */
package veldenia.ambi.model;

import android.graphics.PointF;

import com.jjoe64.graphview.series.DataPointInterface;

import java.util.Locale;

/**
 * One editable point of a control curve: x is the position on the curve (hour of day, lux) and y
 * the value there (colour temperature, level). Graph views read it as a data point.
 */
public class ControlPoint extends PointF implements DataPointInterface {

    public ControlPoint(float x, float y) {
        super(x, y);
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        // US locale keeps the decimal point fixed, e.g. (6.5, 2700) prints "(6.50, 2700.00)".
        return String.format(Locale.US, "(%.2f, %.2f)", x, y);
    }
}
