/*
 * A step in a scene sequence: a Scene with a duration, a level (default 1) and curve settings. A
 * null scene marks a wait step, which has a timer icon and a fixed name. loadSceneRefs builds refs
 * holding only a sceneId, and resolve later looks the scene up in the network. JSON output writes
 * the scene's own id, or 0 for a wait step.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Log2;
import app.util.UiUtils;

public class SceneRef implements Displayable {

	public int sceneId;
	public Scene scene;
	public int duration;
	public float level;
	public final Casa context;
	public SceneType levelCurve;
	public SceneCondition fadeCurve;

	public SceneRef(Casa ctx, Scene sc) {
		context = ctx;
		this.scene = sc;
		level = 1;
	}

	@Override
	public Bitmap getIconBitmap() {
		if (scene != null) return scene.getIconBitmap();
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_timer);
	}

	public static List<SceneRef> copyList(Collection<SceneRef> src) {
		ArrayList<SceneRef> copy = new ArrayList<>();
		if (!src.isEmpty())
		for (SceneRef sr: src) {
			copy.add(sr.copy());
		}
		return copy;
	}

	public static JSONArray toJsonArray(Collection<SceneRef> src) {
		JSONArray arr = new JSONArray();
		if (!src.isEmpty())
			for (SceneRef sr: src) {
				arr.put(sr.toJson());
			}
		return arr;
	}

	/**
	 * Entries that are not JSON objects are skipped. A missing level becomes 1, and every loaded
	 * ref gets the same type and condition.
	 */
	public static void loadSceneRefs(Casa ctx, Collection<SceneRef> out, JSONArray arr, SceneType type, SceneCondition cond) {
		if (out != null) {
			out.clear();
			int count = arr != null ? arr.length() : 0;
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					SceneRef action = null;
					JSONObject data = arr.optJSONObject(i);
					if (data != null) {
						action = new SceneRef(ctx, null);
						action.sceneId = data.optInt("scene");
						action.duration = data.optInt("duration");
						action.level = (float)data.optDouble("level", 1);
						action.levelCurve = type;
						action.fadeCurve = cond;
					}
					if (action != null) out.add(action);
				}
			}
		}
	}

	/**
	 * The copy holds the resolved scene object but not sceneId.
	 */
	public SceneRef copy() {
		SceneRef cp = new SceneRef(context, scene);
		cp.duration = duration;
		cp.level = level;
		cp.levelCurve = levelCurve;
		cp.fadeCurve = fadeCurve;
		return cp;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("scene", scene != null ? scene.sceneId : 0);
			obj.put("duration", duration);
			obj.put("level", level);
		} catch (JSONException e) {
			Log2.error(this + "export: " + e, e);
		}
		return obj;
	}

	/**
	 * A sceneId of 0 leaves scene as it is, so wait steps stay null.
	 */
	public void resolve(app.core.model.Unit network) {
		if (sceneId > 0) {
			scene = network.findSceneById(sceneId);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// The exact-class check means subclasses never compare equal. The scene is compared by
		// reference.
		if (obj == null || obj.getClass() != SceneRef.class) return false;

		SceneRef ref = (SceneRef) obj;
		return scene == ref.scene && duration == ref.duration && level == ref.level &&
				fadeCurve == ref.fadeCurve && levelCurve == ref.levelCurve;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public String name() {
		if (scene != null) return scene.name;
		return UiUtils.getString(context, R.string.scene_waitStep);
	}

	@Override
	public int getOpaqueColor() {
		return 0;
	}

	@Override
	public String toString() {
		return "SceneRef(id=" + (scene != null ? scene.sceneId : 0) + ", sid=" + (scene != null ? scene.siteSceneId : 0) + ", n=" + (scene != null ? scene.name : "") +
				", d=" + duration + ", l=" + level+ "): ";
	}
}
