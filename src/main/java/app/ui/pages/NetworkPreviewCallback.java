/*
 * Handles the reply to a network preview request: on an OK result with a JSON object, it builds a
 * new network unit from the domain and turns it into a preview. The unit is filled from the
 * object, queued with a NetworkJob, marked as a demo with full progress and given a title. It is
 * then applied against the network held here, and a PreviewMergeCallback bound to the host page
 * gets the outcome. Any other result code, or a null object, does nothing.
 */
package app.ui.pages;

import android.text.TextUtils;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.jobs.NetworkJob;
import app.core.model.Unit;
import app.model.NetworkType;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import org.json.JSONObject;

public final class NetworkPreviewCallback
    implements ResultCallback
{

    public final NetworkHistoryPage host;
    public final Unit network;

    @Override
    public final void onResult(ResultCode result, Object obj_network)
    {
        NetworkHistoryPage page = host;
        Unit network1 = network;
        if(result == ResultCode.ResultOk)
        {
            JSONObject object = (JSONObject)obj_network;
            Domain domain = Casa.instance.domain;
            Unit preview;
            if(object == null)
            {
                preview = null;
            } else
            {
                preview = domain.createNetwork();
                // An empty object still yields a preview unit, just without imported images or
                // fields, so it keeps whatever defaults createNetwork gives it.
                if(object.length() > 0)
                {
                    preview.importImages(object.optJSONArray("images"));
                    preview.applyJson(object);
                }
                preview.gatewayLink.enqueue(2, new NetworkJob(preview));
                preview.setType(NetworkType.NetworkTypeDemo);
                preview.setProgress(1.0F);
                preview.isPreview = true;
                // An empty name gets the default preview title; otherwise the name is put into the
                // formatted preview title string.
                preview.setName(TextUtils.isEmpty(preview.name) ? preview.domain.casa.getString(R.string.network_preview_default_title)
                        : preview.domain.casa.getString(R.string.network_preview_title, preview.name));
            }
            // The preview is null only when the JSON object was null.
            if(preview != null)
                preview.applyPreview(network1, new PreviewMergeCallback(page));
        }
    }

    public NetworkPreviewCallback(NetworkHistoryPage networkhistorypage, Unit network2)
    {
        host = networkhistorypage;
        network = network2;
    }
}
