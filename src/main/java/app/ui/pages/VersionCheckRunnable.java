/*
 * Applies the version request's result to the settings views held by VersionCheckCallback. It
 * hides the progress bar, then shows either the latest version with an update link or up-to-date
 * note, or a failure text. It then reveals the value and footer and marks the page as checked.
 */
package app.ui.pages;

import android.view.View;

import app.cloud.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class VersionCheckRunnable implements Runnable
	{
	public final VersionCheckCallback callback;
	public final ResultCode result;
	public final Object data;

	public VersionCheckRunnable(VersionCheckCallback c, ResultCode code, Object data)
		{
		callback = c;
		result = code;
		this.data = data;
		}

	@Override
	public void run()
		{
		Log2.log(this + "checkAppVersion " + result + "data=" + data);

		callback.bar.setVisibility(View.INVISIBLE);
		if (result == ResultCode.ResultOk && data instanceof String)
			{
			String version = (String)data;
			callback.latestValue.setText(UiUtils.formatVersion(version));
			// Plain string comparison, which matches numeric order for digit strings of equal
			// length. The URL joins the app server URL, the app mode key and the version with
			// dashes turned into underscores.
			if (version.compareTo("20211213") > 0)
				{
				String url = Casa.instance.cloudConnector.getAppServerUrl()
					+ "/app/download/" +
					Casa.instance.appMode.key.name() + "_" +
					UiUtils.formatVersion((String)data).replace('-', '_') +
					".apk";

				callback.footer.setText(UiUtils.formatString(Casa.instance, R.string.settings_update_android, url));
				}
			else
				{
				callback.footer.setText(R.string.settings_uptodate);
				}
			}
		else
			{
			callback.latestValue.setText("");
			callback.footer.setText(R.string.settings_failed);
			}
		callback.latestValue.setVisibility(View.VISIBLE);
		callback.footer.setVisibility(View.VISIBLE);
		callback.page.versionChecked = true;
		}
	}
