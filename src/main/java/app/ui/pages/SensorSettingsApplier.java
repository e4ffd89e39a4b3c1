package app.ui.pages;

import app.model.SensorConfig;
import app.model.Unit;
import app.bluetooth.device.ResultCallback;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class SensorSettingsApplier implements ResultCallback {
    public final SensorListPage page;
    public final Unit sensor;
    public final List sensors;

    public SensorSettingsApplier(SensorListPage page, Unit sensor, List sensors) {
        this.page = page;
        this.sensor = sensor;
        this.sensors = sensors;
    }

    // Copies the source sensor's settings to every given sensor and takes them out of the selection.
    @Override
    public final void onResult(boolean result) {
        final SensorListPage page = this.page;
        final Unit sensor = this.sensor;
        final List sensors = this.sensors;
        Objects.requireNonNull(page);
        // Only sensitivity and tolerance are copied, taken from the source sensor's daylight
        // config; each sensor keeps its own calibration.
        final SensorConfig cachedDaylight = sensor.getDaylight();
        Iterator it = sensors.iterator();
        while (it.hasNext()) {
            final Unit unit = (Unit) it.next();
            final SensorConfig sensorConfig = unit.getDaylight();
            sensorConfig.sensitivity = cachedDaylight.sensitivity;
            sensorConfig.tolerance = cachedDaylight.tolerance;
            // A sensor without a config of its own got a fallback: it keeps it now.
            unit.daylightSensor = sensorConfig;
            // Each target is marked changed.
            unit.markChanged(true, false);
            page.selectedSensors.remove(unit);
        }
        // Configuring mode stays on while any selected sensor remains unconfigured.
        page.configuringMode = !page.selectedSensors.isEmpty();

        page.showAlertTimeSet(sensors.size());
        Log2.debug(UiUtils.formatString(Casa.instance, R.string.presence_alertSensorTimeSet, sensors.size()));
        page.dismiss();
    }
}
