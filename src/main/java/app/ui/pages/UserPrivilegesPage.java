/*
 * Lists the signed-in user's site and network access entries and lets the user delete one.
 * onPopupLayoutChanged re-reads the user from the domain and fills both lists through
 * populateList, tagging each row with its AccessControl. A long press stores that entry in
 * selectedNetwork and opens a delete menu, whose click returns to onClick. Deletion goes through
 * the cloud connector, directly for a Site entry or as a DeleteNetworkRequest for a Unit entry.
 * UserDeleteHandler receives the result along with the matching error text.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.gateway.cloud.DeleteNetworkRequest;
import app.cloud.ResultCode;
import app.model.AccessControl;
import app.model.AccountItem;
import app.core.model.Unit;
import app.model.Role;
import app.model.Site;
import app.model.User;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserPrivilegesPage extends BaseFragment implements
        MenuListener, View.OnLongClickListener {

    // State
    public User site;
    /**
     * Set by onLongClick, read when the delete item is clicked, and cleared by clearSelection.
     */
    public AccessControl selectedNetwork;
    private View networksSpacer;

    @Override
    public boolean updateNavigation(boolean allowScroll) {

        // The action bar is only set up when the base class accepts the update. The back button's
        // tag "back" is what onClick checks to close the page.
        if (super.updateNavigation(allowScroll)) {

            ActionBarHost host = getActionBarController();
            if (host != null) {
                host.resetViews(false, this);
                host.setTitleResource(R.string.user_privileges);
                host.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            return true;
        }
        return false;
    }
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return inflater.inflate(R.layout.user_privileges_page, container, false);
    }

    @Override
    public void onPopupLayoutChanged() {

        // The user is re-read on every call; with no view or no user nothing is drawn.
        site = Casa.instance.domain.user;
        View view = this.getView();
        if (view == null || site == null) {
            return;
        }

        TextView sitesEmptyMessage = view.findViewById(R.id.user_privileges_sites_empty);
        TextView networksEmptyMessage = view.findViewById(R.id.user_privileges_networks_empty);

        ViewGroup sitesContainer = view.findViewById(R.id.user_privileges_sites);
        ViewGroup networksContainer = view.findViewById(R.id.user_privileges_networks);

        List<AccessControl> sites = site.getSiteList();
        // Networks are copied into a new list before being shown.
        List<AccessControl> networks = new ArrayList<>(site.networks);

        populateList(sitesContainer, sitesEmptyMessage, sites);
        populateList(networksContainer, networksEmptyMessage, networks);

        // Add spacer to the content when the network list is shown
        if (networksEmptyMessage.getVisibility() == View.GONE) {
            ViewGroup content = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            // A new spacer is added only when none exists or the old one is not a child of the
            // content. This keeps repeated layout passes from stacking spacers while one stays
            // attached.
            if (networksSpacer == null || networksSpacer.getParent() != content) {
                networksSpacer = UiUtils.createSpacer(Casa.instance);
                content.addView(networksSpacer);
            }
        }
    }

    /**
     * Relies on the caption being the sibling placed just before the list in its parent. The
     * caption and list show only when there are entries, and the empty message only when there are
     * none.
     */
    public final void populateList(ViewGroup layout, TextView emptyMessage, Collection<AccessControl> objects) {

        boolean objectsAvailable = !objects.isEmpty();

        ViewGroup parent = (ViewGroup) layout.getParent();
        View caption = parent.getChildAt(parent.indexOfChild(layout) - 1);

        caption.setVisibility(objectsAvailable ? View.VISIBLE : View.GONE);
        layout.setVisibility(objectsAvailable ? View.VISIBLE : View.GONE);
        emptyMessage.setVisibility(objectsAvailable ? View.GONE : View.VISIBLE);

        // Old rows are removed before refilling, so each call shows exactly the given entries.
        layout.removeAllViews();
        if (!objectsAvailable) {
            return;
        }

        for (AccessControl ac: objects) {

            View view = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);

            View loader = view.findViewById(R.id.network_item_activity);
            loader.setVisibility(View.GONE);

            // The tag carries the entry to onLongClick, which only opens the menu for tagged rows.
            view.setTag(ac);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);

            ImageView imageView = view.findViewById(R.id.network_item_icon);
            AccountItem extension = ac.extension;
            // An entry without an extension shows no icon bitmap.
            Bitmap bitmap = extension != null ? extension.getIcon() : null;
            imageView.setImageBitmap(bitmap);
            Casa.instance.mainUi.applyBrandColorFilter(imageView, true, false);

            TextView name = view.findViewById(R.id.network_item_label);
            name.setText(ac.name);
            TextView detail = view.findViewById(R.id.network_item_detail);

            detail.setText(Role.getLabel(Casa.instance, ac.role));

            layout.addView(view);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {

        // The keyboard is hidden before any action is taken.
        UiUtils.hideKeyboard(getView(), Casa.instance, this.parentPage);

        if (v.getTag() == "back") {

            UiUtils.closePage(Casa.instance, this.parentPage, this);

        } else  {

            if (v.getId() == R.string.btn_delete) {

                AccessControl selected = selectedNetwork;
                if (selected != null) {

                    AccountItem extension = selected.extension;
                    // errorText stays -1 for an extension that is neither a Site nor a Unit. In
                    // that case no request is sent at all.
                    int errorText = -1;
                    if (extension instanceof Site) {
                        errorText = R.string.site_acl_delete_failed;
                    } else if (extension instanceof Unit) {
                        errorText = R.string.network_acl_delete_failed;
                    }
                    UserDeleteHandler handler = new UserDeleteHandler(this, errorText);
                    if (extension instanceof Site) {
                        Casa.instance.cloudConnector.sendNetworkData(selected, site.uuid, null, handler);
                    } else if (extension instanceof Unit) {
                        CloudConnector connector = Casa.instance.cloudConnector;
                        // When the connector has no signed-in user, the handler gets ResultFailed
                        // at once and no request is sent.
                        if (selected != null && connector.domain.user != null) {
                            connector.requireNetwork(new DeleteNetworkRequest(connector, selected, handler));
                        } else {
                            handler.onResult(ResultCode.ResultFailed, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clearSelection() {
        selectedNetwork = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press; rows without an AccessControl tag return false.
        if (v.getTag() instanceof AccessControl) {
            selectedNetwork = (AccessControl) v.getTag();
            ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
            menu.addItem(R.string.btn_delete, this);
            menu.showMenu(this, "Acl", v);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{user=" + site +"}" + " ";
    }

    @Override
    public void showHelp() {
        // The help dialog shows the sites and networks rows with the highlight filter and the
        // delete row without one.
        HelpDialogFragment2 dialog = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        dialog.addIconRow(R.drawable.icon_sites, R.string.help_user_privileges_sites, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_network, R.string.help_user_privileges_networks, UiUtils.highlightFilter);
        dialog.addIconRow(android.R.drawable.ic_delete, R.string.help_user_privileges_delete_android, null);

        dialog.showHelp(Casa.instance.getSupportFragmentManager(), "UserPrivilegesPageHelp");
    }
}
