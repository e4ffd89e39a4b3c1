/*
 * Lists the domain's sites as a page and handles taps on it. createChildView picks an empty-state
 * or list layout. onPopupLayoutChanged fills it with one tagged row per site or sets up the
 * empty-state prompt, and onClick routes the back, add, refresh and row taps. Adding needs a
 * logged-in user and otherwise shows a login dialog; refresh refetches the user through the cloud
 * connector; a row tap requests that site by id. updateNavigation and showHelp configure the
 * action bar and the help dialog.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import app.cloud.ResultCode;
import app.model.Site;
import app.model.User;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class SiteListPage extends BaseFragment implements MenuListener {
  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    Log2.debug(this + " onCreateView");
    ScrollView scrollView = new ScrollView(Casa.instance);
    scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
    // The layout is chosen once, from whether the domain has any sites when the view is created.
    scrollView.addView(inflater.inflate(((ArrayList)Casa.instance.domain.getSites()).isEmpty()?R.layout.empty_schedule:R.layout.schedule_page, container, false));
    // Stretches the child to the scroll view's height when its content is shorter, as with the
    // empty-state layout.
    scrollView.setFillViewport(true);
    return scrollView;
  }

  @Override
  public boolean updateNavigation(boolean animated) {
    // The action bar is only set up when the base class accepts the update, and that result is
    // passed on unchanged.
    if(super.updateNavigation(animated)) {
      ActionBarHost actionBar = this.getActionBarController();
      if(actionBar != null) {
        actionBar.setTitleResource(R.string.sites_title);
        actionBar.resetViews(false, this);
        actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
        // The add and refresh buttons appear only for a logged-in user.
        if(Casa.instance.domain.user != null) {
          actionBar.setRightIconButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, Boolean.valueOf(true));
          actionBar.setRightSecondButton("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, Boolean.valueOf(true));
        }
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onClick(View view) {
    Log2.debug(this + " onClick " + view);
    // Tags are compared by reference. This matches because the tags set in updateNavigation are
    // the same interned string literals.
    if(view.getTag() == "back") {
      UiUtils.closePage(Casa.instance, this.parentPage, this);
    } else if(view.getTag() == "add" || view.getId() == R.id.empty_schedule_button) {
      Log2.debug(this + " add new site");
      if(Casa.instance.domain.user == null) {
        UiUtils.showDialog(Casa.instance, "SiteListLoginAlert", R.string.user_login_required, R.string.btn_login, new SiteListLoginListener(this), R.string.btn_cancel, null);
      } else {
        BaseFragment parent = this.parentPage;
        String pageTag = UI.previousNetworkName;
        // The new SitePage2 is shown before setupSite runs, which gets the logged-in user and null
        // as its second argument.
        BaseFragment page = BaseFragment.create(SitePage2.class.getName(), parent, null, null);
        UI.showPage(page, "SitePage", true, true);
        ((SitePage2)page).setupSite(Casa.instance.domain.user, null);
      }
    } else if(view.getTag() == "refresh") {
      Log2.debug(this + " refresh");
      User user = Casa.instance.domain.user;
      // Without a logged-in user a refresh tap does nothing.
      if(user != null) {
        Casa.instance.cloudConnector.fetchUser(user, new SiteListRefreshCallback(this));
      }
    } else if(view.getTag() instanceof Site) {
      Site site = (Site)view.getTag();
      Log2.debug(this + " open site " + site);
      CloudConnector connector = Casa.instance.cloudConnector;
      String siteId = site.id;
      SiteOpenCallback callback = new SiteOpenCallback(this, site);
      // the site can only be requested with an id and a logged-in user
      if(siteId != null && connector.domain.user != null) {
        String path = "site/" + siteId;
        // With id "42" this sends GET site/42, logs with the prefix "getSite site/42: " and
        // expects a JSON object.
        connector.sendRequest(path, "getSite " + path + ": ", null, true, "GET", null, CloudConnector.ResponseFormat.JsonObject, callback);
      } else {
        // The missing-id or logged-out case goes through the same callback, as a failure with no
        // data.
        callback.onResult(ResultCode.ResultFailed, null);
      }
    }

  }

  @Override
  public void onPopupLayoutChanged() {
    View root = this.getView();
    if(root != null) {
      ArrayList sites = (ArrayList)Casa.instance.domain.getSites();
      // Every row's activity indicator stays hidden.
      int visibility = View.GONE;
      if(sites.isEmpty()) {
        ImageView emptyImage = (ImageView)root.findViewById(R.id.empty_schedule_image);
        UiUtils.tintImage(Casa.instance, emptyImage, true);
        emptyImage.setImageResource(R.drawable.big_site);
        TextView createButton = (TextView)root.findViewById(R.id.empty_schedule_button);
        Casa casa = Casa.instance;
        int colorRes;
        // Special-vendor builds use the dark highlight colour for the create button.
        if(Casa.instance.mainUi.isSpecialVendor()) {
          colorRes = R.color.highlightColorDark;
        } else {
          colorRes = R.color.highlightColor;
        }

        createButton.setTextColor(UiUtils.getColor(casa, colorRes));
        createButton.setText(R.string.sites_create);
        createButton.setOnClickListener(this);
        ((TextView)root.findViewById(R.id.empty_schedule_text)).setText(R.string.sites_info);
      } else {
        LinearLayout container = (LinearLayout)root.findViewById(R.id.schedule_event_container);
        // A null container means the current view came from a layout without it, so the page is
        // reloaded instead of filled.
        if(container == null) {
          UiUtils.reloadPage(this);
          return;
        }

        // Clearing first keeps repeated layout changes from stacking duplicate rows.
        container.removeAllViews();
        Iterator iterator = sites.iterator();

        while(iterator.hasNext()) {
          Site site = (Site)iterator.next();
          View item = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, (ViewGroup)null);
          item.findViewById(R.id.network_item_activity).setVisibility(visibility);
          ImageView icon = (ImageView)item.findViewById(R.id.network_item_icon);
          icon.setImageResource(R.drawable.icon_sites);
          Casa.instance.mainUi.applyBrandColorFilter(icon, true, false);
          ((TextView)item.findViewById(R.id.network_item_label)).setText(site.name);
          String detail = null;
          // Zero and one network use fixed strings; three networks format site_networksN with 3.
          int networkCount = site.networks.size();
          if(networkCount == 0) {
            detail = UiUtils.getString(Casa.instance, R.string.site_networks0);
          } else if(networkCount == 1) {
            detail = UiUtils.getString(Casa.instance, R.string.site_networks1);
          } else {
            detail = UiUtils.formatString(Casa.instance, R.string.site_networksN, networkCount);
          }

          ((TextView)item.findViewById(R.id.network_item_detail)).setText(detail);
          // The Site tag is what sends a row tap to the open-site branch of onClick.
          item.setTag(site);
          item.setOnClickListener(this);
          container.addView(item);
          // 8 is the value of View.GONE.
          visibility = 8;
        }
      }

    }
  }

  @Override
  public void showHelp() {
    // The help dialog explains the add icon and the sites icon, both tinted with the highlight
    // filter.
    HelpDialogFragment2 help = HelpDialogFragment2.create(Casa.instance, this.parentPage);
    help.addIconRow(R.drawable.icon_add, R.string.help_sites_add, UiUtils.highlightFilter);
    help.addIconRow(R.drawable.icon_sites, R.string.help_sites, UiUtils.highlightFilter);
    help.showHelp(Casa.instance.getSupportFragmentManager(), "SiteListPageHelp");
  }
}
