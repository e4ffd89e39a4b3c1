/*
 * Shows the child cells of one network or site as a grid and drives selection, editing, grouping
 * and drag-and-drop according to the current UnitViewMode. setNetworkSite picks the root cell and
 * mode flags. createChildView inflates either an empty page or the grid layout.
 * onPopupLayoutChanged then wires the adapter, layout listeners and touch, scroll and drag
 * handling. Selection flows upward: unitSelected and unitDeselected update local state and forward
 * to m_parent, which is another UnitGridPage while a group is open, up to the page that asked for
 * a unit. Model callbacks either redraw the grid or call dismiss to rebuild it. updateBar sets the
 * action bar buttons, whose string tags onClick dispatches on.
 */
package app.ui.pages;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.Cell;
import app.model.CellType;
import app.model.ControlTarget;
import app.model.Fixture;
import app.model.NetworkEvent;
import app.model.Role;
import app.model.Scene;
import app.model.Site;
import app.model.Unit;
import app.model.ModelListener;
import app.model.VariantConfig;
import app.util.AdaptiveGridLayoutListener;
import app.util.GridLayoutListener;
import app.util.Log2;
import app.util.UiUtils;
import app.bluetooth.virtual.VirtualDevice;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitGridPage extends BaseFragment implements View.OnDragListener, UnitGridHost, GalleryListener, MenuListener, SelectionHandler {
    /**
     * Adapter contract the page relies on. onPopupLayoutChanged creates the concrete
     * UnitGridAdapter and calls onShow last. onStop calls onPause, showPage calls onHide when the
     * page is left, and disposeViews calls dispose before dropping it. getCells exposes the live
     * UnitViews that refreshGrid re-applies the mode to and onDrag forwards events to.
     */
    public abstract static class GridAdapter extends BaseAdapter {
        public abstract List<UnitView> getCells();
        public abstract void dispose();
        public abstract void refreshBar();
        public abstract void onShow();
        public abstract void onHide();
        public abstract void onPause();
    }

    /**
     * Static, so it is shared by every grid page. addTemplateFixture reloads it from the
     * "templateId" file in the data dir, keeps the previous value when the file or its "id" key is
     * missing, and offers it as the dialog default.
     */
    public static int templateFixtureId;

    /**
     * Set only at the very end of onDestroy, and only when no page host held the page.
     */
    public boolean m_disposed;
    /**
     * While non-null, onDestroy skips all teardown. disposeViews clears it, and showPage clears
     * the parent's copy through setPageHost(null).
     */
    public Fragment m_pageHost;
    /**
     * Overlay view that mirrors selection through syncSelection and is drag-armed by the scroll
     * listener while a group is open. closeGroup drops it.
     */
    public UnitView m_dragOverlay;

    /**
     * Null until onPopupLayoutChanged runs with visible units, and null again after disposeViews,
     * so every use checks it first.
     */
    public GridAdapter m_adapter;

    public GridView m_grid;
    public View m_view;
    /**
     * Network whose cells are shown. When it is null the page shows a site instead. setNetworkSite
     * prefers the network's cellRoot over the site's cells.
     */
    public app.core.model.Unit m_network;
    public Site site;
    /**
     * Next handler in the selection chain. applyViewMode clears it on a switch into normal mode,
     * and the confirm and cancel paths may skip one UnitGridPage level of it to reach the
     * requester.
     */
    public SelectionHandler m_parent;
    public UnitViewMode m_viewMode = UnitViewMode.UnitViewModeNormal;
    /**
     * m_prevSelectedUnit always holds the value m_selectedUnit had before the last single-select
     * change or setSelectedUnit call.
     */
    public Unit m_selectedUnit, m_prevSelectedUnit;
    public ScenePage m_scene;
    /**
     * Filter flags read by getVisibleUnits to hide the nearby-units and all-units special cells.
     * applyViewMode is the only method here that derives them from the mode.
     */
    public boolean m_showNearbyUnits, m_showAllUnits;
    /**
     * Cell whose children fill the grid. A group-type cell means a group is open, and isGroupOpen,
     * the drag-out handling and the group layout all key off that.
     */
    public Cell m_cell;
    public Scene m_sceneModel;
    /**
     * Grid positions, with -1 meaning none. m_targetPosition is the cell that currently receives
     * forwarded drag events. m_draggedPosition is the latest computed drag position, and
     * m_dropPosition keeps the last non-negative one.
     */
    public int m_targetPosition = -1, m_draggedPosition = -1, m_dropPosition = -1;
    /**
     * Cells picked in multi-select-from-root mode. A page showing an open group copies matching
     * entries from its parent's list, while grouping and the bar count read the parent's list
     * directly.
     */
    public final List<Cell> m_selectedCells = new ArrayList<>();
    public EditText m_groupName;
    /**
     * Set once a cell dragged inside an open group leaves near an edge or over the name field.
     * ACTION_DRAG_ENDED then moves the cell out of the group and clears the flag.
     */
    public boolean m_dragToLeft;
    /**
     * Marks a rebuild deferred because the page was not on top of the stack. updateNavigation
     * treats it as a request to show navigation, and createChildView and onPopupLayoutChanged
     * reset it.
     */
    public boolean m_skipRebuild;
    /**
     * Floating resume-automation button, created lazily by showResumeButton. m_resumeVisible
     * records its last applied state so repeated calls with the same value return early.
     */
    public View m_resume;
    public boolean m_resumeVisible;
    /**
     * Last x seen in ACTION_DRAG_LOCATION. It stands in when ACTION_DRAG_EXITED reports an x of 0.
     */
    public float m_dragX;
    public UnitGridDelegate m_delegate;
    /**
     * Which unit cells this grid offers when a unit is picked; null offers all.
     */
    public CellFilter actionHandler;

    @Override
    public Fragment getPageHost() {
        return m_pageHost;
    }

    @Override
    public void setPageHost(Fragment host) {
        // Passing the host on keeps a GalleryListener parent on the same host; showPage passes
        // null to detach it.
        m_pageHost = host;
        if (m_parent instanceof GalleryListener)
            ((GalleryListener) m_parent).setPageHost(host);
    }

    /**
     * Reattaches an overlay to this page. The grid page the overlay belonged to gets this page as
     * its host, and so does its GalleryListener parent. The overlay's groupGridPage is then
     * pointed here. A null overlay only clears the field.
     */
    public void setOverlay(UnitView overlay) {
        m_dragOverlay = overlay;
        if (overlay != null) {
            UnitGridPage old = overlay.gridPage;
            if (old != null) {
                old.m_pageHost = this;
                if (old.m_parent instanceof GalleryListener)
                    ((GalleryListener) old.m_parent).setPageHost(this);
            }
            overlay.groupGridPage = this;
        }
    }

    /**
     * A null page falls back to the parent, and nothing happens with no parent. A page that is not
     * a Fragment only closes this page; it skips detaching the listener and hiding the adapter.
     */
    public final void showPage(SelectionHandler page) {
        if (page == null) {
            // The recursion ends after one step because the parent is non-null, so a chain of null
            // pages cannot loop.
            if (m_parent != null)
                showPage(m_parent);
            return;
        }

        if (!(page instanceof Fragment))
            UiUtils.closePage(Casa.instance, parentPage, this);
        else {
            // A PhotoPage target closes this page instead of switching to it, but the cleanup
            // below still runs.
            if (page instanceof PhotoPage) {
                UiUtils.closePage(Casa.instance, parentPage, this);
            } else {
                // The root fragment manager is used so the switch replaces this page at the top
                // level even when it is nested.
                FragmentTransaction t = UiUtils.beginTransaction(getRootFragmentManager());
                UiUtils.switchPage(t, this, (BaseFragment) page);
                t.commit();
            }

            // After leaving, the parent loses its page host and this page stops receiving domain
            // events. Without the removeListener call, a hidden page would keep rebuilding on
            // model changes.
            SelectionHandler p = m_parent;
            if (p instanceof GalleryListener)
                ((GalleryListener) p).setPageHost(null);

            Casa.instance.domain.removeListener(this);

            if (m_adapter != null)
                m_adapter.onHide();
        }
    }

    @Override
    public UnitViewMode getViewMode() {
        return m_viewMode;
    }

    /**
     * With a group open under a grid parent, the group is closed and the parent repeats the
     * confirmation, so the root grid reports the unit. With no selected unit, only the bar is
     * refreshed.
     */
    public final void confirmSelection() {
        if (m_selectedUnit != null) {
            if (isGroupOpen() && m_parent instanceof UnitGridPage) {
                closeGroup();
                ((UnitGridPage) m_parent).confirmSelection();
                return;
            }

            // Skips one grid level to reach the requester. For example, if the root grid's parent
            // is a scene page, the root grid reports to that scene page and shows it.
            SelectionHandler page = m_parent;
            if (page instanceof UnitGridPage)
                page = ((UnitGridPage)page).m_parent;
            if (page != null) {
                page.unitSelected(m_selectedUnit);
                // The open-group page is left first through its own parent before the requester is
                // shown.
                if (isGroupOpen())
                    showPage(m_parent);
                showPage(page);
            }
        }
        updateBar();
    }

    public boolean isGroupOpen() { return m_cell != null && m_cell.type == CellType.CellTypeGroup;}

    /**
     * A network grants manager access asynchronously through its requestAccess callback. A site is
     * checked locally and the callback is invoked with true directly. With neither, or without the
     * role on a site, nothing happens.
     */
    public void requestEdit() {
        EditAccessCallback callback = new EditAccessCallback(this);
        if (m_network != null)
            m_network.requestAccess(Role.RoleManager, callback);
        else if (site != null && site.getRole().includes(Role.RoleManager))
            callback.onResult(true);
    }

    public void closeGroup() {
        if (!isGroupOpen())
            return;

        m_dragOverlay = null;

        // The keyboard is hidden first because the group name field may still hold focus when the
        // group page goes away.
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPage);

        // A grid hosted by a scene navigates the scene back. Otherwise the parent page is shown
        // again.
        if (m_scene != null)
            m_scene.navigateUp();
        else
            showPage(m_parent);
    }

    /**
     * With a group open, control is reset only for that group's cell through its network's gateway
     * link. Otherwise the whole network is reset. Pages without a network do nothing.
     */
    public void resumeAutomation() {
        if (m_network != null) {
            Log2.debug(this + "resumeAutomation");
            Cell cell = m_cell;
            if (cell != null && cell.type == CellType.CellTypeGroup)
                cell.network.gatewayLink.resetControl(cell);
            else
                m_network.resetControl();
        }
    }

    public void applyViewMode(UnitViewMode newViewMode) {
        // The adapter is invalidated only when a view exists and the mode really changes.
        // Re-applying the same mode only recomputes the filter flags.
        boolean modeChanged = m_viewMode != newViewMode;
        if (m_view != null && modeChanged) {
            if (m_adapter != null)
                m_adapter.notifyDataSetInvalidated();
        }

        m_viewMode = newViewMode;
        // Sites never show nearby units and show all units only in multi-select. Networks show
        // nearby units in normal mode and all units in normal or multi-select. For example, a
        // network in single-select hides both special cells.
        if (site != null) {
            m_showNearbyUnits = false;
            m_showAllUnits = newViewMode == UnitViewMode.UnitViewModeSelectMultiple;
        } else {
            m_showNearbyUnits = newViewMode == UnitViewMode.UnitViewModeNormal;
            m_showAllUnits = (newViewMode == UnitViewMode.UnitViewModeNormal ||
                    newViewMode == UnitViewMode.UnitViewModeSelectMultiple);
        }
        // Only a switch into normal mode drops the selection, the parent chain and the drag flag.
        // setNetworkSite passes the current mode, so it keeps them.
        if (modeChanged && newViewMode == UnitViewMode.UnitViewModeNormal) {
            m_selectedUnit = null;
            m_prevSelectedUnit = null;
            m_parent = null;
            m_dragToLeft = false;
        }
    }

    @Override
    public UnitGridPage getGridPage() {
        return this;
    }

    @Override
    public Scene getScene() {
        return m_sceneModel;
    }

    @Override
    public UnitGridDelegate getDelegate() {
        return m_delegate;
    }

    @Override
    public Casa getCasa() {
        return Casa.instance;
    }

    @Override
    public CellFilter getActionHandler() {
        return actionHandler;
    }

    @Override
    public List<Cell> getVisibleUnits() {
        // Builds a new list on each call, in child order, and returns it empty when no cell is
        // set. Callers use its size to choose between the empty page and the grid.
        List<Cell> units = new ArrayList<>();
        if (m_cell != null) {
            for (Cell c: m_cell.getChildren()) {
                if ((c.type == CellType.CellTypeNearbyUnits && !m_showNearbyUnits) ||
                        (c.type == CellType.CellTypeAllUnits && !m_showAllUnits))
                    continue;
                units.add(c);
            }
        }
        return units;
    }

    public void setSelectedUnit(Unit unit) {
        m_prevSelectedUnit = m_selectedUnit;
        m_selectedUnit = unit;
    }

    @Override
    public boolean isSelected(Cell cell) {
        return m_selectedCells.contains(cell);
    }

    @Override
    public int getDropPosition() {
        return m_dropPosition;
    }

    @Override
    public void setDropPosition(int dropPosition) {
        m_dropPosition = dropPosition;
    }

    public void selectAllUnits(boolean selected) {
        // Recursion into nested cells happens only when the current cell has no network, which is
        // the site case. Network grids change only the direct unit children.
        if (updateSelection(m_cell, selected, m_cell != null && m_cell.network == null)) {
            if (m_sceneModel != null)
                Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        }

        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    /**
     * The selected argument has three states. TRUE selects every unit child, FALSE deselects them,
     * and null toggles each one, selecting it when isUnitSelectable is false and deselecting it
     * otherwise. The result is true whenever any unit child was visited, even if its state did not
     * differ, so callers may announce a scene change that altered nothing.
     */
    public final boolean updateSelection(Cell cell, Boolean selected, boolean recursive) {
        boolean changed = false;
        if (cell != null) {
            for (Cell c : cell.getChildren()) {
                if (c.type == CellType.CellTypeUnit) {
                    if (selected != null ? selected : !isUnitSelectable(c))
                        unitSelected(c.unit);
                    else
                        unitDeselected(c.unit);
                    changed = true;
                } else if (recursive) {
                    // The recursive call sits first in the condition so it runs even when changed
                    // is already true; putting changed first would short-circuit and skip deeper
                    // cells.
                    if (updateSelection(c, selected, true) || changed)
                        changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public void unitSelected(Unit unit) {
        // The overlay mirrors every selection change first, so a dragged group copy stays in step.
        if (m_dragOverlay != null)
            m_dragOverlay.syncSelection(unit, true);
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            // In multi-select-from-root mode, the unit's cell is recorded so the bar count and
            // group creation can see it. Units without a cell under m_cell are ignored.
            Cell cell = m_cell != null ? m_cell.findCellOfUnit(unit) : null;
            if (cell != null)
                m_selectedCells.add(cell);
        }

        // Single-select replaces the selected unit. It forwards only to a grid parent, so the
        // final requester hears only through confirmSelection. Every other mode forwards to any
        // parent at once.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle) {
            m_prevSelectedUnit = m_selectedUnit;
            m_selectedUnit = unit;

            if (m_grid != null && isVisible()) {
                boolean wasUnitSelected = false;
                if (unit != null) {
                    Cell cell = m_cell != null ? m_cell.findCellOfUnit(unit) : null;
                    // When the unit's cell sits at grid position 0, the adapter data is
                    // invalidated as well; other positions only redraw the views.
                    wasUnitSelected = (cell != null && cell.position == 0);
                }

                if (wasUnitSelected)
                    m_adapter.notifyDataSetInvalidated();
                m_grid.invalidateViews();
            }

            SelectionHandler parent = m_parent;
            if (parent instanceof UnitGridPage)
                parent.unitSelected(unit);
        } else {
            SelectionHandler parent = m_parent;
            if (parent != null)
                parent.unitSelected(unit);
        }
        // The bar is refreshed on every call because the Done button's enabled state depends on
        // the selection.
        updateBar();
    }

    @Override
    public void unitDeselected(Unit unit) {
        // Unlike unitSelected, deselection is forwarded to any parent in every mode.
        if (m_dragOverlay != null)
            m_dragOverlay.syncSelection(unit, false);
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            Cell cell = m_cell != null ? m_cell.findCellOfUnit(unit) : null;
            if (cell != null)
                m_selectedCells.remove(cell);
        }

        SelectionHandler parent = m_parent;
        if (parent != null)
            parent.unitDeselected(unit);
        updateBar();
    }

    @Override
    public Unit getSelectedUnit() {
        return m_selectedUnit;
    }

    /**
     * Reports whether a cell currently counts as selected: it holds the selected unit, is in
     * m_selectedCells, or its unit is already in the scene. updateSelection's toggle inverts this
     * answer.
     */
    public boolean isUnitSelectable(Cell cell) {
        if (cell.unit == m_selectedUnit || m_selectedCells.contains(cell))
            return true;

        if (m_sceneModel != null && m_sceneModel.containsUnit(cell.unit))
            return true;

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void updateGroupName() {
        // The name can be edited only in edit mode and in multi-select-from-root mode.
        boolean canTextBeEdited = (m_viewMode == UnitViewMode.UnitViewModeEdit || m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot);
        // Once the field is bound, later calls only refresh editability. The delete icon is sized
        // to the text size, which differs from the intrinsic size used on first binding.
        if (m_groupName != null) {
            Drawable deleteDrawable = UiUtils.getDrawable(Casa.instance, R.drawable.delete);
            int fontSize = (int) m_groupName.getTextSize();
            if (deleteDrawable != null)
                deleteDrawable.setBounds(0, 0, fontSize, fontSize);

            if (canTextBeEdited) {
                m_groupName.setCompoundDrawables(null, null, deleteDrawable, null);
                m_groupName.setEnabled(true);
                m_groupName.setTextColor(UiUtils.getColor(Casa.instance, R.color.editgrouptitle));
            } else {
                m_groupName.setCompoundDrawables(null, null, null, null);
                m_groupName.setEnabled(false);
                m_groupName.setTextColor(UiUtils.getColor(Casa.instance, R.color.grouptitle));
            }
            return;
        }
        View view = m_view != null ? m_view : getView();
        if (view == null)
            return;

        // On first binding the field comes from the current view. A missing field or cell leaves
        // m_groupName null, so the next call tries again.
        m_groupName = (EditText) view.findViewById(R.id.group_name);
        if (m_groupName == null || m_cell == null)
            return;

        m_groupName.setVisibility(View.VISIBLE);
        m_groupName.getBackground().setColorFilter(UiUtils.highlightFilter);
        m_groupName.setText(m_cell.name);
        m_groupName.setEnabled(canTextBeEdited);
        // On the Done action the name is written back into the cell; returning false lets the
        // default IME handling go on.
        m_groupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log2.debug(this + "onEditorAction " + event);

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable editable = v.getEditableText();
                    if (editable == m_groupName && m_cell != null && m_groupName != null)
                        m_cell.setName(m_groupName.getText().toString());
                }
                return false;
            }
        });
        // Every edit is written to the cell immediately, so the name persists even if Done is
        // never pressed.
        m_groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (m_cell != null && m_groupName != null)
                    m_cell.setName(m_groupName.getText().toString());
            }
        });
        // Dropping a dragged cell onto the name field counts as dragging it out of the group (see
        // onDrag).
        m_groupName.setOnDragListener(this);
        Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.delete);
        if (drawable != null)
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        if (canTextBeEdited)
            m_groupName.setCompoundDrawables(null, null, drawable, null);
        m_groupName.setCompoundDrawablePadding(10);
        // The touch listener receives the delete drawable, so it can tell taps on the icon from
        // taps on the text.
        m_groupName.setOnTouchListener(new GroupNameTouchListener(this, drawable));
    }

    public final void createGroupFromSelection(String name) {
        // With a group open, the group's own selected units are deselected first. That also
        // forwards the deselection up the parent chain, before the parent's list is read.
        if (isGroupOpen() && !m_selectedCells.isEmpty())
            selectAllUnits(false);

        // When a group is open, the parent page owns the selection. The cast assumes the parent of
        // an open group is a UnitGridPage.
        List<Cell> units = isGroupOpen() ? ((UnitGridPage) m_parent).m_selectedCells : m_selectedCells;
        if (!units.isEmpty() && m_cell != null) {
            Cell firstCell = units.get(0);
            // Taken before any cell is removed, because removeFromParent changes
            // firstCell.parent. A first cell inside a group makes the new group a sibling of
            // that group.
            Cell prevGroup = (firstCell.parent.type != CellType.CellTypeGroup ? firstCell.parent : firstCell.parent.parent);
            // With a group open, cells are appended to that group. Otherwise a new group cell is
            // made on the first cell's network and takes the first cell's position, or its group's
            // position when the first cell is inside a group.
            Cell newGroup = isGroupOpen() ? m_cell : new Cell(firstCell.network, CellType.CellTypeGroup);
            if (!isGroupOpen())
                newGroup.setPosition(firstCell.parent.type == CellType.CellTypeGroup ? firstCell.parent.position : firstCell.position, true);

            firstCell.removeFromParent(true);
            // The counter starts after existing children when appending. For example, a group with
            // 3 children that receives 2 cells gives them positions 3 and 4, while a new group
            // numbers them 0, 1 and so on.
            int position = isGroupOpen() ? m_cell.getChildCount() : 0;
            firstCell.setPosition(position, true);
            newGroup.addChild(firstCell, true);
            // Each remaining cell is detached, numbered and added in list order. The first cell is
            // skipped because it was placed above.
            for (Cell cell : units) {
                if (cell != firstCell) {
                    position++;
                    cell.removeFromParent(true);
                    cell.setPosition(position, true);
                    newGroup.addChild(cell, true);
                }
            }
            if (!isGroupOpen()) {
                newGroup.setName(UiUtils.hasText(name) ? name : UiUtils.getString(Casa.instance, R.string.lamps_newGroup));

                // The new group joins prevGroup, and then prevGroup's children are renumbered from
                // 0 in iteration order.
                prevGroup.addChild(newGroup, true);
                position = 0;
                Cell before = null;
                for (Cell cell : prevGroup.getChildren()) {
                    // When the new group is met with a position different from the counter and a
                    // cell came before it, that earlier cell receives the counter value and the
                    // group keeps its own position. Every other child is renumbered to the running
                    // counter.
                    if (cell == newGroup && cell.position != position && before != null) {
                        before.setPosition(position, true);
                        position++;
                        continue;
                    }
                    if (cell.position != position)
                        cell.setPosition(position, true);
                    position++;
                    before = cell;
                }
            }
        }
        // Clears whichever list was used, which is the parent's when a group is open, even if
        // nothing was moved.
        units.clear();
    }

    // Show the network picker
    public final void showNetworkPicker(View view) {
        // The shared filter instance goes both to the pick listener and to the page's filter
        // field, so both use the same filter.
        NetworkFilter f = NetworkFilter.INSTANCE;
        Rect r = BaseFragment.createRect(320, 400);
        String title = UI.previousNetworkName;
        // Creates the picker in a 320 by 400 rect anchored to the tapped view. setup and the
        // filter are applied after the page is shown.
        BaseFragment page = BaseFragment.create(NetworkListPage.class.getName(), this, view, r);
        UI.showPage(page, "showNetworks", true, true);
        ((NetworkListPage)page).setup(UiUtils.getString(Casa.instance, R.string.found_selectNetwork), new NetworkPickListener(this, f));
        ((NetworkListPage)page).filter = f;
    }

    public final void addTemplateFixture() {
        File dir = Casa.instance.domain.getDataDir();
        // The id comes from the "id" key of the JSON in the "templateId" file. When the file or
        // key is missing, the previous static value is kept. The dialog then reports the chosen id
        // through FixtureIdCallback.
        JSONObject j = UiUtils.readJson(new File(dir, "templateId"));
        int id = templateFixtureId;
        templateFixtureId = (j != null) ? j.optInt("id", id) : id;
        UiUtils.showInputDialog(Casa.instance, "TemplateFixtureId", null, String.valueOf(templateFixtureId), "Fixture ID", new FixtureIdCallback(this));
    }

    public final void addUnitFromTemplate(Fixture fixture) {
        // Builds a unit on the current network from a fixture template. A deviceId that is not
        // positive is replaced by one from the session's allocator, and an allocated 0 means no id
        // was free.
        Unit unit = new Unit(m_network);

        int deviceId = unit.deviceId;
        if (deviceId <= 0)
            deviceId = unit.session.allocateUnitId();
        boolean allocationOk = deviceId != 0;
        if (allocationOk) {
            // firmwareAware stays false while the config is imported and the unit registered, and
            // becomes true only after addUnit succeeds.
            unit.firmwareAware = false;
            JSONObject config = new JSONObject();
            try {
                config.put("deviceID", deviceId);
                config.put("address", "000000000000");
                config.put("type", fixture.id);
            } catch (JSONException e) {
                Log2.error(unit + " importAsFixtureTemplate: " + e, e);
                allocationOk = false;
            }

            if (allocationOk) {
                unit.importFrom(config);
                unit.resetModes();
                unit.release();

                unit.session.addUnit(unit);
                unit.firmwareAware = true;
            }
        }
        if (!allocationOk) {
            Casa casa = Casa.instance;
            UiUtils.showDialog(casa, "Full", "Network is full", -1, null, -1, null);
        } else if (m_network.isDemo()) {
            unit.setDevice(new VirtualDevice(unit));
            List<ControlTarget> modes = unit.getModes();
            if (!modes.isEmpty())
                unit.applyState(modes.get(0).getEffectiveGroup(), null);
            unit.setOnline(true);
        }
    }

    public final void restoreViewMode(UnitViewMode viewMode) {
        // Acts only in multi-select-from-root mode. A group page closes itself and hands the call
        // up, so the mode is restored on the root grid.
        if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            if (isGroupOpen() && m_parent instanceof UnitGridPage) {
                closeGroup();
                ((UnitGridPage)m_parent).restoreViewMode(viewMode);
                return;
            }

            m_viewMode = viewMode;
            refreshGrid();
        }
    }

    public void setNetworkSite(app.core.model.Unit network, Site site, Cell cell) {
        Log2.debug(this + " setNetworkSite network=" + network + " site=" + site + " cell=" + cell);

        // The network's cell root wins over the site's cells. With neither, root is null and
        // m_cell keeps its old value.
        Cell root = (network != null) ? network.cellRoot : site != null ? site.getCells() : null;

        if (cell != null && root != null) {
            // Make sure the given cell is found in the given root cell
            Cell c = cell;
            // A cell is accepted only if walking its parents reaches root. Otherwise it is dropped
            // and the grid shows the root itself.
            while (c != null && c != root)
                c = c.parent;
            if (c == null)
                cell = null;
        }
        if (cell != null)
            root = cell;

        boolean networkChanged = false;
        // A change counts only when a previous non-null value is replaced. For example, null to
        // network A is not a change, but A to B is. Replacing a non-null m_cell with a different
        // root counts too.
        if (m_network != network) {
            networkChanged = m_network != null;
            m_network = network;
        }
        if (this.site != site) {
            networkChanged |= this.site != null;
            this.site = site;
        }
        networkChanged |= (this.m_cell != root && this.m_cell != null);
        if (root != null)
            m_cell = root;

        // Re-applying the current mode recomputes the filter flags for the new network or site
        // without clearing the selection.
        applyViewMode(m_viewMode);

        // While the main page is restoring, an unchanged page, or one that is not on top, only
        // defers its rebuild. A changed page on top is reloaded through dismiss.
        boolean reparented = (mainPage != null && mainPage.restoring);

        if (networkChanged || reparented) {
            if (networkChanged)
                disposeViews();
            if (reparented) {
                if (!networkChanged || !isTopOfStack())
                    m_skipRebuild = true;
                else
                    dismiss();
            }
        }
    }

    @Override
    public void onPopupShown() {
        // Each popup callback runs updateSelection with its own value and scope. Shown deselects
        // the current level only, Ready toggles recursively, Started selects the current level,
        // and Hidden and Stopped deselect or select recursively from the nearest non-group
        // ancestor.
        boolean changed = updateSelection(m_cell, false, false);
        if (changed && m_sceneModel != null)
            Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    @Override
    public void onPopupHidden() {
        Cell root = m_cell;
        // Climbs out of any open group so the whole network level is updated. The loop expects a
        // group's parent chain to end at a non-group cell.
        while (root.type == CellType.CellTypeGroup)
            root = root.parent;
        boolean changed = updateSelection(root, false, true);
        if (changed && m_sceneModel != null)
            Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    @Override
    public void onPopupReady() {
        boolean changed = updateSelection(m_cell, null, true);
        if (changed && m_sceneModel != null)
            Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    @Override
    public void onPopupStarted() {
        boolean changed = updateSelection(m_cell, true, false);
        if (changed && m_sceneModel != null)
            Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    @Override
    public void onPopupStopped() {
        Cell root = m_cell;
        while (root.type == CellType.CellTypeGroup)
            root = root.parent;
        boolean changed = updateSelection(root, true, true);
        if (changed && m_sceneModel != null)
            Casa.instance.domain.dispatchEvent(NetworkEvent.sceneWasChanged, m_sceneModel);
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
    }

    @Override
    public boolean updateNavigation(boolean showNavigation) {
        // A pending rebuild forces navigation on, and the bar is redrawn only when the base class
        // reports a change.
        if (super.updateNavigation(showNavigation || m_skipRebuild)) {
            updateBar();
            return true;
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle params) {
        boolean viewMatches;

        // The rebuild flag is cleared here, so a later rebuild request is not lost.
        m_skipRebuild = false;

        int visibleUnits = getVisibleUnits().size();
        // With no visible units the page shows a scrollable empty layout instead of the grid.
        // m_view becomes null, which onPopupLayoutChanged then treats as the empty case. A site
        // uses the big site image scaled to 512 by 512.
        if (visibleUnits <= 0) {
            m_view = null;
            /* No units - show the empty page */
            Log2.debug(this + "onCreateView 0");
            ScrollView scrollView = new ScrollView(Casa.instance);
            View view = inflater.inflate(R.layout.unit_empty_page, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.unit_empty_lamp);
            if (site != null)
                image.setImageBitmap(UiUtils.scaleBitmap(BitmapFactory.decodeResource(Casa.instance.getResources(), R.drawable.big_site), 512, 512, true));

            UiUtils.tintImage(Casa.instance, image, true);

            scrollView.addView(view);
            scrollView.setFillViewport(true);
            return scrollView;
        }

        // The old grid view is reused only if it is detached from any parent. Otherwise the
        // adapter and grid are disposed and a fresh layout is inflated.
        viewMatches = (m_view != null && m_view.getParent() == null);
        if (viewMatches) {
            Log2.debug(this + "onCreateView old " + visibleUnits + " view=" + m_view + " parent=" + m_view.getParent());
        } else {
            Log2.debug(this + "onCreateView new " + visibleUnits);

            disposeViews();

            m_view = inflater.inflate(R.layout.unit_grid_page, container, false);
        }

        return m_view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onPopupLayoutChanged() {
        m_skipRebuild = false;
        Log2.debug(this + "buildView mode=" + m_viewMode + " adapter=" + m_adapter + " grid=" + m_grid);

        // Registered before any early return, so a unit added while the view was built still
        // reaches the page and rebuilds it.
        EventDispatcher p = Casa.instance.domain.eventDispatcher;
        // Registration uses a null filter and -1 as its last argument, with the same value on
        // every call.
        if (p != null)
            p.register(this, null, -1L);

        List<Cell> units = getVisibleUnits();
        if (units.isEmpty()) {
            View view = getView();
            if (view == null)
                return;

            // A missing empty button means the shown view is the grid layout although no units are
            // visible, so the page rebuilds through dismiss.
            TextView button = (TextView) view.findViewById(R.id.unit_empty_button);
            if (button == null) {
                dismiss();
                return;
            }

            button.setTextColor(UiUtils.getColor(Casa.instance, Casa.instance.mainUi.isSpecialVendor() ? R.color.highlightColorDark : R.color.highlightColor));

            TextView label = (TextView) view.findViewById(R.id.unit_empty_label);
            // Scene pickers and single-select show only a selection note without the add button.
            // Otherwise the button shows for a network page, or for a site where the user has the
            // manager role.
            if (m_sceneModel != null || m_viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                button.setVisibility(View.GONE);
                label.setText(R.string.scene_emptyNoteSelect);
            }
            else
            {
                label.setText(site != null ? R.string.networks_emptyNote :R.string.lamps_emptyNote);
                if (site != null)
                    button.setText(R.string.networks_emptyButton);
                if (site == null || site.getRole().includes(Role.RoleManager))
                {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
                else
                    button.setVisibility(View.GONE);
            }
        } else {
            View view = getView();
            if (view == null)
                return;

            // Any view other than the grid inflated by createChildView, such as the empty page
            // after units appeared, forces a rebuild.
            if (m_view != view) {
                dismiss();
                return;
            }

            if (m_cell.type == CellType.CellTypeGroup) {
                updateGroupName();

                // A group page copies the parent's selection for the cells it shows, so the
                // selection marks survive opening a group.
                m_selectedCells.clear();
                if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && m_parent instanceof UnitGridPage) {
                    for (Cell cell: getVisibleUnits())
                        if (((UnitGridPage)m_parent).m_selectedCells.contains(cell))
                            m_selectedCells.add(cell);
                }
            } else if (m_groupName != null) {
                // Leaving group mode hides the name field and unbinds it, so updateGroupName binds
                // it afresh next time.
                m_groupName.setVisibility(View.GONE);
                m_groupName = null;
            }

            if (m_adapter == null) {
                if (m_grid != null)
                    m_grid.invalidateViews();

                Log2.debug(this + "create adapter");
                m_adapter = new UnitGridAdapter(this);

            } else {
                m_adapter.notifyDataSetInvalidated();

            }
            // A grid that already has an adapter reclaims its child views and redraws. Only a grid
            // without one is measured, configured and given the adapter.
            if (m_grid != null && m_grid.getAdapter() != null) {
                Log2.debug(this + " has old adapter " + m_grid.getAdapter() + " m_adapter=" + m_adapter + " m_grid=" + m_grid
                        + " grid=" + String.valueOf(m_view.findViewById(R.id.unit_grid)));
                ArrayList<View> recycled = new ArrayList<>();
                m_grid.reclaimViews(recycled);
                m_grid.invalidateViews();
            } else {
                Log2.debug(this + " reset adapter");

                DisplayMetrics displayMetrics = Casa.instance.getResources().getDisplayMetrics();
                m_grid = (GridView) m_view.findViewById(R.id.unit_grid);
                if (m_cell.type == CellType.CellTypeGroup) {
                    int padding;
                    int vSpacing, hSpacing;
                    int sidePadding;
                    int topPadding;

                    // On a large screen with no parent page, an open group uses wider columns and
                    // 36dp padding and spacing, centred by margins. For example, at density 2 with
                    // 220px columns, minWidth = 2*72 + 2*72 + 3*220 = 948, so a 1200px-wide screen
                    // gets side margins of (1200-948)/2 = 126.
                    if (Casa.instance.mainUi.casa.isLargeScreen() && parentPage == null) {
                        m_grid.setColumnWidth(Math.round(displayMetrics.density * (Casa.instance.mainUi.isEasilite() ? 124 : 110)));
                        padding = Math.round(displayMetrics.density * 36);
                        hSpacing = Math.round(displayMetrics.density * 36);
                        vSpacing = Math.round(displayMetrics.density * 36);

                        int minWidth = padding * 2 + (hSpacing * 2 + m_grid.getRequestedColumnWidth() * 3);
                        // The height budget adds three 30dp rows to minWidth. The top margin
                        // centres that budget below a 48dp bar plus the help dialog's top space,
                        // and never drops below the padding.
                        int minGridHeight = Math.round(displayMetrics.density * 30) * 3 + minWidth;

                        sidePadding = Math.max((displayMetrics.widthPixels - minWidth) / 2, padding);
                        topPadding = Math.max((displayMetrics.heightPixels
                                - (Math.round(displayMetrics.density * 48 + HelpDialogFragment2.getTopSpace(Casa.instance)) + minGridHeight)) / 2, padding);

                        Log2.debug("pad2=" + sidePadding + " pad3=" + topPadding);
                    } else {
                        // Smaller screens use 80 or 90dp columns with fixed insets. For example,
                        // at density 2 this gives 36px padding and sides, a 72px top, 48px
                        // horizontal spacing and 18px vertical spacing.
                        m_grid.setColumnWidth(Math.round(displayMetrics.density * (Casa.instance.mainUi.isEasilite() ? 90 : 80)));
                        padding = Math.round(displayMetrics.density * 18);
                        sidePadding = Math.round(displayMetrics.density * 18);
                        topPadding = Math.round(displayMetrics.density * 36);

                        hSpacing = Math.round(displayMetrics.density * 24);
                        vSpacing = padding / 2;
                    }
                    m_grid.setPadding(padding, padding, padding, padding);
                    m_grid.setVerticalSpacing(vSpacing);
                    m_grid.setHorizontalSpacing(hSpacing);

                    // The margins go on the grid's grandparent and the rounded background on its
                    // parent. This relies on the grid sitting two levels deep in the inflated
                    // layout.
                    View main = ((View)m_grid.getParent().getParent());

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)main.getLayoutParams();
                    params.setMargins(sidePadding, topPadding, sidePadding, topPadding);

                    // mutate() gives this page its own drawable state, so changing the corner
                    // radius does not alter other users of the same resource. The radius is
                    // (min(screen side) - padding) / 6.
                    GradientDrawable group = (GradientDrawable)UiUtils.getDrawable(Casa.instance, R.drawable.groupbg).mutate();
                    if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux))
                        group.setCornerRadius((Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - padding) / 6f);

                    ((View)m_grid.getParent()).setBackground(group);

                } else
                    UiUtils.setupGrid(Casa.instance, parentPage, m_grid);

                m_grid.setAdapter(m_adapter);
                m_grid.setOnDragListener(this);
                // The grid stays invisible until its layout listener has sized it. Variant checks
                // and whether a group is open pick between the fixed and the adaptive layout
                // listener.
                if (!Casa.instance.mainUi.isEasilite() && (!isGroupOpen() || !Casa.instance.mainUi.domain.isVendor(VariantConfig.Variant.Flos))) {
                    Casa casa = Casa.instance;
                    GridView grid = m_grid;
                    DisplayMetrics metrics = casa.getResources().getDisplayMetrics();
                    grid.setVisibility(View.INVISIBLE);
                    grid.addOnLayoutChangeListener(new GridLayoutListener(grid, metrics, casa));
                } else {
                    Casa casa = Casa.instance;
                    GridView grid = m_grid;
                    boolean occhio = casa.domain.isVendor(VariantConfig.Variant.Occhio);
                    grid.setVisibility(View.INVISIBLE);
                    grid.addOnLayoutChangeListener(new AdaptiveGridLayoutListener(grid, casa, occhio));
                }
            }

            // One touch listener is shared by the grid and three of its ancestors, so touches on
            // the padding and margins reach the same handler.
            GridTouchListener listener = new GridTouchListener(this);
            m_grid.setOnTouchListener(listener);
            ((View)m_grid.getParent()).setOnTouchListener(listener);
            ((View)m_grid.getParent().getParent()).setOnTouchListener(listener);
            ((View)m_grid.getParent().getParent().getParent()).setOnTouchListener(listener);
            m_grid.setSelector(R.color.transparent);

            // The scroll listener exists only for an open group with an overlay. Scrolling arms
            // the overlay for dragging, and reaching idle disarms it.
            if (m_cell.type == CellType.CellTypeGroup && m_dragOverlay != null)
                m_grid.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            UnitView overlay = m_dragOverlay;
                            if (overlay != null)
                                overlay.setDragArmed(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        UnitView overlay = m_dragOverlay;
                        if (overlay != null)
                            overlay.setDragArmed(true);
                    }
                });
        }

        // The first-run hint runs after 500ms on the unit handler. Its first run re-posts itself
        // to the UI thread. The second run marks the hint shown, saves the domain and shows the
        // help.
        if (!Casa.instance.domain.unitGridHintShown)
            app.core.model.Unit.handler.postDelayed(new Runnable() {
                private boolean posted;
                @Override
                public void run() {
                    if (posted) {
                        Domain domain = Casa.instance.domain;
                        if (!domain.unitGridHintShown) {
                            domain.unitGridHintShown = true;
                            domain.save();
                        }
                        showHelp();
                    } else {
                        posted = true;
                        Casa.instance.runOnUiThread(this);
                    }
                }
            }, 500L);

        // onShow runs last, after the adapter is attached and configured.
        if (m_adapter != null)
            m_adapter.onShow();
    }

    /**
     * Redraws the grid and pushes the current mode into every live UnitView, because the views
     * keep their own mode copy. It then refreshes the bar.
     */
    public final void refreshGrid() {
        if (m_grid != null) {
            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
            m_grid.invalidateViews();
        }
        if (m_adapter != null) {
            for (UnitView v: m_adapter.getCells())
                v.applyViewMode(m_viewMode);
        }
        updateBar();
    }

    @Override
    public GridView getGridView() {
        return m_grid;
    }

    public final void finishEditing() {
        // Sets the mode directly rather than through applyViewMode, so the selection and parent
        // chain survive leaving edit mode.
        m_viewMode = UnitViewMode.UnitViewModeNormal;

        // In a group, the name field is made read-only, the keyboard is closed and the final text
        // is saved to the cell. The parent grid then also finishes editing, so the root leaves
        // edit mode too.
        if (isGroupOpen()) {
            updateGroupName();

            UiUtils.hideKeyboard(getView(), Casa.instance, parentPage);
            Cell cell = m_cell;
            if (cell != null && m_groupName != null)
                cell.setName(m_groupName.getText().toString());

            SelectionHandler p = m_parent;
            if (p instanceof UnitGridPage)
                ((UnitGridPage)p).finishEditing();
        }

        refreshGrid();
    }

    @Override
    public void onClick(View v) {
        Log2.debug(this + "onClick " + v);
        // Tags are compared by identity, which works only because updateBar sets them from the
        // same string literals.
        if (v.getTag() == "edit") {
            requestEdit();
        } else if (v.getTag() == "add") {
            // Demo networks add a unit from a fixture template. Real ones open the network picker.
            if (m_network != null && m_network.isDemo())
                addTemplateFixture();
            else
                showNetworkPicker(v);
        } else if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (v.getTag() == "done") {
            // Done confirms in single-select. In multi-select-from-root it either fills the open
            // group or asks for a new group's name. Every other mode leaves editing.
            if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                confirmSelection();
            } else if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                    if (isGroupOpen()) {
                        // Moves the parent's selection into this group, then returns the parent
                        // grid to normal mode.
                        createGroupFromSelection(null);
                        if (m_grid != null) {
                            ((BaseAdapter) m_grid.getAdapter()).notifyDataSetInvalidated();
                            m_grid.invalidateViews();
                        }

                        // Restore view mode
                        if (m_parent instanceof UnitGridPage)
                            ((UnitGridPage) m_parent).restoreViewMode(UnitViewMode.UnitViewModeNormal);

                        updateBar();
                    } else {
                        LayoutInflater inflater = (LayoutInflater) Casa.instance.getLayoutInflater();
                        View view = inflater.inflate(R.layout.dialog_reset_with_email, null);

                        // The name dialog reuses an email input layout, prefilled with the default
                        // new-group name. GroupNameConfirmListener reads the field when confirmed.
                        final EditText input = (EditText)view.findViewById(R.id.resetemail);
                        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        input.setText(R.string.lamps_newGroup);
                        input.setHint(R.string.lamps_newGroup);
                        UiUtils.showKeyboard(Casa.instance, input);

                        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, R.string.pairing_enter_group_name, null,
                                R.string.pairing_new_group, new GroupNameConfirmListener(this, input), R.string.btn_cancel,
                                null);
                        builder.setView(view);
                        UiUtils.showDialog(Casa.instance, "enterGroupName", builder,true);
                    }
                }
            } else {
                finishEditing();
            }
        } else if (v.getTag() == "cancel") {
            if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                // Cancel reports a null unit to the requester, skipping one grid level as
                // confirmSelection does, and then shows that page. In multi-select-from-root it
                // only restores normal mode.
                SelectionHandler page = m_parent;
                if (page instanceof UnitGridPage)
                    page = ((UnitGridPage)page).m_parent;
                if (page != null)
                    page.unitSelected(null);

                showPage(page);
            } else if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                final UnitViewMode mode = UnitViewMode.UnitViewModeNormal;
                restoreViewMode(mode);
            }
        } else if (v.getId() == R.id.unit_empty_button) {
            // On a site, the empty-state button first requests edit access unless already editing,
            // then opens the network picker. On a network it opens the device page in a 400 by 480
            // rect to pair with this network.
            if (site != null) {
                if (m_viewMode != UnitViewMode.UnitViewModeEdit)
                    requestEdit();

                showNetworkPicker(v);
            } else {
                Rect r = BaseFragment.createRect(400, 480);
                String title = UI.previousNetworkName;
                BaseFragment dialog = BaseFragment.create(DevicePage.class.getName(), this, v, r);
                UI.showPage(dialog, "NearbyDevicesPage", true, true);

                ((DevicePage) dialog).setPairing(m_network, null);
            }
        } else if (v.getTag() == "close") {
            closeGroup();
        } else if (v.getTag() == "select") {
            selectAllUnits(true);
        } else if (v.getTag() == "unselect") {
            selectAllUnits(false);
        } else if (v.getTag() == "group") {
            // Grouping is offered only in normal mode at a network's root, and it proceeds only
            // after manager access is granted through GroupAccessCallback.
            if (m_viewMode == UnitViewMode.UnitViewModeNormal) {
                if (m_cell != null && m_cell.type == CellType.CellTypeRoot && m_network != null)
                    m_network.requestAccess(Role.RoleManager, new GroupAccessCallback(this));
            }
        } else if (v.getTag() == "leave") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
    }

    @Override
    public void dismiss() {
        Log2.debug(this + "createViews");

        // Views are always disposed. The page reloads at once only when it is on top of the stack,
        // and otherwise the rebuild waits for the next navigation.
        disposeViews();
        if (!isTopOfStack())
            m_skipRebuild = true;
        else
            UiUtils.reloadPage(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While a page host holds the page, none of the teardown below runs and all state stays.
        if (m_pageHost != null)
            return;

        Casa.instance.domain.removeListener(this);
        disposeViews();
        m_network = null;
        site = null;
        m_parent = null;
        m_selectedUnit = null;
        m_prevSelectedUnit = null;
        m_viewMode = UnitViewMode.UnitViewModeNormal;
        m_scene = null;
        m_showAllUnits = false;
        m_showNearbyUnits = false;
        m_cell = null;
        m_sceneModel = null;
        m_groupName = null;
        m_dragToLeft = false;
        m_view = null;
        m_pageHost = null;
        m_dragOverlay = null;
        m_selectedCells.clear();
        m_resume = null;
        m_disposed = true;
    }

    @Override
    public void onUnitChanged(Unit unit) {
        // A null unit means "redraw". With a group open the parent grid redraws too, because it
        // shows the same units.
        if (unit == null) {
            if (m_grid != null) {
                if (m_adapter != null)
                    m_adapter.notifyDataSetInvalidated();
                m_grid.invalidateViews();
            }
            if (isGroupOpen()) {
                SelectionHandler page = m_parent;
                if (page instanceof UnitGridPage)
                    ((ModelListener)page).onUnitChanged(null);
            }
        } else if (unit.session == m_network) {
            if (m_grid != null)
                onUnitChanged(null);
            else
                dismiss();
        }
    }

    @Override
    public void onUnitRemoved(Unit unit) {
        // Removing the last visible unit at a non-group level rebuilds the page into the empty
        // layout. Groups and non-empty grids only redraw.
        if (unit.session == m_network)
            if (getVisibleUnits().isEmpty() && !isGroupOpen())
                dismiss();
            else
                onUnitChanged(null);
    }

    @Override
    public void onCellChanged(Cell cell) {
        // Only changes to the nearby-units or all-units special cells of this network force a
        // rebuild, because they change what getVisibleUnits returns.
        if (cell != null && cell.network == m_network) {
            if (cell.type == CellType.CellTypeAllUnits || cell.type == CellType.CellTypeNearbyUnits)
                dismiss();
        }
    }

    @Override
    public void onCellRemoved(Cell cell) {
        // If the removed cell is the open group itself, the page returns to its parent.
        if (cell == m_cell && isGroupOpen())
            showPage(m_parent);
        else if (cell != null && cell.network == m_network) {
            if (cell.type == CellType.CellTypeAllUnits || cell.type == CellType.CellTypeNearbyUnits)
                dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isVisible())
            return;

        // Rebuilds only when visible and the activity follows the sensor orientation, so that the
        // column sizes are recomputed.
        if (Casa.instance.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The adapter is paused and the floating resume button is removed when the page stops.
        if (m_adapter != null)
            m_adapter.onPause();

        showResumeButton(false);
    }

    public final void disposeViews() {
        Log2.debug(this + "dispose");

        // The adapter is disposed before the grid is detached from it. The page host and the
        // selection are cleared as well.
        if (m_adapter != null) {
            m_adapter.dispose();
            m_adapter = null;
        }

        if (m_grid != null) {
            m_grid.setAdapter(null);
            m_grid.invalidateViews();
            m_grid = null;
        }

        m_view = null;
        m_pageHost = null;
        m_groupName = null;
        m_selectedCells.clear();
    }

    /**
     * Skipped when isVisible() is false, except on large screens. Buttons carry the string tags that
     * onClick dispatches on.
     */
    public void updateBar() {
        if (!isVisible() && !Casa.instance.isLargeScreen())
            return;

        ActionBarHost bar = getActionBarController();
        if (bar == null)
            return;
        View navigation = Casa.instance.findViewById(R.id.navigation);
        boolean hasNavigation = navigation != null;

        // In normal mode the title falls back to a generic string when the name is null or blank.
        // The edit button appears only for managers, judged by the site role or the network.
        if (m_viewMode == UnitViewMode.UnitViewModeNormal) {
            if (m_network != null) {
                String title = m_network.name != null && !m_network.name.trim().isEmpty() ? m_network.name : UiUtils.getString(Casa.instance, R.string.tab_lamps_title);
                bar.setTitle(title);

            } else if (site != null) {
                String title = site.name != null && !site.name.trim().isEmpty() ? site.name : UiUtils.getString(Casa.instance, R.string.tab_networks_title);
                bar.setTitle(title);

            }

            boolean isManager = site != null ? site.getRole().includes(Role.RoleManager) : m_network != null ? m_network.isManager() : false;
            if (isManager)
                bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, Boolean.TRUE);
            else
                bar.setRightText(null, null, null, null, Boolean.FALSE);

            // Left button choice: a non-manager gets Leave, a manager without a navigation view
            // gets Back, and a manager with navigation gets Group.
            if (m_network != null) {
                if (!m_network.isManager())
                    bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_leave), "leave", null, this, Boolean.TRUE);
                else if (!hasNavigation)
                    bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
                else if (m_network.isManager())
                    bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_group), "group", null, this, Boolean.TRUE);
                else
                    bar.setLeftText(null, null, null, null, Boolean.FALSE);

            } else
                bar.setLeftText(null, null, null, null, Boolean.FALSE);

        } else if (m_viewMode == UnitViewMode.UnitViewModeEdit) {
            // In edit mode a site page without a network gets an add icon. Otherwise Back appears
            // only when there is no navigation view.
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
            if (site != null && m_network == null)
                bar.setLeftText("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, Boolean.TRUE);
            else if (!hasNavigation)
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            else
                bar.setLeftText(null, null, null, null, Boolean.FALSE);

        } else if (m_viewMode == UnitViewMode.UnitViewModeSelectSingle) {
            boolean wasUnitSelected = false;
            // Done is enabled only when a unit is selected, read from the parent grid while a
            // group is open. On large-screen popups the Cancel text is empty.
            wasUnitSelected = isGroupOpen() ? ((UnitGridPage)m_parent).m_selectedUnit != null : m_selectedUnit != null;

            boolean isDialog = Casa.instance.isLargeScreen() && isPopup();
            bar.setTitle(UiUtils.getString(Casa.instance, R.string.tab_lamps_selectionTitle));
            bar.setLeftText(isDialog ? "" : UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, wasUnitSelected);

        } else if (m_viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            // The count comes from the parent while a group is open. It selects the title string,
            // so 0 gives the pick prompt, 1 the singular and 3 the plural form formatted with 3.
            List<Cell> selectedCells = isGroupOpen() ? ((UnitGridPage)m_parent).m_selectedCells : m_selectedCells;
            int unitsCount = selectedCells.size();
            int titleId = unitsCount == 0 ? R.string.lamps_selectLamps : unitsCount == 1 ? R.string.lamps_selectedOne : R.string.lamps_selectedMany;
            Context context = Casa.instance;
            bar.setTitle(UiUtils.formatString(context, titleId, unitsCount));

            if (isGroupOpen()) {
                // Inside a group the toggle depends on this page's own selection, while the folder
                // button is enabled by the parent's count.
                final boolean allSelected = !m_selectedCells.isEmpty();
                String action = allSelected ? "unselect" : "select";
                int icon = allSelected ? R.drawable.icon_minus : R.drawable.icon_plus;
                bar.setRightIconButton("", "done", UiUtils.getDrawable(Casa.instance, R.drawable.icon_folder_add), this, unitsCount > 0);
                bar.setRightSecondButton("", action, UiUtils.getDrawable(Casa.instance, icon), this, Boolean.TRUE);

            } else {
                Context context2 = Casa.instance;
                // At the root the left button shows Done text but carries the "cancel" tag, which
                // restores normal mode in onClick.
                bar.setLeftText(UiUtils.getString(context2, R.string.btn_done_android), "cancel", null, this, Boolean.TRUE);

                final boolean allSelected = unitsCount > 0;
                String action = allSelected ? "unselect" : "select";
                int icon = allSelected ? R.drawable.icon_minus : R.drawable.icon_plus;
                bar.setRightIconButton("", "done", UiUtils.getDrawable(Casa.instance, R.drawable.icon_folder), this, allSelected);
                bar.setRightSecondButton("", action, UiUtils.getDrawable(Casa.instance, icon), this, Boolean.TRUE);

            }
        }

        // An open group always replaces the left button with Close, whatever the mode chose above.
        if (isGroupOpen())
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_close), "close", null, this, Boolean.TRUE);

        Log2.debug(this + " updateBar scene=" + m_scene);
        // A hosting scene gets the last word on the toolbar.
        if (m_scene != null)
            m_scene.updateToolbar(bar);

        // The resume button shows only for networks with control enabled, in normal or edit mode.
        boolean automationVisible = (m_network != null && m_network.isControlEnabled()) &&
                (m_viewMode == UnitViewMode.UnitViewModeNormal || m_viewMode == UnitViewMode.UnitViewModeEdit);
        showResumeButton(automationVisible);

        if (m_adapter != null)
            m_adapter.refreshBar();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        Object o = UiUtils.getDragLocalState(Casa.instance, event);
        // This first block handles dragging a cell out of an open group. Enter and start clear the
        // flag. Exit or drop within 10% of the width from either edge, or over the name field,
        // sets it. For example, with a width of 500 that means x < 50 or x > 450. A drop there
        // returns true, and an exit returns false.
        if (m_cell != null && m_cell.type == CellType.CellTypeGroup && o instanceof Cell) {
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_STARTED:
                m_dragToLeft = false;
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DROP:
                if (!m_dragToLeft) {
                    // An exit that reports x as 0 uses the last tracked location instead.
                    float x = event.getAction() == DragEvent.ACTION_DRAG_EXITED && event.getX() == 0 ? m_dragX : event.getX();
                    if (v == m_groupName || Math.min(Math.abs(x), Math.abs(v.getWidth() - x)) < v.getWidth() / 10f) {
                        m_dragToLeft = true;
                        return event.getAction() == DragEvent.ACTION_DROP;
                    }
                }
                break;

            // On drag end the drag tint is cleared. If the flag is set, the cell moves to the
            // group's own parent level at the group's position.
            case DragEvent.ACTION_DRAG_ENDED:
                setDragIconTint(false);
                if (m_dragToLeft) {
                    m_dragToLeft = false;
                    Cell cell = (Cell) o;
                    Cell parent = cell.parent.parent;
                    int position = m_cell.position;
                    cell.removeFromParent(true);
                    cell.setPosition(position, true);
                    // Walking children in their listed order, each one whose position equals the
                    // running value is bumped by one. For example, with the group at 2 and a
                    // sibling at 3 in that order, they become 3 and 4. The cell is added only
                    // after the loop, so it keeps 2.
                    for (Cell c: parent.getChildren()) {
                        if (c.position >= position) {
                            if (c.position == position)
                                c.setPosition(++position, true);
                        }
                    }
                    parent.addChild(cell, true);

                    onUnitChanged(null);
                }
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                m_dragX = event.getX();
                break;
            }
        }

        // A new drag, or one re-entering, resets the positions before they are computed again.
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED || event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            m_draggedPosition = -1;
            m_dropPosition = -1;
        }

        m_draggedPosition = UiUtils.getDragPosition(Casa.instance, m_grid, event, m_draggedPosition);
        // m_dropPosition keeps the last valid position, so leaving the grid does not lose the drop
        // target.
        if (m_draggedPosition >= 0)
            m_dropPosition = m_draggedPosition;

        final int action = event.getAction();
        // While a cell is dragged inside a group, the delete icon is tinted in the same edge zone
        // that triggers moving the cell out.
        if (action == DragEvent.ACTION_DRAG_LOCATION && m_grid != null && m_cell != null && m_cell.type == CellType.CellTypeGroup && o instanceof Cell) {
            if (v == m_groupName || Math.min(Math.abs(event.getX()), Math.abs(v.getWidth() - event.getX())) < v.getWidth() / 10f)
                setDragIconTint(true);
            else
                setDragIconTint(false);
        }

        // Forwarding to cells needs a grid position under the pointer and a non-null grid tag. A
        // change of cell first sends ACTION_DRAG_EXITED to the old one.
        final int gridPosition = m_grid != null ? m_grid.pointToPosition(Math.round(event.getX()), Math.round(event.getY())) : -1;
        if (gridPosition != -1 && m_grid.getTag() != null && m_adapter != null) {
            final List<UnitView> cells = m_adapter.getCells();
            if (m_targetPosition != -1 && m_targetPosition != gridPosition)
                forwardDragToCells(event, cells);

            for (UnitView view : cells) {
                if (view.cell.position == gridPosition) {
                    // The target cell gets ACTION_DRAG_ENTERED the first time and
                    // ACTION_DRAG_LOCATION after that, with coordinates relative to its root view.
                    final int targetAction = m_targetPosition == gridPosition ? DragEvent.ACTION_DRAG_LOCATION : DragEvent.ACTION_DRAG_ENTERED;
                    view.handleDrag(view.rootView, event, targetAction, event.getX() - view.rootView.getX(),
                            event.getY() - view.rootView.getY(), false);
                    if (action == DragEvent.ACTION_DROP) {
                        // A drop the cell accepts is closed with ACTION_DRAG_ENDED and clears the
                        // target. A refused drop falls through, keeps the target and still returns
                        // true.
                        if (view.handleDrag(view.rootView, event, DragEvent.ACTION_DROP,
                                event.getX() - view.rootView.getX(), event.getY() - view.rootView.getY(), false)) {
                            view.handleDrag(view.rootView, event, DragEvent.ACTION_DRAG_ENDED, 0, 0, true);
                            m_targetPosition = -1;
                            return true;
                        }
                    }
                    break;
                }
            }

            m_targetPosition = gridPosition;
            return true;
        }

        // Leaving the grid sends ACTION_DRAG_EXITED to the last target and returns false.
        if (m_targetPosition != -1 && m_adapter != null)
            forwardDragToCells(event, m_adapter.getCells());

        m_targetPosition = -1;
        return false;
    }

    public void forwardDragToCells(DragEvent event, Iterable<UnitView> cells) {
        // Only the first view at m_targetPosition is notified.
        for (UnitView view : cells)
            if (view.cell.position == m_targetPosition) {
                view.handleDrag(view.rootView, event, DragEvent.ACTION_DRAG_EXITED, event.getX() - view.rootView.getX(),
                        event.getY() - view.rootView.getY(), false);
                break;
            }
    }

    public void setDragIconTint(boolean active) {
        // Index 2 of getCompoundDrawables is the end-side drawable, which updateGroupName sets to
        // the delete icon. Tinting is skipped when no group is open or no icon is set.
        if (m_groupName != null && isGroupOpen() && m_groupName.getCompoundDrawables()[2] != null) {
            // Tint the delete icon while a cell is dragged over it
            if (active)
                m_groupName.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(-R.anim.abc_fade_in, PorterDuff.Mode.MULTIPLY));
            else
                m_groupName.getCompoundDrawables()[2].setColorFilter(null);
        }
    }

    @Override
    public void showHelp() {
        boolean isSelectMultiple = (m_viewMode == UnitViewMode.UnitViewModeSelectMultiple);
        // Multi-select shows the help of the scene, or of a MenuListener parent, instead of its
        // own.
        if (isSelectMultiple) {
            if (m_scene != null)
                m_scene.showHelp();
            else if (m_parent instanceof MenuListener)
                ((MenuListener) m_parent).showHelp();
            return;
        }

        // Three flags are filled from the fixture types of every unit on the network, or on all of
        // a site's networks. Flags 0 and 2 gate the vertical-drag rows and flag 1 the hold row in
        // group selection.
        boolean[] featureFlags = new boolean[3];
        if (m_network != null) {
            for (Unit unit : m_network.getUnits()) {
                Fixture fx = unit.fixtureType;
                if (fx != null)
                    fx.fillFeatureFlags(featureFlags);
            }
        } else if (site != null) {
            for (Object network : site.networks) {
                for (Unit unit : ((app.core.model.Unit) network).getUnits()) {
                    Fixture fx = unit.fixtureType;
                    if (fx != null)
                        fx.fillFeatureFlags(featureFlags);
                }
            }
        }

        HelpDialogFragment2 helpFragment = HelpDialogFragment2.create(Casa.instance, parentPage);
        if (isGroupOpen())
            helpFragment.addTextRow(R.string.btn_close, R.string.help_lamps_close);

        // Rows depend on the mode and on whether a site, a root cell or an open group is shown.
        // Modes without a case return without showing anything.
        switch (m_viewMode) {
        case UnitViewModeSelectSingle:
            if (!isGroupOpen())
                helpFragment.addTextRow(R.string.btn_cancel, R.string.help_lamps_select1_back);

            helpFragment.addTextRow(R.string.btn_done_android, R.string.help_lamps_select1_done);
            helpFragment.addIconRow(R.drawable.icon_double_tap, (m_cell != null && m_cell.type == CellType.CellTypeRoot)
                    ? R.string.help_lamps_double_tap_group : R.string.help_lamps_double_tap_group_close, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_tap, R.string.help_lamps_select1_tap1, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_tap, R.string.help_lamps_select1_tap2, UiUtils.highlightFilter);
            break;

        case UnitViewModeNormal:
            if (!isGroupOpen() && site == null)
                helpFragment.addTextRow(R.string.btn_group, R.string.help_lamps_group);
            if (site == null || site.getRole().includes(Role.RoleManager))
                helpFragment.addTextRow(R.string.btn_edit_android, site != null ? R.string.help_networks_edit : R.string.help_lamps_edit);

            helpFragment.addIconRow(R.drawable.icon_tap, site != null ? R.string.help_networks_tap : R.string.help_lamps_tap, UiUtils.highlightFilter);
            helpFragment.addIconRow(site != null ? R.drawable.icon_hold : R.drawable.icon_double_tap, site != null ? R.string.help_networks_long_press : R.string.help_lamps_double_tap_lamp, UiUtils.highlightFilter);
            if (m_cell != null && m_cell.type == CellType.CellTypeRoot && site == null)
                helpFragment.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group, UiUtils.highlightFilter);
            else if (isGroupOpen())
                helpFragment.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group_close, UiUtils.highlightFilter);
            // Inside this branch site is null, so the site ternaries below always pick the lamp
            // strings.
            if (site == null) {
                helpFragment.addIconRow(R.drawable.icon_horizontal_drag, site != null ? R.string.help_networks_pan_horizontal :
                        R.string.help_lamps_pan_horizontal, UiUtils.highlightFilter);
                if (featureFlags[0])
                    helpFragment.addIconRow(R.drawable.icon_vertical_drag, site != null ? R.string.help_networks_pan_vertical :
                            R.string.help_lamps_pan_vertical, UiUtils.highlightFilter);
                if (featureFlags[2] && site == null)
                    helpFragment.addIconRow(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical2, UiUtils.highlightFilter);
                helpFragment.addIconRow(R.drawable.icon_hold, site != null ? R.string.help_networks_hold : R.string.help_lamps_hold, UiUtils.highlightFilter);
            }
            if (m_network != null && m_network.isControlEnabled())
                helpFragment.addIconRow(R.drawable.icon_automation, R.string.help_lamps_resumeAutomation, UiUtils.highlightFilter);
            break;

        case UnitViewModeEdit:
            if (site != null)
                helpFragment.addIconRow(R.drawable.icon_add, R.string.help_networks_edit_add, UiUtils.highlightFilter);
            helpFragment.addTextRow(R.string.btn_done_android, site != null ? R.string.help_networks_edit_done : R.string.help_lamps_edit_done);
            helpFragment.addIconRow(R.drawable.icon_tap, site != null ? R.string.help_networks_edit_tap : R.string.help_lamps_edit_tap, UiUtils.highlightFilter);
            if (m_cell != null && m_cell.type == CellType.CellTypeRoot && site == null)
                helpFragment.addIconRow(R.drawable.icon_tap, R.string.help_lamps_edit_tap_group_android, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_omnidirectional_drag, site != null ? R.string.help_networks_edit_pan : R.string.help_lamps_edit_pan1, UiUtils.highlightFilter);
            if (site == null) {
                if (m_cell != null && m_cell.type == CellType.CellTypeGroup) {
                    helpFragment.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group_close, UiUtils.highlightFilter);
                    helpFragment.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_lamps_edit_pan4, UiUtils.highlightFilter);
                } else {
                    helpFragment.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_lamps_edit_pan2, UiUtils.highlightFilter);
                    helpFragment.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_lamps_edit_pan3, UiUtils.highlightFilter);
                }
            }
            helpFragment.addIconRow(R.drawable.icon_delete, site != null ? R.string.help_networks_edit_delete : R.string.help_lamps_edit_delete, UiUtils.highlightFilter);
            if (m_network != null && m_network.isControlEnabled())
                helpFragment.addIconRow(R.drawable.icon_automation, R.string.help_lamps_resumeAutomation, UiUtils.highlightFilter);
            break;

        case UnitViewModeSelectMultipleFromRoot:
            helpFragment.addTextRow(R.string.btn_done_android, R.string.help_lamps_group_done);
            helpFragment.addIconRow(R.drawable.icon_organize, R.string.help_lamps_group_create, UiUtils.highlightFilter);

            // The group help mirrors the bar toggle: minus when cells are selected, plus
            // otherwise, with group-level or root-level wording.
            if (isGroupOpen())
                if (!m_selectedCells.isEmpty())
                    helpFragment.addIconRow(R.drawable.icon_minus, R.string.help_lamps_group_minus_group, UiUtils.highlightFilter);
                else
                    helpFragment.addIconRow(R.drawable.icon_plus, R.string.help_lamps_group_plus_group, UiUtils.highlightFilter);
            else if (!m_selectedCells.isEmpty())
                helpFragment.addIconRow(R.drawable.icon_minus, R.string.help_lamps_group_minus_all, UiUtils.highlightFilter);
            else
                helpFragment.addIconRow(R.drawable.icon_plus, R.string.help_lamps_group_plus_all, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_tap, R.string.help_lamps_group_select, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_tap, R.string.help_lamps_group_tap, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_minus, R.string.help_lamps_group_unselect, UiUtils.highlightFilter);
            if (!isGroupOpen())
                helpFragment.addIconRow(R.drawable.icon_delete, R.string.help_lamps_group_remove, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_group_double_tap, UiUtils.highlightFilter);
            helpFragment.addIconRow(R.drawable.icon_horizontal_drag, R.string.help_lamps_pan_horizontal, UiUtils.highlightFilter);
            if (featureFlags[0])
                helpFragment.addIconRow(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical, UiUtils.highlightFilter);
            if (featureFlags[2])
                helpFragment.addIconRow(R.drawable.icon_vertical_drag, R.string.help_lamps_pan_vertical2, UiUtils.highlightFilter);

            if (featureFlags[1])
                helpFragment.addIconRow(R.drawable.icon_hold, R.string.help_lamps_hold, UiUtils.highlightFilter);
            break;

        default:
            return;
        }

        helpFragment.showHelp(Casa.instance.getSupportFragmentManager(), "UnitGridHelp");
    }

    public final void showResumeButton(boolean show) {
        // Returns early when already in the requested state.
        if (m_resumeVisible == show)
            return;

        Window window = Casa.instance.getWindow();
        if (window == null)
            return;

        // The button is inflated once from the help layout and tagged with the class object, so
        // stale copies can later be found by tag. Its container is moved from the end edge to the
        // start edge.
        if (m_resume == null) {
            LayoutInflater inflater = Casa.instance.getLayoutInflater();
            m_resume = inflater.inflate(R.layout.help, null);
            m_resume.setTag(UnitGridPage.class);

            ImageView image = (ImageView) m_resume.findViewById(R.id.help);
            View view = m_resume.findViewById(R.id.help_container);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);

            UiUtils.setIcon(Casa.instance, image, R.drawable.icon_automation, R.color.helpicon);

            view.setOnClickListener(new ResumeAutomationClickListener(this));
        }
        if (m_resume == null)
            return;

        ViewGroup mainView = (ViewGroup) window.findViewById(R.id.main);
        if (mainView == null)
            return;

        // The state is recorded only after the window and main view were found, so a failed call
        // leaves it unchanged and a later call tries again.
        m_resumeVisible = show;
        if (!show) {
            // Hiding detaches the button from the main view and from any other parent, then
            // removes every remaining view carrying the class tag.
            mainView.removeView(m_resume);
            if (m_resume.getParent() != null)
                ((ViewManager) m_resume.getParent()).removeView(m_resume);

            View child;
            while ((child = mainView.findViewWithTag(UnitGridPage.class)) != null)
                mainView.removeView(child);
        } else {
            // Showing keeps the button in front on every layout of the main view and attaches it
            // only after the button's layout pass.
            mainView.addOnLayoutChangeListener(new UI.LayoutChangeBringToFront(m_resume));
            UiUtils.runAfterLayout(Casa.instance, m_resume, new AttachViewRunnable(mainView, m_resume));
        }
        Log2.debug(this + "showResumeButton done " + show);
    }
}
