package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ResultCallback;
import app.model.ControlActionSwitch;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A callback that, once a presence time has been set, copies the source unit's presence switch to
 * every listed sensor, marking only the units whose switch actually changes. Sensors whose fixture
 * type has no remote settings are dropped from the page's selection, and configuring mode stays on
 * only while selected sensors remain. It then shows an alert with the number of listed sensors and
 * dismisses the page.
 */
public final class SensorTimeSetter implements ResultCallback {
    public final SensorListPage owner;
    public final List sensors;
    public final Unit sourceUnit;

    public SensorTimeSetter(SensorListPage sensorListPage, List list, Unit unit) {
        this.owner = sensorListPage;
        this.sensors = list;
        this.sourceUnit = unit;
    }

    @Override
    public final void onResult(boolean z) {
        SensorListPage sensorListPage = this.owner;
        List list = this.sensors;
        Unit unit = this.sourceUnit;
        Objects.requireNonNull(sensorListPage);
        // Copies the source unit's presence setting to every listed sensor.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Unit unit2 = (Unit) it.next();
            ControlActionSwitch controlActionSwitch = unit.getPresenceSensor();
            ControlActionSwitch controlActionSwitch2 = unit2.presenceSensor;
            byte[] bArr = UiUtils.EMPTY_BYTES;
            // Units whose switch already equals the source's are left as they are and are not
            // marked changed.
            if (!Objects.equals(controlActionSwitch2, controlActionSwitch)) {
                unit2.presenceSensor = controlActionSwitch;
                unit2.markChanged(true, false);
            }
            // A unit is removed from the selection only when its fixture type has no remote
            // settings.
            if (unit2.fixtureType.remoteSettings == null) {
                sensorListPage.selectedSensors.remove(unit2);
            }
        }
        sensorListPage.configuringMode = !sensorListPage.selectedSensors.isEmpty();
        // The count covers every listed sensor, including those that needed no change; the result
        // flag passed in is not consulted.
        sensorListPage.showAlertTimeSet(list.size());
        Log2.log(UiUtils.formatString(Casa.instance, R.string.presence_alertSensorTimeSet, list.size()));
        sensorListPage.dismiss();
    }
}
