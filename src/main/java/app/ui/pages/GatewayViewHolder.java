/*
 * Holds the icon, label and status views of one gateway row and fills them from a HueGateway. The
 * constructor looks up the three child views, stores itself as the container's tag and binds at
 * once, so fromView can later recover the holder from the row view, and bind can be called again
 * to show a different gateway.
 */
package app.ui.pages;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.gateway.hue.HueGateway;
import app.core.model.Unit;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class GatewayViewHolder {
	public final Casa casa;
	public final ImageView icon;
	public final TextView label;
	public final TextView status;
	public HueGateway gateway;
	public final ViewGroup container;

	/**
	 * A nonzero failCount picks the alert icon over the WLAN one. The status line shows the linked
	 * network's name in black, or the unpaired text in light gray when network is null.
	 */
	public void bind(HueGateway gateway) {
		this.gateway = gateway;
		if (this.gateway.failCount > 0) {
			this.icon.setImageBitmap(BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_alert));
		} else {
			this.icon.setImageBitmap(BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_wlan));
		}

		casa.mainUi.applyBrandColorFilter(this.icon, false, false);
		UiUtils.setText(this.casa, this.label, -1, this.gateway.mac);
		Unit gw = this.gateway.network;
		if (gw != null) {
			UiUtils.setText(casa, this.status, -1, gw.name);
			this.status.setTextColor(UiUtils.getColor(casa, R.color.black));
		} else {
			UiUtils.setText(this.casa, this.status, R.string.devices_unpairedGateway, null);
			this.status.setTextColor(UiUtils.getColor(casa, R.color.lightgray));
		}

	}

	@Override
	public String toString() {
		return "Gateway: " + this.gateway;
	}

	public GatewayViewHolder(Casa casa, HueGateway viewParent, ViewGroup container) {
		this.casa = casa;
		this.gateway = viewParent;
		this.container = container;
		this.icon = container.findViewById(R.id.lamp_icon);
		this.label = container.findViewById(R.id.lamp_label);
		this.status = container.findViewById(R.id.lamp_status);
		container.setTag(this);
		this.bind(this.gateway);
	}

	public static GatewayViewHolder fromView(View view) {
		return view != null && view.getTag() instanceof GatewayViewHolder ? (GatewayViewHolder) view.getTag() : null;
	}
}
