/*
 * Runs as a periodic timer task that checks every device held by the Bluetooth connector on each
 * tick. Per device it decides whether to disconnect it, queue it for a retry or queue it for a
 * reset. Now and then it also starts a rescan. It reads and writes the connector's shared state
 * directly (lastResetTime, tickCount, lastScanTime and the retry and reset queues). Each queue is
 * filled only while it is empty and under its own lock, and it is processed after that lock is
 * released.
 */
package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.model.Fixture;
import app.model.FixtureStatus;
import app.model.NetworkEvent;
import app.core.model.Unit;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ConnectionWatchdog extends TimerTask
{
	public final BluetoothConnector connector;

	public ConnectionWatchdog(BluetoothConnector connector)
	{
		this.connector = connector;
	}

	@Override
	public void run()
	{
		BluetoothConnector c = this.connector;
		// Nothing is checked without an adapter, or once the connector is stopped or the domain is
		// shutting down.
		if (c.adapter == null || c.stopped || c.domain.shuttingDown)
		{
			return;
		}

		List<BtDevice> connectedDevices = c.getDevices();
		boolean connectedToCloud = false;

		long now = System.currentTimeMillis();
		long fromLast = now - c.lastResetTime;
		if (fromLast > 20000 && c.domain.cloudConnector.isNetworkConnected())
		{
			// flagged devices are reset at most every 20 s and only while the cloud is reachable
			connectedToCloud = true;
		}

		ArrayList<BtDevice> retryDevices = new ArrayList<>();
		ArrayList<BtDevice> crashedDevices = new ArrayList<>();
		for (BtDevice device : connectedDevices)
		{
			Fixture f = device.getFixture();

			// check if operation on the device is stalled
			if (device.expireStaleActions())
			{
				// Expired pending actions mean the device is dropped and reported as removed. The
				// vendor and status checks are skipped for it, but the reset flag below is still
				// tested.
				c.disconnectDevice(device);
				c.domain.dispatchEvent(NetworkEvent.deviceWasRemoved, device);
			}
			else if (f != null)
			{
				// check if fixture has changed vendor
				String id = c.domain.extraString;
				// A loaded fixture whose vendor differs from the domain's extraString is
				// disconnected. A null extraString turns this check off.
				if (f.status == FixtureStatus.FixtureStatusLoaded && id != null && !id.equals(f.vendor))
				{
					c.disconnectDevice(device);
				}
				else if (f.status == FixtureStatus.FixtureStatusNotFound)
				{
					retryDevices.add(device);
				}
			}

			// Bit 0 of flags marks a device for reset.
			if (connectedToCloud && (device.flags & 1) != 0)
			{
				Log2.log(c + " chrashed device " + device);
				crashedDevices.add(device);
			}
		}

		if (!retryDevices.isEmpty())
		{
			// Add retries only if queue is empty.
			boolean retry;
			synchronized (c.retryQueue)
			{
				if ((retry = c.retryQueue.isEmpty()))
				{
					c.retryQueue.addAll(retryDevices);
				}
			}
			if (retry)
			{
				c.processRetryQueue();
			}
		}

		if (!crashedDevices.isEmpty())
		{
			boolean deviceReset = false;
			// Crashed devices are queued only when no reset is pending; otherwise this tick's list
			// is dropped and the devices are found again on a later tick. lastResetTime moves only
			// when a batch was really queued, so the 20 s gap counts from that batch.
			synchronized (c.resetQueue)
			{
				if (c.resetQueue.isEmpty())
				{
					c.resetQueue.addAll(crashedDevices);
					deviceReset = true;
				}
			}
			if (deviceReset)
			{
				c.lastResetTime = now;
				c.processResetQueue();
			}
		}

		long fromScan = now - c.lastScanTime;
		// The post-increment compares the old value, so counts 0 to 8 fail and the tenth tick (old
		// value 9) passes. The count is reset only when the scan-time test also passes (8 s since
		// the last scan, or no scan active); otherwise it keeps growing and the check repeats on
		// every later tick.
		if (c.tickCount++ > 8 && (fromScan >= 8000 || !c.scanActive))
		{
			c.tickCount = 0;
			if (!c.domain.bluetoothDisabled && c.scanner != null)
			{
				// A rescan is skipped while any connector device, or any network's gateway-link
				// device, is still connecting.
				boolean connecting = false;

				for (BtDevice d : c.getDevices())
				{
					if (d.connState == ConnectionState.ConnectionConnecting)
					{
						connecting = true;
						break;
					}
				}

				if (!connecting)
				{
					for (Unit network : c.domain.getNetworks())
					{
						ActionRunner link = network.gatewayLink.runner;
						if (link != null && link.device.connState == ConnectionState.ConnectionConnecting)
						{
							connecting = true;
							break;
						}
					}

					if (!connecting)
					{
						Log2.log("rescan fromLast=" + fromScan);
						c.rescan();
					}
				}
			}
		}
	}
}
