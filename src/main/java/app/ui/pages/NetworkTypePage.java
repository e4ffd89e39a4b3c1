/*
 * Builds a selectable list of network types, with one row for each name in the networktypes string
 * array. Each row holds an icon, the name, an info line chosen by the type and a check mark on the
 * row matching the current selection. The row is tagged with its type and handled by
 * NetworkTypeClickListener, and the back button closes the page.
 */
package app.ui.pages;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.NetworkType;
import app.util.Log2;
import app.util.UiUtils;

public class NetworkTypePage extends BaseFragment {
    /**
     * Page whose networkType marks the checked row; it must be set before the layout is built,
     * since the loop reads it for every row.
     */
    public NetworkPage selectedType;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        return inflater.inflate(R.layout.network_type_page, container, false);
    }

    @Override
    public void onPopupLayoutChanged() {
        int resource;
        int info;
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
            LinearLayout typeList = (LinearLayout) view.findViewById(R.id.network_type_list);
            // Clearing first keeps repeated layout passes from stacking duplicate rows.
            typeList.removeAllViews();
            String[] names = Casa.instance.getResources().getStringArray(R.array.networktypes);
            // The array position is passed to NetworkType.fromIndex, so the order of the string
            // array must match the type indices.
            int typeIndex = 0;
            for (String str : names) {
                NetworkType type = NetworkType.fromIndex(typeIndex);
                LinearLayout row = UiUtils.createListRow(Casa.instance, 90, 0);
                LinearLayout iconContainer = createRow(1);
                ImageView iconView = new ImageView(Casa.instance);
                // Sizes are in density-independent units: at density 2.0 the 60 minimum width
                // becomes 120 pixels and the 16 padding becomes 32.
                iconView.setMinimumWidth(Math.round(Casa.instance.getResources().getDisplayMetrics().density * 60.0f));
                int padding = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 16.0f);
                iconView.setPadding(padding, padding, padding, padding);
                iconContainer.addView(iconView);
                row.addView(iconContainer);
                LinearLayout labels = new LinearLayout(Casa.instance);
                labels.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1.0f));
                labels.setOrientation(1);
                labels.setGravity(8388627);
                TextView title = new TextView(Casa.instance);
                title.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                title.setGravity(8388627);
                title.setTextSize(2, 16.0f);
                title.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
                title.setCompoundDrawablePadding(Math.round(Casa.instance.getResources().getDisplayMetrics().density * 16.0f));
                title.setText(str);
                labels.addView(title);
                TextView info2 = new TextView(Casa.instance);
                info2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                info2.setGravity(8388627);
                info2.setTextSize(2, 14.0f);
                info2.setTextColor(UiUtils.getColor(Casa.instance, R.color.listtext));
                labels.addView(info2);
                row.addView(labels);
                // Ordinal 1 gets the closed icon and info, 2 protected and 3 open; every other
                // ordinal falls back to the private icon and info.
                switch (type.ordinal()) {
                    case 1:
                        resource = R.drawable.icon_admin;
                        info = R.string.network_typeClosedInfo;
                        break;
                    case 2:
                        resource = R.drawable.icon_protected;
                        info = R.string.network_typeProtectedInfo;
                        break;
                    case 3:
                        resource = R.drawable.icon_public;
                        info = R.string.network_typeOpenInfo;
                        break;
                    default:
                        resource = R.drawable.icon_not_shared;
                        info = R.string.network_typePrivateInfo;
                        break;
                }
                // When this check passes, the type icon is shown with the brand color filter
                // applied.
                if (Casa.instance.mainUi.isNotOcchio()) {
                    iconView.setImageDrawable(UiUtils.getDrawable(Casa.instance, resource));
                    Casa.instance.mainUi.applyBrandColorFilter(iconView, false, false);
                } else {
                    // Otherwise a transparent drawable takes the icon's place, and its width
                    // shrinks to the padding so the labels keep only a small left gap.
                    iconView.setImageDrawable(new ColorDrawable(0));
                    iconView.setMinimumWidth(padding);
                    iconView.setPadding(0, 0, 0, 0);
                }
                info2.setText(info);
                // NetworkTypeClickListener receives the row, and the tag tells it which type was
                // picked.
                row.setTag(type);
                row.setOnClickListener(new NetworkTypeClickListener(this));
                typeList.addView(row);
                LinearLayout spacer = createRow(8388613);
                ImageView checkBox = new ImageView(Casa.instance);
                checkBox.setMinimumWidth(Math.round(Casa.instance.getResources().getDisplayMetrics().density * 60.0f));
                checkBox.setPadding(padding, padding, padding, padding);
                // Only the row whose type equals the selected page's type gets a visible check
                // mark; the others keep an empty image of the same width so the columns line up.
                if (type == this.selectedType.networkType) {
                    // The drawable is mutated before tinting so the highlight filter does not
                    // carry over to other uses of the shared icon.
                    Drawable icon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
                    icon.setColorFilter(UiUtils.highlightFilter);
                    checkBox.setImageDrawable(icon);
                }
                spacer.addView(checkBox);
                row.addView(spacer);
                UiUtils.addDivider(Casa.instance, typeList);
                typeIndex++;
            }
        }
    }

    /**
     * Makes a vertical, full-height column whose given gravity is combined with vertical
     * centering, used for the icon and check-mark columns.
     */
    public final LinearLayout createRow(int gravity) {
        LinearLayout l = new LinearLayout(Casa.instance);
        l.setOrientation(1);
        l.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        l.setGravity(gravity | 16);
        return l;
    }

    @Override
    public void onClick(View view) {
        // The "back" tag is the one given to the left action-bar button in updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (!super.updateNavigation(animated)) {
            return false;
        }
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setTitleResource(R.string.network_selectNetworkType);
            actionBarController.resetViews(false, this);
            actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        return true;
    }
}
