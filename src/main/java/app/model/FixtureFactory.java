/*
 * Builds and caches fixture definitions from bundled demo resources. getFixture looks a type up
 * first in the domain, then in the shared static fixtures list, and only then creates a fixture.
 * It registers the new fixture, fills it from a raw JSON resource and attaches an icon read from a
 * drawable. loadDemoJson does the resource read and parse for it, and clearFixtures resets and
 * empties the shared list.
 */
package app.model;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public final class FixtureFactory {
    /**
     * Cache of the fixtures built here, matched by their id field; clearFixtures resets each entry
     * and empties it.
     */
    public static final Collection<Fixture> fixtures = new ArrayList<>();

    public static Fixture getFixture(int type, Casa casa) {
        Fixture ff = casa.domain.getFixtureByKey(String.valueOf(type));
        if (ff != null)
            return ff;

        for (Fixture f : fixtures) {
            if (f.id == type)
                return f;
        }

        ff = new Fixture(casa, type);
        // The fixture is registered before any import, so it stays cached even when neither JSON
        // nor icon loads.
        fixtures.add(ff);

        // getIdentifier gives 0 when no type-specific resource exists, so did > 0 chooses between
        // the per-type file and the generic demo_device; only the per-type case retries with the
        // generic one below.
        int did = casa.getResources().getIdentifier("demo_device_" + type, "raw", "veldenia.ambi");
        JSONObject json = loadDemoJson(casa, did > 0 ? did : R.raw.demo_device);
        if (json != null) {
            ff.importFromJson(json);
        } else if (did > 0) {
            // can't find device-specific definition; fallback
            json = loadDemoJson(casa, R.raw.demo_device);
            if (json != null)
                ff.importFromJson(json);
        }

        ff.id = type;
        ff.status = FixtureStatus.FixtureStatusLoaded;

        // A missing drawable gives lid 0; openRawResource then throws, the catch logs it and the
        // fixture is still returned, without an icon.
        int lid = casa.getResources().getIdentifier("demo_lamp" + type, "drawable", "veldenia.ambi");
        try {
            InputStream in = casa.getResources().openRawResource(lid);
            byte[] data = UiUtils.readFully(in);
            ff.setIconData(data, false);
            Log2.info("buildFixture " + type + " lid=" + lid + " did=" + did + " in=" + in + " dataLength=" + data.length);
        } catch (Exception e) {
            Log2.error("buildFixture type=" + type + " e=" + e, e);
        }
        return ff;
    }

    public static JSONObject loadDemoJson(Casa activity, int resId) {
        // Returns null while shutting down, for an empty object, or when the resource can't be
        // opened or parsed, so callers see all of these as no data.
        if (activity.domain.shuttingDown)
            return null;
        try {
            InputStream in = activity.getResources().openRawResource(resId);
            byte[] data = UiUtils.readFully(in);
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (json.length() > 0)
                return json;
        } catch (Exception e) {
            // missing or malformed resource
        }
        return null;
    }

    public static void clearFixtures() {
        for (Fixture f : fixtures)
            f.reset();
        fixtures.clear();
    }
}
