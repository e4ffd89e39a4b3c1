/*
 * Edits one network key entry with a name, password and role, then hands it to a KeyStore.
 * updateNavigation puts Cancel and Done in the action bar, and onPopupLayoutChanged fills the
 * fields and rebuilds the role rows on each layout. onClick validates and saves on Done, closes on
 * Cancel, and selects a role when a role row is tapped. selectedRole is shared between onClick and
 * updateRoleSelection, which moves the checkmark.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.KeyStore;
import app.model.Role;
import app.util.Log2;
import app.util.UiUtils;

public class NetworkKeyFragment extends BaseFragment {
    /**
     * Entry being edited; when null the fields start empty and the role defaults to RoleUser.
     */
    public KeyStore.KeyEntry pageData;
    /**
     * When set, the password gets a required hint and Done refuses an empty password.
     */
    public boolean passwordRequired;
    public KeyStore        networkEditor;
    public Role            selectedRole;
    public EditText        nameInput;
    public EditText        passwordInput;

    // ------------------------------------------------------------------------------
    @Override
    public boolean updateNavigation(boolean partialUpdate){

        // If the base class declines the update, the action bar is left untouched.
        if(!super.updateNavigation(partialUpdate)){
            return false;
        }

        ActionBarHost actionBar = getActionBarController();
        if(actionBar != null){
            actionBar.resetViews(false, this);
            actionBar.setTitle(R.string.network_managePassword);
            // The "cancel" and "done" tags given here are the ones onClick checks.
            actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
            actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
        }
        return true;
    }

    // ------------------------------------------------------------------------------
    @Override
    public void onPause(){
        super.onPause();
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPage);
    }

    // ------------------------------------------------------------------------------
    // Fills in the name and password fields and the list of roles
    @Override
    public void onPopupLayoutChanged(){

        View view = getView();
        if(view == null) return;

        // Fields and role are only filled in from pageData the first time this view is laid out.
        boolean firstFill = nameInput != view.findViewById(R.id.key_page_name);
        int[] ids = {R.id.key_page_name, R.id.key_page_password};
        for(int i = 0; i < ids.length; i++){
            EditText editText = (EditText)view.findViewById(ids[i]);
            UiUtils.styleEditText(Casa.instance, editText);

            if(firstFill) editText.setText("");

            if(ids[i] == R.id.key_page_name){
                nameInput = editText;
                if(firstFill) editText.setText(pageData != null ? pageData.name : "");
                editText.setHint(R.string.placeholder_required);
            } else if(ids[i] == R.id.key_page_password){
                passwordInput = editText;
                if(firstFill) editText.setText(pageData != null ? pageData.password : "");
                if(passwordRequired){
                    editText.setHint(R.string.placeholder_required);
                }
            }
            // Both fields send their editor actions to this fragment.
            editText.setOnEditorActionListener(this);
        }

        // -----------------------------------------
        if(firstFill) selectedRole = pageData != null ? pageData.role : Role.RoleUser;

        ViewGroup container = (ViewGroup)view.findViewById(R.id.key_page_role_container);
        // Role rows are rebuilt on each layout, so old rows are removed first.
        container.removeAllViews();

        Role[] roles = Role.values();
        // Only the first four Role constants are read, so the enum needs at least four; RoleDenied
        // gets no row.
        for(int i = 0; i < 4; i++){
            View childView = null;

            Role role = roles[i];

            if(role != Role.RoleDenied){
                childView = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
                childView.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
                // The role tag is how onClick recognises a role row.
                childView.setTag(role);
                childView.setOnClickListener(this);

                ImageView icon = (ImageView)childView.findViewById(R.id.network_item_icon);
                icon.setImageResource(R.drawable.icon_privileges);
                Casa.instance.mainUi.applyBrandColorFilter(icon, true, false);

                TextView textView = (TextView)childView.findViewById(R.id.network_item_label);
                textView.setText(Role.getLabel(Casa.instance, role));

                textView = (TextView)childView.findViewById(R.id.network_item_detail);
                textView.setVisibility(View.GONE);

                // Show a checkmark in place of the arrow.
                ImageView check = (ImageView)childView.findViewById(R.id.network_item_arrow);
                check.setImageResource(R.drawable.icon_checked);
                check.setColorFilter(UiUtils.highlightColor);
            }

            if(childView != null) container.addView(childView);
        }

        // Restores the checkmark for the current selectedRole on the new rows.
        updateRoleSelection();
    }

    // ------------------------------------------------------------------------------
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedState){

        Log2.debug(this + "onCreateView");

        View view = inflater.inflate(R.layout.key_page, container, false);

        UiUtils.setupView(Casa.instance, view, this);

        return view;
    }

    // ------------------------------------------------------------------------------
    @Override
    public void onClick(View view){

        UiUtils.hideKeyboard(getView(), Casa.instance, parentPage);

        if(view.getTag() == "cancel"){

            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if(view.getTag() == "done"){

            if(nameInput != null){

                String editedName    = nameInput.getText().toString();
                String editedKeyPass = passwordInput.getText().toString();

                // The name is checked first, then the password only when it is required; the first
                // failing field gets the error and the focus.
                if(!UiUtils.hasText(editedName)){
                    nameInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_required));
                    nameInput.requestFocus();
                } else {
                    nameInput.setError(null);
                    if(!UiUtils.hasText(editedKeyPass) && passwordRequired){
                        passwordInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredPassword));
                        passwordInput.requestFocus();
                    } else {
                        passwordInput.setError(null);

                        // Each save draws a fresh 16-byte uid and passes it to setKey along with
                        // pageData, the edited entry or null.
                        byte[] uid = UiUtils.randomBytes(16);
                        networkEditor.setKey(uid, editedKeyPass, selectedRole, editedName, pageData);
                        UiUtils.closePage(Casa.instance, parentPage, this);
                    }
                }
            }
        } else if(view.getTag() instanceof Role){
            // Tapping a role only moves the checkmark; nothing is saved until Done.
            selectedRole = (Role)view.getTag();
            updateRoleSelection();
        }
    }

    public final void updateRoleSelection(){

        View view = getView();
        if(view == null) return;

        ViewGroup container = (ViewGroup)view.findViewById(R.id.key_page_role_container);

        for(int i = 0, n = container.getChildCount(); i < n; i++){
            View childView = container.getChildAt(i);

            boolean isChecked = childView.getTag() == selectedRole;
            View arrow = childView.findViewById(R.id.network_item_arrow);
            arrow.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
