/*
 * Applies a cloud answer listing the networks for one bridge MAC to the gateway that asked for it.
 * A failed or empty answer unbinds the gateway unless it already holds a network of known type.
 * Otherwise each listed network is matched by uuid against the domain. A known network takes the
 * cloud's MAC, id and type, and an unknown one is added to the domain. Each network is then
 * synchronized and bound to a gateway.
 */
package app.gateway.hue;

import veldenia.ambi.gateway.hue.HueConnector;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.NetworkType;

import java.util.Collection;
import java.util.List;

public final class HueDiscoveryResultCallback implements ResultCallback
{
	public final HueConnector connector;
	public final HueGateway device;

	// instance methods ----------------------------------------------------------------------------

	public HueDiscoveryResultCallback(HueConnector connector, HueGateway device)
	{
		this.connector = connector;
		this.device = device;
	}

	// ResultCallback interface --------------------------------------------------------------------

	@Override
	public final void onResult(ResultCode resultCode, Object object)
	{
		// Extract all networks
		HueConnector connector = this.connector;
		HueGateway gateway = this.device;
		// Cleared first, whatever the result, so forcing ends as soon as any answer arrives.
		connector.discoveryForced = false;
		if (resultCode != ResultCode.ResultOk
		 || !(object instanceof List)
		 || ((Collection)object).isEmpty())
		{
			// If network could not be discovered, clear any associated network from gateway
			Unit network = gateway.network;
			if (network == null || network.type == NetworkType.NetworkTypeUnknown)
				gateway.setNetwork(null);
		}
		else
		{
			@SuppressWarnings("unchecked")
			Collection<Unit> networks = (Collection<Unit>)object;
			HueGateway gatewayToUse = null;
			for(Unit network : networks)
			{
				// Find actual network
				synchronized(connector.domain.networks)
				{
					// Locks are taken as domain.networks first, then connector.gateways inside it.
					Unit existingNetwork = connector.domain.findOrCreateNetwork(network.uuid,false);
					HueGateway existingGateway = null;
					if(existingNetwork != null)
					{
						// Find a gateway already associated with this network
						synchronized (connector.gateways)
						{
							for(HueGateway curGateway : connector.getGateways())
							{
								if(curGateway.network == existingNetwork)
								{
									existingGateway = curGateway;
									break;
								}
							}
						}
					}

					// Associate network to first gateway if not done yet
					if(gatewayToUse == null)
						gatewayToUse = (existingGateway != null) ? existingGateway : gateway;
					else if(existingGateway == null)
					{
						// Only later networks with no gateway bound to them reach here. The first
						// network goes to the gateway already bound to it, or else to this one;
						// this branch makes a new gateway sharing this MAC and URL.
						gatewayToUse = new HueGateway(connector,gateway.mac,gateway.baseUrl);
						connector.gateways.add(gatewayToUse);
					}
					else
						gatewayToUse = existingGateway;

					if(existingNetwork != null)
					{
						existingNetwork.setHueMac(network.hueMac);
						existingNetwork.id = network.id;
						existingNetwork.setType(network.type);
						network = existingNetwork;
					}
					else
					{
						connector.domain.addNetwork(network);
						network.notifyChanged();
					}
				}

				network.synchronize(null);
				gatewayToUse.setNetwork(network);
			}
		}
	}
}
