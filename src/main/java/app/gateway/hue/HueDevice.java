package app.gateway.hue;

import veldenia.ambi.model.Domain;

import app.device.DeviceBase;
import app.core.model.Unit;
import app.cloud.HttpRequest;
import app.cloud.StringCallback;
import app.model.ControlGroup;
import app.util.Log2;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One light on a Hue bridge, mirrored into a Unit.
 */
public class HueDevice extends DeviceBase
{
	public final int id;
	public final HueGateway bridge;

	public  long pendingSince;
	public  String deviceName;
	public  String deviceType;
	public  String modelId;
	public  HueState pendingState;
	public  HueState state;
	/** Whether the unit was last given the state through a loaded fixture. */
	public  boolean stateShown;
	/** Sends this light's states one at a time, so the bridge applies them in the order they were set. */
	public  final ExecutorService sender = Executors.newSingleThreadExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "hue");
		thread.setDaemon(true);
		return thread;
	});

	// instance methods ----------------------------------------------------------------------------

	public HueDevice(HueGateway bridge,int id)
	{
		super(null);
		this.bridge = bridge;
		this.id = id;
		this.state = new HueState();
	}

	// DeviceBase methods --------------------------------------------------------------------------

	public JSONObject buildDiagnostics()
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("id",id);
			result.put("model",((modelId == null) ? "nil" : modelId));
			result.put("type",((deviceType != null) ? deviceType : "nil"));
			result.put("reachable",state.reachable);
			result.put("state",state.toJson());
		}
		catch(JSONException e)
		{
			Log2.error(this + " buildDiagnostics " + e,e);
		}
		return result;
	}

	@Override
	public boolean isGroup()
	{
		return false;
	}

	// HueDevice interface -------------------------------------------------------------------------

	public void updateFromJson(JSONObject data)
	{
		deviceName = data.optString("name",null);
		modelId = data.optString("modelid",null);
		deviceType = data.optString("type",null);

		// Find a matching fixture
		if (fixture == null)
		{
			Domain domain = bridge.connector.domain;
			fixture = domain.getFixtureByKey(modelId);
			if (fixture == null)
			{
				fixture = domain.getFixtureByKey(deviceType);
				if (fixture == null)
					fixture = domain.getFixture(1);
			}
		}

		// Extract current member state
		HueState newState = new HueState();
		JSONObject stateJson = data.optJSONObject("state");
		if (stateJson != null)
		{
			newState.on = stateJson.optBoolean("on",false);
			newState.reachable = stateJson.optBoolean("reachable",false);
			newState.brightness = stateJson.optInt("bri",0);
			newState.colorTemp = stateJson.optInt("ct",0);
			newState.colorMode = HueState.parseColorMode(stateJson.optString("colormode",null));
			// Modes other than Xy and Hs leave x, y, hue and saturation as the constructor set
			// them.
			switch(newState.colorMode)
			{
			case Xy:
			{
				JSONArray xyArray = stateJson.optJSONArray("xy");
				// xy needs exactly two entries; anything else gives 0, 0.
				if(xyArray != null && xyArray.length() == 2)
				{
					newState.x = (float)xyArray.optDouble(0,0);
					newState.y = (float)xyArray.optDouble(1,0);
				}
				else
					newState.x = newState.y = 0;
				break;
			}
			case Hs:
			{
				newState.hue = stateJson.optInt("hue",0);
				newState.saturation = stateJson.optInt("sat",0);
				break;
			}
			}
		}
		else
		{
			newState.on = false;
			newState.reachable = false;
			newState.brightness = 0;
			newState.colorTemp = 0;
			newState.colorMode = HueState.parseColorMode(null);
			newState.x = 0;
			newState.y = 0;
			newState.hue = 0;
			newState.saturation = 0;
		}
		// Without a unit, nothing is stored and state stays unchanged.
		if (unit != null)
		{
			// Check for a new state
			if (pendingState == null)
			{
				// Only a changed state is pushed to the unit, and a state read before the fixture
				// loaded is pushed again once it has.
				if(!newState.equals(state) || !stateShown)
				{
					state = newState;
					stateShown = fixture.isLoaded();
					unit.setStateFromAir(newState.toControlGroup(fixture),unit.sceneId,state.reachable,true,0,0);
					// The bridge keeps the brightness of a light that is off: the level it comes back at.
					unit.setLastOnLevel(state.brightness / 254.0f);
				}
			}
			else if (newState.equals(pendingState) || System.currentTimeMillis() - pendingSince > 7000L)
				pendingState = null;
		}
	}

	/**
	 * Sends a unit state to the bridge (PUT lights/<id>/state). The state is kept as pending, so
	 * polls that still report the old state do not overwrite the unit for up to 7 s.
	 */
	public void setState(ControlGroup group)
	{
		Unit network = bridge.network;
		if (group == null || fixture == null || network == null || network.hueUsername == null)
			return;
		HueState target = HueState.fromControlGroup(group, fixture);
		target.reachable = state.reachable;
		pendingState = target;
		pendingSince = System.currentTimeMillis();
		try
		{
			HttpRequest request = new HttpRequest(new URL(bridge.baseUrl + "api/" + network.hueUsername + "/lights/" + id + "/state"), target.toCommand());
			request.async = true;
			request.method = "PUT";
			request.prepare();
			request.stringCallback = new StringCallback()
			{
				@Override
				public void onFailure(int responseCode, String errorText)
				{
					Log2.debug(HueDevice.this + " setState failed " + responseCode + " " + errorText);
					pendingState = null;
				}
			};
			sender.execute(request);
		}
		catch(Exception e)
		{
			Log2.error(this + " setState " + e,e);
			pendingState = null;
		}
	}

	// NSObject ------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		return "HueDevice<name=" + deviceName + ", id=" + id + ", state=" + state + '>';
	}

	// Device abstract methods ---------------------------------------------------------------------

	@Override
	public Unit getNetwork()
	{
		// Null until the bridge is bound to a network.
		return bridge.network;
	}

	@Override
	public String name()
	{
		return deviceName;
	}
}
