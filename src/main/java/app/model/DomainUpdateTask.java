/*
 * Runs on a timer to drive every network of the domain while the domain has a timer task and is
 * not shutting down. For each network it advances the level animator. It then starts a sync when
 * the network is loading and idle, or exports and syncs once nextSaveTime has passed. Finally it
 * runs pending tasks and ticks the poll timer.
 */
package app.model;

import veldenia.ambi.model.Domain;

import java.util.TimerTask;

import app.core.gateway.device.PollTimer;

public class DomainUpdateTask extends TimerTask {
	public final Domain domain;

	public DomainUpdateTask(Domain domain) {
		super();
		this.domain = domain;
	}

	@Override
	public void run() {
		if(this.domain.timerTask != null && !this.domain.shuttingDown) {
			for (app.core.model.Unit network : this.domain.getNetworks()) {
				network.levelAnimator.update();
				if(network.status == NetworkStatus.NetworkStatusLoading && !network.isSyncing()) {
					network.synchronize(null);
				} else if(network.nextSaveTime > 0L && System.currentTimeMillis() >= network.nextSaveTime) {
					network.exportAndSynchronize(null);
				}

				// A scene link waits in the network's tasks until the network is loaded.
				network.runPendingTasks();

				PollTimer ticker = network.ticker;
				if(ticker != null) {
					ticker.tick();
				}
			}

		}
	}
}
