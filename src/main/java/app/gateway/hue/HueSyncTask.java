/*
 * Periodic poll for Hue bridges: binds unbound gateways to ready networks whose Hue MAC matches,
 * then asks every gateway to fetch its state.
 */
package app.gateway.hue;

import veldenia.ambi.gateway.hue.HueConnector;

import app.core.model.Unit;

import java.util.ArrayList;
import java.util.TimerTask;

public class HueSyncTask extends TimerTask
{
	public final HueConnector connector;

	// instance methods ----------------------------------------------------------------------------

	public HueSyncTask(HueConnector connector)
	{
		this.connector = connector;
	}

	// TimerTask interface -------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Check for connector availability and whether we're not currently discovering devices
		HueConnector connector = this.connector;
		// This method also sets discoveryEnabled while it fetches, so a run that starts while
		// another is fetching returns at once.
		if (connector.discoveryEnabled || connector.pollTimer == null)
			return;

		// Assimilate gateways from networks
		ArrayList<Unit> networks = (ArrayList<Unit>)connector.domain.getNetworks();
		for(Unit network : networks)
		{
			String mac = network.hueMac;
			// Networks that are not ready, have no Hue MAC or belong to a site are not bound here.
			if(!network.isReady() || mac == null || mac.isEmpty() || network.site != null)
				continue;
			for(HueGateway gw : connector.getGateways())
			{
				if(gw.network == null && gw.mac.equals(mac))
				{
					gw.setNetwork(network);
					break;
				}
			}
		}
		connector.discoveryEnabled = true;
		for(HueGateway gw : connector.getGateways())
			gw.fetchState();
		connector.discoveryEnabled = false;
	}
}
