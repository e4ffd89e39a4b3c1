/*
 * Builds the app-wide settings screen from the global Domain and app mode. onPopupLayoutChanged
 * fills the inflated layout, hides rows that the vendor variant or mode leaves out, and registers
 * this page as listener on toggles and rows. Toggle changes arrive in onCheckedChanged, which
 * writes the matching Domain flag, saves it and, for some flags, restarts a connector or the app
 * flow. Clicks go through onClick, which flips a row's toggle or opens selection popups, feedback,
 * about pages, or the login and diagnostic dialogs. When debug logging is on, a version request is
 * sent on layout while versionChecked is false. onCreate and onStart reset that flag, and
 * VersionCheckRunnable sets it once the result is shown.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.Languages;
import app.cloud.FeedbackCallback;
import app.model.NetworkEvent;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Global settings page.
 */
public class SettingsPage extends BaseFragment implements CompoundButton.OnCheckedChangeListener
	{
	/**
	 * Reassigned on each layout pass; onCheckedChanged tells toggles apart by comparing the sender
	 * against these references.
	 */
	public ToggleButton bluetoothToggle;
	public ToggleButton notifyToggle;
	public ToggleButton helpToggle;
	public ToggleButton helpLinkToggle;
	public ToggleButton siteToggle;
	public ToggleButton hueToggle;
	public ToggleButton dimmerToggle;
	public ToggleButton preferPreviousToggle;
	/**
	 * Kept so onClick can recognise which selectable row was tapped; serverLayout is assigned only
	 * when debug logging is enabled and otherwise stays null.
	 */
	public LinearLayout languageLayout;
	public LinearLayout serverLayout;
	public LinearLayout themeLayout;

	/**
	 * True once the latest-version result has been shown; while it is false, every layout pass in
	 * debug mode sends a new version request.
	 */
	public boolean versionChecked;

	public SettingsPage()
		{
		}

	/**
	 * Only inflates the layout; the views are filled later in onPopupLayoutChanged, which needs
	 * getView() to be non-null.
	 */
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Log2.log(this + "onCreateView " );
		return inflater.inflate(R.layout.settings, container, false);
		}

	/**
	 * Sets the state before attaching the listener, then makes the toggle's parent row clickable.
	 * onClick flips the toggle when that row is a two-child LinearLayout with the toggle second,
	 * and the flip then reaches onCheckedChanged.
	 */
	public final void bindToggle(ToggleButton toggle, boolean value)
		{
		toggle.setChecked(value);
		toggle.setOnCheckedChangeListener(this);
		((View)toggle.getParent()).setOnClickListener(this);
		}

	/**
	 * Returns early when the view is gone; otherwise it re-reads every shown setting from Domain
	 * and the app mode and rebinds the listeners.
	 */
	@SuppressLint("SetTextI18n")
    @Override
	public void onPopupLayoutChanged()
		{
		View content = getView();
		if (content == null) return;
		content.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

		themeLayout = content.findViewById(R.id.select_theme);
		if (Casa.instance.appMode.settings.allowThemes)
			{
			themeLayout.setOnClickListener(this);
			}
		else
			{
			// Relies on the theme row having two siblings before it and one after it in its
			// LinearLayout, and all three are hidden along with it.
			themeLayout.setVisibility(View.GONE);
			LinearLayout parent = (LinearLayout)themeLayout.getParent();
			int index = parent.indexOfChild(themeLayout);
			parent.getChildAt(index-2).setVisibility(View.GONE);
			parent.getChildAt(index-1).setVisibility(View.GONE);
			parent.getChildAt(index+1).setVisibility(View.GONE);
			}

		TextView style_text = content.findViewById(R.id.style_text);

		// Uses the variant whose code equals the domain vendor id; if none matches, the default
		// variant's display name is shown.
		int vendorId = Casa.instance.domain.getVendorId();
		VariantConfig vc = Casa.instance.navigator;
		VariantConfig.VariantSettings vs = vc.defaultVariant;
    	for (Map.Entry<VariantConfig.Variant, VariantConfig.VariantSettings> e : vc.variants.entrySet())
    		{
    		if (e.getKey().code == vendorId)
    			{
    			vs = e.getValue();
    			break;
    			}
    		}
		style_text.setText(vs.displayName);

		languageLayout = content.findViewById(R.id.select_language);
		languageLayout.setOnClickListener(this);

		TextView language_text = content.findViewById(R.id.languge_text);
		String language = Casa.instance.domain.preferredUiLanguage;
		// A stored language code is shown by its own name in its own language, capitalized; with
		// no preference, the use-default label is shown instead.
		if (language != null)
			{
			Locale locale = new Locale(language);
			language_text.setText(UiUtils.capitalize(locale, locale.getDisplayLanguage(locale), 1));
			}
		else
			{
			language_text.setText(R.string.btn_useDefault);
			}

		bluetoothToggle = content.findViewById(R.id.setting_bluetooth);
		bindToggle(bluetoothToggle, !Casa.instance.domain.bluetoothDisabled);

		notifyToggle = content.findViewById(R.id.setting_notifyNewDevices);
		bindToggle(notifyToggle, !Casa.instance.domain.deviceNotificationDisabled);

		preferPreviousToggle = content.findViewById(R.id.setting_preferPreviousNetwork);
		bindToggle(preferPreviousToggle, Casa.instance.domain.preferPreviousNetwork);

		hueToggle = content.findViewById(R.id.setting_hue);
		// Without a standard gateway the row is hidden and the toggle is left unbound.
		if (Casa.instance.hueConnector.isStandardGateway() == false)
			{
			MorePage.setRowVisibility((View)hueToggle.getParent(), false, 0);
			}
		else
			{
			bindToggle(hueToggle, !Casa.instance.domain.isCloudDisabled());
			}

		helpToggle = content.findViewById(R.id.setting_help);
		bindToggle(helpToggle, !Casa.instance.domain.isHelpDisabled());

		dimmerToggle = content.findViewById(R.id.setting_dimmer);
		// Occhio hides the dimmer row; onCheckedChanged repeats this vendor check before writing
		// the flag.
		if (Casa.instance.domain.isVendor(VariantConfig.Variant.Occhio))
			{
			MorePage.setRowVisibility((View)dimmerToggle.getParent(), false, 0);
			}
		else
			{
			bindToggle(dimmerToggle, !Casa.instance.domain.dimmerEnabled);
			}

		siteToggle = content.findViewById(R.id.setting_site);
		bindToggle(siteToggle, Casa.instance.domain.siteEnabled);

		helpLinkToggle = content.findViewById(R.id.setting_helpLink);
		// The help-link row appears only for the Occhio and Flos variants.
		if (Casa.instance.domain.isVendor(VariantConfig.Variant.Occhio, VariantConfig.Variant.Flos))
			{
			bindToggle(helpLinkToggle, Casa.instance.domain.helpLinkEnabled);
			}
		else
			{
			MorePage.setRowVisibility((View)helpLinkToggle.getParent(), false, 0);
			}

		LinearLayout utilityLayout = content.findViewById(R.id.setting_utility);
		// The utility section appears only when enabled. Inside it, the presence of an admin
		// session decides whether the login row or the username and logout rows show, and which
		// rows get this page as click listener.
		if (Casa.instance.domain.utilityEnabled)
			{
			utilityLayout.setVisibility(View.VISIBLE);
			View adminUser = content.findViewById(R.id.setting_admin_username);
			View adminLogin = content.findViewById(R.id.setting_admin_login);
			View adminLogout = content.findViewById(R.id.setting_admin_logout);
			View diagnostic = content.findViewById(R.id.setting_diagnostic);
			if (Casa.instance.domain.adminSession != null)
				{
				MorePage.setRowVisibility(adminUser, true, 4);
				MorePage.setRowVisibility(adminLogin, false, 1);
				// Clearing listeners keeps rows that are hidden in the current session state from
				// reaching onClick.
				adminLogin.setOnClickListener(null);
				adminLogout.setOnClickListener(this);
				diagnostic.setOnClickListener(this);
				TextView userText = adminUser.findViewById(R.id.setting_admin_username_text);
				userText.setText(Casa.instance.domain.adminUsername);
				}
			else
				{
				MorePage.setRowVisibility(adminUser, false, 4);
				MorePage.setRowVisibility(adminLogin, true, 1);
				adminLogin.setOnClickListener(this);
				adminLogout.setOnClickListener(null);
				diagnostic.setOnClickListener(null);
				}
			}
		else
			{
			utilityLayout.setVisibility(View.GONE);
			}

		TextView feedback = content.findViewById(R.id.setting_feedback);
		feedback.setOnClickListener(this);

		TextView reset = content.findViewById(R.id.setting_reset);
		reset.setOnClickListener(this);

		LinearLayout eula_layout = content.findViewById(R.id.setting_eula);
		// The license and privacy links exist only in modes with a welcome flow; otherwise the
		// whole block is hidden.
		if (Casa.instance.appMode.settings.welcome == false)
			{
			eula_layout.setVisibility(View.GONE);
			}
		else
			{
			TextView license = content.findViewById(R.id.setting_license);
			license.setOnClickListener(this);
			TextView privacy = content.findViewById(R.id.setting_privacy);
			privacy.setOnClickListener(this);
			}

		// The version rows and the server selection appear only with debug logging enabled;
		// otherwise the version block is hidden.
		final boolean showServerSelect = Log2.debugEnabled;
		TextView current = content.findViewById(R.id.version_current_value);
		// Shows the built-in version; VersionCheckRunnable compares the same string with the
		// server's answer.
		current.setText(UiUtils.formatVersion("20211213"));
		TextView latest = content.findViewById(R.id.version_latest_value);
		// The latest value and the footer stay invisible, with the progress bar showing, until
		// VersionCheckRunnable swaps them.
		latest.setVisibility(View.INVISIBLE);
		TextView footer = content.findViewById(R.id.version_footer);
		footer.setVisibility(View.INVISIBLE);
		final ProgressBar bar = content.findViewById(R.id.version_indicator);
		bar.setVisibility(View.VISIBLE);
		if (showServerSelect)
			{
			// Skipped once a result has been shown. Because only VersionCheckRunnable sets
			// versionChecked, a layout pass before the response arrives sends another request.
			if (!versionChecked)
				{
				CloudConnector connector = Casa.instance.cloudConnector;
				VersionCheckCallback callback = new VersionCheckCallback(this, bar, latest, footer);
				connector.pendingRequest = true;
				connector.sendRequest("version/android", "checkAppVersion version/android: ", null, false, "GET", null,
					CloudConnector.ResponseFormat.String, callback);
				}

			serverLayout = content.findViewById(R.id.select_server);
			serverLayout.setOnClickListener(this);

			TextView serverText = content.findViewById(R.id.server_text);
			int index = Casa.instance.cloudConnector.serverIndex;
			Log2.log(this + " server " + index);

			String [] servers = Casa.instance.getResources().getStringArray(R.array.servers);

			String text = "";
			// The server name is shown only when the stored index lies within the servers array;
			// otherwise the text stays empty.
			if (servers != null && index >= 0 && index < servers.length) text = servers[index] + ": " + Casa.instance.cloudConnector.getServerUrl();
			serverText.setText(text);
			}
		else
			{
			View version = content.findViewById(R.id.version);
			version.setVisibility(View.GONE);
			}

		TextView app_version_footer = content.findViewById(R.id.app_version_footer);
		app_version_footer.setText(UiUtils.formatString(Casa.instance, R.string.settings_version_build, Casa.instance.appVersion(), UiUtils.getBuildString()));

		// Order matters: the Duravit branch below reaches entries by position, where index 1 is
		// the notify label and index 13 is the current-version label.
		final int [] indices = new int [] { R.id.style_label, R.id.setting_notifyNewDevices_label, R.id.setting_bluetooth_label,
				R.id.setting_hue_label, R.id.setting_site_label, R.id.setting_dimmer_label, R.id.setting_helpLink_label, R.id.setting_help_label, R.id.setting_feedback, R.id.setting_reset, R.id.setting_license, R.id.setting_privacy,
				R.id.server_label, R.id.version_current_label, R.id.version_latest_label, R.id.setting_diagnostic,
				R.id.language_label,R.id.setting_preferPreviousNetwork_label,
				R.id.setting_admin_login, R.id.setting_admin_logout, R.id.setting_admin_username_label };
		View [] tvs = new View [indices.length];
		for (int n = 0; n < indices.length; n++) tvs[n] = content.findViewById(indices[n]);
		// The same label views are tinted together, and for SkyLux they are hidden together.
		Casa.instance.mainUi.applyColorFilters(tvs, true, false);

		if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux))
			{
			UI.hideViews(tvs);
			((View)content.findViewById(R.id.setting_site_label).getParent()).setVisibility(View.GONE);
			}
		else if (Casa.instance.domain.isVendor(VariantConfig.Variant.Duravit))
			{
			((TextView)tvs[1]).setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(Casa.instance,R.drawable.icon_notify), null, null, null);
			((TextView)tvs[13]).setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(Casa.instance,R.drawable.icon_language), null, null, null);
			}
		}

	/**
	 * Stops when the base class declines. Otherwise it sets the title and a back button tagged
	 * "back", which onClick matches to close the page.
	 */
	@Override
	public boolean updateNavigation(boolean pageIn)
		{
		if (super.updateNavigation(pageIn) == false) return false;
		ActionBarHost bar = getActionBarController();
		if (bar != null)
			{
			bar.setTitleResource(R.string.more_settings_app);
			bar.resetViews(false, this);
			bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
			}
		return true;
		}

	/**
	 * Each branch compares the new value with the Domain flag before acting, so setting a toggle
	 * to its stored value, as bindToggle does on each layout pass, saves nothing and restarts
	 * nothing. Bluetooth, hue, help and notify are stored inverted: a checked toggle means the
	 * matching disabled flag is false.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean shouldBeChecked)
		{
		if (buttonView == bluetoothToggle)
			{
			Domain d = Casa.instance.domain;
			boolean disabled = !shouldBeChecked;
			if (d.bluetoothDisabled != disabled)
				{
				d.bluetoothDisabled = disabled;
				d.save();
				// After saving, the Bluetooth connector, if present, is stopped, destroyed and
				// started again in that order.
				Casa casa = d.casa;
				BluetoothConnector connector = casa.bluetoothConnector;
				if (connector != null)
					{
					connector.onStop();
					casa.bluetoothConnector.onDestroy();
					casa.bluetoothConnector.onStart();
					}
				}
			}
		else if (buttonView == hueToggle)
			{
			Domain d = Casa.instance.domain;
			boolean disabled = !shouldBeChecked;
			if (d.hueDisabled != disabled)
				{
				d.hueDisabled = disabled;
				d.save();
				Casa casa = d.casa;
				// Restarts the Hue connector after the flag has been saved.
				casa.hueConnector.onStop();
				casa.hueConnector.onStart();
				}
			}
		else if (buttonView == helpToggle)
			{
			Domain d = Casa.instance.domain;
			boolean disabled = !shouldBeChecked;
			if (d.helpDisabled != disabled)
				{
				d.helpDisabled = disabled;
				d.save();
				// Tells Domain listeners that the help button's visibility changed; nothing is
				// restarted.
				d.dispatchEvent(NetworkEvent.helpButtonVisibilityChanged, d);
				}
			}
		else if (buttonView == dimmerToggle)
			{
			Domain d = Casa.instance.domain;
			boolean disabled = !shouldBeChecked;
			if (!d.isVendor(VariantConfig.Variant.Occhio) && d.dimmerEnabled != disabled)
				{
				d.dimmerEnabled = disabled;
				d.save();
				}
			}
		else if (buttonView == siteToggle)
			{
			Domain d = Casa.instance.domain;
			if (d.siteEnabled != shouldBeChecked)
				{
				d.siteEnabled = shouldBeChecked;
				d.save();
				// Site and help-link changes both call startOver after saving.
				d.casa.startOver();
				}
			}
		else if (buttonView == helpLinkToggle)
			{
			Domain d = Casa.instance.domain;
			if (d.helpLinkEnabled != shouldBeChecked)
				{
				d.helpLinkEnabled = shouldBeChecked;
				d.save();
				d.casa.startOver();
				}
			}
		else if (buttonView == notifyToggle)
			{
			Domain d = Casa.instance.domain;
			boolean disabled = !shouldBeChecked;
			if (d.deviceNotificationDisabled != disabled)
				{
				d.deviceNotificationDisabled = disabled;
				d.save();
				}
			}
		else if (buttonView == preferPreviousToggle)
			{
			Domain d = Casa.instance.domain;
			if (d.preferPreviousNetwork != shouldBeChecked)
				{
				d.preferPreviousNetwork = shouldBeChecked;
				d.save();
				}
			}
		}

	/**
	 * Runs through several independent checks in turn: toggle rows, the back button, the three
	 * selection rows, the id chain, then license and privacy. A view that matches none of them
	 * does nothing.
	 */
	@Override
	public void onClick(View v)
		{
		if (v instanceof LinearLayout)
			{
			LinearLayout layout = (LinearLayout)v;
			// A row with exactly two children, the second a ToggleButton, counts as a toggle row;
			// flipping the toggle routes the change through onCheckedChanged.
			if (layout.getChildCount() == 2 && layout.getChildAt(1) instanceof ToggleButton)
				{
				ToggleButton b = (ToggleButton)layout.getChildAt(1);
				b.setChecked(!b.isChecked());
				return;
				}
			}

		if (v.getTag() == "back")
			{
			UiUtils.closePage(Casa.instance, parentPage, this);
			return;
			}

		if (v == themeLayout)
			{
			View anchor = v.findViewById(R.id.style_text);
			// Popup height is 51 per vendor name plus 120; for example, 3 names give 3*51+120 =
			// 273.
			Rect position = createRect(250, Casa.instance.domain.getVendorNames().size()*51 + 120);
			BaseFragment theme_select = BaseFragment.create(ThemeSelectPage.class.getName(), this, anchor, position);
			UI.showPage(theme_select, "ThemeSelectPage", true, true);
			}

		if (v == languageLayout)
			{
			List<String> languages = Arrays.asList(Languages.SUPPORTED);

			// Item 0 is the use-default entry, so a stored language at position i of
			// Languages.SUPPORTED selects item i + 1. An unknown or absent language selects item
			// 0.
			int selected = 0;
			String language = Casa.instance.domain.preferredUiLanguage;
			if (language != null)
				{
				int index = languages.indexOf(language);
				if (index != -1) selected = index + 1;
				}

			ArrayList<String> languageNames = new ArrayList<>();
			languageNames.add(UiUtils.getString(Casa.instance, R.string.btn_useDefault));
			for (String code : languages)
				{
				Locale locale = new Locale(code);
				languageNames.add(UiUtils.capitalize(locale, locale.getDisplayLanguage(locale), 1));
				}

			View anchor = v.findViewById(R.id.languge_text);
			// The extra 51 makes room for the use-default entry; with 5 languages the height is 51
			// + 255 + 120 = 426.
			Rect position = createRect(250, 51 + languages.size()*51 + 120);
			BaseFragment theme_select = BaseFragment.create(ThemeSelectPage.class.getName(), this, anchor, position);
			UI.showPage(theme_select, "LanguageSelectPage", true, true);

			// Filled after showPage through the instance returned by create; the names list is
			// shifted by one against the codes list because of the default entry.
			ThemeSelectPage langSelect = (ThemeSelectPage)theme_select;
			LanguageSelectListener clickListener = new LanguageSelectListener(this, languages);
			langSelect.titleRes = R.string.settings_language;
			langSelect.items = languageNames;
			langSelect.selectedIndex = selected;
			langSelect.itemClickListener = clickListener;
			}

		if (v == serverLayout)
			{
			View anchor = v.findViewById(R.id.server_text);
			// Fixed-size popup whose items come from the same servers array used for the server
			// label.
			Rect position = createRect(250, 273);
			BaseFragment theme_select = BaseFragment.create(ThemeSelectPage.class.getName(), this, anchor, position);
			UI.showPage(theme_select, "ServerSelectPage", true, true);

			ThemeSelectPage langSelect = (ThemeSelectPage)theme_select;
			SceneNameClickListener clickListener = new SceneNameClickListener(this);
			langSelect.titleRes = R.string.settings_servers;
			langSelect.stringArrayRes = R.array.servers;
			langSelect.itemClickListener = clickListener;
			}

		if (v.getId() == R.id.setting_feedback)
			{
			// The feedback page opens only when requireNetwork reports confirmed. Inside the
			// callback, this is the callback object, so the page is created with SettingsPage.this
			// as parent and the tapped view as anchor.
			Casa.instance.cloudConnector.requireNetwork(new FeedbackCallback()
				{
				@Override
				public void onFeedback(boolean confirmed)
					{
					if (confirmed == false) return;
					Log2.log(this + "openFeedback");
					Rect position = BaseFragment.createRect(600, 610);
					BaseFragment contents = BaseFragment.create(FeedbackFragment.class.getName(), SettingsPage.this, v, position);
					UI.showPage(contents, "FeedbackPage", true, true);
					}
				});
			}
		else if (v.getId() == R.id.setting_diagnostic)
			{
			// Without an admin session, the login dialog is shown instead of the diagnostic one.
			if (Casa.instance.domain.adminSession != null)
				{
				showDiagnosticDialog(null);
				}
			else
				{
				showAdminLoginDialog(null);
				}
			}
		else if (v.getId() == R.id.setting_admin_login)
			{
			showAdminLoginDialog("");
			}
		else if (v.getId() == R.id.setting_admin_logout)
			{
			Domain d = Casa.instance.domain;
			// Saves only when a session existed, but reloads the page in either case so the
			// utility rows switch to the logged-out layout.
			if (!Objects.equals(null, d.adminSession))
				{
				d.adminSession = null;
				d.save();
				}
			UiUtils.reloadPage(this);
			}
		else if (v.getId() == R.id.setting_reset)
			{
			Log2.log(this + "reset");
			// Asks for confirmation; only the OK button carries ResetAppListener, and cancel has
			// no listener.
			UiUtils.showDialog(
				Casa.instance,
				"resetCache",
				R.string.settings_resetDataInfo,
				R.string.btn_ok,
				new ResetAppListener(this),
				R.string.btn_cancel, null);
			}
		// Both links open AboutPage under the parent page and differ only in the URL string
		// resource stored as pageName.
		if (v.getId() == R.id.setting_license || v.getId() == R.id.setting_privacy)
			{
			BaseFragment contents = BaseFragment.create(AboutPage.class.getName(), parentPage, null, null);
			UI.showPage(contents, "AboutPage", true, true);
			((AboutPage)contents).pageName = UiUtils.getString(Casa.instance,
				v.getId() == R.id.setting_license ? R.string.license_url_user_agreement : R.string.license_url_privacy_policy);
			}
		}

	/**
	 * Shows the dialog to log in as admin.
	 *
	 * @param error Message shown in the dialog, may be null.
	 */
	public final void showAdminLoginDialog(final CharSequence error)
		{
		View v = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_email_password, null);

		final EditText email = v.findViewById(R.id.email);
			email.setHint("username or email");
		// Pre-fills the stored admin username; the password field starts empty.
		email.setText(Casa.instance.domain.adminUsername);
		UiUtils.styleEditText(Casa.instance, email);

		final EditText pwd = v.findViewById(R.id.epassword);
		pwd.setHint("password");
		UiUtils.styleEditText(Casa.instance, pwd);

		// The listener receives both fields so it can read them when OK is pressed; the error
		// text, if given, becomes the dialog message.
		AlertDialog.Builder ad = UiUtils.createDialogBuilder(Casa.instance,
			-1,
			"Login to admin",
			-1,
			error != null ? error.toString() : null,
			R.string.btn_ok,
			new AdminLoginListener(this, email, pwd),
			R.string.btn_cancel,
			null);
		ad.setView(v);
		UiUtils.showDialog(Casa.instance, "adminLogin", ad, true);
		}

	/**
	 * Shows the dialog to enter diagnostic identifier.
	 *
	 * @param error Message shown in the dialog; if null, a hint on restoring normal operation is shown.
	 */
	public final void showDiagnosticDialog(CharSequence error)
		{
		View v = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
		final EditText id = v.findViewById(R.id.scene_name);
		UiUtils.styleEditText(Casa.instance, id);
		id.setHint("identifier");
		// Numeric input, and the field starts empty each time the dialog opens.
		id.setInputType(InputType.TYPE_CLASS_NUMBER);
		id.setText("");

		DiagnosticIdListener listener = new DiagnosticIdListener(this, id);

		// With no error given, the dialog message becomes the note on force-quitting the
		// application.
		if (error == null)
			{
			error = "After the diagnostics has been opened, force quit application to restore normal operation.";
			}
		AlertDialog.Builder ad = UiUtils.createDialogBuilder(
			Casa.instance,
			-1,
			"Enter diagnostic identifier",
			-1,
			error != null ? error.toString() : null,
			-1,
			null,
			R.string.btn_cancel, null);
		// OK is set as the neutral button carrying the listener, and the positive slot stays
		// empty.
		ad.setNeutralButton(R.string.btn_ok, listener);
		ad.setView(v);
		UiUtils.showDialog(Casa.instance, "enterDiagnosticId", ad, true);
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(null);
		// Reset so the next layout pass requests the latest version again.
		versionChecked = false;
		}

	@Override
	public void onStart()
		{
		super.onStart();
		// Also reset on every start, so returning to the page repeats the version check.
		versionChecked = false;
		}

	}
