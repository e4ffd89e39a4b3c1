/*
 * A page that shows either an about page or release notes in a WebView, chosen in
 * onPopupLayoutChanged from whichever of json, firmwareIndex and pageName is set, checked in that
 * order. Remote pages are loaded by URL. A bundled raw HTML page is loaded locally after its
 * ${...} placeholders are expanded by replaceTemplates and resolveTemplate. While the page is laid
 * out, its WebView is published as Casa.instance.mainUi.webView, and onPause clears it again. The
 * back button first walks the WebView history and then closes the page, unless json marks the
 * update as forced.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AboutPage extends BaseFragment {
    /**
     * A value above zero selects firmware release notes, and firmwareIndex - 1 is what gets
     * formatted as the version; for example, 3 shows the notes for formatVersion(2).
     */
    public int firmwareIndex;
    /**
     * When non-null, the page shows app release notes, its "forced" flag decides isDismissable,
     * and it is passed to handleVersionUpdate when the page is closed.
     */
    public JSONObject json;
    /**
     * Either a full http(s) URL to load as is, or a camelCase page name that is looked up as a raw
     * resource and otherwise fetched from the server.
     */
    public String pageName;
    public WebView webView;

    @Override
    public boolean updateNavigation(boolean z) {
        String string;
        // The title is the loaded page's own title once the WebView exists, and the generic about
        // title before that; the back button is enabled only when isDismissable holds.
        if (super.updateNavigation(z)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.resetViews(false, this);
                WebView webView = this.webView;
                if (webView != null) {
                    string = webView.getTitle();
                } else {
                    string = UiUtils.getString(Casa.instance, R.string.about_title);
                }
                actionBarController.setTitle(string);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(isDismissable()));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the shared reference that the end of onPopupLayoutChanged set, so the main UI does
        // not keep this page's WebView after it pauses.
        Casa.instance.mainUi.webView = null;
    }

    // Replaces a ${name} placeholder with a quoted image asset name or a localized string.
    public final String resolveTemplate(MatchResult matchResult) {
        String group = matchResult.group();
        if (!group.startsWith("${") || group.isEmpty() || group.charAt(group.length() - 1) != '}') {
            return group;
        }
        // Strips the "${" and "}", so "${logo-main.png}" becomes "logo-main.png".
        String substring = group.substring(2, group.length() - 1);
        if (substring.endsWith(".png")) {
            // Hyphens become underscores, e.g. "logo_main.png"; with vendor 7 the candidate is
            // "07_logo_main.png".
            String str = substring.replaceAll("-", "_");
            int vendorId = Casa.instance.domain.getVendorId();
            if (vendorId > 0) {
                String vendorAsset = String.format(Locale.US, "%02d_%s", Integer.valueOf(vendorId), str);
                try {
                    // Opening and closing the stream only probes whether the vendor asset exists;
                    // if it does not, the generic name is kept.
                    Casa.instance.getAssets().open(vendorAsset).close();
                    str = vendorAsset;
                } catch (IOException unused) {
                    // no vendor specific asset, keep the generic one
                }
            }
            // Image names come back already in double quotes, so a template writes the placeholder
            // without quotes of its own.
            return "\"" + str + "\"";
        }
        AppCompatActivity activity = Casa.instance;
        byte[] bArr = UiUtils.EMPTY_BYTES;
        // Any other name is looked up as a string resource of package "veldenia.ambi", and the
        // text found is expanded again, so strings may themselves contain placeholders.
        return replaceTemplates(UiUtils.getString(activity, activity.getResources().getIdentifier(substring, "string", "veldenia.ambi")));
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onPopupLayoutChanged() {
        String str;
        String str2;
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        rootView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        this.webView = (WebView) rootView.findViewById(R.id.about);
        int vendorId = Casa.instance.domain.getVendorId();
        Casa.instance.mainUi.applyTheme(vendorId);
        Configuration configuration = Casa.instance.getResources().getConfiguration();
        if (configuration != null) {
            // Only the language code is used (e.g. "de" for German-Germany); before API 24 it
            // comes from the single configuration locale, and "en" is used when there is no
            // configuration or the locale list is empty.
            if (Build.VERSION.SDK_INT < 24) {
                str2 = configuration.locale.getLanguage();
            } else {
                LocaleList locales = configuration.getLocales();
                if (locales.isEmpty()) {
                    str2 = "en";
                } else {
                    str2 = locales.get(0).getLanguage();
                }
            }
        } else {
            str2 = "en";
        }
        String serverUrl = Casa.instance.cloudConnector.getServerUrl();
        String str3 = null;
        String str4 = null;
        if (this.json != null) {
            // For example: serverUrl + "/about/releasenotes.html?l=de&platform=android&version=" +
            // appVersion + "&vendor=7".
            str3 = String.format(Locale.UK, "%s/about/releasenotes.html?l=%s&platform=android&version=%s&vendor=%d", serverUrl, str2, Casa.instance.appVersion(), Integer.valueOf(vendorId));
        } else {
            int i = this.firmwareIndex;
            if (i > 0) {
                str3 = String.format(Locale.UK, "%s/about/releasenotes.html?l=%s&platform=firmware&version=%s&vendor=%d", serverUrl, str2, UiUtils.formatVersion(i - 1), Integer.valueOf(vendorId));
            } else {
                String str5 = this.pageName;
                if (str5 != null) {
                    if (str5.startsWith("http")) {
                        str3 = this.pageName;
                    } else {
                        String str6 = this.pageName;
                        if (str6 != null) {
                            // Converts camelCase to a raw resource name: "privacyPolicy" becomes
                            // "privacy_policy", and a leading capital gives a leading underscore
                            // ("Terms" becomes "_terms").
                            str = str6.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
                            AppCompatActivity activity = Casa.instance;
                            byte[] bArr = UiUtils.EMPTY_BYTES;
                            // getIdentifier returns 0 for an unknown name, so the rawId > 0 check
                            // skips straight to the server fallback.
                            int rawId = activity.getResources().getIdentifier(str, "raw", "veldenia.ambi");
                            if (rawId > 0) {
                                try {
                                    // Any read or decoding error is swallowed; str4 then stays
                                    // null and the server URL below is used instead.
                                    byte[] readBytes = UiUtils.readFully(Casa.instance.getResources().openRawResource(rawId));
                                    str4 = new String(readBytes, StandardCharsets.UTF_8);
                                } catch (Exception unused) {
                                }
                            }
                        }
                        if (str4 == null) {
                            // The server fallback uses pageName in its original camelCase form,
                            // not the converted resource name.
                            str3 = String.format(Locale.UK, "%s/about/%s.html?l=%s&platform=android&version=%s&vendor=%d", serverUrl, this.pageName, str2, Casa.instance.appVersion(), Integer.valueOf(vendorId));
                        }
                    }
                } else {
                    str3 = String.format(Locale.UK, "%s/about/?l=%s&platform=android&vendor=%d", serverUrl, str2, Integer.valueOf(vendorId));
                }
            }
        }
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        // Each branch above leaves either a URL in str3 or local HTML in str4, so the else branch
        // always has content to load.
        if (str3 != null) {
            Log2.log(this + "url=" + str3);
            this.webView.loadUrl(str3);
        } else {
            str4 = replaceTemplates(str4);
            // The asset base URL lets the quoted image names that resolveTemplate returns resolve
            // against the app's assets.
            this.webView.loadDataWithBaseURL("file:///android_asset/", str4, "text/html", "utf-8", null);
        }
        String pageUrl = str3;
        this.webView.setWebViewClient(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView webView, String str7) {
                super.onPageFinished(webView, str7);
                ActionBarHost actionBarController = AboutPage.this.getActionBarController();
                AboutPage aboutPage = AboutPage.this;
                // Skips the update once the page has lost its WebView or the host UI is gone while
                // a load was still running.
                if (aboutPage.webView != null) {
                    Objects.requireNonNull(aboutPage);
                    if (Casa.instance != null) {
                        Objects.requireNonNull(AboutPage.this);
                        if (Casa.instance.mainUi != null && actionBarController != null) {
                            actionBarController.setTitle(AboutPage.this.webView.getTitle());
                            String str8 = pageUrl;
                            boolean z = true;
                            if (str8 != null) {
                                byte[] bArr = UiUtils.EMPTY_BYTES;
                                if (!Objects.equals(str8, str7)) {
                                    Log2.debug("set back aurl=" + str7 + " url=" + pageUrl);
                                    z = false;
                                }
                            }
                            if (z) {
                                actionBarController.handleBack();
                                return;
                            }
                            Objects.requireNonNull(AboutPage.this);
                            String string = UiUtils.getString(Casa.instance, R.string.btn_back);
                            Objects.requireNonNull(AboutPage.this);
                            Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                            AboutPage aboutPage2 = AboutPage.this;
                            actionBarController.setLeftText(string, "back", drawable, aboutPage2, Boolean.valueOf(aboutPage2.isDismissable()));
                        }
                    }
                }
            }
        });
        this.webView.setTag(this);
        Casa.instance.mainUi.webView = this.webView;
    }

    @Override
    public void onClick(View view) {
        // The tag is compared by reference with the "back" literal, and nothing happens while the
        // page is forced.
        if (view.getTag() == "back" && isDismissable()) {
            if (this.json != null) {
                // In release-notes mode the page closes at once, without consulting the WebView
                // history, and the update JSON goes to the main UI afterwards.
                UiUtils.closePage(Casa.instance, this.parentPage, this);
                Casa.instance.mainUi.handleVersionUpdate(this.json);
            } else if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                UiUtils.closePage(Casa.instance, this.parentPage, this);
            }
        }
    }

    public boolean isDismissable() {
        JSONObject jSONObject = this.json;
        // A missing "forced" key counts as false, so only {"forced": true} blocks dismissal.
        return jSONObject == null || !jSONObject.optBoolean("forced", false);
    }

    public final String replaceTemplates(CharSequence charSequence) {
        // Placeholders may use only letters, digits and "@", ".", "_" and "-", so text such as
        // "${a b}" is left as it is.
        Matcher matcher = Pattern.compile("[$][{][a-zA-Z0-9@._-]+[}]").matcher(charSequence);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            try {
                // quoteReplacement keeps any "$" or "\" in the resolved text literal. If resolving
                // throws, nothing is appended for that match, so the next append copies the
                // original placeholder text through unchanged.
                matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(resolveTemplate(matcher)));
            } catch (Exception e) {
                Log2.error(this + " replace: " + e, e);
            }
        }
        // Appends the text after the last match; input without placeholders comes back unchanged.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.log(this + "onCreateView ");
        return layoutInflater.inflate(R.layout.about, viewGroup, false);
    }

    @Override
    public String toString() {
        return super.toString() + "{activity=" + getActivity() + "} ";
    }
}
