/*
 * Shows a form for creating a new site or for viewing and editing an existing one, and sends the
 * result to the cloud. setupSite() picks the mode (a null site means creating) and must run before
 * the views are built. createChildView() inflates the layout, and onPopupLayoutChanged() binds the
 * name and address inputs once. Text changes mark the form dirty and refresh the action bar's save
 * button; a save click turns into a create or update request whose outcome comes back through
 * SiteCallback. Deleting an existing site asks for the user's password first.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.cloud.CreateSiteRequest;
import app.cloud.ResultCode;
import app.cloud.UpdateSiteRequest;
import app.model.Role;
import app.model.Site;
import app.model.User;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public class SitePage2 extends BaseFragment implements MenuListener {
    public User user;
    public Site site;

    public View rootView;
    public EditText nameInput;
    public EditText addressInput;

    /**
     * Set by any edit and cleared when saving; together with a non-empty name, it enables the save
     * button.
     */
    public boolean dirty;
    /**
     * True when setupSite() received no site; it switches titles, labels and help text to creation
     * and lets the fields be edited without a role check.
     */
    public boolean creating;

    @Override
    public boolean updateNavigation(boolean active) {
        if (super.updateNavigation(active)) {
            ActionBarHost supportActionBar = getActionBarController();
            if (supportActionBar != null) {
                supportActionBar.resetViews(false, this);
                supportActionBar.setTitleResource(this.creating ? R.string.site_addTitle : R.string.tab_site_title);
                supportActionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            updateSaveButton();
            return true;
        }
        return false;
    }

    public final void updateSaveButton() {
        // The button is set up only when creating or when the user's role on the site includes
        // manager. When not creating, site is non-null, because creating is derived from site
        // being null.
        if (!Casa.instance.isClosing() && (creating || site.getRole().includes(Role.RoleManager))) {
            int labelRes = creating ? R.string.btn_create : R.string.btn_save;
            boolean enabled = dirty && nameInput.length() > 0;
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.setRightText(UiUtils.getString(Casa.instance, labelRes), "save", null, this, enabled);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUtils.hideKeyboard(getView(), Casa.instance, this.parentPage);
    }

    /**
     * Clears every per-view field so a reused fragment starts from scratch; the inputs are then
     * rebuilt by onPopupLayoutChanged(), because its guard checks nameInput for null.
     */
    public void setupSite(User user, Site site) {
        this.user = null;
        this.rootView = null;
        this.nameInput = null;
        this.addressInput = null;
        this.dirty = false;
        this.creating = false;
        this.user = user;
        this.site = site;
        this.creating = site == null;
    }

    public final void showAlert(int messageRes) {
        UiUtils.alertShowing = false;
        UiUtils.showDialog(Casa.instance, "SitePageAlert", messageRes, R.string.btn_ok, null, -1, null);
    }

    @Override
    public void onPopupLayoutChanged() {
        View view = getView();
        if (view == null) {
            return;
        }
        // The null check makes the binding happen once per view; later layout changes return
        // without touching the inputs or adding listeners again.
        if (this.nameInput == null) {
            for (int id : new int[]{R.id.site_page_name, R.id.site_page_address}) {
                EditText editText = (EditText) view.findViewById(id);
                editText.setHint(R.string.placeholder_optional);
                UiUtils.styleEditText(Casa.instance, editText);
                // Both fields are emptied before the site values are filled in, so in create mode
                // the inputs start empty.
                editText.setText("");
                if (id != R.id.site_page_address) {
                    if (id == R.id.site_page_name) {
                        this.nameInput = editText;
                        Site site = this.site;
                        if (site != null) {
                            editText.setText(site.name);
                        }
                        this.nameInput.setHint(R.string.placeholder_required);
                    }
                } else {
                    this.addressInput = editText;
                    editText.setHint(R.string.placeholder_optional);
                    Site site2 = this.site;
                    if (site2 != null) {
                        this.addressInput.setText(site2.address);
                    }
                }
                // Only creators and managers get the text and editor listeners; for everyone else
                // the field is disabled, so no edit can mark the form dirty.
                if (this.creating || ((site = this.site) != null && site.getRole().includes(Role.RoleManager))) {
                    editText.addTextChangedListener(this);
                    editText.setOnEditorActionListener(this);
                } else {
                    editText.setEnabled(false);
                }
            }
            int[] labelIds = {R.id.site_page_delete, R.id.site_page_name_label, R.id.site_page_address_label};
            for (int id2 : labelIds) {
                TextView textView = (TextView) view.findViewById(id2);
                textView.setOnClickListener(this);
                Casa.instance.mainUi.applyBrandColorFilter(textView, true, false);
                if (id2 == R.id.site_page_delete) {
                    // Delete is hidden when creating, when there is no site, or when the role lacks
                    // admin.
                    int visibility = (this.creating || (site = this.site) == null || !site.getRole().includes(Role.RoleAdmin)) ? View.GONE : View.VISIBLE;
                    // The delete label's previous and next siblings in its parent are hidden or
                    // shown together with it, so the layout must keep a view on each side of the
                    // label.
                    ViewGroup viewGroup = (ViewGroup) textView.getParent();
                    int indexOfChild = viewGroup.indexOfChild(textView);
                    textView.setVisibility(visibility);
                    viewGroup.getChildAt(indexOfChild + 1).setVisibility(visibility);
                    viewGroup.getChildAt(indexOfChild - 1).setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        View view = this.rootView;
        // A cached root view is reused unless it is still attached to a parent, since an Android
        // view cannot be added to a second parent; in that case a fresh one is inflated and set
        // up.
        if (view == null || view.getParent() != null) {
            View linearLayout = layoutInflater.inflate(R.layout.site_page, viewGroup, false);
            this.rootView = linearLayout;
            UiUtils.setupView(Casa.instance, linearLayout, this);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // site is kept while the user and all view references are released.
        this.user = null;
        this.rootView = null;
        this.nameInput = null;
        this.addressInput = null;
        this.dirty = false;
        this.creating = false;
    }

    @Override
    public void onClick(View view) {
        UiUtils.hideKeyboard(getView(), Casa.instance, this.parentPage);
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        if (view.getTag() == "save") {
            // Clearing dirty first disables the save button until the user edits again. If the
            // name has no text, nothing is sent, but the button stays disabled until the next
            // edit.
            this.dirty = false;
            updateSaveButton();
            ResultCode resultCode = ResultCode.ResultFailed;
            String trim = this.nameInput.getText().toString();
            String trim2 = this.addressInput.getText().toString();
            if (UiUtils.hasText(trim)) {
                // In create mode, or when there is no site, a new Site on the app's domain
                // replaces site; its name and address are then overwritten from the inputs.
                if (this.site == null || this.creating) {
                    Domain domain = Casa.instance.domain;
                    Objects.requireNonNull(domain);
                    this.site = new Site(domain);
                }
                Site site = this.site;
                site.name = trim;
                site.address = trim2;
                SiteCallback callback = new SiteCallback(this);
                if (this.creating) {
                    CloudConnector cloudConnector = Casa.instance.cloudConnector;
                    Objects.requireNonNull(cloudConnector);
                    cloudConnector.requireNetwork(new CreateSiteRequest(cloudConnector, callback, site));
                } else {
                    CloudConnector cloudConnector2 = Casa.instance.cloudConnector;
                    Objects.requireNonNull(cloudConnector2);
                    // With no user on the cloud connector, no request is made; the page instead
                    // gets a ResultFailed outcome posted to the UI thread through
                    // SiteSaveCallback.
                    if (cloudConnector2.domain.user == null) {
                        SitePage2 sitePage2 = callback.page;
                        Objects.requireNonNull(sitePage2);
                        Casa.instance.runOnUiThread(new SiteSaveCallback(sitePage2, resultCode));
                    } else {
                        cloudConnector2.requireNetwork(new UpdateSiteRequest(cloudConnector2, site, callback));
                    }
                }
            }
        } else if (view.getId() == R.id.site_page_name_label) {
            this.nameInput.requestFocus();
            UiUtils.showKeyboard(Casa.instance, this.nameInput);
        } else if (view.getId() == R.id.site_page_address_label) {
            this.addressInput.requestFocus();
            UiUtils.showKeyboard(Casa.instance, this.addressInput);
        } else if (view.getId() == R.id.site_page_delete) {
            // Deletion needs a password: the dialog embeds an input field, and its EditText is
            // passed to DeletePasswordListener, which handles the OK press.
            View inflate = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_password, null);
            EditText editText = (EditText) inflate.findViewById(R.id.password);
            UiUtils.styleEditText(Casa.instance, editText);
            editText.setHint(R.string.placeholder_requiredPassword);
            Casa casa = Casa.instance;
            AlertDialog.Builder dialogBuilder = UiUtils.createDialogBuilder(casa, -1, UiUtils.formatString(casa, R.string.msg_deleteSite, this.site.name), R.string.msg_enterUserPassword, null, R.string.btn_ok, new DeletePasswordListener(this, editText), R.string.btn_cancel, null);
            dialogBuilder.setView(inflate);
            UiUtils.showDialog(Casa.instance, "DeleteSite", dialogBuilder, true);
        }
    }

    @Override
    public void showHelp() {
        HelpDialogFragment2 helpDialog = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        if (this.creating) {
            helpDialog.addTextRow(R.string.btn_create, R.string.help_site_create);
        } else if (this.site.getRole().includes(Role.RoleManager)) {
            helpDialog.addTextRow(R.string.btn_save, R.string.help_site_save);
        }
        LightingColorFilter filter = UiUtils.highlightFilter;
        helpDialog.addIconRow(R.drawable.icon_name, R.string.help_site_name, filter);
        helpDialog.addIconRow(R.drawable.icon_name, R.string.help_site_address, filter);
        // The delete help row follows the delete label's visibility as set in
        // onPopupLayoutChanged(), so it appears only for admins editing an existing site.
        if (getView() != null && getView().findViewById(R.id.site_page_delete).getVisibility() == View.VISIBLE) {
            helpDialog.addIconRow(R.drawable.icon_delete_round, R.string.help_site_delete, filter);
        }
        helpDialog.showHelp(Casa.instance.getSupportFragmentManager(), "SitePageHelp");
    }

    @Override
    public void afterTextChanged(Editable editable) {
        this.dirty = true;
        updateSaveButton();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        updateSaveButton();
        // Returning false leaves the editor action to the platform's default handling after the
        // button has been refreshed.
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + "{user=" + this.user + ", site=" + this.site + "} ";
    }

}
