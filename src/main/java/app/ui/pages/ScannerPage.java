/*
 * Builds the app's start screen: an agreement screen while the app is unlicensed, and otherwise a
 * menu of rows (networks, nearby devices, demo, account, site, help) with warning lines and a
 * banner. createChildView inflates the layout, keeps the content invisible until a
 * ScannerLayoutListener reacts to its layout, and widens views through applyLayoutWidth.
 * onPopupLayoutChanged then picks the agreement or the menu, styles rows through styleIcon and
 * styleLabel, and caches views in fields that updateBanner, setCountText callers and
 * findAnchorView read later, so these need it to have run first. Much of the styling is chosen by
 * checking the vendor variant of Casa.instance.domain. onClick sends every row tap to the matching
 * page.
 */
package app.ui.pages;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.FirmwareGrade;
import app.core.model.Unit;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * The fragment is its own click listener: every menu row and the settings button register this,
 * and onClick tells them apart.
 */
public class ScannerPage extends BaseFragment implements MenuListener {

    public ConnectivityManager connectivityManager;
    /**
     * Warning views are looked up in onPopupLayoutChanged, and each one's start icon is tinted
     * with the scannererror colour.
     */
    public TextView cloudInfoView;
    public TextView wifiInfoView;
    public LinearLayout scannerWarnings;
    public TextView bluetoothInfoView;
    public ImageView settingsButton;
    /**
     * Assigned in onPopupLayoutChanged; updateBanner dereferences it, so the banner can only be
     * updated after that method has reached the menu path.
     */
    public TextView bannerView;
    /**
     * Reset to false by createChildView and by the agreement path; updateNavigation does nothing
     * while it is false.
     */
    public boolean navigationReady;
    /**
     * Lets the logo fade-in play only on the first onPopupLayoutChanged of this instance, not on
     * every later relayout.
     */
    public boolean firstRun = true;
    public TextView usernameView;
    public int minTileHeight;
    /**
     * Count views are filled through setCountText; devicesCountView also serves findAnchorView as
     * a way back to the view tree when getView() is null.
     */
    public TextView networksCountView;
    public TextView devicesCountView;
    public TextView sitesCountView;
    public boolean hasPendingUpdate;
    public boolean hasNetworks;
    public boolean isDemoMode;
    /**
     * Set once the scanner view is laid out; until then neither back navigation nor the counters
     * are offered.
     */
    public boolean canNavigateBack;
    /**
     * Connection state the UI's status tick keeps for the warning banner: connected lamps, Wi-Fi
     * now and on the last tick, and internet.
     */
    public int bluetoothCount;
    public boolean wifiConnected;
    public boolean wasWifiConnected;
    public boolean internetConnected;

    @Override
    public boolean updateNavigation(boolean refresh) {
        // All three conditions must hold, and because of short-circuiting super.updateNavigation
        // runs only when no top main page is showing and navigation is ready.
        if (Casa.instance.mainUi.getTopMainPage() == null && navigationReady && super.updateNavigation(refresh)) {
            ActionBarHost ab = getActionBarController();
            if (ab != null) {
                // The action bar becomes fully transparent and untitled, so the screen's own
                // background shows through behind it.
                ab.rootBar.setBackgroundDrawable(UiUtils.getDrawable(ab.activity, android.R.color.transparent));
                ab.setTitle(null);
                ab.resetViews(false, null);
                ab.hasCustomBackground = true;
            }
            return true;
        }
        // False tells the caller that no navigation update was applied.
        return false;
    }

    /**
     * Returns the devices label as a popup anchor only when the page is visible and the label has
     * an on-screen area; in every other case it returns a new unattached View, so callers never
     * receive null.
     */
    public View findAnchorView() {
        View v = getView();
        if (v == null) {
            if (devicesCountView != null) {
                // Fallback when the fragment has no view: the count view's grandparent is taken as
                // the row that holds devices_label.
                v = (View) devicesCountView.getParent().getParent();
            }
        }
        if (v != null) {
            if (isVisible()) {
                v = v.findViewById(R.id.devices_label);
                // getGlobalVisibleRect is false when the label is entirely clipped or off screen,
                // which would make it a useless anchor.
                if (v != null && v.getGlobalVisibleRect(new Rect())) {
                    return v;
                }
            }
        }
        return new View(Casa.instance);
    }

    /**
     * Walks the tree depth-first, children before the view itself, and adjusts only views whose
     * layout width equals w (createChildView passes the menuwidth dimension). Because a widened
     * view no longer matches w, running it again does not scale that view a second time.
     */
    public final View applyLayoutWidth(final View v, int w) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, c = vg.getChildCount(); i < c; i++) {
                applyLayoutWidth(vg.getChildAt(i), w);
            }
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp.width == w) {
            boolean apply = false;
            if (Casa.instance.isLargeScreen()) {
                // Large screens scale the width by 5/3: a width of 300 px becomes 500 px.
                lp.width = Math.round(5f * lp.width / 3f);
                apply = true;
                if (v.getId() == R.id.veldenia) {
                    // The logo's height grows by 4/3 unless its height also equals w, in which
                    // case it grows by 5/3 and stays square; a 120 px height becomes 160 px.
                    lp.height = Math.round((lp.height != w ? 4f : 5f) * lp.height / 3f);
                }
            }

            if (v.getId() == R.id.veldenia && Casa.instance.domain.isVendor(VariantConfig.Variant.Occhio)) {
                // 18 dp in pixels: at density 2 this is 36 px, added to the width, and the view
                // shifts right by 12 px to keep it visually centred.
                int px = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 18f);
                lp.width += px;
                v.setTranslationX(px / 3f);
                apply = true;
            }

            // For this variant a logo taller than a third of the screen height is capped to that
            // third, and its image matrix is rebuilt by hand to fill the new box.
            if (v.getId() == R.id.veldenia && Casa.instance.domain.isVendor(VariantConfig.Variant.Lightnet)) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
                int h = Casa.instance.getResources().getDisplayMetrics().heightPixels;
                if (lp.height > h/3 && v instanceof ImageView) {
                    h /= 3;
                    lp.height = h;
                    ImageView imageView = (ImageView) v;
                    int targetW = lp.width;
                    float newWidth;
                    float newHeight;
                    float translateX;
                    float translateY;
                    int cropW = imageView.getDrawable().getIntrinsicWidth();
                    int cropH = imageView.getDrawable().getIntrinsicHeight();
                    // Compares aspect ratios without dividing: cropW/cropH > targetW/h is the same
                    // as cropW*h > targetW*cropH. For a 600x200 image in a 300x150 box, 90000 >
                    // 60000, so the image is the wider one.
                    if (cropW * h > targetW * cropH) {
                        // Fit to height and center horizontally.
                        float scale = (float)h / (float)cropH;
                        newWidth = scale;
                        newHeight = scale;
                        // Continuing that example, scale is 150/200 = 0.75, the scaled width is
                        // 450, and translateX = (300-450)/2 = -75 crops equal amounts from both
                        // sides.
                        translateX = (float)(targetW - cropW * scale) * 0.5F;
                        translateY = 0;
                    } else {
                        // Fit to width.
                        float scale = (float)targetW / (float)cropW;
                        newWidth = scale;
                        newHeight = scale;
                        translateX = 0;
                        // Moves the image by the full height difference, not half of it, so the
                        // bottom edge stays aligned. A 200x400 image in a 300x150 box scales by
                        // 1.5 to 600 px high, giving translateY = -450.
                        translateY = (float)(h - cropH * scale);
                    }

                    Matrix matrix = new Matrix();
                    matrix.setScale(newWidth, newHeight);
                    // Adding 0.5 before the int cast rounds positive offsets to the nearest whole
                    // pixel.
                    matrix.postTranslate((int)(translateX + 0.5f), (int)(translateY + 0.5f));
                    // MATRIX scale type is required; with any other scale type the view ignores
                    // the matrix set on the next line.
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageMatrix(matrix);
                    apply = true;
                }
            }

            // Layout params are reassigned only when something changed, because setLayoutParams
            // also requests a new layout.
            if (apply) {
                v.setLayoutParams(lp);
            }
        }

        return v;
    }

    /**
     * Gives every menu label the scannertint colour and a 24 dp text size on large screens, 20 dp
     * otherwise. Two variants centre the text; one variant also adds 8 dp vertical padding, upper
     * case, and a rounded background that can only be sized once the label's height is known.
     */
    public final void styleLabel(final TextView label) {
        final int tintColor = UiUtils.getColor(Casa.instance, R.color.scannertint);
        label.setTextColor(tintColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Casa.instance.isLargeScreen() ? 24 : 20);

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Flos, VariantConfig.Variant.SkyLux)) {
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
            final int px = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 8f);
            label.setPaddingRelative(label.getPaddingStart(), px, 0, px);
            label.setAllCaps(true);

            label.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Ignores layouts of other views and layouts with no height yet; the listener
                    // removes itself after its first real run, so the background is built once.
                    if (label != v || v.getHeight() <= 0) {
                        return;
                    }
                    GradientDrawable bg = (GradientDrawable) UiUtils.getDrawable(Casa.instance, R.drawable.action_item);
                    bg.setColor(Color.WHITE);
                    // The networks label is drawn inverted, white text on a tint-coloured fill;
                    // the demo label gets no fill; all other labels get a white fill.
                    if (label.getId() == R.id.networks_label) {
                        label.setTextColor(Color.WHITE);
                        bg.setColor(tintColor);
                    } else if (label.getId() == R.id.demo_label) {
                        bg.setColor(Color.TRANSPARENT);
                    }

                    label.setBackground(bg);
                    GradientDrawable fillDrawable = (GradientDrawable) label.getBackground().mutate();
                    // The corner radius is a sixth of the height: a 48 px label gets 8 px corners.
                    fillDrawable.setCornerRadius(v.getHeight() / 6f);
                    v.removeOnLayoutChangeListener(this);
                }
            });

        }
    }

    /**
     * Hides the icon when isNotOcchio() is false or the variant is one of the three listed.
     * Otherwise it recolours and backs the icon with a rounded shape.
     */
    public final void styleIcon(final ImageView icon) {
        UI ui = Casa.instance.mainUi;
        if (!ui.isNotOcchio() || ui.domain.isVendor(VariantConfig.Variant.SkyLux, VariantConfig.Variant.Flos, VariantConfig.Variant.Centrsvet)) {
            icon.setVisibility(View.GONE);
        } else {
            // A LightingColorFilter with multiply 0 clears every RGB channel and then adds the
            // tint, so the icon keeps its alpha shape but is drawn entirely in scannertint2.
            icon.setColorFilter(new LightingColorFilter(Color.TRANSPARENT, UiUtils.getColor(Casa.instance, R.color.scannertint2)));
            int w = Math.round(icon.getWidth());
            int h = Math.round(icon.getHeight());
            GradientDrawable fill = (GradientDrawable) new GradientDrawable().mutate();
            fill.setSize(w, h);
            fill.setShape(GradientDrawable.RECTANGLE);
            fill.setColor(UiUtils.getColor(Casa.instance, R.color.scannericonbg));
            // A fixed 100 px radius rounds the ends fully for any icon up to 200 px on its shorter
            // side.
            fill.setCornerRadius(100);
            icon.setBackground(fill);
        }
    }

    /**
     * Only while domain.shuttingDown is set does the banner show "Diagnostic" on its own colour;
     * otherwise the text is empty and the view is GONE. bannerVisibility works as a 0/1 flag.
     */
    public final void updateBanner() {
        String bannerText;
        int bannerColor = Color.WHITE;
        int bannerVisibility = 0;
        if (Casa.instance.domain.shuttingDown) {
            bannerText = "Diagnostic";
            bannerColor = 0xFF800080;
            bannerVisibility = 1;
        } else {
            bannerText = "";
        }

        bannerView.setText(bannerText);
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(bannerColor);
        bannerView.setVisibility(bannerVisibility != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Placed on the username view. At the first layout where that view has a height, it raises the
     * vendor logo by that height and sets scanner_content's bottom margin to the logo's new margin
     * plus its height, so the content clears the logo. With a 40 px username, a 10 px margin and a
     * 60 px logo, the logo margin becomes 50 and the content margin 110.
     */
    public static class LogoMarginListener implements View.OnLayoutChangeListener {
        public final ImageView logoView;
        public final View parentView;

        public LogoMarginListener(final ImageView logoView, final View parentView) {
            this.logoView = logoView;
            this.parentView = parentView;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int h = v.getHeight();
            if (h > 0) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
                lp.bottomMargin += h;
                // Removing itself matters because the margin is added with +=; a second run would
                // push the logo up again.
                v.removeOnLayoutChangeListener(this);
                ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) parentView.findViewById(R.id.scanner_content).getLayoutParams();
                clp.bottomMargin = lp.bottomMargin + lp.height;
            }
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        View v = getView();
        if (v == null) {
            return;
        }

        final ImageView logoView = (ImageView) v.findViewById(R.id.veldenia);
        // A 3 s fade-in after a 200 ms delay; setFillAfter keeps the logo opaque once the
        // animation ends.
        if (firstRun) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(3000);
            anim.setStartOffset(200);
            anim.setFillAfter(true);
            logoView.startAnimation(anim);
            firstRun = false;
        }

        final View scanner = v.findViewById(R.id.scanner);
        View welcomeScreen = v.findViewById(R.id.scanner_welcome);
        // Unlicensed path: hides the menu, shows the agreement screen, keeps navigation disabled,
        // and returns early, so none of the menu wiring below runs.
        if (!Casa.instance.mainUi.isLicensed()) {
            navigationReady = false;
            scanner.setVisibility(View.GONE);
            welcomeScreen.setVisibility(View.VISIBLE);
            final TextView continueBtn = (TextView) v.findViewById(R.id.scanner_welcome_continue);
            // mutate() gives this button its own drawable state, so recolouring it does not change
            // other views that share the same background resource.
            final GradientDrawable continueBG = (GradientDrawable) ((GradientDrawable) continueBtn.getBackground().mutate());
            continueBG.setColor(UiUtils.getColor(Casa.instance, R.color.welcomeOff));
            continueBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    if (continueBtn.getHeight() > 0) {
                        // A radius of half the height gives fully rounded ends: 44 px high means
                        // 22 px corners.
                        continueBG.setCornerRadius(continueBtn.getHeight() / 2.0f);
                        continueBtn.setBackground(continueBG);
                        continueBtn.removeOnLayoutChangeListener(this);
                    }
                }
            });

            ToggleButton toggle = (ToggleButton) v.findViewById(R.id.scanner_welcome_toggle);
            // The toggle's listener receives the continue button and its background; the toggle
            // then starts unchecked, matching the welcomeOff colour already on the button.
            toggle.setOnCheckedChangeListener(new ToggleColorListener(this, toggle, continueBtn, continueBG));
            toggle.setChecked(false);

            // The agreement text is a format string filled with the two license URLs and parsed as
            // HTML. The loop only logs each link found in the first 1000 characters, and
            // LinkMovementMethod makes the links tappable.
            Spanned html = Html.fromHtml(UiUtils.formatString(Casa.instance, R.string.license_agree_combined, UiUtils.getString(Casa.instance, R.string.license_url_user_agreement), UiUtils.getString(Casa.instance, R.string.license_url_privacy_policy)));
            for (URLSpan span : html.getSpans(0, 1000, URLSpan.class)) {
                Log2.log("span=" + span.getURL());
            }
            TextView data = (TextView) v.findViewById(R.id.scanner_welcome_data);
            data.setText(html);
            data.setLinkTextColor(UiUtils.getColor(Casa.instance, R.color.welcomeTextHighlight));
            data.setMovementMethod(new LinkMovementMethod());

            if (Casa.instance.domain.isVendor(VariantConfig.Variant.Schreder)) {
                logoView.setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.vendorlogo2));
            }

            LinearLayout content = (LinearLayout) v.findViewById(R.id.scanner_content);
            // On the agreement screen the content is centred vertically instead of pinned to the
            // bottom of its parent.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            return;
        }

        welcomeScreen.setVisibility(View.GONE);
        scanner.setVisibility(View.VISIBLE);

        Casa.instance.mainUi.refreshHelpViews();

        Window window = Casa.instance.getWindow();
        if (window != null) {
            // Clears the window content's background so this page's own background is visible
            // behind it.
            ViewGroup content = (ViewGroup) window.findViewById(android.R.id.content);
            if (content != null) {
                content.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.transparent));
            }
        }

        // The site row and the username are shown only when the domain has sites enabled.
        v.findViewById(R.id.sitebuttons).setVisibility(Casa.instance.domain.siteEnabled ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.helLinkContainer).setVisibility(Casa.instance.domain.helpLinkEnabled ? View.VISIBLE : View.GONE);

        usernameView = (TextView) v.findViewById(R.id.username);
        usernameView.setVisibility(Casa.instance.domain.siteEnabled ? View.VISIBLE : View.GONE);

        LinearLayout networks = (LinearLayout) v.findViewById(R.id.networks);
        networks.setOnClickListener(this);
        LinearLayout devicesLayout = (LinearLayout) v.findViewById(R.id.devices);
        devicesLayout.setOnClickListener(this);

        LinearLayout demo = (LinearLayout) v.findViewById(R.id.demo);
        demo.setOnClickListener(this);

        LinearLayout account = (LinearLayout) v.findViewById(R.id.account);
        account.setOnClickListener(this);

        LinearLayout site = (LinearLayout) v.findViewById(R.id.site);
        site.setOnClickListener(this);

        LinearLayout helpLink = (LinearLayout) v.findViewById(R.id.helpLink);
        helpLink.setOnClickListener(this);

        final LinearLayout networkAddContainer = (LinearLayout) v.findViewById(R.id.network_add_container);
        // For this variant an extra add-network row is shown and wired to onClick, and the devices
        // row is hidden through MorePage.setRowVisibility.
        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
            usernameView.setTextColor(UiUtils.getColor(Casa.instance, R.color.highlightColor));
            networkAddContainer.setVisibility(View.VISIBLE);
            final LinearLayout networkAdd = (LinearLayout) networkAddContainer.findViewById(R.id.network_add);
            networkAdd.setOnClickListener(this);
            MorePage.setRowVisibility(devicesLayout, false, 0);
            styleIcon((ImageView) networkAdd.findViewById(R.id.network_add_icon));
            styleLabel((TextView) networkAdd.findViewById(R.id.network_add_label));
        } else {
            networkAddContainer.setVisibility(View.GONE);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Flos)) {
            TextView txt = (TextView) v.findViewById(R.id.helpLink_label);
            if (txt != null) {
                txt.setText(R.string.scan_faqLinkTitle);
            }
        }

        // Cached for callers of setCountText and for findAnchorView.
        networksCountView = (TextView) v.findViewById(R.id.networksCount);
        devicesCountView = (TextView) v.findViewById(R.id.devicesCount);
        sitesCountView = (TextView) v.findViewById(R.id.sitesCount);

        ImageView networksIcon = (ImageView) v.findViewById(R.id.networks_icon);
        ImageView devicesIcon = (ImageView) v.findViewById(R.id.devices_icon);
        ImageView demoIcon = (ImageView) v.findViewById(R.id.demo_icon);
        ImageView accountIcon = (ImageView) v.findViewById(R.id.account_icon);
        ImageView siteIcon = (ImageView) v.findViewById(R.id.site_icon);
        ImageView helpLinkIcon = (ImageView) v.findViewById(R.id.helpLink_icon);
        styleIcon(networksIcon);
        styleIcon(devicesIcon);
        styleIcon(demoIcon);
        styleIcon(accountIcon);
        styleIcon(siteIcon);
        styleIcon(helpLinkIcon);

        settingsButton = (ImageView) v.findViewById(R.id.app_settings_button);
        settingsButton.setVisibility(View.VISIBLE);
        UiUtils.setIcon(Casa.instance, settingsButton, Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux) ? R.drawable.icon_settings : R.drawable.icon_app_settings, R.color.scannerhelpicon);
        settingsButton.setOnClickListener(this);

        TextView networksLabel = (TextView) v.findViewById(R.id.networks_label);
        TextView devicesLabel = (TextView) v.findViewById(R.id.devices_label);
        TextView demoLabel = (TextView) v.findViewById(R.id.demo_label);
        TextView accountLabel = (TextView) v.findViewById(R.id.account_label);
        TextView siteLabel = (TextView) v.findViewById(R.id.site_label);
        TextView helpLinkLabel = (TextView) v.findViewById(R.id.helpLink_label);
        styleLabel(networksLabel);
        styleLabel(devicesLabel);
        styleLabel(demoLabel);
        styleLabel(accountLabel);
        styleLabel(siteLabel);
        styleLabel(helpLinkLabel);

        // The display name comes from the "app_display_name" translation and falls back to the
        // installed app label; it fills the Bluetooth-off message.
        String defaultName = Casa.instance.getApplicationInfo().loadLabel(Casa.instance.getPackageManager()).toString();
        String appName = UiUtils.translate(Casa.instance, "app_display_name", defaultName);

        scannerWarnings = (LinearLayout) v.findViewById(R.id.scanner_warnings);
        bluetoothInfoView = (TextView) v.findViewById(R.id.bluetoothInfo);
        bluetoothInfoView.setText(UiUtils.formatString(Casa.instance, R.string.scan_bluetoothOff, appName));
        wifiInfoView = (TextView) v.findViewById(R.id.wifiInfo);
        cloudInfoView = (TextView) v.findViewById(R.id.cloudInfo);
        // tintIcon recolours only the start compound drawable of each warning line, using the same
        // multiply-0 filter trick as styleIcon.
        LightingColorFilter filter = new LightingColorFilter(Color.TRANSPARENT, UiUtils.getColor(Casa.instance, R.color.scannererror));
        tintIcon(bluetoothInfoView, filter);
        tintIcon(wifiInfoView, filter);
        tintIcon(cloudInfoView, filter);

        bannerView = (TextView) v.findViewById(R.id.banner);

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Centrsvet)) {
            View separator = v.findViewById(R.id.lastseparator);
            separator.setVisibility(View.VISIBLE);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Ansell, VariantConfig.Variant.OktaLite)) {
            ImageView vendorLogo = (ImageView) v.findViewById(R.id.vendor_logo);
            vendorLogo.setVisibility(View.VISIBLE);
            // The tag records that a LogoMarginListener is already attached, so re-running this
            // method does not add a second listener that would grow the margin again.
            if (usernameView.getVisibility() == View.VISIBLE && usernameView.getTag(R.id.vendor_logo) == null) {
                usernameView.setTag(R.id.vendor_logo, vendorLogo);
                usernameView.addOnLayoutChangeListener(new LogoMarginListener(vendorLogo, v));
            }
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Flos)) {
            // Shifts the button block right by 18 dp, for example 36 px at density 2.
            v.findViewById(R.id.scanner_buttons).setTranslationX(Casa.instance.getResources().getDisplayMetrics().density * 18);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Schreder)) {
            ImageView vendorLogo = (ImageView) v.findViewById(R.id.vendor_logo);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vendorLogo.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            float dp = Casa.instance.getResources().getDisplayMetrics().density;
            // The logo is moved to the top-start corner, 200 dp wide (250 dp on large screens),
            // with a height of 0.5444 of the width; at density 2 that is 400 x 218 px.
            float w = dp * (Casa.instance.isLargeScreen() ? 250 : 200);
            lp.height = Math.round(0.5444f * w);
            lp.width = Math.round(w);

            vendorLogo.setLayoutParams(lp);
            vendorLogo.setVisibility(View.VISIBLE);
        }

        // Runs last because it needs bannerView, which is assigned just above.
        updateBanner();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");

        // Inflated without attaching, since the fragment machinery adds the returned root to
        // container.
        View root = inflater.inflate(R.layout.scanner, container, false);

        navigationReady = false;

        View content = root.findViewById(R.id.scanner_content);

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Flos)) {
            ImageView iv = (ImageView) root.findViewById(R.id.scanner_bg);
            iv.setVisibility(View.VISIBLE);
            root.setBackgroundColor(Color.WHITE);
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (!Casa.instance.isLargeScreen()) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    // On small screens the background bitmap is cropped to 2/9 of its width from
                    // the left and half of that from the right. A 900 px bitmap gives offs = 200
                    // and keeps 600 px starting at x = 200.
                    int offs = Math.round(2 * w / 9f);
                    bitmap = Bitmap.createBitmap(bitmap, offs, 0, w - offs - offs/2, h);
                }
                iv.setImageBitmap(bitmap);
            }
        }
        if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux, VariantConfig.Variant.Schreder)) {
            ImageView iv = (ImageView) root.findViewById(R.id.scanner_bg);
            iv.setVisibility(View.VISIBLE);
            // -1 is MATCH_PARENT, so the background fills the page height before FIT_XY stretches
            // it.
            iv.getLayoutParams().height = -1;
            root.setBackgroundColor(Color.WHITE);
            if (Casa.instance.isLargeScreen()) {
                iv.setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.scanner_background_ipad));
            }
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.Siteco)) {
            TextView slogan = (TextView) content.findViewById(R.id.slogan);
            slogan.setText("Brightline Connect Wireless");
            slogan.setTextColor(UiUtils.getColor(Casa.instance, R.color.levelbg));
            slogan.setTextSize(200);
            slogan.setVisibility(View.VISIBLE);
        }

        if (Casa.instance.domain.isVendor(VariantConfig.Variant.DesignOffices)) {
            TextView slogan = (TextView) content.findViewById(R.id.slogan);
            slogan.setText("Powered by Lumalink");
            slogan.setTextColor(UiUtils.getColor(Casa.instance, R.color.highlightColor));
            slogan.setTextSize(180);
            slogan.setVisibility(View.VISIBLE);
        }

        // INVISIBLE, unlike GONE, keeps the content in layout, so it is still measured and the
        // ScannerLayoutListener receives a layout callback.
        content.setVisibility(View.INVISIBLE);
        content.addOnLayoutChangeListener(new ScannerLayoutListener(this));
        // Only views whose width equals menuwidth are adjusted; see applyLayoutWidth.
        applyLayoutWidth(root, Casa.instance.getResources().getDimensionPixelSize(R.dimen.menuwidth));
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        connectivityManager = Casa.instance.connectivityManager;
    }

    @Override
    public void onClick(View v) {
        Casa ac = Casa.instance;
        if (v == this.settingsButton) {
            Rect rect = BaseFragment.createRect(400, 600);
            String title = UI.previousNetworkName;
            BaseFragment p = BaseFragment.create(SettingsPage.class.getName(), this, v, rect);
            UI.showPage(p, "SettingsPage", true, true);
        } else if (v.getId() == R.id.devices) {
            ac.mainUi.openNearbyDevices(v.findViewById(R.id.devices_label), this);
        } else if (v.getId() == R.id.networks) {
            ac.mainUi.openNetworkList(v.findViewById(R.id.networks_label), this);
        } else if (v.getId() == R.id.demo) {
            // Disabling the row and clearing allowPageOpen before the demo network is built keeps
            // a second tap from opening it again.
            v.setEnabled(false);
            ac.mainUi.allowPageOpen = false;
            Unit network = ac.mainUi.domain.buildDemoNetwork();
            ac.mainUi.openNetwork(network, true);
        } else if (v.getId() == R.id.account) {
            UI.openUserPage(this, true, v.findViewById(R.id.account_label));
        } else if (v.getId() == R.id.site) {
            UI.openSiteListPage(this, true, v.findViewById(R.id.site_label));
        } else if (v.getId() == R.id.helpLink) {
            ac.mainUi.openAbout();
        } else if (v.getId() == R.id.network_add) {
            UI ui = ac.mainUi;
            View label = v.findViewById(R.id.network_add_label);
            BaseFragment parent = parentPage;
            ui.allowPageOpen = false;
            Rect rect = BaseFragment.createRect(400, 600);
            // The network page is parented to parentPage and anchored to the add label, and it is
            // configured only after showPage has returned.
            BaseFragment page = BaseFragment.create(NetworkPage.class.getName(), parent, label, rect);
            UI.showPage(page, "NetworkPage", true, true);
            ((NetworkPage) page).configure(null, FirmwareGrade.FirmwareGradeExtended, NetworkPage.PageMode.NetworkPageModeAll, null);
        } else if (v.getTag() instanceof Unit) {
            UiUtils.closePage(Casa.instance, parentPage, this);
            ac.mainUi.openNetwork((Unit) v.getTag(), true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is refreshed only while isVisible() holds.
        if (isVisible()) {
            UiUtils.reloadPage(this);
        }
    }

    /**
     * Reads only index 0 of the relative compound drawables, the start drawable. mutate() keeps
     * the colour filter from reaching other views that use the same drawable.
     */
    public static void tintIcon(TextView view, LightingColorFilter filter) {
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        Drawable drawable = null;
        if (drawables[0] != null) {
            drawable = drawables[0];
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(filter);
    }

    /**
     * A null view is ignored. Positive counts are shown as digits (3 becomes "3"); zero or
     * negative counts clear the text and make the view INVISIBLE, so the row keeps its space.
     */
    public static void setCountText(TextView view, int count) {
        if (view != null) {
            String text;
            int visibility;
            if (count > 0) {
                text = String.valueOf(count);
                visibility = View.VISIBLE;
            } else {
                text = "";
                visibility = View.INVISIBLE;
            }
            view.setVisibility(visibility);
            view.setText(text);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only logs; nothing is written to the bundle and the base class is not called.
        Log2.log(this + "onSaveInstanceState");
    }

    @Override
    public void showHelp() {
        // Cloud-disabled domains get the two "no_hue" rows; otherwise three rows are added, except
        // that one variant omits the WLAN row. The marker, sharing and signal rows are added in
        // every case, and the dialog is shown under the tag "genericHelp".
        UI ui = Casa.instance.mainUi;

        HelpDialogFragment2 df = HelpDialogFragment2.create(ui.casa, null);
        LightingColorFilter filter = UiUtils.highlightFilter;
        if (ui.domain.isCloudDisabled()) {
            df.addIconRow(R.drawable.icon_info, R.string.help_main_general1_no_hue, filter);
            df.addIconRow(R.drawable.icon_network, R.string.help_main_general4_no_hue, filter);
        } else {
            df.addIconRow(R.drawable.icon_info, R.string.help_main_general1, filter);
            if (!ui.domain.isVendor(VariantConfig.Variant.Schreder)) {
                df.addIconRow(R.drawable.icon_wlan, R.string.help_main_general3, filter);
            }
            df.addIconRow(R.drawable.icon_network, R.string.help_main_general4, filter);
        }
        df.addIconRow(R.drawable.icon_marker, R.string.help_main_general5, UiUtils.highlightFilter);
        df.addIconRow(R.drawable.icon_sharing, R.string.help_main_general6, UiUtils.highlightFilter);
        df.addIconRow(R.drawable.icon_signal, R.string.help_main_general7, UiUtils.highlightFilter);
        df.showHelp(ui.fragmentManager, "genericHelp");
    }

    @Override
    public boolean canNavigateBack() { return true; }
}
