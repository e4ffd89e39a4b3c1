/*
 * Serves as the base for the app's pages: a page can sit in a split panel, or on large screens it
 * can show as a popover anchored to a view, with an arrow. create() builds a page by class name
 * and wires it to its host or origin page. onCreateView wraps the content from createChildView in
 * a popup layout when an anchor exists, and onViewCreated then shows that layout through a
 * HelpDialogFragment2. Back-stack listeners on the host's fragment manager call
 * onBackStackChanged, which drives updateNavigation and the action bar's back handling; onDestroy
 * hands navigation back to the origin page. State is shared through the static ignoreBackStack
 * flag and the host's backStackManager and backStackCount.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.device.Device;
import app.model.Cell;
import app.model.DeviceInfo;
import app.model.FadeCommand;
import app.model.Fixture;
import app.model.FixtureRef;
import app.model.ModelListener;
import app.model.Photo;
import app.model.Scene;
import app.model.Unit;
import app.bluetooth.device.ResultCallback;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * The text-watcher, editor-action, click and model-listener methods below have empty bodies, so a
 * subclass can register the page itself as a listener and override only the calls it uses.
 */
public class PopupFragment extends Fragment implements ModelListener, FragmentManager.OnBackStackChangedListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

    /**
     * The view the popover points at. When it is non-null, create treats the page as anchored, and
     * isPopup checks whether the class still uses the base onCreateView.
     */
    public View anchorView;
    /**
     * Popup size in dp: positionArrow multiplies it by the display density. When it is null, a
     * default size based on the screen is used.
     */
    public Rect popupRect;
    /**
     * Set once positionArrow has placed the popup box.
     */
    public boolean arrowPositioned;
    /**
     * Root of the inflated popup layout. onCreateView reuses it when the view is created again,
     * and onDestroy clears it.
     */
    public ViewGroup popupLayout;
    /**
     * The dialog that shows popupLayout. It is set once in onViewCreated, and closePopup closes it
     * and sets the field back to null.
     */
    public HelpDialogFragment2 popupDialog;
    /**
     * The page whose fragment manager carries this page's back-stack listener. resetParent sets it
     * to this page when it is null, so a popup then listens on its own manager.
     */
    public PopupFragment hostFragment;
    /**
     * Cached action bar controller. onStart, onConfigurationChanged and onDestroy clear it, so
     * getActionBarController looks it up again.
     */
    public ActionBarHost actionBar;
    /**
     * For an anchored popup, the page that opened it. onDestroy uses it to restore that page's
     * navigation.
     */
    public PopupFragment originFragment;
    /**
     * A PopupClickListener that is also stored as the popup layout's tag. The listener checks that
     * tag before it dismisses the page.
     */
    public View.OnClickListener outsideClickListener;
    /**
     * Cached lazily by setBackStackListener the first time a listener is added.
     */
    public FragmentManager backStackManager;
    /**
     * The back-stack entry count last seen by onBackStackChanged. It is kept on the host page, so
     * every page listening on that host shares it.
     */
    public int backStackCount;
    public boolean dirty;
    /**
     * -1 means onResume schedules no delayed focus.
     */
    public int focusViewId = -1;
    public MainPage mainPage;
    /**
     * When true, updateNavigation does not make this page the current one, and FocusRunnable does
     * nothing.
     */
    public boolean skipPageUpdate;
    /**
     * The page this one was opened from (the host passed to create), on large screens only.
     */
    public BaseFragment parentPage;
    public MainPage hostPage;
    /**
     * Set while ActionBarHost's deferred back update for this page is pending.
     */
    public boolean dismissed;
    /**
     * Static, so it is shared by all pages. While it is true, onBackStackChanged ignores every
     * event; create and resetParent set it back to false.
     */
    public static boolean ignoreBackStack;

    /**
     * Does nothing when the page is null. Adding resolves the manager once through
     * getPageFragmentManager and caches it. Removing works only when a manager was cached earlier,
     * so a remove before any add is a no-op.
     */
    public static void setBackStackListener(PopupFragment popupFragment, FragmentManager.OnBackStackChangedListener onBackStackChangedListener, boolean add) {
        if (popupFragment != null) {
            if (add) {
                if (popupFragment.backStackManager == null) {
                    popupFragment.backStackManager = popupFragment.getPageFragmentManager();
                }
                popupFragment.backStackManager.addOnBackStackChangedListener(onBackStackChangedListener);
            } else {
                if (popupFragment.backStackManager != null) {
                    popupFragment.backStackManager.removeOnBackStackChangedListener(onBackStackChangedListener);
                }
            }
        }
    }

    /**
     * Returns the first content view found, trying R.id.main, then R.id.container, then the
     * platform content root.
     */
    public static ViewGroup findContainer(Casa c) {
        ViewGroup container = c.mainUi.findContentView(R.id.main);
        if (container != null)
            return container;
        container = c.mainUi.findContentView(R.id.container);
        if (container != null)
            return container;
        return c.mainUi.findContentView(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    public static <T extends PopupFragment> T create(String name, PopupFragment hostFragment, View anchorView, Rect popupRect) {
        Casa c = Casa.instance;
        T popupFragment = (T) Fragment.instantiate(c, name, null);
        if (c.isLargeScreen()) {
            // Every page class is a BaseFragment, the host too. On a phone a page has no parent:
            // the next page takes its place and back brings it again.
            popupFragment.parentPage = (BaseFragment) hostFragment;
            popupFragment.hostFragment = hostFragment;
            popupFragment.anchorView = anchorView;
            popupFragment.popupRect = popupRect;
            if (anchorView != null) {
                popupFragment.hostFragment = null;
                popupFragment.originFragment = hostFragment;
            }
            if (popupFragment.hostFragment != null) {
                // Removing before adding keeps the listener registered only once, even if create
                // is called again with the same host.
                setBackStackListener(popupFragment.hostFragment, popupFragment, false);
                setBackStackListener(popupFragment.hostFragment, popupFragment, true);
                ignoreBackStack = false;
                if (popupFragment.hostFragment.isPopup()) {
                    popupFragment.actionBar = popupFragment.hostFragment.actionBar;
                }
            }
        }
        return popupFragment;
    }

    /**
     * Sizes passed here end up in popupRect, which positionArrow reads as dp; for example
     * createRect(400, 300) at density 2 becomes 800 x 600 px, capped to the screen.
     */
    public static Rect createRect(int width, int height) {
        return new Rect(0, 0, width, height);
    }

    /**
     * Hook for subclasses; onStart calls it on every start.
     */
    public void onPopupLayoutChanged() {
    }

    /**
     * Acts only while a dialog is showing, so the second call from onDestroy or onDetach does
     * nothing. Clearing the tag makes PopupClickListener ignore later clicks before the dialog is
     * closed through its onClick(null).
     */
    public void closePopup() {
        if (this.popupDialog != null) {
            this.popupLayout.setTag(null);
            this.popupDialog.onClick(null);
            this.popupDialog = null;
            ActionBarHost act = this.actionBar;
            if (act != null) {
                act.resetViews(false, this);
            }
            applyWindowBackground();
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void positionArrow(ViewGroup container, View view, Rect inrect) {
        if (container == null)
            return;
        Casa context = Casa.instance;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int statTop = HelpDialogFragment2.getVisibleTop(Casa.instance);
        int cw = metrics.widthPixels;
        int ch = metrics.heightPixels - statTop;
        int w, h;
        if (inrect != null) {
            // A popupRect given in dp is turned into pixels and capped to the screen; for example
            // a width of 400 at density 2 gives 800, and on a 1200 px wide screen it stays 800.
            w = Math.min(cw, Math.round(((float) inrect.width()) * metrics.density));
            h = Math.min(ch, Math.round(((float) inrect.height()) * metrics.density));
        } else {
            // Default size: width is 60% of the shorter side and height is 4/3 of the width. With
            // cw 1200 and ch 1800 this gives w 720 and h 960.
            w = Math.round(0.6f * (float) Math.min(cw, ch));
            h = Math.round(1.3333334f * w);
        }
        Log2.debug("cw=" + cw + " ch=" + ch + " w=" + w + " h=" + h);
        // These are start, top, end and bottom padding. They begin centred: with the numbers
        // above, s = e = 240 and t = b = 420.
        int s = 0, t = 0, e = cw - w, b = ch - h;
        s = e = e / 2;
        t = b = b / 2;
        char dir = 'c';
        Rect rect = new Rect(0, 0, cw, ch);
        Rect r = new Rect();
        if (view != null)
            view.getGlobalVisibleRect(r);
        // Moves the anchor rectangle into the same space as ch by subtracting the status offset.
        r.offset(0, -statTop);
        Log2.debug("rect=" + rect + " sourceRect=" + r + " statTop=" + HelpDialogFragment2.getVisibleTop(Casa.instance) + " tops=" + HelpDialogFragment2.getTopSpace(Casa.instance));
        // as is half the arrow's size in px, so at density 2 it is 30 and the arrow view is 60 px
        // square.
        int as = Math.round(30f * metrics.density / 2); // 30 = width and heigt of arrow
        // These are the free space above, to the left of, to the right of and below the anchor.
        int abh = r.top;
        int abs = r.left;
        int abe = cw - r.right;
        int abb = ch - r.bottom;
        // An anchor that is hidden, empty or detached leaves the popup centred ('c') with no
        // arrow.
        if (r.width() > 0 && r.height() > 0 && view != null && view.getParent() != null) {
            dir = 'c';
            // Sides are tried in order: below, end, top, start. The first side whose free space
            // holds the popup plus the arrow wins.
            if (abb >= (h + as)) {
                dir = 'b';
            } else {
                if (abe >= (w + as)) {
                    dir = 'e';
                } else {
                    if (abh >= (h + as)) {
                        dir = 't';
                    } else {
                        if (abs >= (w + as)) {
                            dir = 's';
                        } else {
                            {
                                // no side has enough room: take the closest one if it still fits well enough
                                char candir = 'b';
                                int space = Math.abs(abb - (h + as));
                                int x = Math.abs(abe - (w + as));
                                if (x < space) {
                                    space = x;
                                    candir = 'e';
                                }
                                x = Math.abs(abh - (h + as));
                                if (x < space) {
                                    space = x;
                                    candir = 't';
                                }
                                x = Math.abs(abs - (w + as));
                                if (x < space) {
                                    space = x;
                                    candir = 's';
                                }
                                // The fallback side is taken only if the part that fits is over
                                // 60% of what is needed. For example, with h + as = 990 and 700 px
                                // free below, the miss is 290, and 990 - 290 = 700 > 594, so 'b'
                                // is chosen.
                                int ah = (candir == 'e' || candir == 's') ? w + as : h + as;
                                if ((ah - space) > Math.round(0.6 * (double) (ah))) {
                                    dir = candir;
                                    Log2.debug("forced to " + dir + " space=" + space);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For a side placement, the popup is centred vertically on the anchor; if it runs past the
        // bottom, it is pushed up so that b is 0.
        if (dir == 'e' || dir == 's') {
            if (dir == 's') {
                e = cw - r.left;
                // For 's', the popup ends at the anchor's left edge. The start padding is what
                // remains on the left, clamped at 0.
                if ((s = r.left - w) < 0)
                    s = 0;
            } else {
                s = r.right;
                if ((e = cw - s - w) < 0)
                    e = 0;
            }
            if ((t = r.top + (r.height() / 2) - (h / 2)) < 0)
                t = 0;
            if ((b = ch - (t + h)) < 0) {
                b = 0;
                t = ch - h;
            }
        } else {
            // For 't' and 'b', the popup is centred horizontally on the anchor and clamped at both
            // screen edges in the same way.
            if (dir == 't' || dir == 'b') {
                if (dir == 'b') {
                    t = r.bottom;
                    if ((b = ch - t - h) < 0)
                        b = 0;
                } else {
                    b = ch - r.top;
                    if ((t = r.top - h) < 0)
                        t = 0;
                }
                if ((s = r.left + (r.width() / 2) - w / 2) < 0)
                    s = 0;
                if ((e = cw - (s + w)) < 0) {
                    e = 0;
                    s = cw - w;
                }
            }
        }
        // On API 24 and later, the status offset is not added back into the top padding.
        if (Build.VERSION.SDK_INT >= 24)
            statTop = 0;
        t += statTop;
        if (dir != 'c') {
            // The drawable id serves as the arrow's tag. An older arrow is removed first, so
            // repeated calls such as ConfigChangeRunnable's leave only one arrow.
            View view1 = container.findViewWithTag(R.drawable.popover_arrow);
            if (view1 != null) {
                Log2.debug("removed old arrow");
                container.removeView(view1);
            }
            ImageView arrow = new ImageView(Casa.instance);
            arrow.setTag(R.drawable.popover_arrow);
            arrow.setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.popover_arrow));
            arrow.setMinimumWidth(as * 2);
            arrow.setMaxWidth(as * 2);
            arrow.setMinimumHeight(as * 2);
            arrow.setMaxHeight(as * 2);
            float angle = 0;
            float x, y;
            // The arrow sits at the middle of the anchor's facing edge, rotated for its side. The
            // padding on the popup's side grows by as to leave room for the arrow, and the
            // opposite padding shrinks, clamped at its limit.
            if (dir == 'e') {
                x = r.right;
                y = r.centerY();
                angle = 270;
                s += as;
                e -= as;
                if (e < 0)
                    e = 0;
            } else if (dir == 's') {
                x = r.left;
                y = r.centerY();
                angle = 90;
                e += as;
                s -= as;
                if (s < 0)
                    s = 0;
            } else if (dir == 't') {
                x = r.centerX();
                y = r.top;
                angle = 180;
                b += as;
                t -= as;
                // Here t already includes statTop, so it is clamped to statTop instead of 0.
                if (t < statTop)
                    t = statTop;
            } else {
                x = r.centerX();
                y = r.bottom;
                t += as;
                b -= as;
                if (b < 0)
                    b = 0;
            }
            container.addView(arrow, 2 * as, 2 * as);
            arrow.setRotation(angle);
            arrow.setPivotX(as);
            arrow.setPivotY(as);
            // The translation subtracts the padding s and t (without statTop) and the half size
            // as, so that the arrow's centre lands on the anchor point (x, y) when the arrow sits
            // at the container's padded corner.
            arrow.setTranslationX((float) x - as - s);
            arrow.setTranslationY((float) y - as - (t - statTop));
            // The arrow lies in the padding area, so clipping to the padding is turned off to keep
            // it visible.
            container.setClipToPadding(false);
            Log2.debug("set arrow at x=" + x + " y=" + y + " angel=" + angle + " size=" + 2 * as + " arrow=" + arrow);
        }
        Log2.debug("dir=" + dir + " s=" + s + " t=" + t + " e=" + e + " b=" + b);
        container.setPaddingRelative(s, t, e, b);
        this.arrowPositioned = true;
        applyWindowBackground();
    }

    /**
     * Returns true only for isMain false, which makes this the current page unless skipPageUpdate
     * is set. isMain true dismisses the page instead.
     */
    public boolean updateNavigation(boolean isMain) {
        Log2.debug(this + " updateNavigation " + isMain);
        boolean navigated = false;
        if (isMain) {
            if (isPopup()) {
                // hostFragment is null only while dismiss runs and is then restored. During that
                // time, getRootFragmentManager and getContainerId take their no-host branches.
                PopupFragment hostFragment = this.hostFragment;
                this.hostFragment = null;
                dismiss();
                this.hostFragment = hostFragment;
            } else {
                dismiss();
            }
        } else {
            if (!this.skipPageUpdate) {
                Casa.instance.mainUi.setCurrentPage(this);
            }
            navigated = true;
        }
        return navigated;
    }

    /**
     * Only UnitGridPage changes the window background. The no-op drawable is replaced straight
     * away by the UI background.
     */
    public final void applyWindowBackground() {
        if (this instanceof UnitGridPage) {
            Casa.instance.getWindow().setBackgroundDrawable(new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                }

                @Override
                public void setAlpha(int i) {
                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {
                }

                @Override
                public int getOpacity() {
                    return 0;
                }
            });
            Casa.instance.getWindow().setBackgroundDrawable(Casa.instance.mainUi.background);
        }
    }

    /**
     * On large screens the container is looked up in this order: the page's own popup layout, the
     * host's popup layout, then the split panel that holds the view. On small screens, or when
     * none of these exists, findContainer decides.
     */
    public ViewGroup getContainer() {
        if (Casa.instance.isLargeScreen()) {
            if (this.popupLayout != null) {
                return this.popupLayout;
            }
            if (this.hostFragment != null && this.hostFragment.popupLayout != null) {
                return this.hostFragment.popupLayout;
            }
            View v = getView();
            if (v != null) {
                View parent = (View) v.getParent();
                if (parent != null && (parent.getId() == R.id.split_left || parent.getId() == R.id.split_right)) {
                    return (ViewGroup) parent;
                }
            }
        }
        return findContainer(Casa.instance);
    }

    public Casa getCasa() { return Casa.instance; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log2.debug(this + " onAttach cotext=" + context);
        if (this instanceof MainPage) {
            UI ui = Casa.instance.mainUi;
            MainPage page = (MainPage) this;
            synchronized (ui.mainPages) {
                ui.mainPages.remove(page);
                ui.mainPages.add(page);
                Log2.debug("addMainpage size=" + ui.mainPages.size() + " page=" + page);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the base class gets no saved state to
        // restore.
        super.onCreate(null);
        setHasOptionsMenu(false);
        Log2.debug(this + "onCreate");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView container=" + container);
        if (this.anchorView != null) {
            if (this.popupLayout != null) {
                FrameLayout ph = this.popupLayout.findViewById(R.id.popupholder);
                ViewGroup view = (ViewGroup) createChildView(inflater, ph, savedInstanceState);
                // The holder is emptied first, and the new view is removed from any parent it has,
                // since a view can belong to only one ViewGroup at a time.
                ph.removeAllViews();
                if (view != null) {
                    if (view.getParent() != null) {
                        ((ViewManager) view.getParent()).removeView(view);
                    }
                    ph.addView(view);
                }
                this.popupLayout.setTag(this.outsideClickListener);
                this.popupLayout.setOnClickListener(this.outsideClickListener);
                resetParent();
                return this.popupLayout;
            }
            if (container != null) {
                container.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.transparent));
            }
            RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.popup, container, false);
            FrameLayout ph = popupView.findViewById(R.id.popupholder);
            ph.setOnTouchListener(TouchListeners.POPUP_HOLDER);
            ViewGroup view = (ViewGroup) detachFromParent(createChildView(inflater, ph, savedInstanceState));
            if (view != null) {
                View activeView = view;
                ph.addView(view);
                // Content with no EditText gets a hidden, GONE EditText. For a ScrollView it goes
                // into the single child, since a ScrollView holds only one. FocusRunnable looks
                // for this view among direct children.
                if (!containsEditText(view)) {
                    Log2.debug("adding dummy edittext to " + view);
                    EditText t = new EditText(Casa.instance);
                    t.setVisibility(View.GONE);
                    if (activeView instanceof ScrollView)
                        activeView = ((ScrollView) view).getChildAt(0);
                    if (activeView instanceof ViewGroup)
                        ((ViewGroup) activeView).addView(t);
                }
            }
            // The listener is also set as the layout's tag. PopupClickListener dismisses only when
            // the clicked view carries that tag, so clearing it in closePopup turns dismissal off.
            this.outsideClickListener = new PopupClickListener(this);
            popupView.setOnClickListener(this.outsideClickListener);
            popupView.setTag(this.outsideClickListener);
            this.popupLayout = popupView;
            resetParent();
            return popupView;
        }
        View view = detachFromParent(createChildView(inflater, container, savedInstanceState));
        return view;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only a settings page that is not a popup, on a large screen, reaches the padding step
        // below.
        boolean isLargeScreen = Casa.instance.isLargeScreen(), isSettings = this instanceof SceneSettingsPage;
        isLargeScreen = isLargeScreen && isSettings;
        isLargeScreen = isLargeScreen && !isPopup();
        if (isLargeScreen) {
            Casa c = Casa.instance;
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            int dw = metrics.widthPixels;
            int mw = Math.round(500f * metrics.density);
            // Centres the content in a 500 dp column. With dw 2000 and density 2, mw is 1000 and
            // pad is 500; an existing left padding of 16 becomes 484.
            int pad = (dw - mw) / 2;
            Log2.debug(this + " dw=" + dw + " mw=" + mw + " pad=" + pad);
            if (dw > mw) {
                View child = view;
                if (view instanceof ScrollView) {
                    child = ((ScrollView) view).getChildAt(0);
                }
                child.setPadding(pad - child.getPaddingLeft(), child.getPaddingTop(), pad - child.getPaddingRight(), child.getPaddingBottom());
            }
        }
        // The dialog is created only once, when the view being set up is the popup layout itself
        // and no dialog exists yet.
        if (isPopup() && this.popupLayout != null && this.popupLayout == view && this.popupDialog == null) {
            HelpDialogFragment2 dialog = HelpDialogFragment2.createForView(Casa.instance, view, this.anchorView, this, this.popupRect);
            dialog.showHelp(Casa.instance.getSupportFragmentManager(), "Popup");
            this.popupDialog = dialog;
        }
        // setOnScrollChangeListener needs API 23. For a popup, the listener goes on the content
        // inside the holder, not on the wrapper.
        if (Build.VERSION.SDK_INT >= 23) {
            if (isPopup() && this.popupLayout != null && this.popupLayout == view) {
                FrameLayout holder = this.popupLayout.findViewById(R.id.popupholder);
                if (holder != null) {
                    view = holder.getChildAt(0);
                }
            }
            view.setOnScrollChangeListener(new InvocationResponseHandler(this));
        }
        Casa.instance.mainUi.reattachHelpViews();
    }

    @Override
    public View getView() {
        View v = super.getView();
        if (Casa.instance.isLargeScreen() && v instanceof RelativeLayout && v.getId() == R.id.popup) {
            return ((ViewGroup) v.findViewById(R.id.popupholder)).getChildAt(0);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(this + " onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(this + " onResume");
        ActionBarHost cur = getActionBarController();
        if (cur != null) {
            cur.handleBack();
        }
        final View view = getView();
        if (view != null && this.focusViewId != -1) {
            UiUtils.runDelayed(Casa.instance, new FocusRunnable(this, view), 10);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarHost b = Casa.instance.mainUi.backHandler;
        if (b != null) {
            if (this instanceof ScannerPage) {
                b.hide();
            } else {
                if (!isPopup()) {
                    b.show();
                }
            }
        }
        Log2.debug(this + " onStart");
        this.actionBar = null;
        // A UnitGridPage that is hosted or shown as a popup paints its own view with the UI
        // background.
        if (this instanceof UnitGridPage && (this.hostFragment != null || isPopup())) {
            applyWindowBackground();
            View v = getView();
            if (v != null) {
                v.setBackground(Casa.instance.mainUi.background);
            }
        }
        if (isPopup()) {
            resetParent();
        }
        onPopupLayoutChanged();
        updateNavigation(false);
        ellipsizeText(getView());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.debug(this + " onStop");
        if (isPopup()) {
            ActionBarHost backHandler = Casa.instance.mainUi.backHandler;
            if (backHandler != null) {
                ActionBarHost act = this.actionBar;
                if (act != null && act != backHandler) {
                    act.setNavigationAction(null, null);
                }
            }
        }
        // Status indicators are refreshed only while a BluetoothCloudIndicator instance exists.
        if (BluetoothCloudIndicator.instance != null) {
            Casa.instance.mainUi.updateStatusIndicators();
        }
    }

    /**
     * The host defaults to this page itself. The listener is removed and then added, so it is
     * never registered twice.
     */
    public final void resetParent() {
        if (this.hostFragment == null)
            this.hostFragment = this;
        setBackStackListener(this.hostFragment, this, false);
        setBackStackListener(this.hostFragment, this, true);
        ignoreBackStack = false;
    }

    /**
     * Walks the hostFragment chain, starting with this page, and stops at the first popup.
     */
    public boolean hasPopupAncestor() {
        boolean hasPopup = isPopup();
        if (!hasPopup && hostFragment != null) {
            hasPopup = hostFragment.hasPopupAncestor();
        }
        return hasPopup;
    }

    /**
     * onDestroy passes this to the origin's updateNavigation. The default false makes the origin
     * the current page again; an override that returns true dismisses the origin instead.
     */
    public boolean canNavigateBack() {
        return false;
    }

    /**
     * The CAMERA permission is requested first. Invocation starts the intent once the check
     * reports back.
     */
    public void startCameraIntent(final Intent intent, final int requestCode) {
        Casa ctx = Casa.instance;
        ctx.checkPermissions(new Invocation(this, intent, requestCode), new String[]{"android.permission.CAMERA"});
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    /**
     * Drops the page's long-press selection; ActionMenuDialog ends its menu with
     * onDestroyOptionsMenu, which calls this.
     */
    public void clearSelection() {}

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        clearSelection();
    }

    /**
     * Empty popup lifecycle hooks that subclasses may override.
     */
    public void onPopupStarted() {}
    public void onPopupHidden() {}
    public void onPopupShown() {}
    public void onPopupStopped() {}
    public void onPopupReady() {}

    @Override
    public void onClick(View view) {}

    /**
     * Returns the cached controller if there is one. On large screens, a page inside a split panel
     * or popup holder gets its own ActionBarHost, inflated into the actionBarContainer of the
     * panel's parent, and that host is cached. Otherwise it falls back to the global backHandler,
     * which may be null.
     */
    public ActionBarHost getActionBarController() {
        if (this.actionBar != null)
            return this.actionBar;
        Casa c = Casa.instance;
        if (c.isLargeScreen()) {
            View v = getView();
            if (v != null && v.getParent() != null && v.getParent().getParent() != null) {
                View mp = (View) ((View) v.getParent()).getParent();
                boolean ismainpanel = ((View) v.getParent()).getId() == R.id.split_left || ((View) v.getParent()).getId() == R.id.split_right || ((View) v.getParent()).getId() == R.id.popupholder;
                if (ismainpanel) {
                    ViewGroup view = (ViewGroup) mp.findViewById(R.id.actionBarContainer);
                    if (view != null) {
                        Log2.debug("actionbarcontainer " + view);
                        this.actionBar = new ActionBarHost(Casa.instance, true);
                        this.actionBar.inflateInto(view);
                        return this.actionBar;
                    }
                }
            }
        }
        return c.mainUi.backHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log2.debug(this + "casa onConfigurationChanged newConfig=" + newConfig);
        super.onConfigurationChanged(newConfig);
        // A visible popup on a large screen runs positionArrow again 100 ms later, with the
        // display metrics it reads at that time.
        if (Casa.instance.isLargeScreen() && isPopup() && this.popupLayout != null) {
            UiUtils.runDelayed(Casa.instance, new ConfigChangeRunnable(this), 100);
        }
        this.actionBar = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log2.debug(this + " onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(this + " onDestroy");
        setBackStackListener(this.hostFragment, this, false);
        if (this.originFragment != null) {
            FragmentManager fm = getRootFragmentManager();
            boolean last = fm.getBackStackEntryCount() == 0;
            ActionBarHost act = null;
            if (last) {
                this.originFragment.updateNavigation(this.originFragment.canNavigateBack());
                act = this.originFragment.getActionBarController();
            } else {
                Fragment last1 = fm.findFragmentById(this.originFragment.getContainerId());
                if (last1 instanceof PopupFragment) {
                    ((PopupFragment) last1).updateNavigation(((PopupFragment) last1).canNavigateBack());
                    act = ((PopupFragment) last1).getActionBarController();
                }
            }
            if (act != null) {
                act.handleBack();
            }
            this.actionBar = null;
            this.originFragment = null;
        }
        closePopup();
        this.actionBar = null;
        this.popupLayout = null;
        this.popupDialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log2.debug(this + " onDetach");
        closePopup();
        if (this instanceof MainPage) {
            UI ui = Casa.instance.mainUi;
            MainPage page = (MainPage) this;
            synchronized (ui.mainPages) {
                ui.mainPages.remove(page);
                Log2.debug("removeMainpage size=" + ui.mainPages.size() + " page=" + page);
            }
        }
    }

    /**
     * The child manager is used only while the fragment is added; before and after that, the
     * activity's manager is used.
     */
    public FragmentManager getPageFragmentManager() {
        return isAdded() ? getChildFragmentManager() : Casa.instance.getSupportFragmentManager();
    }

    public FragmentManager getRootFragmentManager() {
        return this.hostFragment != null ? this.hostFragment.getPageFragmentManager() : Casa.instance.getSupportFragmentManager();
    }

    /**
     * A hosted page inherits the container from its host: the popup holder if the host is a popup,
     * otherwise the host's own container id. An unhosted popup reports 0, and any other page
     * reports the platform content root.
     */
    public int getContainerId() {
        if (this.hostFragment != null) {
            return this.hostFragment.isPopup() ? R.id.popupholder
                    : this.hostFragment.getContainerId();
        }
        return isPopup() ? 0 : android.R.id.content;
    }

    /**
     * PopupClickListener and updateNavigation(true) both end here.
     */
    public void dismiss() {
        UiUtils.reloadPage(this);
    }

    /**
     * Subclasses return their content here. With null, a popup gets an empty holder, and a page
     * without an anchor returns no view.
     */
    public View createChildView(LayoutInflater factory, ViewGroup parent, Bundle savedInstanceState) {
        Log2.debug(this + " childCreateView");
        return null; // default is no child view
    }

    /**
     * Takes the view out of any ViewGroup parent so that the caller can add it elsewhere.
     */
    public final View detachFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                Log2.debug(this + " should not happen: view " + view + " has parent " + parent);
                ((ViewManager) parent).removeView(view);
            }
        }
        return view;
    }

    /**
     * Walks the tree recursively. Every TextView limited to one line becomes single-line, with an
     * end ellipsis unless an ellipsize mode is already set; editable fields are left as they are.
     */
    public static void ellipsizeText(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            int n = g.getChildCount();

            for (int i = 0; i < n; i++) {
                ellipsizeText(g.getChildAt(i));
            }
        } else if (view instanceof TextView && !(view instanceof EditText)) { // EditText IS TextView
            TextView tv = (TextView) view;

            if (tv.getMaxLines() == 1) {
                tv.setSingleLine();
                if (tv.getEllipsize() == null) {
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    /**
     * A popup uses its own page manager. A hosted page asks its host, and an unhosted page uses
     * the root manager, which is the activity's.
     */
    public FragmentManager resolveFragmentManager() {
        if (isPopup()) {
            return getPageFragmentManager();
        }
        if (hostFragment != null) {
            return hostFragment.resolveFragmentManager();
        }
        return getRootFragmentManager();
    }

    /**
     * Depth-first, checking each parent before its children. Returns the first view the input
     * method manager reports as active, or null when none is.
     */
    public static View findActiveView(InputMethodManager imm, View view) {
        if (view == null) {
            return null;
        }
        if (imm.isActive(view)) {
            Log2.debug("foundActiveView " + view);
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View active = findActiveView(imm, child);
                if (active != null) {
                    if (active != child) {
                        Log2.debug("foundActive View from " + child);
                    }
                    return active;
                }
            }

        }
        return null;
    }

    // A fragment with an anchor view counts as a popup when it does not override onCreateView.
    public boolean isPopup() {
        boolean isc = false;
        if (this.anchorView != null) {
            try {
                Method m = this.getClass().getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
                Method cm = PopupFragment.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
                isc = Objects.equals(m, cm);
            } catch (NoSuchMethodException e) {
                Log2.error(this+"isPopup "+e, e);
            }
        }
        Log2.debug(this + " isPopup " + isc);
        return isc;
    }

    public boolean isTopOfStack() {
        // A fragment without a host only has to pass isResumed(). A hosted one must also match the last
        // entry of the root manager, or that manager must report zero.
        FragmentManager fm = getRootFragmentManager();
        // The last entry's name is used as a fragment tag, so a hosted page counts as top only if
        // it was pushed with the same string as entry name and tag.
        int fno = fm.getBackStackEntryCount();
        boolean top = isResumed();
        if (top) {
            top = this.hostFragment == null ||
                    (fno == 0 || fm.findFragmentByTag(fm.getBackStackEntryAt(fno - 1).getName()) == this);
        }
        return top;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + getTag()
                + ", "
                + hashCode()
                + "} ";
    }

    /**
     * Carries the intent and request code from startCameraIntent through the permission check.
     */
    private static class Invocation implements Runnable, ResultCallback {

        private final PopupFragment f;
        private final Intent intent;
        private final int requestCode;

        Invocation(PopupFragment f, Intent intent, int requestCode) {
            this.f = f;
            this.intent = intent;
            this.requestCode = requestCode;
        }
        @Override
        public void run() {
            // The result comes back to the fragment's onActivityResult with requestCode.
            f.startActivityForResult(intent, requestCode);
        }

        /**
         * Runs once the permission check is done; a camera capture only if the permission was
         * granted, as a gallery pick needs none.
         */
        @Override
        public void onResult(boolean ok) {
            if (ok || !MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))
                run();
        }

    }

    /**
     * Depth-first; returns true at the first EditText found anywhere under the view.
     */
    public static boolean containsEditText(View view) {
        if (view instanceof EditText) {
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsEditText(vg.getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Deferred by onConfigurationChanged. It checks the fields again because onDestroy may have
     * cleared popupLayout during the delay.
     */
    public static class ConfigChangeRunnable implements Runnable {
        private final PopupFragment target;

        public ConfigChangeRunnable(PopupFragment target) {
            this.target = target;
        }

        public void run() {
            if (this.target.popupLayout != null && this.target.anchorView != null) {
                this.target.positionArrow(this.target.popupLayout, this.target.anchorView, this.target.popupRect);
            }
        }
    }

    /**
     * The click counts only when the view's tag is this listener. After closePopup clears the tag,
     * clicks no longer dismiss.
     */
    public static class PopupClickListener implements View.OnClickListener {
        PopupFragment f;

        public PopupClickListener(PopupFragment f) {
            this.f = f;
        }
        @Override
        public void onClick(View view) {
            if (view.getTag() == this) {
                this.f.dismiss();
            }
        }
    }

    /**
     * Runs from onResume after a short delay. Without an action bar controller it only focuses the
     * view. Otherwise it looks for the hidden EditText among the view's direct children, and if
     * one is found it focuses the view, shows the keyboard and queues Focuser.
     */
    public static class FocusRunnable implements Runnable {

        private final PopupFragment f;
        private final View view;

        public FocusRunnable(PopupFragment f, View view) {
            this.f = f;
            this.view = view;
        }
        @Override
        public void run() {
            if (!this.f.skipPageUpdate) {
                View view1 = this.view;
                if (this.f.getActionBarController() == null) {
                    view1.requestFocus();
                    return;
                }
                EditText dummy = null;
                if (view1 instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup)view1).getChildCount(); i++) {
                        View child = ((ViewGroup)view1).getChildAt(i);
                        if (child instanceof EditText && child.getVisibility() == View.GONE) {
                            dummy = (EditText)child;
                            if (!dummy.toString().equals("android.widget.EditText{*}")) {
                                dummy = null;
                            }
                            break;
                        }
                    }
                }
                if (dummy != null) {
                    view1.requestFocus();
                    UiUtils.showKeyboard(Casa.instance, view1);
                    // The Handler binds to the current thread's looper, so Focuser runs after the
                    // current message has finished.
                    new Handler().post(new Focuser(dummy));
                }
            }
        }

    }

    /**
     * Makes the hidden field focusable, moves focus to it and shows the keyboard for it.
     */
    private static class Focuser implements Runnable {

        private final EditText dummy;

        Focuser(EditText dummy) {
            this.dummy = dummy;
        }
        @Override
        public void run() {
            this.dummy.setFocusableInTouchMode(true);
            this.dummy.setFocusable(true);
            this.dummy.requestFocus();
            UiUtils.showKeyboard(Casa.instance, this.dummy);
        }

    }

    /**
     * Every ModelListener callback from here down is an empty default that subclasses override as
     * needed.
     */
    @Override
    public void onFixtureChanged(Fixture fixture) {

    }

    @Override
    public void onFixtureRefAdded(FixtureRef fixtureRef) {

    }

    @Override
    public void onFixtureRefRemoved(FixtureRef fixtureRef) {

    }

    @Override
    public void onFixtureRefChanged(FixtureRef fixtureRef) {

    }

    @Override
    public void onDeviceAdded(Device device) {

    }

    @Override
    public void onPhotoAdded(Photo photo) {

    }

    @Override
    public void onPhotoChanged(Photo photo) {

    }

    @Override
    public void onPhotoRemoved(Photo photo) {

    }

    @Override
    public void onNetworkOpened(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkConnected(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkAdded(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkSynced(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkRemoved(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkDisconnected(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkClosed(app.core.model.Unit network) {

    }

    @Override
    public void onNetworkUpdated(app.core.model.Unit network) {

    }

    @Override
    public void onDeviceChanged(Device device) {

    }

    @Override
    public void onDeviceRemoved(Device device) {

    }

    @Override
    public void onUnitStateChanged(Unit unit) {

    }

    @Override
    public void onUnitOnline(Unit unit) {

    }

    @Override
    public void onSceneAdded(Scene scene) {

    }

    @Override
    public void onSceneActivated(Scene scene) {

    }

    @Override
    public void onSceneChanged(Scene scene) {

    }

    @Override
    public void onSceneRemoved(Scene scene) {

    }

    @Override
    public void onDeviceInfo(DeviceInfo devv) {

    }

    @Override
    public void onUnitOffline(Unit unit) {

    }

    @Override
    public void onUnitRemoved(Unit unit) {

    }

    @Override
    public void onUnitChanged(Unit unit) {

    }

    @Override
    public void onUnitAdded(Unit unit) {

    }

    @Override
    public void onFadeCommand(FadeCommand levelAnimator) {

    }

    @Override
    public void onBackStackChanged() {
        boolean go = true;
        if (!ignoreBackStack && isTopOfStack()) {
            if (this.hostFragment != null && this.hostFragment.backStackManager != null) {
                int mc = this.hostFragment.backStackCount;
                this.hostFragment.backStackCount = this.hostFragment.backStackManager.getBackStackEntryCount();
                go = !(this.hostFragment.backStackCount > mc);
            }
            if (go) {
                updateNavigation(true);
            }
            ActionBarHost act = getActionBarController();
            if (act != null) {
                act.handleBack();
            }
        }
    }

    /**
     * Further empty ModelListener defaults for cells, domains and networks.
     */
    @Override
    public void onCellAdded(Cell cell) {

    }

    @Override
    public void onCellChanged(Cell cell) {

    }

    @Override
    public void onCellRemoved(Cell cell) {

    }

    @Override
    public void onDomainChanged(Domain domain) {

    }

    @Override
    public void onDomainLoaded(Domain domain) {

    }

    @Override
    public void onNetworkChanged(app.core.model.Unit network2) {

    }

}
