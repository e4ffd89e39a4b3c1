/*
 * Sets or clears the daylight sensor's calibration offset from the dialog and then redraws the
 * calibrated value.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK and Reset of the daylight calibration dialog. OK sets the offset so the shown value equals
 * the measured value typed in; readings are lux + 1 (Unit.formatLevel): reading 500, base 20 and a
 * measured 600 give offset 121. Reset sets the offset to 0. Text that is not a number changes
 * nothing.
 */
public final class CalibrationInputListener implements DialogInterface.OnClickListener {
    public final DaylightSensorPage page;
    public final EditText input;

    public CalibrationInputListener(DaylightSensorPage page, EditText input) {
        this.page = page;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DaylightSensorPage page = this.page;
        if (page.daylightSensor == null) {
            // Without a sensor there is no reading to calibrate against, so both buttons do
            // nothing.
            return;
        }
        // Only the neutral button resets; every other button is treated as OK.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            page.calibration.offset = 0;
        } else {
            int measured;
            try {
                measured = Integer.parseInt(this.input.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Text that cannot be parsed leaves the offset and the shown value unchanged,
                // because updateCalibrationValue is skipped.
                return;
            }
            // The reading above the base is taken from the measured lux plus 1. For example,
            // reading 101, base 0 and measured 100 give offset 100 + 1 - 101 = 0.
            page.calibration.offset = measured + 1 - (page.daylightSensor.getSensorValue() - page.baseValue);
        }
        page.updateCalibrationValue();
    }
}
