/*
 * Lets a user's role be changed among three rows, shown under a summary row with the user's name
 * and email. onPopupLayoutChanged draws the page only when a view and a user are present along
 * with either a network or a gateway, and it marks the current role. onClick maps a tapped row to
 * a role and sends a UserRoleRequest through cloudConnector with a RoleCallback. The three id
 * arrays are parallel: entry i of each belongs to the same row, in user, manager, admin order.
 */
package app.ui.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cloud.ResultCode;
import app.cloud.UserRoleRequest;
import app.model.AccessControl;
import app.core.model.Unit;
import app.model.Role;
import app.model.Site;
import app.model.User;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

public class RolePage extends BaseFragment {
	public final int[] roleIds = {R.id.user_role, R.id.manager_role, R.id.admin_role};
	public final int[] roleCheckboxIds = {R.id.user_role_cb, R.id.manager_role_cb, R.id.admin_role_cb};
	public final int[] roleIconIds = {R.id.user_role_icon, R.id.manager_role_icon, R.id.admin_role_icon};
	public Site network;
	public Unit gateway;
	public AccessControl user;
	/**
	 * Refilled from roleCheckboxIds on each layout pass; index i is the check image of row i.
	 */
	public ImageView[] roleCheckboxes;
	public CloudConnector cloudConnector;

	@Override
	public boolean updateNavigation(boolean bPushNew) {
		if (super.updateNavigation(bPushNew)) {
			ActionBarHost viewController = this.getActionBarController();
			if (viewController != null) {
				viewController.setTitleResource(R.string.role_select);
				viewController.resetViews(false, this);
				viewController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
			}
			return true;
		}

		return false;
	}

	@Override
	public void onPopupLayoutChanged() {
		View view = this.getView();
		if (view != null && this.user != null && (this.network != null || this.gateway != null)) {
			ViewGroup userContainer = view.findViewById(R.id.role_page_user_container);
			userContainer.removeAllViews();
			AccessControl user = this.user;
			// The user summary reuses the event item layout. Its icon becomes an account icon, its
			// title and subtitle get the name and email, and the view right after the level view
			// is hidden.
			ViewGroup parent = (ViewGroup) Casa.instance.getLayoutInflater().inflate(R.layout.event_item, null);
			ViewGroup wrap = parent.findViewById(R.id.event_item);
			ImageView icon = (ImageView) wrap.getChildAt(0);
			icon.setImageResource(R.drawable.icon_account);
			Casa.instance.mainUi.applyBrandColorFilter(icon, true, false);
			((TextView) parent.findViewById(R.id.event_item_title)).setText(user.name);
			int timeIndex = wrap.indexOfChild(parent.findViewById(R.id.event_item_level));
			((TextView) parent.findViewById(R.id.event_item_subtitle)).setText(((User) user.extension).email);
			wrap.getChildAt(timeIndex + 1).setVisibility(View.GONE);
			parent.setTag(user);
			parent.setOnClickListener(this);
			Log2.debug("user view: " + parent);
			userContainer.addView(parent);
			int[] ids = this.roleIds;
			int count = ids.length;

			int i;
			for (i = 0; i < count; ++i) {
				View roleView = view.findViewById(ids[i]);
				roleView.setOnClickListener(this);
			}

			int[] iconIds = this.roleIconIds;
			View[] icons = new View[iconIds.length];

			for (i = 0; i < icons.length; ++i) {
				icons[i] = view.findViewById(iconIds[i]);
			}

			Casa.instance.mainUi.applyColorFilters(icons, true, false);
			this.roleCheckboxes = new ImageView[this.roleCheckboxIds.length];

			for (i = 0; i < this.roleCheckboxIds.length; ++i) {
				this.roleCheckboxes[i] = view.findViewById(this.roleCheckboxIds[i]);
			}

			// Row i stands for the role with ordinal i + 1.
			for (i = 0; i < this.roleCheckboxes.length; ++i) {
				Drawable checkedIcon = null;
				// The current role's row shows a highlighted check and every other row shows an
				// arrow, so a user whose role ordinal is 0 sees only arrows.
				if (i + 1 == this.user.role.ordinal()) {
					checkedIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
					checkedIcon.setColorFilter(UiUtils.highlightFilter);
					this.roleCheckboxes[i].setImageDrawable(checkedIcon);
				} else {
					this.roleCheckboxes[i].setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow));
				}
			}

		}
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + " onCreateView");
		// The inflated page is wrapped in a ScrollView with fillViewport, so short content still
		// stretches to the full height.
		ScrollView scrollView = new ScrollView(Casa.instance);
		scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		View popup = inflater.inflate(R.layout.role_page, container, false);
		scrollView.addView(popup);
		scrollView.setFillViewport(true);
		return scrollView;
	}

	@Override
	public void onClick(View v) {
		Log2.debug(this + " onClick " + v);
		if (v.getTag() == "back") {
			UiUtils.closePage(Casa.instance, this.parentPage, this);
		} else {
			int viewId = v.getId();
			// pos runs one ahead of i, so a tap on manager_role, at index 1, asks for
			// Role.fromOrdinal(2). A view whose id matches none of the rows leaves the loop with
			// no effect.
			int pos = 1;
			int[] ids = this.roleIds;
			int count = ids.length;
			int i = 0;
			while (i < count) {
				int id = ids[i];
				if (id == viewId) {
					// Tapping the role the user already holds sends nothing, and so does any tap
					// while cloudConnector is null.
					if (pos != this.user.role.ordinal()) {
						AccessControl accessControl = this.user;
						User user = (User) accessControl.extension;
						CloudConnector cloud = this.cloudConnector;
						if (cloud != null) {
							Unit gateway = this.gateway;
							String email = user.email;
							Role newRole = Role.fromOrdinal(pos);
							RoleCallback callback = new RoleCallback(this);
							// A missing user, site or email reports ResultFailed to the same
							// callback instead of sending the request.
							if (accessControl != null && (this.network != null || gateway != null) && email != null) {
								cloud.requireNetwork(new UserRoleRequest(cloud, gateway, accessControl, newRole, email, callback));
							} else {
								callback.onResult(ResultCode.ResultFailed, null);
							}
						}
					}
					break;
				}

				++pos;
				++i;
			}

		}
	}
}
