/*
 * Fragment page for a cloud account, working in three modes set by user and creating: with no user
 * it logs in, with a new user and creating set it registers one, and with the domain's user it
 * edits, deletes or logs out. createChildView resets state through setUser and inflates the
 * layout, and onPopupLayoutChanged then binds the fields once and sets which sections show. Text
 * changes set edited, which together with the field contents drives the action bar's right button
 * through updateSaveButton. onClick builds cloud requests from the fields and passes them to
 * CloudConnector.requireNetwork, each with its own result callback.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.model.User;
import app.cloud.LoginRequest;
import app.cloud.PasswordResetRequest;
import app.cloud.ResultCode;
import app.cloud.UserCreateRequest;
import app.cloud.UserUpdateRequest;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public class UserPage extends BaseFragment implements MenuListener {
    /**
     * True while a new account is being entered; with user set, save then sends a create request
     * instead of an update.
     */
    public boolean creating;
    public EditText emailField;
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText mobileField;
    public EditText passwordField;
    public EditText companyField;
    /**
     * Set by any text change in a bound field and cleared on save and by clearFields, so the save
     * button stays off until the next edit.
     */
    public boolean edited;
    /**
     * Cached inflated layout; dismiss and clearFields drop it, so the next createChildView
     * inflates again.
     */
    public View rootView;
    /**
     * Account shown on the page; null means login mode. In edit mode it is the domain's current
     * user, so saving writes the fields straight into that object.
     */
    public User user;

    /**
     * Runs for every bound field because onPopupLayoutChanged registers this page as their text
     * watcher.
     */
    @Override
    public void afterTextChanged(Editable s) {
        this.edited = true;
        updateSaveButton();
    }

    /**
     * Drops the user, the mode and every view reference, so the next onPopupLayoutChanged sees a
     * null emailField and binds the fields again.
     */
    public final void clearFields() {
        this.user = null;
        this.rootView = null;
        this.emailField = null;
        this.passwordField = null;
        this.firstNameField = null;
        this.lastNameField = null;
        this.companyField = null;
        this.mobileField = null;
        this.edited = false;
        this.creating = false;
    }

    @Override
    public boolean updateNavigation(boolean z) {
        // Stops when the base class declines the update, leaving the action bar untouched.
        if (!super.updateNavigation(z)) {
            return false;
        }
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.resetViews(false, this);
            // Title follows only creating: the add-user title in create mode, the user tab title
            // in both edit and login mode.
            actionBarController.setTitleResource(this.creating ? R.string.user_addTitle : R.string.tab_user_title);
            actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
        }
        // The right button is set after the bar has been reset, so it reflects the current fields.
        updateSaveButton();
        return true;
    }

    public final void updateSaveButton() {
        EditText editText = this.emailField;
        // Fields exist only after onPopupLayoutChanged has bound them; until then there is nothing
        // to check.
        if (editText == null) {
            return;
        }
        // Label by mode: Save whenever a user is set, create mode included; Create only with
        // creating set and no user; Login otherwise.
        int rightText = this.user != null ? R.string.btn_save : this.creating ? R.string.btn_create : R.string.btn_login;
        // Needs an edit since the last save and a non-empty email. Without a user, or while
        // creating, a password is also required. Editing a user leaves the password optional.
        // passwordField is bound in the same loop as emailField, so it is non-null here.
        boolean canSave = this.edited && editText.length() > 0 && ((this.user != null && !this.creating) || this.passwordField.length() > 0);
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setRightText(UiUtils.getString(Casa.instance, rightText), "save", null, this, canSave);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the soft keyboard when the page stops.
        UiUtils.hideKeyboard(getView(), Casa.instance, this.parentPage);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        // setUser clears everything first, so in edit or login mode the user is read again from
        // the domain, while create mode keeps the blank User stored by the create button.
        setUser(this.creating ? this.user : Casa.instance.domain.user, this.creating);
        // setUser has just nulled rootView, so this branch runs on each call and a fresh layout is
        // inflated and set up with this page.
        if (this.rootView == null || this.rootView.getParent() != null) {
            View inflate = inflater.inflate(R.layout.user_page, container, false);
            this.rootView = inflate;
            UiUtils.setupView(Casa.instance, inflate, this);
        }
        return this.rootView;
    }

    @Override
    public void dismiss() {
        // Dropping rootView means the reload cannot reuse the old layout.
        this.rootView = null;
        UiUtils.reloadPage(this);
    }

    // Binds the text fields and buttons on first call, then shows the sections that fit the current state.
    @Override
    public void onPopupLayoutChanged() {
        View V0 = getView();
        if (V0 == null) {
            return;
        }
        // A null emailField marks the views as unbound, which holds after clearFields or on a
        // fresh layout.
        if (this.emailField == null) {
            int[] iArr = {R.id.user_page_email, R.id.user_page_password, R.id.user_page_first, R.id.user_page_last, R.id.user_page_company, R.id.user_page_mobile};
            // Each field starts empty with the optional hint; the switch then fills it from the
            // user, if any, and changes the hint where the field is required.
            for (int i = 0; i < 6; i++) {
                int id = iArr[i];
                EditText editText = (EditText) V0.findViewById(id);
                editText.setHint(R.string.placeholder_optional);
                UiUtils.styleEditText(Casa.instance, editText);
                editText.setText("");
                switch (id) {
                    case R.id.user_page_company:
                        this.companyField = editText;
                        User user = this.user;
                        if (user != null) {
                            editText.setText(user.company);
                            break;
                        } else {
                            break;
                        }
                    case R.id.user_page_email:
                        this.emailField = editText;
                        User user2 = this.user;
                        if (user2 != null) {
                            editText.setText(user2.email);
                        }
                        this.emailField.setHint(R.string.placeholder_required);
                        break;
                    case R.id.user_page_first:
                        this.firstNameField = editText;
                        User user3 = this.user;
                        if (user3 != null) {
                            editText.setText(user3.firstName);
                            break;
                        } else {
                            break;
                        }
                    case R.id.user_page_last:
                        this.lastNameField = editText;
                        User user4 = this.user;
                        if (user4 != null) {
                            editText.setText(user4.lastName);
                            break;
                        } else {
                            break;
                        }
                    case R.id.user_page_mobile:
                        this.mobileField = editText;
                        User user5 = this.user;
                        if (user5 != null) {
                            editText.setText(user5.mobile);
                            break;
                        } else {
                            break;
                        }
                    // Password is never prefilled. It is marked required for login and create and
                    // optional when editing, matching the check in updateSaveButton.
                    case R.id.user_page_password:
                        this.passwordField = editText;
                        editText.setHint((this.user == null || this.creating) ? R.string.placeholder_required : R.string.placeholder_optional);
                        break;
                    default:
                        break;
                }
                // Listeners are added after the text is set, so prefilled values neither mark the
                // page edited nor enable saving.
                editText.addTextChangedListener(this);
                editText.setOnEditorActionListener(this);
            }
            // The five action buttons all route their clicks to onClick and get the brand colour
            // filter.
            int[] iArr2 = {R.id.user_page_privileges, R.id.user_page_delete, R.id.user_page_logout, R.id.user_page_forgot, R.id.user_page_create};
            for (int i = 0; i < 5; i++) {
                TextView textView = (TextView) V0.findViewById(iArr2[i]);
                textView.setOnClickListener(this);
                Casa.instance.mainUi.applyBrandColorFilter(textView, true, false);
            }
        }
        // Account buttons show only when editing an existing user. The entry section shows only
        // with no user.
        V0.findViewById(R.id.user_page_info).setVisibility(this.user != null ? View.VISIBLE : View.GONE);
        View findViewById = V0.findViewById(R.id.user_page_buttons);
        // In create mode the user is set, so the info section shows while the account buttons stay
        // hidden.
        findViewById.setVisibility(this.user != null && !this.creating ? View.VISIBLE : View.GONE);
        V0.findViewById(R.id.user_page_entry).setVisibility(this.user != null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Failure code handed straight to a callback when a request is not built.
        ResultCode resultCode = ResultCode.ResultFailed;
        UiUtils.hideKeyboard(getView(), Casa.instance, this.parentPage);
        // Tags are compared by identity, which matches only the interned string literals
        // themselves; a tag string built at runtime would not match.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        if (view.getTag() == "save") {
            // Clearing edited first disables the save button until the next change, so a second
            // tap cannot resend the request.
            this.edited = false;
            updateSaveButton();
            if (this.user != null) {
                EditText editText = this.emailField;
                if (editText == null) {
                    return;
                }
                String email = editText.getText().toString();
                String password = this.passwordField.getText().toString();
                String firstName = this.firstNameField.getText().toString();
                String lastName = this.lastNameField.getText().toString();
                String company = this.companyField.getText().toString();
                String mobile = this.mobileField.getText().toString();
                // With an empty email nothing is sent; edited stays cleared, so a field must
                // change before another try.
                if (UiUtils.hasText(email)) {
                    User user = this.user;
                    user.email = email;
                    // Password is copied even when empty; since it is optional in edit mode, an
                    // empty value can go into the update request.
                    user.password = password;
                    user.lastName = lastName;
                    user.firstName = firstName;
                    user.company = company;
                    user.mobile = mobile;
                    // Create mode sends UserCreateRequest; otherwise the same user object goes out
                    // as an update with ModifyResultCallback.
                    if (this.creating) {
                        CloudConnector cloudConnector = Casa.instance.cloudConnector;
                        UserCreateCallback userCreateCallback = new UserCreateCallback(this);
                        Objects.requireNonNull(cloudConnector);
                        cloudConnector.requireNetwork(new UserCreateRequest(cloudConnector, user, userCreateCallback));
                        return;
                    }
                    CloudConnector cloudConnector2 = Casa.instance.cloudConnector;
                    ModifyResultCallback modifyResultCallback = new ModifyResultCallback(this);
                    Objects.requireNonNull(cloudConnector2);
                    cloudConnector2.requireNetwork(new UserUpdateRequest(cloudConnector2, user, modifyResultCallback));
                    return;
                }
                return;
            }
            EditText editText2 = this.emailField;
            if (editText2 == null) {
                return;
            }
            String email = editText2.getText().toString();
            String password = this.passwordField.getText().toString();
            // Login needs both email and password; otherwise the tap only resets edited and the
            // button.
            if (UiUtils.hasText(email) && UiUtils.hasText(password)) {
                CloudConnector cloudConnector3 = Casa.instance.cloudConnector;
                LoginResultCallback loginResultCallback = new LoginResultCallback(this);
                Objects.requireNonNull(cloudConnector3);
                // This branch reports ResultFailed through the callback without building a
                // request.
                if (email == null || password == null) {
                    loginResultCallback.onResult(resultCode, null);
                    return;
                } else {
                    cloudConnector3.requireNetwork(new LoginRequest(cloudConnector3, password, email, loginResultCallback));
                    return;
                }
            }
            return;
        }
        // Stores a blank User for the domain with creating set and reloads, so createChildView
        // keeps that user and the page opens in create mode.
        if (view.getId() == R.id.user_page_create) {
            Domain domain = Casa.instance.domain;
            Objects.requireNonNull(domain);
            User user2 = new User(domain);
            clearFields();
            this.user = user2;
            this.creating = true;
            dismiss();
            return;
        }
        if (view.getId() == R.id.user_page_logout) {
            // Clears both the page's and the domain's user. With a main page on top the app
            // returns to the splash screen; otherwise the reload shows the login form.
            setUser(null, false);
            Casa.instance.domain.setUser(null);
            if (Casa.instance.mainUi.getTopMainPage() != null) {
                Casa.instance.mainUi.returnToSplashScreen(null);
                return;
            } else {
                dismiss();
                return;
            }
        }
        if (view.getId() == R.id.user_page_delete) {
            // Deletion asks for the password in a dialog that names the account's email;
            // UserDeleteListener is passed with the OK button and holds the password field.
            if (this.user != null) {
                LayoutInflater layoutInflater = Casa.instance.getLayoutInflater();
                View inflate = layoutInflater.inflate(R.layout.dialog_password, (ViewGroup) null);
                EditText editText3 = (EditText) inflate.findViewById(R.id.password);
                UiUtils.styleEditText(Casa.instance, editText3);
                editText3.setHint(R.string.placeholder_requiredPassword);
                Casa casa = Casa.instance;
                AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, UiUtils.formatString(casa, R.string.msg_deleteUser, this.user.email), R.string.msg_enterUserPassword, null, R.string.btn_ok, new UserDeleteListener(this, editText3), R.string.btn_cancel, null);
                builder.setView(inflate);
                UiUtils.showDialog(Casa.instance, "DeleteUser", builder, true);
                return;
            }
            return;
        }
        if (view.getId() == R.id.user_page_forgot) {
            EditText editText4 = this.emailField;
            if (editText4 == null) {
                return;
            }
            String email = editText4.getText().toString();
            // A reset needs a typed email; without one an alert asks for it.
            if (UiUtils.hasText(email)) {
                CloudConnector cloudConnector4 = Casa.instance.cloudConnector;
                PasswordResetCallback passwordResetCallback = new PasswordResetCallback(this);
                Objects.requireNonNull(cloudConnector4);
                if (email == null) {
                    passwordResetCallback.onResult(resultCode, null);
                    return;
                } else {
                    cloudConnector4.requireNetwork(new PasswordResetRequest(cloudConnector4, email, passwordResetCallback));
                    return;
                }
            }
            showError(R.string.user_email_required);
            return;
        }
        if (view.getId() == R.id.user_page_privileges) {
            BaseFragment baseFragment = this.parentPage;
            String str = UI.previousNetworkName;
            // Opens the privileges page under this page's parent.
            BaseFragment create = BaseFragment.create(UserPrivilegesPage.class.getName(), baseFragment, null, null);
            UI.showPage(create, "UserPrivilegesPage", true, true);
        }
    }

    /**
     * Rows follow the mode: the first names create, save or login; account rows appear only in
     * edit mode and recovery rows only in login mode.
     */
    @Override
    public void showHelp() {
        HelpDialogFragment2 help = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        if (this.creating) {
            help.addTextRow(R.string.btn_create, R.string.help_user_create);
        } else {
            if (this.user != null) {
                help.addTextRow(R.string.btn_save, R.string.help_user_save);
            } else {
                help.addTextRow(R.string.btn_login, R.string.help_user_login);
            }
        }
        help.addIconRow(R.drawable.icon_email, R.string.help_user_email, UiUtils.highlightFilter);
        help.addIconRow(R.drawable.icon_password, R.string.help_user_password, UiUtils.highlightFilter);
        if (this.user != null) {
            if (!this.creating) {
                help.addIconRow(R.drawable.icon_privileges, R.string.help_user_privileges, UiUtils.highlightFilter);
                help.addIconRow(R.drawable.icon_delete_round, R.string.help_user_delete, UiUtils.highlightFilter);
                help.addIconRow(R.drawable.icon_delete, R.string.help_user_logout, UiUtils.highlightFilter);
            }
        } else {
            help.addIconRow(R.drawable.icon_password, R.string.help_user_forgot_password, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_plus, R.string.help_user_create, UiUtils.highlightFilter);
        }
        help.showHelp(Casa.instance.getSupportFragmentManager(), "UserPageHelp");
    }

    public final void showError(int messageId) {
        // The shared alertShowing flag is cleared first; the alert has a single OK button with no
        // action.
        UiUtils.alertShowing = false;
        UiUtils.showDialog(Casa.instance, "UserPageAlert", messageId, R.string.btn_ok, null, -1, null);
    }

    public final void setUser(User user, boolean creating) {
        // clearFields also nulls the view references, so the fields are bound again on the next
        // layout pass.
        clearFields();
        this.user = user;
        this.creating = creating;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the user and every view reference once the fragment is destroyed.
        clearFields();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        updateSaveButton();
        // Returning false leaves the editor action to the default handling after the save button
        // is refreshed.
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + "{user=" + this.user + "} ";
    }
}
