/*
 * Edits one scene: for regular scenes the user picks member units on a grid that follows a tree of
 * cells, and for other scene types a settings page is shown. onPopupLayoutChanged finds the bottom
 * toolbar, registers with the event dispatcher and, if no page exists yet, calls showSegment.
 * showSegment builds the child fragment, and configureFragment wires it to this page, the scene
 * and the current cell. updateToolbar rebuilds the action bar buttons, the title and the bottom
 * toolbar. onClick dispatches on button tags and ids, forwarding popup callbacks to currentPage.
 * On large screens, deeper levels live inside popups, so getPageManager and getContainerId2 pick
 * the popup's manager and container.
 */
package app.ui.pages;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.model.Cell;
import app.model.CellType;
import app.model.ColorMode;
import app.model.Scene;
import app.model.SceneType;
import app.model.Unit;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import com.google.android.flexbox.FlexboxLayout;

/**
 * Receives unit selection callbacks as SelectionHandler and clicks as a listener; the popup
 * lifecycle callbacks it gets are passed on to currentPage.
 */
public class ScenePage extends MainPage implements SelectionHandler, MenuListener {
    /**
     * Bottom button bar, looked up in onPopupLayoutChanged and refilled by updateToolbar; it is a
     * different object from the ActionBarHost parameter that updateToolbar also calls toolbar.
     */
    public FlexboxLayout toolbar;
    public app.core.model.Unit group;
    public Scene scene;
    /**
     * Receives the edited scene through addOrUpdate when the user taps done.
     */
    public Scene sceneList;
    /**
     * SegmentSelect while units are being chosen and SegmentSettings once showSegment takes the
     * settings branch; the unit selection callbacks do nothing outside SegmentSelect.
     */
    public SceneSegment segment = SceneSegment.SegmentSelect;
    /**
     * The fragment shown in the container; updateToolbar resets it to whatever fragment the active
     * manager holds there.
     */
    public BaseFragment currentPage;
    /**
     * currentCell is the level being shown in the cell tree; a null parent marks the top level,
     * and navigateUp and the hidden-back path move it toward rootCell.
     */
    public Cell rootCell, currentCell;
    /**
     * When set, the bottom toolbar stays hidden and showHelp may show the network tap and hold
     * rows instead of the editing rows.
     */
    public boolean isEmbedded;

    /** remove the currently displayed page */
    public final void popPage() {

        // Regular scenes remove the child in R.id.container and then close this page; other types
        // pop the back stack through the "ScenePage" entry inclusively, but only when more than
        // one entry exists, so a lone entry is never popped.
        if (scene.getType() == SceneType.SceneTypeRegular) {
            // remove current
            FragmentManager fm = getParentFragmentManager();
            Fragment frAny = fm.findFragmentById(R.id.container);
            // The instanceof test also covers a null result, in which case only closePage runs.
            if (frAny instanceof BaseFragment) {
                BaseFragment children = (BaseFragment) frAny;
                FragmentTransaction ft = UiUtils.beginTransaction(getParentFragmentManager());
                ft.remove(children);
                ft.commit();
            }

            UiUtils.closePage(Casa.instance, parentPage, this);
        } else {
            FragmentManager fm = getPageManager();
            UiUtils.prepareFragmentManager(fm);
            // prepareFragmentManager runs before the count is read, so the count reflects the
            // manager's prepared state.
            if (fm.getBackStackEntryCount() > 1)
                fm.popBackStackImmediate("ScenePage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** up one level */
    public void navigateUp() {
        // Does nothing at the top level or before a cell is set; otherwise showSegment rebuilds
        // the grid for the parent level.
        if (currentCell != null && currentCell.parent != null) {
            currentCell = currentCell.parent;
            showSegment();
            // currentPage here is the page that showSegment just created, so its navigation is
            // refreshed, not the old one's.
            if (currentPage != null)
                currentPage.updateNavigation(false);
        }
    }

    /**
     * Uses the same condition as getPageManager, so the id and the manager always refer to the
     * same popup or to the main container; updateToolbar needs both to match when it looks up the
     * shown fragment.
     */
    public final int getContainerId2() {
        if (Casa.instance.isLargeScreen() && currentCell != null && currentCell.parent != null && currentPage != null && currentPage.hasPopupAncestor())
            return currentPage.getContainerId();
        else
            return R.id.container;
    }

    public final FragmentManager getPageManager() {
        if (Casa.instance.isLargeScreen() && currentCell != null && currentCell.parent != null && currentPage != null && currentPage.hasPopupAncestor())
            return currentPage.resolveFragmentManager();
        else
            return getParentFragmentManager();
    }

    /** set selected scene and network and initialize to a level */
    public void configureFragment(Class<?> fragmentType, Fragment frag) {
        // Each supported page type gets a back reference to this page; other types are left
        // untouched.
        if (fragmentType == UnitGridPage.class) {
            UnitGridPage uiFrag = ((UnitGridPage)frag);
            Scene theScene = scene;
            Cell theCurLevel = currentCell;
            Log2.debug(uiFrag + " setScene " + theScene + " cell " + theCurLevel + " scenePage " + this);

            // Only a grid whose view, adapter and grid already exist is invalidated; a freshly
            // created fragment skips this.
            if (uiFrag.m_view != null && uiFrag.m_adapter != null && uiFrag.m_grid != null) {
                Log2.debug(uiFrag + "setScene1 unitviews " + uiFrag.m_adapter.getCells().size());
                uiFrag.m_adapter.notifyDataSetInvalidated();
            }

            uiFrag.m_scene = this;
            // prepareEditing runs only when the grid is being bound to a different scene, so
            // rebinding the same scene leaves its editing state alone.
            if (theScene != null && theScene != uiFrag.m_sceneModel)
                theScene.prepareEditing();

            uiFrag.m_sceneModel = theScene;

            // Without a scene the grid falls back to normal mode and has no parent; with one it
            // allows multiple selection for the given network, site and level.
            if (theScene == null) {
                uiFrag.applyViewMode(UnitViewMode.UnitViewModeNormal);
                uiFrag.m_parent = null;

            } else {
                uiFrag.applyViewMode(UnitViewMode.UnitViewModeSelectMultiple);
                // m_sceneModel was assigned just above, so this reads the network and site of
                // theScene.
                uiFrag.setNetworkSite(uiFrag.m_sceneModel.network, uiFrag.m_sceneModel.getSite(), theCurLevel);
                uiFrag.m_parent = this;
            }
        }
        else if (fragmentType == SceneSettingsPage.class) {
            SceneSettingsPage uiFrag = ((SceneSettingsPage)frag);
            uiFrag.attachSceneEditor(this);
        }
        else if (fragmentType == DaylightSettingsPage.class) {
            DaylightSettingsPage uiFrag = ((DaylightSettingsPage)frag);
            uiFrag.bindScene(this);
        }
        else if (fragmentType == CircadianSettingsPage.class) {
            CircadianSettingsPage uiFrag = ((CircadianSettingsPage)frag);
            uiFrag.bindHost(this);
        }
        else if (fragmentType == GalleryPage.class) {
            GalleryPage uiFrag = ((GalleryPage)frag);
            // The gallery is given the group field together with this page.
            uiFrag.setGallery(group, this);
        }
    }

    /**
     * Creates the page, configures it before the transaction so its state is set when it attaches,
     * and puts it on the back stack under "subPage" so a back press removes it.
     */
    public final BaseFragment addSubPage(FragmentManager fm, Class<?> fragmentType, View from, Rect rect, boolean embedded) {
        boolean nested = embedded;
        // this is passed as the parent only for embedded pages.
        BaseFragment frag = create(fragmentType.getName(),  nested ? this : null, from, rect);
        configureFragment(fragmentType, frag);

        FragmentTransaction ft = fm.beginTransaction();
        UiUtils.applyAnimations(ft);

        // opcode 1 adds the fragment
        ft.add((nested) ? 0 : android.R.id.content, frag, "subPage");
        // A full-screen sub page hides this page, while an embedded one leaves it visible beneath.
        if (!nested)
            ft.hide(this);

        ft.addToBackStack("subPage");
        ft.commit();
        Log2.debug(this + " added fr=" + frag);
        return frag;
    }

    /**
     * Always resets segment to SegmentSelect first; regular scenes then get a grid page, and every
     * other type goes to the settings branch.
     */
    public final void showSegment() {
        SceneSegment select = segment = SceneSegment.SegmentSelect;

        if (scene.getType() == SceneType.SceneTypeRegular) {
            // The drag overlay of the grid being replaced is handed to the new grid page below.
            UnitView from = null;
            if (currentPage instanceof UnitGridPage)
                from = ((UnitGridPage)currentPage).m_dragOverlay;

            // Default 400 by 600 size used for the popup rect.
            int width = 400;
            int height = 600;
            FragmentManager fm = getPageManager();

            // On large screens, moving into a root-type cell other than rootCell while not already
            // inside a popup opens the new grid as an embedded popup instead of replacing the
            // container.
            if (Casa.instance.isLargeScreen() && currentCell.type == CellType.CellTypeRoot && currentCell != rootCell
                    && (currentPage == null || !currentPage.hasPopupAncestor())) {
                View view = null;

                // find pressed item
                if (currentPage instanceof UnitGridPage) {
                    UnitGridPage gridPage = (UnitGridPage) currentPage;
                    Cell level = currentCell;
                    if (level != null) {
                        UnitGridPage.GridAdapter adapter = gridPage.m_adapter;
                        if (adapter != null) {
                            for (UnitView c : adapter.getCells()) {
                                if (c.cell != null && c.cell == level) {
                                    view = c.rootView;
                                    break;
                                }
                            }
                        }
                    }
                }

                currentPage = addSubPage(fm, UnitGridPage.class, view, createRect(width, height), true);
            } else {

                FragmentTransaction ft = UiUtils.beginTransaction(fm);
                UiUtils.applyAnimations(ft);
                // The parent is currentPage's parentPage under the same popup condition as
                // getContainerId2, otherwise null.
                UnitGridPage page = (UnitGridPage) create(UnitGridPage.class.getName(), (Casa.instance.isLargeScreen() && currentCell.parent != null && currentPage != null && currentPage.hasPopupAncestor()) ? currentPage.parentPage : null, null, null);
                Class<?> fragmentType = UnitGridPage.class;
                configureFragment(fragmentType, page);

                // Resolves to the popup's container when inside a popup, else R.id.container.
                int viewId = getContainerId2();
                if (viewId == 0)
                    throw new IllegalArgumentException("Must use non-zero containerViewId");

                // opcode 2 replaces the current fragment
                ft.replace(viewId, page, null);
                // Set before commit so calls made right after showSegment already see the new
                // page.
                currentPage = page;

                if (from != null)
                    page.setOverlay(from);

                ft.commit();
            }

        } else {

            // Every non-regular scene type ends up here.
            segment = SceneSegment.SegmentSettings;
            Log2.debug(this + "settings selected " );
            // settings

            boolean embedded = Casa.instance.isLargeScreen();

            // Size of the settings popup rect.
            int width = 450;
            int height = 700;
            if (scene.getType() == SceneType.SceneTypeRegular) {
                width = 400;
                height = 660;
            }

            Rect rect = createRect(width, height);
            // The settings page is always added through the parent manager, never a popup's.
            FragmentManager fm = getParentFragmentManager();
            View view = null;
            // view stays null on small screens, where addSubPage puts the page over the content
            // instead of embedding it.
            if (embedded) {
                if (segment == select)
                    view = toolbar.findViewById(R.id.scene_settings);
                else
                    view = new View(Casa.instance);
            }
            addSubPage(fm, SceneSettingsPage.class, view, rect, embedded);

        }
    }

    /**
     * Does nothing without a host. Sets the left and right buttons by segment, level and screen
     * size, sets the title, resyncs currentPage, then rebuilds the bottom toolbar. The tag strings
     * passed here ("cancel", "done", "back", "close", "list") are the ones onClick compares
     * against.
     */
    public void updateToolbar(ActionBarHost toolbar) {
        if (toolbar == null)
            return;

        String left;
        Drawable imgLeft;
        // mm marks a large screen; there the back buttons get no icon and some branches are
        // skipped when the host is the main back handler.
        boolean mm = Casa.instance.isLargeScreen();
        if (segment == SceneSegment.SegmentSelect) {
            // Checked first: a nested page at the root level only resets its views and gets no
            // buttons set here.
            if (nested && currentCell == rootCell) {
                toolbar.resetViews(true, this);
            } else if (tabIndex != 0 || (currentCell == rootCell && toolbar == Casa.instance.mainUi.backHandler)) {
                toolbar.resetViews(false, this);
                left = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_cancel);
                toolbar.setLeftText(left, "cancel", null, this, true);
                toolbar.setRightText(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_done_android), "done", null, this, true);
            } else if (currentCell != null && currentCell.type == CellType.CellTypeGroup) {
                // close view
                toolbar.setLeftText(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_close), "close", null, this, true);
                toolbar.setRightText(null, null, null, null, false);
            } else if (!(mm && toolbar == Casa.instance.mainUi.backHandler)) {
                if (mm && currentCell != null && currentCell.parent != null) {
                    left = "";
                } else {
                    left = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_back);
                }

                if (mm)
                    imgLeft = null;
                else
                    imgLeft = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_back);

                toolbar.setLeftText(left, "back", imgLeft, this, true);
                toolbar.setRightText(null, null, null, null, false);
            }
        } else if (segment != null && !(mm && toolbar == Casa.instance.mainUi.backHandler)) {
            toolbar.resetViews(false, this);

            if (scene.getType() == SceneType.SceneTypeRegular) {

                if (mm) {
                    left = "";
                    imgLeft = null;
                } else {
                    left = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_back);
                    imgLeft = UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_back);
                }
                toolbar.setLeftText(left, "list", imgLeft, this, true);

                toolbar.setRightText(null, null, null, null, false);

            } else if (scene.getType() == SceneType.SceneTypeAnimation || scene.getType() == SceneType.SceneTypeConditional) {
                if (mm)
                    left = "";
                else
                    left = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_cancel);

                toolbar.setLeftText(left, "cancel", null, this, true);

                toolbar.setRightText(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_done_android), "done", null, this, true);
            }
        }

        // Title is the scene name plus a count, e.g. a regular scene named Evening with 3 units in
        // the current network gives "Evening [3]"; animations show the formatted duration and
        // conditional scenes show the name alone.
        String text = scene.name;
        if (scene.getType() != SceneType.SceneTypeConditional) {
            Object count;
            if (scene.getType() == SceneType.SceneTypeAnimation) {
                count = UiUtils.formatDuration(scene.getDuration(), null);
            } else {
                // count only the units of the current cell's network
                app.core.model.Unit network = currentCell.network;
                int units;
                if (network != null) {
                    units = 0;
                    for (Unit unit : scene.getUnits()) {
                        // Units are matched to the network by reference.
                        if (unit.session == network)
                            units++;
                    }
                } else {
                    units = scene.getUnitCount();
                }
                count = units;
            }
            text += (" [" + count + ']');
        }
        toolbar.setTitle(text);

        // Brings currentPage back in line with the fragment actually in the container, which may
        // have changed through back stack pops.
        BaseFragment cr = (BaseFragment) this.getPageManager().findFragmentById(getContainerId2());
        if (currentPage != cr)
            currentPage = cr;

        Class<?> currentPageType = (cr != null) ? cr.getClass() : null;

        if (this.toolbar != null) {
            // The bottom toolbar shows only for a regular, non-embedded scene whose shown page is
            // the grid, gallery or photo page.
            if (scene.getType() != SceneType.SceneTypeRegular || isEmbedded || !(currentPageType == UnitGridPage.class || currentPageType == GalleryPage.class || currentPageType == PhotoPage.class)) {
                this.toolbar.setVisibility(View.GONE);
            } else {
                this.toolbar.setVisibility(View.VISIBLE);
                this.toolbar.setBackgroundColor(ContextCompat.getColor(Casa.instance, R.color.toolbarbg));
                this.toolbar.removeAllViews();

                // gallery is true for the gallery and photo pages. Tracing the adds: the grid gets
                // minus, plus, back, deselect all, invert and select all (6), and the gallery gets
                // minus, plus, back and invert (4), so count fills the array exactly.
                boolean gallery = (currentPageType != UnitGridPage.class);
                int count = gallery ? 1 + 3 : 1 + 5;

                // 16 dp in pixels, e.g. 32 at density 2.0.
                int inset = Math.round(16 * Casa.instance.getResources().getDisplayMetrics().density);

                FrameLayout[] buttons = new FrameLayout[count];

                int index = 0;
                // onClick's switch matches v.getId() against the two R.id values and the three
                // string ids passed here.
                buttons[index++] = UiUtils.createIconButton(Casa.instance, R.drawable.icon_minus, R.id.scene_deselect_all, inset);
                buttons[index++] = UiUtils.createIconButton(Casa.instance, R.drawable.icon_plus, R.id.scene_select_all, 0);
                buttons[index++] = UiUtils.createTextButton(Casa.instance, veldenia.ambi.R.string.btn_back, 0, 0);
                if (!gallery)
                    buttons[index++] = UiUtils.createTextButton(Casa.instance, R.string.btn_deselect_all, R.string.btn_deselect_all, inset);
                buttons[index++] = UiUtils.createTextButton(Casa.instance, R.string.btn_invert, R.string.btn_invert, gallery ? inset : 0);
                if (!gallery)
                    buttons[index++] = UiUtils.createTextButton(Casa.instance, R.string.btn_select_all, R.string.btn_select_all, inset);

                for (FrameLayout button : buttons) {
                    this.toolbar.addView(button);
                    button.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        // Read before the superclass call, so only the state on entry decides whether showSegment
        // builds the first page.
        boolean needsRefresh = currentPage == null;

        super.onPopupLayoutChanged();

        View layout = getView();
        // Without a view nothing is looked up or registered.
        if (layout == null)
            return;

        toolbar = layout.findViewById(R.id.toolbar);
        EventDispatcher ed = Casa.instance.domain.eventDispatcher;
        if (ed != null)
            ed.register(this, null, -1L);

        if (needsRefresh)
            showSegment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the listener registration when the page is destroyed.
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onClick(View v) {

        Log2.debug(this + " onClick view=" + v + " tag=" + v.getTag() + " id=" + v.getId() );
        // Cancel leaves without saving the scene.
        if (v.getTag() == "cancel") {
            popPage();
            return;
        }

        // A nested page's back goes to the superclass. A visible button (width above 0) goes up
        // one level. A zero-width one instead returns to the top level.
        if (v.getTag() == "back" || v.getTag() == "close") {
            if (nested && v.getTag() == "back")
                super.onClick(v);
            else if (v.getWidth() > 0) {
                navigateUp();
            } else {
                if (currentCell == null)
                    return;
                FragmentManager fm = getParentFragmentManager();
                UiUtils.prepareFragmentManager(fm);
                if (fm.getBackStackEntryCount() > 1)
                    fm.popBackStackImmediate("ScenePage", 0);

                // Walks currentCell up to the top of the cell tree.
                while (currentCell.parent != null)
                    currentCell = currentCell.parent;
                Fragment fr = fm.findFragmentById(R.id.container);
                // Only a grid page in the container is adopted as currentPage.
                if (fr instanceof UnitGridPage)
                    currentPage =  (BaseFragment) fr;

                updateNavigation(false);
            }
            return;
        }

        if (v.getTag() == "done") {
            // The name is made unique before the scene is stored in sceneList, and only then is
            // the page closed.
            scene.ensureUniqueName(false);
            sceneList.addOrUpdate(scene);
            popPage();
            return;
        }

        if (v.getTag() == "list") {
            // Back to selection mode before the settings page is popped.
            segment = SceneSegment.SegmentSelect;
            popPage();
            return;
        }

        // Bottom toolbar buttons are forwarded to currentPage, e.g. the minus button calls
        // onPopupShown; navigation is refreshed afterwards whatever the id.
        switch (v.getId()) {
            case R.id.scene_deselect_all:
                if (currentPage != null) currentPage.onPopupShown();
                break;
            case R.id.scene_select_all:
                if (currentPage != null)  currentPage.onPopupStarted();
                break;
            case R.string.btn_deselect_all:
                if (currentPage != null)  currentPage.onPopupHidden();
                break;
            case R.string.btn_invert:
                if (currentPage != null)  currentPage.onPopupReady();
                break;
            case R.string.btn_select_all:
                if (currentPage != null)  currentPage.onPopupStopped();
                break;
        }

        if (currentPage != null)
            currentPage.updateNavigation(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pages that are not visible skip the reload.
        if (!isVisible())
            return;

        UiUtils.reloadPage(this);
    }

    @Override
    public void showHelp() {
        // Builds help rows that depend on segment, level, shown page and scene capabilities, then
        // shows them as one dialog.
        HelpDialogFragment2 dlg = HelpDialogFragment2.create(Casa.instance, parentPage);

        // An embedded page at the top root level shows only the first two rows plus tap and
        // long-press network rows; the break skips all the editing rows.
        boolean showNetworkHelp = isEmbedded && currentCell.parent == null && currentCell.type == CellType.CellTypeRoot;
        switch (segment) {
            case SegmentSelect: {

                int title = veldenia.ambi.R.string.btn_cancel;
                int text = R.string.help_scenes_edit_cancel;

                // The first row is cancel at the top level, close inside a group and back at other
                // levels.
                Cell currentCell = this.currentCell;
                if (currentCell.parent != null) {
                    if (currentCell.type == CellType.CellTypeGroup) {
                        title = R.string.btn_close;
                        text = R.string.help_lamps_close;
                    } else {
                        title = veldenia.ambi.R.string.btn_back;
                        text = R.string.help_lamps_select1_back;
                    }
                }
                dlg.addTextRow(title, text);
                dlg.addTextRow(veldenia.ambi.R.string.btn_done_android, R.string.help_scenes_edit_done);

                if (showNetworkHelp) {
                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_tap, R.string.help_networks_tap, UiUtils.highlightFilter);
                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_hold, R.string.help_networks_long_press, UiUtils.highlightFilter);
                    break;
                }

                // Gallery and photo pages get no batch-edit, remove or adjust rows, only their own
                // tap, pan and hold rows.
                boolean gallery = (currentPage instanceof GalleryPage) || (currentPage instanceof PhotoPage);

                // minus and plus scene
                dlg.addIconRow(veldenia.ambi.R.drawable.icon_minus, R.string.help_scenes_minus, UiUtils.highlightFilter);
                dlg.addIconRow(veldenia.ambi.R.drawable.icon_plus, R.string.help_scenes_plus, UiUtils.highlightFilter);

                // scene gallery can not do a batch edit
                if (!gallery)
                    dlg.addTextRow(R.string.btn_deselect_all, R.string.help_scenes_minus_all);

                if (!gallery)
                    dlg.addTextRow(R.string.btn_select_all, R.string.help_scenes_plus_all);

                dlg.addIconRow(veldenia.ambi.R.drawable.icon_tap, gallery ? R.string.help_gallery_scene_tap : R.string.help_scene_select_tap, UiUtils.highlightFilter);

                if (!gallery) {
                    // The vendor check only swaps the icon for the remove-unit row.
                    boolean occhio = Casa.instance.domain.isVendor(VariantConfig.Variant.Occhio);

                    dlg.addIconRow(occhio ? R.drawable.minus : R.drawable.icon_minus,  R.string.help_scene_remove_unit, UiUtils.highlightFilter);

                    if (currentCell.parent == null)
                        dlg.addIconRow(R.drawable.icon_double_tap, veldenia.ambi.R.string.help_lamps_double_tap_group, UiUtils.highlightFilter);
                    else
                        dlg.addIconRow(R.drawable.icon_double_tap, veldenia.ambi.R.string.help_lamps_double_tap_group_close, UiUtils.highlightFilter);
                }

                if (!gallery) {
                    // Each scene capability adds its own drag or hold row; horizontal drag is
                    // always listed.
                    boolean rgb = scene.supportsVerticalAdjust(null);
                    boolean fade = scene.getBaseColorMode() != ColorMode.ColorSupportNone;
                    boolean duv = scene.supportsSecondaryVerticalAdjust();

                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_horizontal_drag, R.string.help_scene_adjust_pan_horizontal, UiUtils.highlightFilter);

                    if (rgb)
                        dlg.addIconRow(veldenia.ambi.R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical, UiUtils.highlightFilter);


                    if (duv)
                        dlg.addIconRow(veldenia.ambi.R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical2, UiUtils.highlightFilter);

                    if (fade)
                        dlg.addIconRow(veldenia.ambi.R.drawable.icon_hold, R.string.help_scene_adjust_hold, UiUtils.highlightFilter);

                } else {
                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_omnidirectional_drag, R.string.help_gallery_scene_pan, UiUtils.highlightFilter);
                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_hold, R.string.help_gallery_scene_hold, UiUtils.highlightFilter);
                }
            } break;

            case SegmentSettings: {

                // Animations get extra rows first, with the stay-on row only while the scene is
                // not active; the name, hidden, color and icon rows appear for every settings
                // page.
                if (scene.getType() == SceneType.SceneTypeAnimation) {
                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_plus, veldenia.ambi.R.string.help_scene_animation_add_scene, UiUtils.highlightFilter);

                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_plus, veldenia.ambi.R.string.help_scene_animation_add_wait, UiUtils.highlightFilter);

                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_repeat, veldenia.ambi.R.string.help_scene_repeat, UiUtils.highlightFilter);

                    if (!scene.isSceneActive())
                        dlg.addIconRow(veldenia.ambi.R.drawable.icon_timer, veldenia.ambi.R.string.help_scene_stayOn, UiUtils.highlightFilter);

                    dlg.addIconRow(veldenia.ambi.R.drawable.icon_info, veldenia.ambi.R.string.help_scene_animation_info, UiUtils.highlightFilter);
                }

                dlg.addIconRow(veldenia.ambi.R.drawable.icon_name, veldenia.ambi.R.string.help_scene_name, UiUtils.highlightFilter);

                dlg.addIconRow(veldenia.ambi.R.drawable.icon_toggle_switch, veldenia.ambi.R.string.help_scene_hidden, UiUtils.highlightFilter);

                dlg.addIconRow(veldenia.ambi.R.drawable.icon_palette, veldenia.ambi.R.string.help_scene_color, UiUtils.highlightFilter);

                dlg.addIconRow(veldenia.ambi.R.drawable.icon_scene, veldenia.ambi.R.string.help_scene_icon, UiUtils.highlightFilter);

            } break;
        }
        dlg.showHelp(Casa.instance.getSupportFragmentManager(), "ScenePageHelp");
    }

    @Override
    public void unitSelected(Unit unit) {
        // Ignored outside selection mode or when the scene refuses the unit.
        if (segment != SceneSegment.SegmentSelect)
            return;

        if (!scene.canSelect(unit))
            return;

        scene.select(unit);
    }

    @Override
    public boolean updateNavigation(boolean remove) {
        // The toolbar is rebuilt only when the superclass reports a change, and that result is
        // returned unchanged.
        if (super.updateNavigation(remove)) {
            updateToolbar(getActionBarController());
            return true;
        }

        return false;
    }

    // A deselected unit is still part of the scene, so the toggle takes it out.
    @Override
    public void unitDeselected(Unit unit) {
        if (segment != SceneSegment.SegmentSelect)
            return;

        // Unlike unitSelected, no canSelect check is made before select is called.
        scene.select(unit);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");

        // attachToRoot false leaves attaching the inflated view to the caller.
        return inflater.inflate(veldenia.ambi.R.layout.scene_page, container, false);
    }

    /**
     * Same checks and call as unitSelected.
     */
    public void toggleUnitLongPress(Unit unit) {
        if (segment != SceneSegment.SegmentSelect)
            return;

        if (!scene.canSelect(unit))
            return;

        scene.select(unit);
    }

    @Override
    public void onPopupShown() {
        // With no current page the callback is dropped.
        if (currentPage != null)
            currentPage.onPopupShown();
    }

    @Override
    public void onPopupHidden() {
        if (currentPage != null)
            currentPage.onPopupHidden();
    }

    @Override
    public void onPopupReady() {
        if (currentPage != null)
            currentPage.onPopupReady();
    }

    @Override
    public void onPopupStarted() {
        if (currentPage != null)
            currentPage.onPopupStarted();
    }

    @Override
    public void onPopupStopped() {
        if (currentPage != null)
            currentPage.onPopupStopped();
    }
}
