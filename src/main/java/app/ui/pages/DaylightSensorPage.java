/*
 * An editor for one unit's daylight sensor settings, worked on as a copy made in setSensor, which
 * must run before the page is laid out. onPopupLayoutChanged shows a calibration row only for
 * fixtures without their own light sensing and when no callback is set, inserts sensitivity and
 * tolerance sliders bound to the copy, and registers the page for unit events. onUnitStateChanged
 * then refreshes the calibration reading. Done writes the copy back only if it differs and then
 * notifies the callback; Cancel throws the copy away.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.device.ResultCallback;
import app.model.CellBase;
import app.model.FixtureControl;
import veldenia.ambi.model.Domain;
import app.model.SensorConfig;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

import org.json.JSONObject;

public class DaylightSensorPage extends BaseFragment {
    /**
     * Stays null unless the calibration row is shown, and updateCalibrationValue checks for that.
     */
    public TextView calibrateValueView;
    public SensorConfig calibration;
    public Unit daylightSensor;
    public ResultCallback callback;
    /**
     * The sensor offset at the time setSensor ran, kept so the live reading can be shifted by any
     * later offset change.
     */
    public int baseValue;

    @Override
    public boolean updateNavigation(boolean z) {
        if (super.updateNavigation(z) && this.daylightSensor != null) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.setTitle(this.daylightSensor.name());
                actionBarController.resetViews(false, this);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
                actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
            }
            return true;
        }
        return false;
    }

    public void setSensor(Unit unit, ResultCallback resultCallback) {
        this.daylightSensor = unit;
        this.callback = resultCallback;
        // The settings are copied field by field, so the sliders and the calibration dialog change
        // only this copy until Done is pressed.
        SensorConfig daylight = unit.getDaylight();
        SensorConfig sensorConfig = new SensorConfig();
        sensorConfig.sensitivity = daylight.sensitivity;
        sensorConfig.tolerance = daylight.tolerance;
        sensorConfig.offset = daylight.offset;
        this.calibration = sensorConfig;
        this.baseValue = sensorConfig.offset;
    }

    @Override
    public void onPause() {
        super.onPause();
        Casa.instance.domain.removeListener(this);
    }

    public final void updateCalibrationValue() {
        Unit unit = this.daylightSensor;
        if (unit != null && this.calibrateValueView != null) {
            // The shown value is the live reading minus baseValue plus the edited offset; with a
            // reading of 400, baseValue 50 and offset 80 it shows 430.
            this.calibrateValueView.setText(Unit.formatLevel((unit.getSensorValue() - this.baseValue) + this.calibration.offset, this.daylightSensor));
        }
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onPopupLayoutChanged() {
        View rootView = getView();
        if (rootView != null && this.daylightSensor != null) {
            int showCalibration = 1;
            rootView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
            // The calibration row is hidden when the fixture type senses light itself or when a
            // result callback was given.
            if (this.daylightSensor.fixtureType.hasLightSensing() || this.callback != null) {
                showCalibration = 0;
            }
            rootView.findViewById(R.id.daylight_calibrate_container).setVisibility(showCalibration != 0 ? View.VISIBLE : View.GONE);
            if (showCalibration != 0) {
                rootView.findViewById(R.id.daylight_calibrate).setOnClickListener(this);
                this.calibrateValueView = (TextView) rootView.findViewById(R.id.daylight_calibrate_value);
                updateCalibrationValue();
            }
            final View findViewById = rootView.findViewById(R.id.daylight_sensitivity_footer);
            ViewGroup viewGroup = (ViewGroup) findViewById.getParent();
            int indexOfChild = viewGroup.indexOfChild(findViewById);
            // The sliders are built only when the footer view is not itself a ViewGroup.
            if (!(viewGroup.getChildAt(indexOfChild) instanceof ViewGroup)) {
                // Sensitivity and tolerance sliders, inserted in front of the footer.
                float[] fArr = {0.0f, 0.0f};
                // Maximum values: sensitivity covers 0 to 100 percent and tolerance 0 to 50
                // percent; fArr holds the matching minimums.
                final float[] fArr2 = {100.0f, 50.0f};
                int[] iArr = {R.string.daylight_sensitivity, R.string.daylight_tolerance};
                int insertIndex = indexOfChild;
                for (int i2 = 0; i2 < 2; i2++) {
                    JSONObject jSONObject = null;
                    try {
                        // For example
                        // {"type":"slider","name":"Sensitivity","unit":"%","minf":0.0,"maxf":100.0},
                        // which FixtureControl.fromJson turns into a slider control.
                        jSONObject = new JSONObject("{\"type\":\"slider\", \"name\":\"" + UiUtils.getString(Casa.instance, iArr[i2]) + "\",\"unit\":\"%\",\"minf\":" + fArr[i2] + ",\"maxf\":" + fArr2[i2] + "}");
                    } catch (Exception e) {
                        Log2.error("fake " + e, e);
                    }
                    FixtureControl fromJson = FixtureControl.fromJson(Casa.instance, jSONObject);
                    View inflate2 = Casa.instance.getLayoutInflater().inflate(fromJson.getLayout()[0], null);
                    inflate2.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.white));
                    final int i3 = i2;
                    final float[] fArr3 = fArr;
                    // Maps the slider's 0 to 1 level onto the chosen field. getLevel gives (value
                    // - min) / (max - min), clamped, so a tolerance of 25 reads as 0.5; setLevel
                    // reverses this, so level 0.4 sets the tolerance to 20.
                    new FixtureControlView(null, fromJson, inflate2, new CellBase() {
                        @Override // app.model.CellBase
                        public float getLevel() {
                            int i4 = i3;
                            SensorConfig sensorConfig = DaylightSensorPage.this.calibration;
                            float f = i4 == 0 ? sensorConfig.sensitivity : sensorConfig.tolerance;
                            float[] fArr4 = fArr3;
                            return UiUtils.clamp((f - fArr4[i4]) / (fArr2[i4] - fArr4[i4]));
                        }

                        @Override // app.model.CellBase
                        public void setLevel(float f) {
                            float[] fArr4 = fArr3;
                            int i4 = i3;
                            float f2 = ((fArr2[i4] - fArr4[i4]) * f) + fArr4[i4];
                            SensorConfig sensorConfig = DaylightSensorPage.this.calibration;
                            if (i4 == 0) {
                                sensorConfig.sensitivity = f2;
                            } else {
                                sensorConfig.tolerance = f2;
                            }
                        }
                    }, false, Casa.instance);
                    // Only on the first pass, and only when the view before the footer is a
                    // ViewGroup: that view and the one two places after the footer are removed,
                    // and the insert position moves back one, so the first slider takes the
                    // removed view's place.
                    if (insertIndex == indexOfChild && (viewGroup.getChildAt(insertIndex - 1) instanceof ViewGroup)) {
                        viewGroup.removeViewAt(insertIndex - 1);
                        viewGroup.removeViewAt(insertIndex + 1);
                        insertIndex--;
                    }
                    viewGroup.addView(inflate2, insertIndex);
                    // Each later slider goes three positions further on than the one before it.
                    insertIndex += 3;
                }
            }
            Domain networkSession = Casa.instance.domain;
            Unit unit = this.daylightSensor;
            EventDispatcher eventDispatcher = networkSession.eventDispatcher;
            if (eventDispatcher != null) {
                // Subscribes to events for this unit so that onUnitStateChanged keeps the
                // calibration reading current; onPause removes the listener again.
                eventDispatcher.register(this, new Object[]{unit}, -1L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tags are compared by reference with the "cancel" and "done" literals; any other click is
        // checked by view id.
        if (view.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        } else if (view.getTag() != "done") {
            if (view.getId() == R.id.daylight_calibrate) {
                View dialogView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
                EditText editText = (EditText) dialogView.findViewById(R.id.scene_name);
                UiUtils.showKeyboard(Casa.instance, editText);
                // 2 is InputType.TYPE_CLASS_NUMBER, so only digits can be typed.
                editText.setInputType(2);
                // One listener serves both the OK and the Reset buttons; Cancel has no listener
                // and just closes the dialog.
                CalibrationInputListener calibrationInputListener = new CalibrationInputListener(this, editText);
                AlertDialog.Builder createDialog = UiUtils.createDialogBuilder(Casa.instance, R.string.daylight_calibrationTitle, null, R.string.daylight_enterMeasuredValue, null, R.string.btn_ok, calibrationInputListener, R.string.btn_cancel, null);
                createDialog.setNeutralButton(R.string.btn_reset, calibrationInputListener);
                createDialog.setView(dialogView);
                UiUtils.showDialog(Casa.instance, "enterCalibrationValue", createDialog, true);
            }
        } else {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            Unit unit = this.daylightSensor;
            if (unit != null) {
                SensorConfig sensorConfig = this.calibration;
                SensorConfig sensorConfig2 = unit.daylightSensor;
                byte[] bArr = UiUtils.EMPTY_BYTES;
                // The unit is changed and marked only if the edited copy differs from its current
                // daylightSensor; the callback is told true either way.
                if (!Objects.equals(sensorConfig, sensorConfig2)) {
                    unit.daylightSensor = sensorConfig;
                    unit.markChanged(true, true);
                }
            }
            ResultCallback resultCallback = this.callback;
            if (resultCallback != null) {
                resultCallback.onResult(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the sensor is cleared, updateNavigation, onPopupLayoutChanged and
        // updateCalibrationValue all do nothing.
        this.daylightSensor = null;
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.log(this + "onCreateView ");
        return layoutInflater.inflate(R.layout.daylight_sensor_page, viewGroup, false);
    }

    @Override
    public void onUnitStateChanged(Unit unit) {
        Unit unit2 = this.daylightSensor;
        // Units are compared by identity, so events for other units are ignored.
        if (unit == unit2 && unit2 != null) {
            updateCalibrationValue();
        }
    }
}
