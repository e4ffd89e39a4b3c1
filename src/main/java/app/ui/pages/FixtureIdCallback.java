/*
 * Takes the fixture id the user entered, saves it as the shared template id, and adds a unit from
 * that fixture to the grid page. A new id is written as {"id": n} to the "templateId" file in the
 * data directory. A fixture that is not loaded yet is handed to FixtureLoadRetry after 2000 ms.
 */
package app.ui.pages;

import veldenia.ambi.ui.Casa;

import app.model.Fixture;
import app.model.FixtureStatus;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public final class FixtureIdCallback implements UiUtils.InputCallback {
    public final UnitGridPage page;

    public FixtureIdCallback(UnitGridPage gridPage) {
        this.page = gridPage;
    }

    @Override
    public final void onResult(boolean z, Object obj) {
        UnitGridPage gridPage = this.page;
        Objects.requireNonNull(gridPage);
        // A cancelled prompt, or a result that is not a String, leaves everything unchanged.
        if (z && (obj instanceof String)) {
            File dataDirectory = Casa.instance.domain.getDataDir();
            int parseInt = UiUtils.parseInt((String) obj, 10);
            // The file is rewritten only when the id changes; a write failure is logged, and the
            // in-memory id keeps the new value.
            if (parseInt != UnitGridPage.templateFixtureId) {
                UnitGridPage.templateFixtureId = parseInt;
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("id", UnitGridPage.templateFixtureId);
                    UiUtils.writeJson(new File(dataDirectory, "templateId"), jSONObject);
                } catch (Exception e) {
                    Log2.error("saveLastFixtureId " + e, e);
                }
            }
            Fixture fixtureById = Casa.instance.domain.getFixtureById(UnitGridPage.templateFixtureId);
            if (fixtureById.status == FixtureStatus.FixtureStatusLoaded) {
                gridPage.addUnitFromTemplate(fixtureById);
            } else {
                UiUtils.runDelayed(Casa.instance, new FixtureLoadRetry(gridPage, fixtureById), 2000);
            }
        }
    }
}
