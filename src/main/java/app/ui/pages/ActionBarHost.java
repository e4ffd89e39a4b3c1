/*
 * Builds an action bar from a custom layout of left and right text and image buttons. It either
 * drives the activity's support action bar or acts as its own root bar when it is secondary or the
 * activity has none. The constructor sends display options, icon, layout and background through
 * rootBar; when rootBar is this, those calls only record the layout, and inflateInto must run
 * before any setter that looks up views. The setters show one kind of button on a side and hide
 * the other, tint icons and text by enabled state, and attach a listener and a tag. Navigation
 * listener state is kept here and, for a secondary bar, also pushed to the main page's bar as
 * pending state. handleBack and updateBarVisibility collapse both side containers once no child on
 * either side is visible.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.core.model.Unit;
import app.model.VariantConfig;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/** Action bar with a custom layout of left and right buttons. It takes the place of the activity's
 *  own action bar when it is secondary or when the activity has none.
 **/
public class ActionBarHost extends ActionBar {
    /**
     * Supplies the layout inflater, resources and UI-thread posting used by every setter.
     */
    public final AppCompatActivity activity;

    /**
     * rootBar is the bar whose custom view holds the buttons: this instance or the activity's bar.
     * delegate is the activity's support bar and may be null; it serves only height, show, hide
     * and isShowing.
     */
    public final ActionBar rootBar, delegate;
    /**
     * Set only by inflateInto and returned by getCustomView, so a root instance returns null here
     * until inflateInto has run.
     */
    public View customView;
    /**
     * Recorded by setCustomView(int) from the constructor when this instance is the root;
     * inflateInto inflates it.
     */
    public int layoutRes;
    /**
     * Cached on the first setTitle call from rootBar's custom view.
     */
    public TextView titleView;
    public EditText editTitleView;
    /**
     * Chosen by isSecondary. setIconButton and setTextButton reapply it to rootBar whenever
     * hasCustomBackground is set.
     */
    public final Drawable background;
    /**
     * True when inflateInto received a container whose id is not actionBarContainer. It makes
     * setNavigationAction return at once and sends handleBack down its immediate path.
     */
    public boolean foreignContainer;
    /**
     * navListener and navTag come from setNavigationAction. pendingListener and pendingTag are
     * written on the main bar by a secondary bar's setNavigationAction, and this bar clears them
     * only when it is given a null listener with a null tag.
     */
    public View.OnClickListener navListener, pendingListener;
    public String navTag, pendingTag;
    public final Collection<TextWatcher> textWatchers = new ArrayList<>();
    /**
     * When true, the next setIconButton or setTextButton call restores background on rootBar and
     * resets this flag to false.
     */
    public boolean hasCustomBackground;

    public ActionBarHost(final AppCompatActivity activity, boolean isSecondary) {
        this.activity = activity;
        // Null when the activity has no support action bar, which forces this instance to act as
        // the root.
        this.delegate = activity.getSupportActionBar();

        // When this instance is the root, the setup calls below reach its own overrides.
        // setDisplayOptions, setIcon and setBackgroundDrawable do nothing, and setCustomView only
        // records the layout for inflateInto.
        boolean useSub = isSecondary || delegate == null;
        // A primary bar on an activity that has a bar gets rootBar = delegate, so the setup below
        // reaches the real bar. A secondary bar gets rootBar = this.
        rootBar = useSub ? this : delegate;

        background = UiUtils.getDrawable(activity, isSecondary ? R.drawable.secondaryactionbarbg : R.drawable.actionbarbg);
        // 16: show the custom view.
        rootBar.setDisplayOptions(16);
        // On a real bar, a transparent icon keeps the home icon slot empty.
        rootBar.setIcon(android.R.color.transparent);
        rootBar.setCustomView(R.layout.actionbar);
        rootBar.setBackgroundDrawable(background);
    }

    /**
     * Must run before any setter when this instance is the root, because every lookup goes through
     * getCustomView.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void inflateInto(ViewGroup container) {
        // With a non-null container, inflate attaches the layout to it and returns the container
        // itself, so customView is the container. When this instance is the root bar, getCustomView() returns
        // null until this runs, so every setter that looks views up through rootBar.getCustomView() must come
        // after it.
        customView = activity.getLayoutInflater().inflate(layoutRes, container);
        // The container takes the background here because this class's setBackgroundDrawable
        // override does nothing.
        container.setBackground(background);
        customView.setOnTouchListener(TouchListeners.actionBarTouchListener);
        // For example, a container whose id is actionBarContainer gives false, and any other
        // container gives true.
        foreignContainer = container.getId() != R.id.actionBarContainer;
    }

    /**
     * This, show and hide forward to delegate, which is null when the activity has no bar, so they
     * need an activity bar.
     */
    @Override public int getHeight() {
        return delegate.getHeight();
    }

    public void setTitleResource(int title) {
        // Resolves the string resource, then takes the same path as setTitle(CharSequence).
        setTitle(UiUtils.getString(activity, title));
    }

    public void setTitle(CharSequence title) {
        // Looked up lazily.
        if (titleView == null) {
            // Needs a non-null custom view, so a root instance must have been inflated first.
            titleView = rootBar.getCustomView().findViewById(R.id.actionBarTitle);
        }
        // The SkyLux variant shows the title in capitals.
        if (activity instanceof Casa) {
            if (((Casa) activity).domain.isVendor(VariantConfig.Variant.SkyLux))
                titleView.setAllCaps(true);
        }

        // Shown on every call, even when the title is null.
        titleView.setVisibility(View.VISIBLE);
        // Only the self-rooted (secondary or bar-less) case changes the title colour; a delegated
        // bar keeps its layout colour.
        if (rootBar == this)
            titleView.setTextColor(activity.getResources().getColor(R.color.secondaryactionbartitle));

        if (editTitleView == null) {
            editTitleView = rootBar.getCustomView().findViewById(R.id.actionBarEditTitle);
        }
        // Hidden on each call so that the editable title and the plain title are never both
        // visible after setTitle.
        editTitleView.setVisibility(View.GONE);

        
        // A null title leaves the view visible with empty text rather than hiding it.
        if (title != null) {
            titleView.setText(title);
        }
        else {
            titleView.setText("");
        }
    }

    /** Stores the navigation listener and tag. On a secondary bar they are also handed
     *  to the main page's action bar. */
    public void setNavigationAction(View.OnClickListener listener, String tag) {
        // Ignored when inflated into a container other than the action bar container.
        if (foreignContainer) {
            return;
        }

        this.navListener = listener;
        this.navTag = tag;
        // A root instance also forwards the pair to the main page's bar, when the activity is a
        // Casa and its backHandler exists. A null pair clears that bar's pending values as well.
        if (rootBar == this) {
            if (activity instanceof Casa) {
                ActionBarHost actionBar = ((Casa) activity).mainUi.backHandler;
                if (actionBar != null) {
                    actionBar.pendingListener = listener;
                    actionBar.pendingTag = tag;
                }
            }
        } else {
            // On the delegated bar, only a full clear resets the pending pair; setting a real
            // listener leaves the pending values in place.
            if (listener == null && tag == null) {//The listener and the tag are cleared.
                pendingListener = null;
                pendingTag = null;
            }
        }
    }

    /**
     * A non-null title hides both left images and routes through setLeftTextAction, which may also
     * set navigation. A null title clears navigation and makes the text INVISIBLE, so it keeps its
     * space.
     */
    public void setLeftText(CharSequence title, String tag, Drawable icon,
            View.OnClickListener listener, Boolean isEnabled) {
        TextView button = rootBar.getCustomView().findViewById(R.id.actionBarLeft);

        if (title != null) {
            // Hide the left icons.
            hideImage((ImageView) rootBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage));
            hideImage((ImageView) rootBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage));

            setLeftTextAction(title, tag, icon, listener, isEnabled, button);
        }
        else {
            setNavigationAction(null, null);
            hideText(button, false);
        }
    }

    /**
     * Here title only selects the branch; its text is never shown. A null title hides only the
     * first left image and leaves the text button as it was.
     */
    public void setLeftIconButton(String title, String tag, Drawable icon,
            View.OnClickListener listener, Boolean isEnabled) {
        TextView textView = rootBar.getCustomView().findViewById(R.id.actionBarLeft);
        ImageView button = rootBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage);

        if (title != null) {
            // Hide the textView button on the left.
            hideText(textView, true);

            setIconButton(button, tag, icon, listener, isEnabled);
        } else {
            hideImage(button);
        }
    }

    /**
     * Same as setLeftIconButton, but for the second left image slot.
     */
    public void setLeftSecondIconButton(String title, String tag, Drawable icon,
            View.OnClickListener listener, Boolean isEnabled) {
        TextView textView = rootBar.getCustomView().findViewById(R.id.actionBarLeft);
        ImageView button = rootBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage);

        if (title != null) {
            // Hide the textView button on the left.
            hideText(textView, true);

            setIconButton(button, tag, icon, listener, isEnabled);
        } else {
            hideImage(button);
        }
    }

    /**
     * Unlike the left side, the right text never touches the navigation action. A null title
     * leaves the right images untouched.
     */
    public void setRightText(CharSequence title, String tag, Drawable icon,
            View.OnClickListener listener, Boolean isEnabled) {
        TextView button = rootBar.getCustomView().findViewById(R.id.actionBarRight);

        if (title != null) {
            // Hide the right button icons.
            hideImage((ImageView) rootBar.getCustomView().findViewById(R.id.actionBarRightFirstImage));
            hideImage((ImageView) rootBar.getCustomView().findViewById(R.id.actionBarRightSecondImage));

            setTextButton(button, title, tag, icon, listener, isEnabled);
        }
        else {
            hideText(button, false);
        }
    }

    /**
     * Here title is ignored: the icon is always shown and the right text is always removed.
     */
    public void setRightIconButton(String title, String tag, Drawable icon,
            View.OnClickListener listener, Boolean isEnabled) {
        TextView textView = rootBar.getCustomView().findViewById(R.id.actionBarRight);
        ImageView button = rootBar.getCustomView().findViewById(R.id.actionBarRightFirstImage);

        // Hide the textView button on the right.
        hideText(textView, true);

        setIconButton(button, tag, icon, listener, isEnabled);
    }

    /**
     * title must be non-null because isEmpty is called on it. A non-empty title with no icon shows
     * the second text. Any icon, or an empty title, shows the second image instead, and then both
     * right text views are hidden.
     */
    public void setRightSecondButton(String title, String tag, Drawable icon,
                                     View.OnClickListener listener, Boolean isEnabled) {

        TextView firstTextView = rootBar.getCustomView().findViewById(R.id.actionBarRight);
        TextView secondTextView = rootBar.getCustomView().findViewById(R.id.actionBarRightSecondText);
        ImageView button = rootBar.getCustomView().findViewById(R.id.actionBarRightSecondImage);

        if (!title.isEmpty() && icon == null) {
            // Hide the right button icons and show the second text button.
            hideText(firstTextView, true);
            hideImage(button);

            setTextButton(secondTextView, title, tag, null, listener, isEnabled);
        }
        else {
            // Hide the textView buttons on the right.
            hideText(firstTextView, true);
            hideText(secondTextView, true);

            setIconButton(button, tag, icon, listener, isEnabled);
        }
    }

    /** Shows the left text button; navigation tags also become the navigation action. */
    public void setLeftTextAction(final CharSequence title, final String tag, Drawable icon,
            final View.OnClickListener listener, Boolean isEnabled, final TextView button) {

        setTextButton(button, title, tag, icon, listener, isEnabled);
        // Only these four tags become the navigation action. For example, tag "back" sets
        // navListener to listener, while tag "save" clears it.
        if (Objects.equals(tag, "back") || Objects.equals(tag, "close") || Objects.equals(tag, "cancel") || Objects.equals(tag, "list")) {
            setNavigationAction(listener, tag);
        } else {
            setNavigationAction(null, null);
        }
    }

    /**
     * A null icon still leaves the image view visible, clickable and tagged, only with no
     * drawable.
     */
    public final void setIconButton(ImageView button, final String tag, Drawable icon,
                               final View.OnClickListener listener, boolean isEnabled) {
        if(hasCustomBackground) {
            rootBar.setBackgroundDrawable(background);
            hasCustomBackground = false;
        }

        if (icon != null) {
            // mutate keeps the colour filter from changing other users of the same drawable
            // resource.
            icon = icon.mutate();
            int color = isEnabled ?
                    activity.getResources().getColor(R.color.navenabled) :
                    activity.getResources().getColor(R.color.navdisabled);

            // LightingColorFilter(0, color) multiplies each RGB channel by zero and adds color, so
            // the icon becomes a flat silhouette in that colour with its alpha kept.
            icon.setColorFilter(new LightingColorFilter(0, color));
        }

        button.setImageDrawable(icon);
        button.setEnabled(isEnabled);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        button.setTag(tag);
    }

    public final void setTextButton(TextView button, CharSequence title, final String tag, Drawable icon,
            View.OnClickListener listener, boolean isEnabled) {

        if(hasCustomBackground) {
            rootBar.setBackgroundDrawable(background);
            hasCustomBackground = false;
        }

        if (icon != null) {
            icon = icon.mutate();
            // The icon is sized to a square equal to the text size in pixels. For example, a text
            // size of 42px gives 42x42 bounds.
            int size = (int) button.getTextSize();
            // The bounds must be set by hand because setCompoundDrawables, unlike its
            // WithIntrinsicBounds variant, draws with whatever bounds the drawable already has.
            icon.setBounds(0, 0, size, size);
            int color = isEnabled ?
                    activity.getResources().getColor(R.color.navenabled) :
                    activity.getResources().getColor(R.color.navdisabled);

            icon.setColorFilter(new LightingColorFilter(0, color));

            // Gravity.END carries a relative-direction bit, so gravity END|CENTER_VERTICAL places
            // the icon after the text, while plain RIGHT fails the test and places it before the
            // text.
            if (((button.getGravity() & Gravity.END) == Gravity.END)) {
                button.setCompoundDrawables(null, null, icon, null);
            } else {
                button.setCompoundDrawables(icon, null, null, null);
            }
        } else {
            // Clears any drawable left over from an earlier call on the same button.
            button.setCompoundDrawables(null, null, null, null);
        }

        button.setEnabled(isEnabled);
        button.setTextColor(isEnabled ?
                activity.getResources().getColor(R.color.navenabled) :
                activity.getResources().getColor(R.color.navdisabled));
        button.setText(title);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        button.setTag(tag);
    }

    /**
     * isGone true collapses the view with GONE; false makes it INVISIBLE so it still takes layout
     * space. Either way its text, listener, drawables and tag are cleared.
     */
    public static void hideText(TextView view, boolean isGone) {
        view.setText("");
        view.setVisibility(isGone ? View.GONE : View.INVISIBLE);
        view.setOnClickListener(null);
        view.setCompoundDrawables(null, null, null, null);
        view.setTag(null);
    }

    /**
     * Always uses GONE, so a hidden image never reserves space.
     */
    public static void hideImage(ImageView view) {
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        view.setImageDrawable(null);
        view.setTag(null);
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    public int getDisplayOptions() {
        // Reports no display options, matching the no-op setDisplayOptions below.
        return 0;
    }

    @Override
    public void setDisplayOptions(int options) {
    }

    @Override
    public void setCustomView(int resId) {
        // Only records the id; the view is created later by inflateInto.
        layoutRes = resId;
    }

    @Override
    public void show() {
        // Goes to the activity bar even when this instance is the root, so it needs a non-null
        // delegate.
        delegate.show();
    }

    @Override
    public void hide() {
        delegate.hide();
    }

    /**
     * A no-op here; inflateInto sets the background on the container instead.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
    }

    @Override
    public void setIcon(int res) {
    }

    /** Updates the bar visibility. When a fragment is the navigation listener, the update waits
     *  for two passes of the main thread. */
    public void handleBack() {
        if (rootBar != this || foreignContainer) {
            updateBarVisibility();
            return;
        }
        if (!(navListener instanceof PopupFragment)) {
            updateBarVisibility();
            return;
        }
        final PopupFragment fragment = (PopupFragment) navListener;
        if (fragment.dismissed) {
            updateBarVisibility();
            return;
        }
        if (fragment instanceof UnitGridPage && ((UnitGridPage)fragment).isGroupOpen()) {
            updateBarVisibility();
            return;
        }
        // Set before posting so that any further handleBack call arriving before the runnable
        // finishes takes the immediate path. The runnable resets it to false.
        fragment.dismissed = true;
        // The first run only sets posted and hands itself to runOnUiThread; the second run does
        // the work.
        Unit.handler.post(new Runnable() {
            @Override
            public void run() {
                if (posted) {
                    fragment.dismissed = false;
                    // The left text is cleared only when the parent page is still added and its
                    // page back stack is empty. Navigation is dropped as well if the page cannot
                    // navigate back.
                    if (fragment.parentPage != null && fragment.parentPage.isAdded() && fragment.parentPage.getPageFragmentManager().getBackStackEntryCount() == 0) {
                        TextView button = rootBar.getCustomView().findViewById(R.id.actionBarLeft);
                        hideText(button, false);

                        if (!fragment.parentPage.canNavigateBack()) {
                            setNavigationAction(null, null);
                        }
                    }
                    updateBarVisibility();
                } else {
                    // Second pass through the UI thread.
                    posted = true;
                    activity.runOnUiThread(this);
                }
            }

            // Starts false, which tells the first run apart from the second.
            boolean posted;
        });
    }

    /** Resets all buttons of the bar. */
    public void resetViews(boolean hasData, PopupFragment fragment) {
        // hasData decides both how the side texts hide (true gives GONE, false gives INVISIBLE)
        // and whether both side containers collapse below. The second right text is always set to
        // GONE.
        hideText((TextView)rootBar.getCustomView().findViewById(R.id.actionBarLeft), hasData);
        hideImage((ImageView)rootBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage));
        hideImage((ImageView)rootBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage));

        hideText((TextView)rootBar.getCustomView().findViewById(R.id.actionBarRight), hasData);
        hideImage((ImageView)rootBar.getCustomView().findViewById(R.id.actionBarRightFirstImage));
        hideImage((ImageView)rootBar.getCustomView().findViewById(R.id.actionBarRightSecondImage));
        hideText((TextView)rootBar.getCustomView().findViewById(R.id.actionBarRightSecondText), true);
        if (hasData) {
            ((View)rootBar.getCustomView().findViewById(R.id.actionBarLeft).getParent()).setVisibility(View.GONE);
            ((View)rootBar.getCustomView().findViewById(R.id.actionBarRight).getParent()).setVisibility(View.GONE);
        }
        MainPage hostPage;
        // The fragment's hostPage rebuilds the bar only when it is visible and is not the fragment
        // itself. Otherwise the back text is hidden.
        if (fragment != null) {
            hostPage = fragment.hostPage;
        } else {
            hostPage = null;
        }
        if (hostPage != null && hostPage.isVisible()) {
            if (fragment != hostPage) {
                hostPage.updateActionBar();
            }
        } else {
            hideText((TextView)rootBar.getCustomView().findViewById(R.id.actionBarBack), true);
        }
        // Runs last, so a root bar also clears the main bar's pending pair.
        setNavigationAction(null, null);
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE children count as hidden. A group with no
     * children returns true.
     */
    public final boolean allChildrenHidden(ViewGroup v) {
        for (int i = 0, count = v.getChildCount(); i < count; ++i) {
            if (v.getChildAt(i).getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both containers are set together: if either side has a visible child, both stay VISIBLE, and
     * both become GONE only when every child on both sides is hidden.
     */
    public void updateBarVisibility() {
        ViewGroup left = (ViewGroup) rootBar.getCustomView().findViewById(R.id.actionBarLeft).getParent();
        ViewGroup right = (ViewGroup) rootBar.getCustomView().findViewById(R.id.actionBarRight).getParent();
        boolean empty = allChildrenHidden(left) && allChildrenHidden(right);
        left.setVisibility(empty ? View.GONE : View.VISIBLE);
        right.setVisibility(empty ? View.GONE : View.VISIBLE);
    }


    public void setTitle(int resId) {
        setTitleResource(resId);
    }

    public CharSequence getTitle() {
        // Null before the first setTitle, because titleView is looked up lazily there.
        return titleView != null ? titleView.getText() : null;
    }

    @Override
    public boolean isShowing() {
        // Like show and hide, this reads the activity bar, so it needs a non-null delegate.
        return delegate.isShowing();
    }

    // The rest of ActionBar's abstract API: this bar has only its custom view, with no tabs, list
    // navigation, logo or subtitle.
    @Override public void setCustomView(View view) {}
    @Override public void setCustomView(View view, ActionBar.LayoutParams layoutParams) {}
    @Override public void setIcon(Drawable icon) {}
    @Override public void setLogo(int resId) {}
    @Override public void setLogo(Drawable logo) {}
    @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, ActionBar.OnNavigationListener callback) {}
    @Override public void setSelectedNavigationItem(int position) {}
    /**
     * -1 and the zero count below report that no list navigation exists.
     */
    @Override public int getSelectedNavigationIndex() { return -1; }
    @Override public int getNavigationItemCount() { return 0; }
    @Override public void setSubtitle(CharSequence subtitle) {}
    @Override public void setSubtitle(int resId) {}
    @Override public void setDisplayOptions(int options, int mask) {}
    @Override public void setDisplayUseLogoEnabled(boolean useLogo) {}
    @Override public void setDisplayShowHomeEnabled(boolean showHome) {}
    @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {}
    @Override public void setDisplayShowTitleEnabled(boolean showTitle) {}
    @Override public void setDisplayShowCustomEnabled(boolean showCustom) {}
    @Override public CharSequence getSubtitle() { return null; }
    @Override public int getNavigationMode() { return ActionBar.NAVIGATION_MODE_STANDARD; }
    @Override public void setNavigationMode(int mode) {}
    /**
     * Returns null, so callers must not build tabs on this bar.
     */
    @Override public ActionBar.Tab newTab() { return null; }
    @Override public void addTab(ActionBar.Tab tab) {}
    @Override public void addTab(ActionBar.Tab tab, boolean setSelected) {}
    @Override public void addTab(ActionBar.Tab tab, int position) {}
    @Override public void addTab(ActionBar.Tab tab, int position, boolean setSelected) {}
    @Override public void removeTab(ActionBar.Tab tab) {}
    @Override public void removeTabAt(int position) {}
    @Override public void removeAllTabs() {}
    @Override public void selectTab(ActionBar.Tab tab) {}
    @Override public ActionBar.Tab getSelectedTab() { return null; }
    @Override public ActionBar.Tab getTabAt(int index) { return null; }
    @Override public int getTabCount() { return 0; }
    @Override public void addOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener) {}
    @Override public void removeOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener) {}
}
