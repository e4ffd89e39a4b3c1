/*
 * Lists names as rows with a check or arrow icon and passes row clicks to one shared listener.
 * Names come from a string array resource when stringArrayRes is positive, otherwise from items,
 * otherwise from the domain's vendor names. Vendor names are sorted only in the Veldenia variant.
 * Row tags hold the row index for the first two sources and a variant code for vendor names, and
 * that choice also decides which row is checked.
 */
package app.ui.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ThemeSelectPage extends BaseFragment
{
  public int titleRes;

  public int stringArrayRes;
  public List<String> items;
  public int selectedIndex;
  public View.OnClickListener itemClickListener;

  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log2.debug(this + "onCreateView ");
    View view = inflater.inflate(R.layout.theme_select_page, container, false);
    return view;
  }

  public ThemeSelectPage()
  {
    super();
    // Defaults the title to the themes string, and updateNavigation shows whatever titleRes holds.
    titleRes = R.string.settings_themes;
  }

  @Override
  public boolean updateNavigation(boolean transition)
  {
    if (!super.updateNavigation(transition)) return false;

    ActionBarHost controller = getActionBarController();
    if (controller != null)
    {
      controller.setTitleResource(titleRes);
      controller.setLeftText( UiUtils.getString(Casa.instance,R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance,R.drawable.icon_back), this, true);
    }
    return true;
  }

  @Override
  public void onPopupLayoutChanged()
  {
    View view = getView();
    if (view == null) return;
    
    view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

    LinearLayout themes = (LinearLayout) view.findViewById(R.id.theme_list);
    // Rows are rebuilt from scratch on each layout change, so the list never holds duplicates.
    themes.removeAllViews();

    String[] vendors;
    if (stringArrayRes > 0) vendors = Casa.instance.getResources().getStringArray(stringArrayRes);
    else if (items != null) vendors = items.toArray(UiUtils.EMPTY_STRINGS);
    else
    {
      List vendorNames = Casa.instance.domain.getVendorNames();
      if (Casa.instance.appMode.key == VariantConfig.Variant.Veldenia) Collections.sort(vendorNames, new VendorComparator(this));
      vendors = (String[]) vendorNames.toArray(UiUtils.EMPTY_STRINGS);
    }
    
    int i = 0;
    for (String name : vendors)
    {
      LinearLayout cell = UiUtils.createListRow(Casa.instance,50,2);
      
      TextView text = new TextView(Casa.instance);
      text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      text.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

      text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
      text.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
      // Padding and icon size are both 16 dp converted to pixels; for example, a density of 2.0
      // gives 32.
      int pad = Math.round(Casa.instance.getResources().getDisplayMetrics().density*16);
      text.setCompoundDrawablePadding(pad);
      int iconSize = Math.round(Casa.instance.getResources().getDisplayMetrics().density*16);

      boolean checked = false;

      int vendorCode = 0;
      
      if (stringArrayRes > 0 || items != null) {
        vendorCode = i;
      } else {
        // The vendor code comes from the variant whose display name matches the row's name, and it
        // stays 0 when none matches.
        for (Map.Entry<VariantConfig.Variant,VariantConfig.VariantSettings> entry : Casa.instance.navigator.variants.entrySet())
        {
          if (TextUtils.equals(entry.getValue().displayName,name))
          {
            vendorCode = entry.getKey().code;
            break;
          }
        }
      }
      
      if (items != null) {
        // For items, the check follows selectedIndex. A string array resource without items gives
        // no checked row, and vendor names are checked against the domain's current vendor id.
        checked = (selectedIndex == i);
      } else { // only the variant list marks the active vendor
        checked = (stringArrayRes == 0 && vendorCode == Casa.instance.domain.getVendorId());
      }

      // mutate gives this row its own drawable state, so the highlight filter does not tint other
      // uses of the same icon.
      Drawable d = UiUtils.getDrawable(Casa.instance,checked?R.drawable.icon_checked:R.drawable.icon_arrow).mutate();
      if (checked) d.setColorFilter(UiUtils.highlightFilter);
      d.setBounds(0, 0, iconSize, iconSize);
      text.setCompoundDrawables(null, null, d, null);
      text.setText(name);
      cell.addView(text);
      cell.setTag(vendorCode);
      ++i;
      // One listener is created on first use and shared by every row.
      if (itemClickListener == null) itemClickListener = new ThemeSelectListener(this);
      cell.setOnClickListener(itemClickListener);
      themes.addView(cell);
      UiUtils.addDivider(Casa.instance, themes);
    }

  }

  @Override
  public void onClick(View view)
  {
    if (view.getTag()=="back") UiUtils.closePage(Casa.instance, parentPage, this);
  }
}
