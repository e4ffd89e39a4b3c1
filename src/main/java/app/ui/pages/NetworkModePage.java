/*
 * Shows a list of selectable network modes, built in code from a string array with one row per
 * allowed mode, and puts a check mark on the mode that settings currently holds. firmwareGrade and
 * settings are read each time the list is built, so both must be set before onPopupLayoutChanged
 * runs, and settings must not be null there. Each row carries its NetworkMode as tag and a
 * NetworkModeClickListener, while this page's own onClick only handles the back button that
 * updateNavigation places in the action bar.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.FirmwareGrade;
import app.model.NetworkMode;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class NetworkModePage extends BaseFragment {
	public FirmwareGrade firmwareGrade;
	public NetworkPage settings;

	@Override
	public boolean updateNavigation(boolean bPushNew) {
		if (super.updateNavigation(bPushNew)) {
			ActionBarHost viewController = this.getActionBarController();
			if (viewController != null) {
				viewController.setTitleResource(R.string.network_mode);
				viewController.resetViews(false, this);
				viewController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void onPopupLayoutChanged() {
		// Clears and rebuilds the whole list on each call, so repeated layout changes never stack
		// duplicate rows.
		View view = getView();
		view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		LinearLayout list = view.findViewById(R.id.network_mode_list);
		list.removeAllViews();
		String[] items = Casa.instance.getResources().getStringArray(R.array.networkmodes);
		// i is bumped on every path, including the skips, so it always equals the array position
		// of item.
		int i = 0;

		for (String item : items) {
			// Entries 2 and 3 are never shown, and with regular firmware everything from index 4
			// on is hidden too. A six-entry array therefore lists 0 and 1 for regular firmware,
			// and 0, 1, 4 and 5 otherwise.
			if (i == 2 || i == 3) {
				++i;
				continue;
			}
			if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular && i >= 4) {
				++i;
				continue;
			}
			NetworkMode mode;
			// An index past the end of NetworkMode.ALL falls back to NetworkModeUnused, with its
			// value set to the index.
			if (i >= 0 && i < NetworkMode.ALL.length) {
				mode = NetworkMode.ALL[i];
			} else {
				mode = NetworkMode.NetworkModeUnused;
				mode.value = i;
			}

			LinearLayout item_view = new LinearLayout(Casa.instance);
			item_view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			item_view.setOrientation(LinearLayout.HORIZONTAL);
			item_view.setBackground(UiUtils.getDrawable(Casa.instance, R.drawable.list_item_background));
			// Sizes are given in dp and scaled by screen density, so at density 2.0 the row is at
			// least 180 px high and padding is 16 px.
			item_view.setMinimumHeight(Math.round(90.0F * Casa.instance.getResources().getDisplayMetrics().density));
			int padding = Math.round(8.0F * Casa.instance.getResources().getDisplayMetrics().density);
			// When the leading icon is added, the row gets no left padding; otherwise it gets
			// double padding, which is 32 px at density 2.0.
			item_view.setPadding(Casa.instance.mainUi.isNotOcchio()? 0:padding * 2, padding, 0, padding);
			LinearLayout icon_container = new LinearLayout(Casa.instance);
			icon_container.setOrientation(LinearLayout.VERTICAL);
			icon_container.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
			icon_container.setGravity(17);
			ImageView icon = new ImageView(Casa.instance);
			icon.setMinimumWidth(Math.round(60.0F * Casa.instance.getResources().getDisplayMetrics().density));
			int paddingLeft = Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density);
			icon.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
			icon_container.addView(icon);
			if (Casa.instance.mainUi.isNotOcchio()) {
				item_view.addView(icon_container);
				Casa.instance.mainUi.applyBrandColorFilter(icon, false, false);
			}

			LinearLayout mode_container = new LinearLayout(Casa.instance);
			mode_container.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1.0F));
			mode_container.setOrientation(LinearLayout.VERTICAL);
			mode_container.setGravity(8388627);
			TextView mode_label = new TextView(Casa.instance);
			mode_label.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
			mode_label.setGravity(8388627);
			mode_label.setTextSize(2, 16.0F);
			mode_label.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
			mode_label.setCompoundDrawablePadding(Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density));
			mode_label.setText(item);
			mode_container.addView(mode_label);
			TextView desc = new TextView(Casa.instance);
			desc.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
			desc.setGravity(8388627);
			desc.setTextSize(2, 14.0F);
			desc.setTextColor(UiUtils.getColor(Casa.instance, R.color.listtext));
			mode_container.addView(desc);
			item_view.addView(mode_container);
			// The description is chosen by the mode's enum ordinal, not by i. Ordinal 3, and any
			// other ordinal without a text, gets an empty string.
			switch(mode.ordinal()) {
				case 0:
					desc.setText(R.string.network_mode_2M_info);
					break;
				case 1:
					desc.setText(R.string.network_mode_1M_info);
					break;
				case 2:
					desc.setText(R.string.network_mode_250K_info);
					break;
				case 3:
				default:
					desc.setText("");
					break;
				case 4:
					desc.setText(R.string.network_mode_LR125K_info);
					break;
				case 5:
					desc.setText(R.string.network_mode_LR500K_info);
			}

			icon.setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.icon_network));
			item_view.setTag(mode);
			item_view.setOnClickListener(new NetworkModeClickListener(this));
			list.addView(item_view);
			LinearLayout image_container = new LinearLayout(Casa.instance);
			image_container.setOrientation(LinearLayout.VERTICAL);
			image_container.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
			image_container.setGravity(8388629);
			ImageView image = new ImageView(Casa.instance);
			image.setMinimumWidth(Math.round(60.0F * Casa.instance.getResources().getDisplayMetrics().density));
			image.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
			// Only the row whose mode is the one in settings gets the highlighted check image. The
			// other rows keep an empty image view of the same minimum width.
			if (mode == this.settings.networkMode) {
				Drawable iconChecked = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
				iconChecked.setColorFilter(UiUtils.highlightFilter);
				image.setImageDrawable(iconChecked);
			}

			image_container.addView(image);
			item_view.addView(image_container);
			View separator = new View(Casa.instance);
			separator.setBackgroundColor(UiUtils.getColor(Casa.instance, android.R.color.darker_gray));
			separator.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			separator.setMinimumHeight(1);
			list.addView(separator);
			++i;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button, tagged "back" in updateNavigation, is handled here; mode rows use
		// their own listener.
		if (v.getTag() == "back") {
			UiUtils.closePage(Casa.instance, this.parentPage, this);
		}

	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + "onCreateView ");
		return inflater.inflate(R.layout.network_mode_page, container, false);
	}
}
