/*
 * Lists and edits the user access entries of a site, or of a network unit when site is null. The
 * action bar offers back and add buttons, and onPopupLayoutChanged draws one row per entry in
 * roles. Tapping a row opens RolePage. A long press selects a row and offers delete through an
 * action menu, whose click comes back to onClick. fetchAcl loads entries from the cloud, and the
 * add and delete paths hand this page to dialog and connector callbacks.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.cloud.AclResponseCallback;
import app.cloud.ResultCode;
import app.bluetooth.device.ResultCallback;
import app.model.AccessControl;
import app.core.model.Unit;
import app.model.Role;
import app.model.Site;
import app.model.User;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.List;

public class SitePrivilegesPage extends BaseFragment implements MenuListener, View.OnLongClickListener {
    /**
     * When non-null, the page works on this site's entries; otherwise it works on network.
     */
    public Site site;
    public Unit network;
    public List<AccessControl> roles;
    public Domain domain;
    public ResultCallback aclState;
    /**
     * The row highlighted by a long press; the delete path reads its entry from the tag, and
     * onDestroyView clears it.
     */
    public View selectedView;

    /**
     * Updates the bar only when the base class reports an update and a host exists. The add button
     * has an icon and empty text.
     */
    @Override
    public boolean updateNavigation( boolean fullUpdate) {
        if( super.updateNavigation( fullUpdate ) )
        {
            final ActionBarHost host = getActionBarController();
            if( host != null )
            {
                host.setTitleResource(R.string.user_privileges);
                host.resetViews(false, this);

                final String backText = UiUtils.getString( Casa.instance, R.string.btn_back );
                final Drawable icon = UiUtils.getDrawable( Casa.instance, R.drawable.icon_back );
                host.setLeftText( backText, "back", icon, this, true );

                final Drawable icon2 = UiUtils.getDrawable( Casa.instance, R.drawable.icon_add );
                host.setRightText("", "add", icon2, this, true);
            }

            return true;
        }
        return false;
    }

    /**
     * Reuses the schedule_page layout inside a scroll view; onPopupLayoutChanged fills its
     * schedule_event_container with the rows.
     */
    @Override
    public View createChildView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log2.debug( this +" onCreateView" );
        ScrollView ret = new ScrollView(Casa.instance);
        ret.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        View content = inflater.inflate(R.layout.schedule_page, container, false);
        ret.addView(content);
        ret.setFillViewport(true);

        return ret;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(final View view) {
        Log2.debug( this +" onClick " +view );
        // "back" and "add" are the strings passed to the action bar host in updateNavigation.
        if( view.getTag() == "back" )
        {
            UiUtils.closePage( Casa.instance, parentPage, this );
        }
        else if( view.getTag() == "add" )
        {
            Log2.debug( this + " add new user" );
            showAddUserDialog();
        }
        else if( view.getTag() instanceof AccessControl )
        {
            openRoleEditor( (AccessControl) view.getTag());
        }
        else if( view.getId() == R.string.btn_delete )
        {
            if( selectedView != null )
            {
                AccessControl access = (AccessControl) selectedView.getTag();
                if( access != null && domain != null )
                {
                    // The entry's extension is read as a User, and its uuid serves as the access
                    // id for the delete request.
                    String accessId = ((User)access.extension).uuid;
                    domain.cloudConnector.sendNetworkData( access, accessId, network, new AccessDeleteCallback(this) );
                }
            }
        }
    }

    @Override
    public void showHelp()
    {
        HelpDialogFragment2 dialog = HelpDialogFragment2.create(Casa.instance, parentPage);

        // The first help text depends on whether a site or a network is shown. The system delete
        // icon gets no filter.
        int textId = site != null ? R.string.help_site_privileges_users : R.string.help_network_privileges_users;
        dialog.addIconRow( R.drawable.icon_account, textId, UiUtils.highlightFilter );
        dialog.addIconRow( R.drawable.icon_add, R.string.help_site_privileges_add, UiUtils.highlightFilter );
        dialog.addIconRow( android.R.drawable.ic_delete, R.string.help_privileges_delete_android, null );
        dialog.showHelp(Casa.instance.getSupportFragmentManager(), "SitePrivilegesPageHelp");
    }

    /**
     * Does nothing without a domain. When the credentials it needs are missing, it reports
     * ResultFailed with null data straight to the callback, without a request.
     */
    public void fetchAcl( String log )
    {
        if( domain != null )
        {
            CloudConnector connector = domain.cloudConnector;
            AclFetchCallback callback = new AclFetchCallback( this, log );

            // a site needs a session token, a network needs its cloud id
            if( site != null && (connector.domain.user == null || connector.domain.user.session == null) || site == null && ( network == null || network.id == null ) )
            {
                callback.onResult( ResultCode.ResultFailed, null );
            }
            else
            {
                // Site 42 gives "site/42/acl" and unit 7 gives "network/7/acl". Only network
                // requests pass a session, the unit's own.
                String path = ( site != null ? "site/" + site.id : "network/" + network.id ) + "/acl";
                connector.sendRequest( path, "getSiteAcl " + path + ": ", site == null ? network.session : null, true, "GET", null,
                        CloudConnector.ResponseFormat.JsonArray, new AclResponseCallback( connector, callback ) );
            }
        }
    }

    @Override
    public void onPopupLayoutChanged()
    {
        final View view = getView();
        // Skips drawing when there is no view or no entries. A missing container reloads the page
        // instead.
        if( view != null && roles != null && !roles.isEmpty() )
        {
            LinearLayout eventContainer =  view.findViewById( R.id.schedule_event_container );
            if( eventContainer == null )
            {
                UiUtils.reloadPage( this );
                return;
            }
            // Clearing the container first stops rows from doubling when layout changes repeat.
            eventContainer.removeAllViews();

            for( AccessControl acl : roles )
            {
                View item = Casa.instance.getLayoutInflater().inflate( R.layout.event_item, null );

                ViewGroup eventItem = item.findViewById( R.id.event_item );
                ImageView imageView = (ImageView) eventItem.getChildAt( 0 );
                imageView.setImageResource( R.drawable.icon_account );
                Casa.instance.mainUi.applyBrandColorFilter( imageView, true, false );

                TextView textView = item.findViewById( R.id.event_item_title );
                textView.setText(acl.name);

                textView = item.findViewById( R.id.event_item_subtitle );
                textView.setText(((User)acl.extension).email);

                textView = item.findViewById( R.id.event_item_level );
                textView.setVisibility(View.VISIBLE);

                textView.setText(Role.getLabel( Casa.instance, acl.role ));

                // The tag carries the entry, so onClick and onLongClick can tell rows apart from
                // the bar buttons.
                item.setTag(acl);
                item.setOnClickListener(this);
                item.setLongClickable(true);
                item.setOnLongClickListener(this);

                eventContainer.addView(item);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selected row belongs to the view being destroyed, so the selection is dropped with
        // it.
        if( selectedView != null )
        {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }

    /**
     * Needs a domain, and roles must be non-null here. When there are no entries yet, the field
     * starts with the signed-in user's email. AddUserConfirmListener receives the field to read
     * the address on OK.
     */
    public void showAddUserDialog() {
        if( domain == null )
            return;

        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_reset_with_email, null);

        EditText editText = dialogLayout.findViewById( R.id.resetemail );
        editText.setHint( R.string.placeholder_requiredEmail );

        if( roles.isEmpty() )
        {
            User user = domain.user;
            if( user != null )
                editText.setText( user.email );
        }
        UiUtils.showKeyboard(Casa.instance, editText);

        AlertDialog.Builder alert = UiUtils.createDialogBuilder(Casa.instance, R.string.add_user_role_title, null, R.string.add_user_role_message, null, R.string.btn_ok, new AddUserConfirmListener( this, editText ), R.string.btn_cancel, null );

        alert.setView(dialogLayout);

        UiUtils.showDialog(Casa.instance, "addUser", alert, true );
    }

    public void showErrorAlert( int error )
    {
        // Resets the shared alertShowing flag before showing a one-button alert for the given
        // message.
        UiUtils.alertShowing = false;
        UiUtils.showDialog( Casa.instance, "SitePrivilegesPageAlert", error, R.string.btn_ok, null, -1, null);
    }

    public void openRoleEditor(AccessControl acl )
    {
        Log2.debug( this +" open role " +acl );

        // The page is shown before its fields are set. Note that RolePage's network field receives
        // site and its gateway field receives network.
        BaseFragment fragment = create( RolePage.class.getName(), parentPage, null, null );

        UI.showPage( fragment, "ChangeRolePage", true, true );

        final RolePage page = (RolePage)fragment;

        page.network = site;
        page.gateway = network;
        page.user = acl;

        Domain owner;
        if( site != null )
            owner = site.domain;
        else if( network != null )
            owner = network.domain;
        else
            owner = null;
        // The connector comes from the site's domain, else the unit's, and stays null when both
        // are missing.
        page.cloudConnector = owner != null ? owner.cloudConnector : null;

        Log2.debug( page +" init site=" +site +" network=" +network +" acl=" +acl );
    }

    @Override
    public boolean onLongClick(View view) {
        // Only entry rows react; returning true consumes the long press so it is not treated as a
        // click.
        if( view.getTag() instanceof AccessControl )
        {
            selectedView = view;
            selectedView.setSelected(true);

            ActionMenuDialog actionMenu = ActionMenuDialog.create(Casa.instance);
            actionMenu.addItem(R.string.btn_delete, this);
            actionMenu.showMenu(this, "SitePrivileges", view);
            return true;
        }
        return false;
    }
}
