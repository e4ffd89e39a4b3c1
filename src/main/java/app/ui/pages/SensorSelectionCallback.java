/*
 * Selection callback of the sensor list for a daylight settings page.
 */
package app.ui.pages;

import app.model.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Links the sensors chosen on the sensor list to the scene, then shows their names and redraws
 * the curve, whose lux range follows the sensors.
 */
public final class SensorSelectionCallback implements SelectionCallback {
    public final DaylightSettingsPage page;

    public SensorSelectionCallback(DaylightSettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onSelected(List<Unit> sensors) {
        DaylightSettingsPage page = this.page;
        // The list is copied, so the scene does not share the caller's list object.
        page.scene.setSensors(new ArrayList<>(sensors));
        // The sensor names are updated before the curve is redrawn.
        page.updateLinkedSensorList();
        page.redrawGraph();
    }
}
