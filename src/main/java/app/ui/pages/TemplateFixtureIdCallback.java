package app.ui.pages;

import app.model.Fixture;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fixture id typed for a demo unit: it is kept as the next default (also in the data
 * directory) and a unit of that fixture type is added.
 */
public final class TemplateFixtureIdCallback implements UiUtils.InputCallback {
    public final UnitGridPage page;

    public TemplateFixtureIdCallback(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean ok, Object text) {
        if (!ok || text == null) {
            return;
        }
        int id;
        try {
            id = Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            Log2.debug(page + " template fixture id not a number: " + text);
            return;
        }
        UnitGridPage.templateFixtureId = id;
        Domain domain = Casa.instance.domain;
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            UiUtils.writeJson(new File(domain.getDataDir(), "templateId"), json);
        } catch (JSONException e) {
            Log2.error(page + " templateId: " + e, e);
        }
        Fixture fixture = null;
        for (Object f : domain.getFixtures()) {
            if (((Fixture) f).id == id) {
                fixture = (Fixture) f;
                break;
            }
        }
        if (fixture == null) {
            fixture = new Fixture(Casa.instance, id);
            domain.loadFixture(fixture, null);
        }
        page.addUnitFromTemplate(fixture);
    }
}
