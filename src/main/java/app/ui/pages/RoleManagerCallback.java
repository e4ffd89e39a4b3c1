/*
 * Result callback of a manager check for a tapped row: the row view's tag holds the unit, and the
 * unit's kind picks one of three detail pages, each created under the list page's parent page. The
 * checks run in order, so a switch never reaches the sensor branches and a unit with a presence
 * sensor never opens the daylight page. A unit that matches none of them opens nothing.
 */
package app.ui.pages;

import android.view.View;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;

import java.util.Collections;
import java.util.List;

/**
 * Answer to the manager check of a tapped sensor or switch row: a switch opens its buttons, a
 * presence sensor its presence settings, a daylight sensor its daylight settings.
 */
public final class RoleManagerCallback implements ResultCallback {
    public final SensorListPage page;
    public final View view;

    public RoleManagerCallback(SensorListPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onResult(boolean granted) {
        // The tag is read after the grant arrives, and a row whose tag is not a Unit is ignored.
        if (!granted || !(view.getTag() instanceof Unit)) {
            return;
        }
        Unit unit = (Unit) view.getTag();
        // The unit is wrapped as a one-element list for SensorTimeSetter, which takes a list of
        // units.
        List<Unit> single = Collections.singletonList(unit);
        if (unit.isSwitch()) {
            SwitchDetailPage switchPage = (SwitchDetailPage) PopupFragment.create(SwitchDetailPage.class.getName(), page.parentPage, null, null);
            // The unit is set after the page is created and before it is shown.
            switchPage.unit = unit;
            UI.showPage(switchPage, "SwitchDetailPage", true, true);
        } else if (unit.fixtureType.hasPresenceSensor) {
            UnitControlSettingsPage presencePage = (UnitControlSettingsPage) PopupFragment.create(UnitControlSettingsPage.class.getName(), page.parentPage, null, null);
            // This page is shown first and only then given its control and done listener.
            UI.showPage(presencePage, "PresenceSensorPage", true, true);
            presencePage.setControl(unit, unit.getPresenceSensor(), 0, R.string.lamp_presenceSensorTitle, null, 2);
            // The done listener gets the list page, the one-element list and the unit.
            presencePage.doneListener = new SensorTimeSetter(page, single, unit);
        } else if (unit.fixtureType.remoteSettings != null) {
            DaylightSensorPage daylightPage = (DaylightSensorPage) PopupFragment.create(DaylightSensorPage.class.getName(), page.parentPage, null, null);
            UI.showPage(daylightPage, "DaylightSensorPage", true, true);
            // No settings to copy: the page offers the calibration of this one sensor.
            daylightPage.setSensor(unit, null);
        }
    }
}
