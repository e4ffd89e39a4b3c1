/*
 * Callback that opens the network page after an earlier operation succeeds, and does nothing on
 * failure. The page is created under the owner's parent page and is configured with the owner's
 * network and grade. It uses sharing mode when the stored view id is the sharing row, and settings
 * mode otherwise.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;

public final class NetworkPageOpener implements ResultCallback
	{
	public final int viewId;
	public final NetworkSetupFragment owner;

	public NetworkPageOpener(NetworkSetupFragment owner, int viewId)
		{
		this.owner = owner;
		this.viewId = viewId;
		}

	@Override
	public final void onResult(boolean success)
		{
		NetworkSetupFragment owner = this.owner;
		int viewId = this.viewId;
		if (success)
			{
			BaseFragment contents =
				BaseFragment.create(
					NetworkPage.class.getName(), owner.parentPage, null, null);
			UI.showPage(contents, "NetworkPage", true, true);
			((NetworkPage)contents).configure(owner.network, owner.network.grade,
				viewId == R.id.more_network_setup_sharing
					? NetworkPage.PageMode.NetworkPageModeSharing
					: NetworkPage.PageMode.NetworkPageModeSettings,
				null);
			}
		}
	}
