/*
 * Turns a JSON array of bridge records into HueGateway entries on the connector. Each record gives
 * a base URL from its internal IP and a MAC, taken from its MAC field or else from a 16-character
 * id; records lacking either are dropped. A gateway whose MAC is already in connector.gateways is
 * skipped. Otherwise it is added and bound to the networks the domain already knows for that MAC.
 * When no such network exists, or discovery is forced, a cloud lookup by MAC is sent, and its
 * answer goes to HueDiscoveryResultCallback.
 */
package app.gateway.hue;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;

import app.cloud.JsonCallback;
import app.cloud.NetworkListCallback;
import app.core.model.Unit;
import app.util.Log2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HueBridgeLookupCallback implements JsonCallback
{
	public final HueConnector connector;

	// instance methods ----------------------------------------------------------------------------

	public HueBridgeLookupCallback(HueConnector connector)
	{
		this.connector = connector;
	}

	// JsonCallback interface ----------------------------------------------------------------------

	@Override
	public final void onJson(int httpStatusCode, Object resultObject)
	{
		// Clear discovery time
		HueConnector connector = this.connector;
		// Reset on every response, before the type check, so even a non-array result clears it.
		connector.lastDiscoveryTime = 0L;

		// Parse result, if it is an array
		if (!(resultObject instanceof JSONArray))
			return;
		JSONArray list = (JSONArray)resultObject;

		// Handle all bridges
		int count = list.length();
		for(int index=0; index<count; index++)
		{
			// Extract bridge information
			JSONObject item = list.optJSONObject(index);
			if (item == null)
				continue;

			String id = item.optString("id",null);
			String ip = item.optString("internalipaddress",null);
			String macAddress = item.optString("macaddress",null);

			// Build absolute base URL
			String baseUrl = null;
			if (ip != null && !ip.isEmpty())
				baseUrl = "http://" + ip + "/";

			// Try to extract mac
			String mac = null;
			if (macAddress != null && !macAddress.isEmpty())
				mac = macAddress.replace(":","");
			// The fallback keeps characters 0–5 and 10–15 of the id and drops the four between
			// them, giving 12 characters; an id of any other length gives no MAC.
			if (mac == null && id != null && id.length() == 16)
				mac = id.substring(0,6) + id.substring(10);

			// Skip bridges without mac or base URL
			if (mac == null || baseUrl == null)
				continue;

			// Create gateway, skip bridges that are already known
			HueGateway newGateway = new HueGateway(connector,mac,baseUrl);
			// The scan and the add share one lock on the list, so a MAC repeated within this same
			// response is also skipped, since its first record was already added.
			synchronized (connector.gateways)
			{
				boolean alreadyKnown = false;
				for(HueGateway gateway : connector.gateways)
				{
					if(gateway.mac.equals(newGateway.mac))
					{
						alreadyKnown = true;
						break;
					}
				}
				if(alreadyKnown)
					continue;
				connector.gateways.add(newGateway);
			}

			// Associate known networks to gateway
			ArrayList<Unit> gatewayNetworks = (ArrayList<Unit>)connector.domain.findNetworksByMac(newGateway.mac);
			if(!gatewayNetworks.isEmpty())
			{
				HueGateway gatewayToUse = null;
				// Each known network gets its own gateway object: with two networks, newGateway
				// takes the first, and a second gateway with the same MAC and URL is created and
				// listed for the second.
				for(Unit network : gatewayNetworks)
				{
					if(gatewayToUse == null)
						gatewayToUse = newGateway;
					else
					{
						gatewayToUse = new HueGateway(connector,newGateway.mac,newGateway.baseUrl);
						connector.gateways.add(gatewayToUse);
					}
					gatewayToUse.setNetwork(network);
				}
			}
			Log2.info(connector + "found " + newGateway.mac + " at " + newGateway.baseUrl + " force=" + connector.discoveryForced + " size=" + gatewayNetworks.size());

			// Resolve networks via cloud if none are known or discovery is forced
			if(gatewayNetworks.isEmpty() || connector.discoveryForced)
			{
				HueDiscoveryResultCallback resultCallback = new HueDiscoveryResultCallback(connector, newGateway);
				CloudConnector cloudConnector = connector.domain.cloudConnector;
				// Marked pending before the request is sent.
				cloudConnector.pendingRequest = true;
				String path = "network/macs/" + newGateway.mac;
				String logMessage = "resolveNetworkByMAC " + path + ": ";
				String httpMethod = "GET";
				CloudConnector.ResponseFormat format = CloudConnector.ResponseFormat.JsonArray;
				NetworkListCallback callback = new NetworkListCallback(cloudConnector,resultCallback);
				cloudConnector.sendRequest(path,logMessage,null,false,httpMethod,null,format,callback);
			}
		}
	}
}
