/*
 * Binds one cell of a unit grid (a single unit, a group, all units, nearby units or a network
 * root) to a recycled Android view, and turns touch, tap, long-press, scroll and drag gestures
 * into selection, dimming, page navigation and regrouping. bindCell caches the child views and
 * decides whether a full rebuild is needed. refreshButtons, applyViewMode and updateView then
 * derive the delete button, alpha, level bar, dots and status text from the model. notifyListeners
 * registers the view with the domain's event dispatcher, and the on… callbacks answer model
 * changes through refreshView or updateImage. Group cells host an inner GridView whose adapter
 * holds child UnitView instances, and view-mode changes cascade to them. The flags interactive,
 * longPressPending, tapPending and clickSuppressed are shared by the touch, gesture and click
 * handlers, so the order in which those callbacks arrive decides what a gesture does.
 */
package app.ui.pages;

import androidx.fragment.app.FragmentTransaction;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.device.Device;
import app.bluetooth.cloud.NetworkLoadTask;
import app.cloud.ResultCode;
import app.bluetooth.device.AdvFlag;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.model.BallastParameter;
import app.model.Cell;
import app.model.CellType;
import app.model.ControlPriority;
import app.model.ControlType;
import app.model.FadeCommand;
import app.model.Fixture;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.NetworkEvent;
import app.model.LevelListener;
import app.model.PhotoImage;
import app.model.PhotoSelection;
import app.model.Role;
import app.model.Scene;
import app.model.Site;
import app.model.TemperatureStatus;
import app.model.Unit;
import app.model.VariantConfig;
import app.util.GridLayoutListener;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.DimmerView;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class UnitView extends BaseControlView implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, View.OnDragListener, UnitGridHost {
    public static final int INITIAL_STATE;

    // child views
    public View pinView;
    public TextView activationLabel;
    public LinearLayout activationHolder;
    public ImageView automationIcon;
    public ProgressBar activityIndicator;
    public ImageButton deleteButton;
    public GestureDetector gestureDetector;
    /**
     * True for every cell type except a single unit; almost every method branches on it between
     * aggregate handling (selection sets, counts, group grids) and per-unit handling (dots, status
     * text, toggling).
     */
    public boolean isMultiCell;
    /**
     * Units represented by the cell: a group's child units, a scene's devices, the network's
     * units, or a one-element list for a unit cell. bindCell compares it by identity and order
     * with the previous list to detect that a rebuild is needed.
     */
    public List<Unit> unitsList;
    // temporary storage of selected units in the group; used for multi-selection
    public List<Unit> selectedUnits;
    public DimmerView dimmerView;
    public Scene scene;
    /**
     * Set on ACTION_DROP and read on ACTION_DRAG_ENDED to decide whether a unitWasAdded event is
     * dispatched; only the drag-ended path that consumes it resets it.
     */
    public boolean dropped;
    public TextView countLabel;
    public GridView gridView;
    /**
     * Last text written into countLabel; an empty string means a count of zero. It is used to skip
     * redundant setText calls and also decides whether a root cell shows its count badge and level
     * bar.
     */
    public String lastCountText;
    /**
     * Accumulates reasons for a full rebuild during bindCell: a changed view mode, unit list or
     * selection, or any child view that getChildView had to look up again. Cleared once the
     * rebuild has run.
     */
    public boolean needsRebuild;
    public ViewGroup groupCell;
    public ViewGroup unitCellView;
    /**
     * Grid page opened for this group cell; isPageOpen checks its visibility, and openGroupPage
     * reuses it unless it was disposed or opened in another view mode.
     */
    public UnitGridPage groupGridPage;
    /**
     * Child views copied into the inner grid adapter on the next group rebuild; set to null after
     * each bind so the same list is not added twice.
     */
    public List<UnitView> pendingChildren;
    public ObjectAnimator progressAnimator;
    public ObjectAnimator pinAnimator;
    /**
     * Set by a double tap so that the next onClick is swallowed; onClick clears it when it returns
     * early, and every ACTION_DOWN clears it as well.
     */
    public boolean clickSuppressed;
    /**
     * Set by onSingleTapUp and consumed by onSingleTapConfirmed. While it is true, onClick returns
     * early, so a raw click cannot act before the gesture detector has ruled out a double tap.
     */
    public boolean tapPending;
    /**
     * Set through setDragArmed; while true, onScroll refuses to start dimming.
     */
    public boolean canSelect;
    /**
     * True when the cell filter rejects this unit cell. Hidden cells get no touch listeners, and
     * outside normal mode they are drawn at alpha 0.07.
     */
    public boolean hidden;
    /**
     * Units collected by getSelectionSet for a selected group or root; reused on later calls
     * unless the caller passes selector = true.
     */
    public List<Unit> cachedUnits;
    public Unit unit;
    public Cell cell;
    public CellType cellType;
    public ViewGroup rootView;
    public SelectionHandler selectionHandler;
    public boolean selected;
    public UnitViewMode viewMode;
    /**
     * Whether the cell accepts scroll dimming: onScroll returns false immediately while this is
     * false. The view-mode and update methods recompute it from the mode, the selection and the
     * unit's online state.
     */
    public boolean activated;
    /**
     * False while a drag or a dimmer gesture is running. It blocks clicks, long clicks and
     * refreshView until the gesture ends or the dimmer is released.
     */
    public boolean interactive;
    /**
     * Armed on ACTION_DOWN and cleared by taps, scrolls, drags and ACTION_UP; onLongClick and
     * onLongPress act only while it is still set.
     */
    public boolean longPressPending;
    public ImageView unitImage;
    public TextView label;
    public ProgressBar levelBar;
    public LinearLayout dotsLayout;
    public View verticalContainer;
    public View verticalBar;
    public boolean allowGroupPage = true;
    /**
     * Recomputed on every ACTION_DOWN from isPageOpen; when the group page is open, it lets
     * exactly one scroll pass through to the default handler before dimming can start.
     */
    public boolean allowScroll = true;
    public final Casa activity;
    /**
     * Outer grid that hosts drags. Its tag holds the cell being dragged, and its column width is
     * the size images are scaled to.
     */
    public GridView dragTarget;
    public UnitGridPage gridPage;
    /**
     * One reusable wrapper. getSelectionSet replaces its units list on each call, so a returned
     * selection set reflects only the latest call.
     */
    public final PhotoSelection selectionSet;
    public final CellFilter cellFilter;
    /**
     * Set whenever the delete button (inside a page) or the automation icon is shown.
     */
    public boolean cellVisible;
    /**
     * Parent views whose children's visibility was changed by the delete button or the automation
     * icon. Each parent is recorded at most once, and the list is cleared on every bind.
     */
    public final List<ViewGroup> dirtyParents;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * A view starts unbound: rootView, cell and viewMode stay null until bindCell has run, and
     * most methods return early until then.
     */
    public UnitView(GridView dragTarget, UnitGridPage gridPage, Casa activity, CellFilter cellFilter) {
        this.activity = activity;
        this.dragTarget = dragTarget;
        this.gridPage = gridPage;
        selectionSet = new PhotoSelection();
        this.cellFilter = cellFilter;
        cellVisible = false;
        dirtyParents = new ArrayList<>();
    }

    /**
     * Returns the object that controls act on. A unit cell gives its unit, a nearby cell gives the
     * network's root cell, and a selected group or root (outside select-multiple-from-root) or a
     * scene's all-units cell gives the shared selection wrapper; otherwise the network itself for
     * all-units and root cells, or the cell. selector = true forces the selected units to be
     * collected again instead of reusing cachedUnits.
     */
    public final Fixture2 getSelectionSet(boolean selector) {
        switch(cell.type) {
            case CellTypeUnit:
                return unit;
            case CellTypeNearbyUnits:
                return cell.network.cellRoot;
            default:
                break;
        }

        // Collects selectable units from direct unit children and from unit children of one level
        // of nested groups; deeper nesting is not visited. Cell types other than group or root
        // yield an empty list.
        if(selected && viewMode != UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
            List<Unit> units;
            // The assignment inside the condition means units falls back to cachedUnits when
            // selector is false and a cache exists; only otherwise is a new list built.
            if(selector || (units = cachedUnits) == null) {
                List<Unit> unitList = new ArrayList<Unit>();
                units = unitList;
                if(cellType == CellType.CellTypeGroup || cellType == CellType.CellTypeRoot) {
                    for(Cell child: cell.getChildren()) {
                        switch(child.type) {
                            case CellTypeUnit:
                                // Selectability is asked of the owning grid page, so a cell shown
                                // outside a page collects no units.
                                if(gridPage != null && gridPage.isUnitSelectable(child)) {
                                    unitList.add(child.unit);
                                }
                                break;

                            case CellTypeGroup:
                                for(Cell inner: child.getChildren()) {
                                    if(inner.type == CellType.CellTypeUnit && gridPage != null && gridPage.isUnitSelectable(inner)) {
                                        unitList.add(inner.unit);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                // The result is cached even when empty, so later non-selector calls return the
                // same list until a selector call rebuilds it.
                cachedUnits = units;
            }
            selectionSet.units = units;
            return selectionSet;
        }

        // A scene's all-units cell narrows the scene's devices to those whose session is this
        // cell's network; with no network every device is kept. Example: five scene devices, three
        // of them in this network, give a wrapper with three units.
        if(scene != null && cellType == CellType.CellTypeAllUnits) {
            List<Unit> devices = scene.getDevices();
            if(cell != null) {
                List<Unit> room = new ArrayList<Unit>();
                for(Unit unit: devices) {
                    app.core.model.Unit unitSession = cell.network;
                    if(unitSession == null || unit.session == unitSession) {
                        room.add(unit);
                    }
                }
                devices = room;
            }
            selectionSet.units = devices;
            return selectionSet;
        }

        // Fallback when no selection applies: all-units and root cells act on the whole network,
        // and any other cell acts on itself.
        return
            cellType == CellType.CellTypeAllUnits || cellType == CellType.CellTypeRoot
                ? cell.network
                : cell
                ;
    }

    /**
     * Groups cannot nest: a cell whose parent is a group, or whose parent has no network, never
     * accepts drops. Only a unit being dragged over a unit or group cell is considered.
     */
    public final boolean isDropTarget(Cell dragObject, float x, float y) {
        if(rootView == null || cell.parent.type == CellType.CellTypeGroup || cell.parent.network == null) {
            return false;
        }

        // drop zone is the middle half of the cell
        int width = rootView.getWidth() / 4;
        // The zone is a centred square whose half-side is a quarter of the view's width, used for
        // both axes. Example: a 200×240 cell gives a half-side of 50, so x must be in (50, 150)
        // and y in (70, 170).
        if(dragObject != null && dragObject.type == CellType.CellTypeUnit && (cellType == CellType.CellTypeGroup || cellType == CellType.CellTypeUnit)) {
            float xd = Math.abs(x - rootView.getWidth() / 2f);
            float yd = Math.abs(y - rootView.getHeight() / 2f);
            if(xd < width && yd < width) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity and order rather than equals(): [a, b] against [b, a] is false, the
     * same list object or two nulls are true, and one null is false.
     */
    public static boolean listsEqual(Collection<Unit> list1, List<Unit> list2) {
        if(list1 == list2) return true;
        if(list1 == null || list2 == null) {
            return false;
        }
        if(list1.size() != list2.size()) {
            return false;
        }
        int i = 0;
        for(Unit unit: list1) {
            if(unit != list2.get(i++)) {
                return false;
            }
        }
        return true;
    }

    /**
     @param cell - the visualized cell
     @param view - the root view of the cell
     @param mode - the view mode
     @param scene - the scene the cell is shown for, or null
     @param isSelected - true if this item is selected
     @param selectionHandler - receives the selection changes
     */
    public void bindCell(
            Cell cell,
            ViewGroup view,
            UnitViewMode mode,
            Scene scene,
            boolean isSelected,
            SelectionHandler selectionHandler)
    {
        // bindCell may be called again for the same view on every adapter pass. It first gathers
        // whether anything changed; if nothing did, it only re-applies the buttons and mode, and
        // otherwise it stores the new state and rebuilds the views, labels, dots and listeners.
        final UnitViewMode multiple = UnitViewMode.UnitViewModeSelectMultiple;
        final UnitViewMode singleMode = UnitViewMode.UnitViewModeSelectSingle;

        // The object is being moved to a different recycled view: clearing the old view's tag
        // stops that view from routing back to this instance, and the move forces a rebuild.
        if(rootView != null && rootView != view) {
            //
            // if view has changed since the last unbinding
            // then kill the view tag to prevent conflicts
            //
            rootView.setTag(null);
            needsRebuild = true;
        }

        // Returns before the view is registered; needsRebuild stays set, so the next valid bind
        // rebuilds fully.
        if(view == null || cell == null) {
            return;
        }

        // register in the view
        view.setTag(this);
        // rootView is replaced before the sameAsBefore check below, so that check effectively
        // rests on the cell, mode, scene, selection, handler and needsRebuild.
        rootView = view;
        cellVisible = false;

        // Dirty parents are collected anew for each bind by the delete-button and automation-icon
        // helpers.
        dirtyParents.clear();

        //
        // decide if we need a full rebuild
        //
        needsRebuild |= mode != viewMode;

        // Gesture state from an earlier binding must not leak into the new cell, so dimming, drag
        // and long-press flags are reset here.
        activated = false;
        interactive = true;
        longPressPending = false;

        // check what to show
        cellType = cell.type;
        // Only unit cells carry a unit; for every other type unit is null, and isMultiCell routes
        // the code to the aggregate paths.
        unit = cellType == CellType.CellTypeUnit ? cell.unit : null;
        isMultiCell = cellType != CellType.CellTypeUnit;
        List<Unit> lastList = unitsList;
        // Chooses the unit list by cell type: a group's child units, the scene's devices for a
        // scene's all-units cell, otherwise the units of the cell's network.
        if(isMultiCell) {
            if(cellType == CellType.CellTypeGroup) {
                unitsList = cell.getChildUnits();
            } else if(scene != null && cellType == CellType.CellTypeAllUnits) {
                unitsList = scene.getDevices();
            } else {
                unitsList = cell.network.getUnits();
            }
        } else if(unit == null) {
            //
            // no unit - abort to prevent crashes
            //
            return;
        } else {
            // A fresh one-element list per bind; because listsEqual compares sizes and identities,
            // the same unit still counts as unchanged.
            unitsList = new ArrayList<>();
            unitsList.add(unit);
            // The filter is applied only to unit cells; hidden is left untouched for other types.
            hidden = cellFilter != null && !cellFilter.accepts(cell);
        }

        // In single-select mode a group is rebuilt when it contains the currently selected unit
        // (and the cell is selected) or the previously selected unit. Clearing the previous unit
        // afterwards makes only one group rebuild to drop the old highlight.
        if(!needsRebuild && cellType == CellType.CellTypeGroup && mode == singleMode) {
            if (isSelected && cell.findCellOfUnit(gridPage.m_selectedUnit) != null) {
                needsRebuild = true;
            } else if (cell.findCellOfUnit(gridPage.m_prevSelectedUnit) != null) {
                gridPage.m_prevSelectedUnit = null;
                needsRebuild = true;
            }
        }

        // In multiple-select mode with a scene, the group's units that belong to the scene are
        // recollected, and a different result from the last bind forces a rebuild so the inner
        // grid redraws their selection.
        if(cellType == CellType.CellTypeGroup && mode == multiple && scene != null) {
            List<Unit> lastUnits = selectedUnits;

            // find selected units in the group
            List<Unit> selectedUnits = new ArrayList<>();
            if(cell.type == CellType.CellTypeUnit) {
                if(scene.containsUnit(cell.unit)) {
                    selectedUnits.add(cell.unit);
                }
            } else if(cell.type == CellType.CellTypeGroup) {
                for(Unit unit: cell.getChildUnits()) {
                    if (scene.containsUnit(unit)) {
                        selectedUnits.add(unit);
                    }
                }
            }

            // Only checked while no rebuild is pending yet; once needsRebuild is true, the
            // comparison cannot change the outcome.
            if (!needsRebuild && !listsEqual(lastUnits, selectedUnits)) {
                needsRebuild = true;
            }

            this.selectedUnits = selectedUnits;
        }

        // A changed set or order of units, such as a unit joining the group, also forces a
        // rebuild.
        if(!needsRebuild && !listsEqual(lastList, unitsList)) {
            needsRebuild = true;
        }

        //
        // group view
        //
        groupCell = (ViewGroup) getChildView(view, R.id.group_cell, groupCell);

        //
        // unit cell
        //
        unitCellView = (ViewGroup) getChildView((ViewGroup) view.getChildAt(1), R.id.unit_cell, unitCellView);
        // Each lookup goes through getChildView, which keeps the cached view when it is still a
        // child of the given parent and otherwise searches by id and marks a rebuild; the first
        // bind therefore always rebuilds.
        unitImage = (ImageView) getChildView(unitCellView, R.id.unit_image, unitImage);
        // Outside a grid page a round image is made circular: once it has a height, the corner
        // radius becomes half that height, and the listener removes itself so it runs once.
        if(this.gridPage == null && unitImage instanceof RoundedImageView) {
            unitImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v == unitImage && unitImage.getHeight() > 0) {
                        unitImage.removeOnLayoutChangeListener(this);
                        ((RoundedImageView) unitImage).setCornerRadius(unitImage.getHeight() / 2f);
                    }
                }
            });
        }
        label = (TextView) getChildView(view, R.id.unit_label, this.label);
        countLabel = (TextView) getChildView(unitCellView, R.id.nearCount, countLabel);

        levelBar = (ProgressBar) getChildView(view, R.id.unit_level, levelBar);
        // Recreated on each bind so it targets the current levelBar; animateProgress only changes
        // its target value and duration before starting it.
        progressAnimator = ObjectAnimator.ofObject(levelBar, "progress", new IntEvaluator(), 0, 100);

        dotsLayout = (LinearLayout) getChildView(view, R.id.unit_dots, dotsLayout);

        activationHolder = (LinearLayout) getChildView(unitCellView, R.id.unit_activation_holder, activationHolder);
        activationLabel = (TextView) getChildView(activationHolder, R.id.unit_activation, activationLabel);

        automationIcon = (ImageView) getChildView(unitCellView, R.id.unit_automation, automationIcon);
        activityIndicator = (ProgressBar) getChildView(unitCellView, R.id.unit_activity, activityIndicator);

        // Groups use the delete button inside the group layout and units the one inside the unit
        // layout, so the cached button follows the cell type.
        deleteButton = (ImageButton) getChildView(cellType == CellType.CellTypeGroup ? groupCell : unitCellView, cellType == CellType.CellTypeGroup ? R.id.group_delete : R.id.unit_delete, deleteButton);

        verticalContainer = getChildView((ViewGroup) rootView.getChildAt(1), R.id.vertical_container, verticalContainer);
        verticalBar = getChildView((ViewGroup) verticalContainer, R.id.vertical_bar, verticalBar);

        pinView = getChildView((ViewGroup) verticalContainer, R.id.vertical_pin, pinView);
        // Animates the pin's Y property; animateProgress sets the end value for each move.
        pinAnimator = ObjectAnimator.ofObject(pinView, "Y", new FloatEvaluator(), 0);

        // True when every binding argument matches the stored state and no rebuild was requested.
        boolean sameAsBefore = cell == this.cell
                && view == this.rootView
                && mode == this.viewMode
                && scene == this.scene
                && isSelected == selected
                && selectionHandler == this.selectionHandler
                && needsRebuild == false;

        // check if we can keep most of the cached data
        if(cellType == CellType.CellTypeGroup) {
            // A renamed group must redraw its label, so a label text that differs from the cell
            // name counts as a change.
            sameAsBefore = sameAsBefore && this.label.getText().toString().equals(cell.name);
        }

        if(sameAsBefore) {
            // nothing to do - just re-apply the mode then
            if (rootView != null) {
                refreshButtons();
                // In single-select mode the inner cells still redraw so that a moved selection is
                // shown even without a rebuild.
                if(gridView != null && viewMode == singleMode && gridView.getAdapter() != null) {
                    gridView.invalidateViews();
                }
            }
            return;
        }

        // The new binding is stored only after the comparison above, because that comparison reads
        // the old values.
        tapPending = false;
        this.cell = cell;
        this.viewMode = mode;
        this.scene = scene;
        selected = isSelected;
        this.selectionHandler = selectionHandler;

        if(rootView != null) {
            //
            // clear references
            //
            unbind();
            notifyListeners();

            //
            // switch view type
            //
            if(cellType == CellType.CellTypeGroup) {
                // One vendor variant rounds the group background by 11dp. mutate() gives this cell
                // its own drawable, so the shared resource used by other cells is not altered.
                if(activity.domain.isVendor(VariantConfig.Variant.SkyLux)) {
                    GradientDrawable mutated = (GradientDrawable) groupCell.getBackground().mutate();
                    mutated.setCornerRadius(activity.getResources().getDisplayMetrics().density * 11f);
                    groupCell.setBackground(mutated);
                }

                unitCellView.setVisibility(View.GONE);
                groupCell.setVisibility(View.VISIBLE);

                ViewGroup groupCircle = (ViewGroup) groupCell.getChildAt(0);
                GridView grid = (GridView) getChildView(groupCircle, R.id.group_grid, gridView);

                boolean widthSet = false;
                // On large screens a top-level group gets a fixed circle of 118dp (130dp for one
                // variant), 22dp columns and 22/14dp padding. Example: density 2 gives a 236px
                // circle and 44px columns.
                if(activity.mainUi.casa.isLargeScreen()) {
                    if(gridPage == null || gridPage.parentPage == null) {
                        int size = Math.round(118f * activity.getResources().getDisplayMetrics().density);
                        if(activity.mainUi.isEasilite() && !activity.mainUi.isOcchio()) {
                            //
                            // make bigger to fill available space
                            //
                            size = Math.round(130f * activity.getResources().getDisplayMetrics().density);
                        }
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            size,
                            size
                        );
                        groupCircle.setLayoutParams(params);
                        grid.setColumnWidth(Math.round(22 * activity.getResources().getDisplayMetrics().density));
                        int pad = Math.round(22 * activity.getResources().getDisplayMetrics().density);
                        int pad2 = Math.round(14 * activity.getResources().getDisplayMetrics().density);
                        grid.setPadding(pad, pad2, pad, pad2);
                        widthSet = true;
                    }
                }

                // When the large-screen sizing did not apply, only that variant gets an enlarged
                // 98dp circle; the others keep the layout's size.
                if(!widthSet) {
                    if(activity.mainUi.isEasilite() && !activity.mainUi.isOcchio()) {
                        //
                        // make bigger to fill available space
                        //
                        int size = Math.round(98f * activity.getResources().getDisplayMetrics().density);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            size,
                            size
                        );
                        groupCircle.setLayoutParams(params);
                    }
                }

                // The grid already belongs to this view: on a rebuild the adapter is invalidated
                // and its cell list is replaced by pendingChildren, keeping the adapter and its
                // listeners.
                if(gridView != null && grid == gridView && gridView.getAdapter() != null) {
                    //
                    // we have the grid already associated - refresh the internal list
                    //
                    if(needsRebuild) {
                        UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) gridView.getAdapter();
                        adapter.notifyDataSetInvalidated();
                        List<UnitView> cells = adapter.getCells();
                        cells.clear();
                        if (pendingChildren != null) {
                            cells.addAll(pendingChildren);
                        }
                        gridView.invalidateViews();
                    }
                } else {
                    // remove the old adapter
                    releaseAdapter(false);
                    grid.setVisibility(View.VISIBLE);

                    // associate this as host for the inner cells
                    gridView = grid;
                    // This view becomes the host of the inner cells; the adapter's cell list is
                    // then filled from pendingChildren.
                    grid.setAdapter(new UnitGridAdapter(this));
                    if (pendingChildren != null) {
                        // The cast requires UnitGridAdapter to be a UnitGridPage.GridAdapter.
                        List<UnitView> cells = ((UnitGridPage.GridAdapter) gridView.getAdapter()).getCells();
                        cells.addAll(pendingChildren);
                    }
                    {
                        // A transparent selector suppresses the platform's highlight on pressed
                        // inner cells.
                        GradientDrawable selector = new GradientDrawable();
                        selector.setShape(GradientDrawable.RECTANGLE);
                        selector.setColor(0x00000000);
                        grid.setSelector(selector);
                    }
                    grid.setVerticalScrollBarEnabled(false);
                    if(activity.mainUi.isEasilite()) {
                        grid.addOnLayoutChangeListener(new GridLayoutListener(grid, activity.getResources().getDisplayMetrics(), activity));
                    }
                }

                // Tagging the grid with this view lets touches on the inner grid find the group
                // cell again.
                gridView.setTag(this);
            } else {
                groupCell.setVisibility(View.GONE);
                unitCellView.setVisibility(View.VISIBLE);
                // A non-group cell hides the group layout and releases any inner grid left over
                // from an earlier group binding.
                releaseAdapter(false);
            }

            // The pending children have been consumed and the rebuild is complete, so the next
            // bind starts from a clean state.
            pendingChildren = null;
            needsRebuild = false;

            updateImage();

            // set labels
            if (isMultiCell) {
                if(this.cellType == CellType.CellTypeAllUnits) {
                    if(this.scene != null) {
                        label.setText(R.string.lamps_sceneLamps);
                    } else {
                        label.setText(R.string.lamps_allLamps);
                    }
                } else if(this.cellType == CellType.CellTypeNearbyUnits) {
                    label.setText(R.string.lamps_nearbyLamps);
                } else if(this.cellType == CellType.CellTypeGroup) {
                    String text = this.cell.name;
                    // A group name starting with "$_" names a translatable key. Example:
                    // "$_kitchen" gives the key "kitchen"; a non-empty translation different from
                    // the key object replaces the text, and otherwise the original name is kept.
                    if(text!=null && text.length() >= 2 && TextUtils.equals(TextUtils.substring(text, 0, 2), "$_")) {
                        // a notation for translatable item; we still need to strip this prefix
                        int start = TextUtils.indexOf(text,"$_");
                        String key = TextUtils.substring(text,start + 2, text.length());
                        String translated = UiUtils.translate(activity, key, key);
                        if(translated != key && !TextUtils.isEmpty(translated)) {
                            // translated; use that - otherwise; fallback to original
                            text = translated;
                        }
                    }
                    label.setText(text);
                } else if(this.cellType == CellType.CellTypeRoot) {
                    String text = this.cell.network.name;
                    label.setText(text);
                }
            } else {
                label.setText(unit != null ? unit.name() : "");
            }
            // Cells inside a group use the group label colour, so their labels stay readable
            // against the group background.
            label.setBackgroundColor(0x00000000);
            if(this.cell.parent.type == CellType.CellTypeGroup) {
                label.setTextColor(UiUtils.getColor(activity, R.color.grouplabelcolor));
            }

            // The automation icon uses the same tint rule as the label: the group colour inside a
            // group, the item colour otherwise.
            UiUtils.setIcon(
                activity,
                automationIcon,
                R.drawable.icon_automation,
                this.cell.parent.type == CellType.CellTypeGroup
                    ? R.color.grouplabelcolor
                    : R.color.itemlabelcolor
            );
            if(activity.mainUi.hasLightingPartner()) {
                UiUtils.resetView(automationIcon);
            }

            // active unit count
            if(cellType == CellType.CellTypeNearbyUnits || cellType == CellType.CellTypeRoot) {
                // update network button's count label
                countLabel.setTextColor(UiUtils.getColor(activity, cellType == CellType.CellTypeRoot ? R.color.white : R.color.nearbybuttoncountcolor));

                // The count badge is 26dp for a root cell and 22dp for a nearby cell, scaled by
                // screen density; a delayed refresh then fills in the count.
                int size = cellType == CellType.CellTypeRoot ? 26 : 22;
                size = Math.round(size * activity.getResources().getDisplayMetrics().density);
                countLabel.setMinimumWidth(size);
                countLabel.setMinimumHeight(size);
                countLabel.setPadding(4,4,4,4);

                // Schedules a refresh after 100 ms instead of computing the count immediately.
                UiUtils.runDelayed(activity, new DelayedRefresh(this),100);

                countLabel.setVisibility(View.VISIBLE);
            } else {
                // hide text
                countLabel.setVisibility(View.GONE);
            }

            // setup control dots
            if(unit != null) {
                // One round dot per fixture control. Each dot carries its control in its tag,
                // which updateView reads to set the dot's alpha from the unit state.
                dotsLayout.removeAllViews();
                float dotHeight = activity.getResources().getDimension(R.dimen.dotheight);
                // smaller dots outside of a grid page
                int dimension = Math.round(gridPage == null ? dotHeight / 3 : dotHeight);

                List<FixtureControl> controlList = unit.fixtureType.getControls();
                // i is incremented before the check, so every dot except the last gets an end
                // margin; with three controls the first two are spaced and the third is not.
                int i = 0;
                for(FixtureControl control: controlList) {
                    TextView dotView = new TextView(rootView.getContext());
                    dotView.setMinimumHeight(dimension);
                    dotView.setMinimumWidth(dimension);
                    dotView.setTag(control);
                    GradientDrawable background = new GradientDrawable();
                    background.setShape(GradientDrawable.RECTANGLE);
                    int color = UiUtils.getColor(activity, R.color.dotcolor);
                    background.setColor(color);
                    background.setCornerRadius(dimension / 2f);
                    dotView.setBackground(background);
                    dotsLayout.addView(dotView,dimension, dimension);

                    i++;
                    if(i < controlList.size()) {
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(dimension, dimension);
                        params.setMarginEnd(dimension);
                        dotView.setLayoutParams(new LinearLayout.LayoutParams(params));
                    }
                }

                // check the visibility
                if(dotsLayout.getChildCount() > 0 && !unit.hasSensor()) {
                    dotsLayout.setVisibility(View.VISIBLE);
                    levelBar.setVisibility(View.GONE);
                } else {
                    dotsLayout.setVisibility(View.GONE);
                }
            }
            setAutomationIcon(View.GONE,0);
            activityIndicator.setVisibility(View.GONE);

            // Touch, long-click, drag and delete handlers are attached only inside a page or when
            // an inner grid is hosted, and never for hidden cells; otherwise the gesture detector
            // is dropped so onTouch ignores gestures.
            if(this.rootView != null) {
                // listen for touch
                if(!(gridPage == null && gridView == null) && !this.hidden) {
                    // if in page mode (or there is an attached grid)
                    this.rootView.setOnTouchListener(this);
                    this.rootView.setLongClickable(true);
                    this.rootView.setOnLongClickListener(this);
                    this.rootView.setOnDragListener(this);
                    this.deleteButton.setOnClickListener(this);
                    this.rootView.addOnLayoutChangeListener(new CellLayoutListener(this));
                    // This object is also the gesture listener, so the detector drives
                    // onSingleTapUp, onSingleTapConfirmed, onDoubleTap, onScroll and onLongPress.
                    this.gestureDetector = new GestureDetector(this.rootView.getContext(), this);
                    if(this.gridView != null) {
                        this.gridView.setOnTouchListener(new GridTouchListener(this));
                    }
                } else {
                    this.gestureDetector = null;
                }
            }

            refreshButtons();
        }
    }

    /**
     * Re-registers the listeners, chooses the delete icon and its visibility, then re-applies the
     * view state for the current mode.
     */
    public final void refreshButtons() {
        final UnitViewMode multiple = UnitViewMode.UnitViewModeSelectMultiple;
        final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;

        notifyListeners();

        if(gridPage != null) {
            // A minus icon (remove from the selection) in multiple-select mode with a scene, or
            // for unit cells in select-multiple-from-root; otherwise the delete icon.
            int resource = (viewMode == multiple && scene != null) || (viewMode == multipleFromRoot && !isMultiCell)
                ? R.drawable.minus
                : R.drawable.delete;
            deleteButton.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resource));

            // require admin rights to delete and edit the lamp
            if((viewMode==UnitViewMode.UnitViewModeEdit && isAdminView())
            || ((viewMode==multiple || viewMode==multipleFromRoot) && selected)
            || (viewMode==multipleFromRoot && cellType == CellType.CellTypeGroup)) {
                showDeleteButton();
            } else {
                hideDeleteButton();
            }
        } else {
            hideDeleteButton();
        }

        // Normal mode goes through applyViewMode, which ends with updateView(false). Other modes
        // call updateView, which calls applyViewMode for non-normal modes, so both paths end in
        // the same state.
        if(viewMode == UnitViewMode.UnitViewModeNormal) {
            applyViewMode(viewMode);
        } else {
            // update the UI and the view state
            updateView(false);
        }
    }

    /**
     * Sets alpha, activation, selection and delete-button visibility for a view mode and passes
     * the mode on to any inner cells.
     */
    public void applyViewMode(UnitViewMode newMode) {
        final UnitViewMode normal = UnitViewMode.UnitViewModeNormal;
        final UnitViewMode edit = UnitViewMode.UnitViewModeEdit;
        final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;

        // The mode is stored before the rootView check, so an unbound view still remembers it for
        // its next bind.
        viewMode = newMode;

        if(rootView == null) {
            return;
        }
        notifyListeners();
        if(isMultiCell) {
            // Multi-cells are dimmed to 0.33 in select-multiple-from-root, and otherwise unless
            // they are all-units cells, in normal or edit mode, or selected; the block below
            // restores full alpha for groups and roots that show their delete button.
            rootView.setAlpha(newMode != multipleFromRoot && (cellType == CellType.CellTypeAllUnits || newMode == normal || newMode == edit || selected) ? 1.0f : 0.33f);

            // The mode is passed down to every inner cell of a group so the nested grid matches.
            if(gridView != null) {
                UnitGridPage.GridAdapter gridAdapter = (UnitGridPage.GridAdapter) gridView.getAdapter();
                if (gridAdapter != null) {
                    List<UnitView> cells = gridAdapter.getCells();
                    if(cells!=null) {
                        for (UnitView cell : cells) {
                            cell.applyViewMode(viewMode);
                        }
                    }
                }
            }

            // Groups show their delete (ungroup) button in select-multiple-from-root and edit
            // mode; roots show it in edit mode and when selected in multiple-select mode.
            if( (cellType == CellType.CellTypeGroup && (newMode == multipleFromRoot || newMode == edit))
                || (cellType == CellType.CellTypeRoot && (newMode == edit || (newMode==UnitViewMode.UnitViewModeSelectMultiple && selected)))
                )
            {
                rootView.setAlpha(1.0f);
                showDeleteButton();
            } else {
                hideDeleteButton();
            }
        } else {
            // Single units: normal and edit clear the selection and show full alpha; the select
            // modes follow the selected flag.
            switch(newMode) {
                case UnitViewModeNormal:
                    hideDeleteButton();
                    activated = true;
                    rootView.setAlpha(1.0f);
                    selected = false;
                    break;

                case UnitViewModeSelectSingle:
                    hideDeleteButton();
                    rootView.setAlpha(selected ? 1.0f : 0.33f);
                    activated = selected;
                    break;

                case UnitViewModeEdit:
                    activated = true;
                    rootView.setAlpha(1.0f);
                    if(isAdminView()) {
                        showDeleteButton();
                    } else {
                        hideDeleteButton();
                    }
                    selected = false;
                    break;

                case UnitViewModeSelectMultiple:
                case UnitViewModeSelectMultipleFromRoot:
                    if (this.selected || (cellType == CellType.CellTypeGroup && newMode == multipleFromRoot)) {
                        showDeleteButton();
                    } else {
                        hideDeleteButton();
                    }
                    activated = true;
                    rootView.setAlpha(this.selected ? 1.0f : 0.33f);
                    break;

                default:
                    break;
            }
        }
        // Only normal mode refreshes the state here. Since updateView calls back into
        // applyViewMode only for non-normal modes, this does not recurse.
        if(viewMode == normal) {
            // flush the active state (active unit indicator)
            updateView(false);
        }
    }

    /**
     cleans up the resources (such as receivers)
     */
    public void unbind() {
        // Detaches this view from domain events and tells the inner grid's adapter, if any, that
        // it is hidden.
        activity.domain.removeListener(this);

        if(gridView!=null) {
            final UnitGridPage.GridAdapter adapter = ((UnitGridPage.GridAdapter) gridView.getAdapter());
            if(adapter!=null) {
                adapter.onHide();
            }
        }
    }

    /**
     * Outside a page the button is set to GONE even when "shown"; inside a page it is made
     * visible, its alpha adjusted and its parent recorded as dirty.
     */
    public final void showDeleteButton() {
        if(deleteButton == null) {
            return;
        }

        if(gridPage != null) {
            updateDeleteAlpha();
            ViewGroup parent = (ViewGroup) deleteButton.getParent();
            if(!dirtyParents.contains(parent))
                dirtyParents.add(parent);
            cellVisible = true;
        }

        deleteButton.setVisibility(gridPage != null ? View.VISIBLE : View.GONE);
        if(gridPage != null) {
            // On platform releases whose version string starts with "5" the button is also brought
            // to front within its parent.
            if(Build.VERSION.RELEASE.startsWith("5")) {
                deleteButton.bringToFront();
            }
        }
    }

    public final void hideDeleteButton() {
        if(deleteButton == null) {
            return;
        }

        if(gridPage!=null) {
            updateDeleteAlpha();
            ViewGroup parent = (ViewGroup) deleteButton.getParent();
            if(!dirtyParents.contains(parent))
                dirtyParents.add(parent);
        }

        // Inside a page INVISIBLE keeps the button's layout space, so cells don't shift when it
        // toggles; outside a page it is GONE.
        deleteButton.setVisibility(gridPage != null ? View.INVISIBLE : View.GONE);
    }

    /**
     * shutdown = true disposes the adapter; false only pauses it so its state is kept. Either way
     * the grid is detached, hidden and forgotten, and the opened group page reference is dropped
     * as well.
     */
    public final void releaseAdapter(boolean shutdown) {
        if(gridView == null) {
            return;
        }

        final UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) gridView.getAdapter();
        if(adapter != null) {
            if(shutdown) {
                adapter.dispose();
            } else {
                // save state
                adapter.onPause();
            }
        }
        gridView.setAdapter(null);
        gridView.invalidateViews();
        gridView.setVisibility(View.GONE);
        gridView = null;
        groupGridPage = null;
    }

    /**
     * Fills the count badge of root and nearby cells. Roots count grid units in normal and edit
     * mode; in multiple-select mode they count the scene's devices in this network and become
     * selected when that count is above zero; in any other mode the count is 0. Nearby cells count
     * the root cell's units.
     */
    public void updateCount(float level) {
        if((cellType == CellType.CellTypeNearbyUnits || cellType == CellType.CellTypeRoot )
                && countLabel != null && rootView != null)
        {
            int count;
            if(cellType == CellType.CellTypeRoot) {
                switch(viewMode) {
                    case UnitViewModeNormal:
                    case UnitViewModeEdit:
                        count = cell.network.countGridUnits(false);
                        break;
                    case UnitViewModeSelectMultiple:
                        count = scene != null ? scene.getDeviceCount(cell.network) : 0;
                        selected = count > 0;
                        break;

                    default:
                        count = 0;
                }
            } else {
                // get the number of nearby units
                count = cell.network.cellRoot.getUnits().size();
            }

            // Zero is shown as an empty string. Example: 3 units give "3", which is written only
            // if it differs from lastCountText.
            String text = count > 0 ? String.valueOf(count) : "";
            if(!text.equals(lastCountText)) {
                countLabel.setText(text);
                lastCountText = text;
            }
            if(cellType == CellType.CellTypeRoot) {
                // root - show the count only when there is one
                countLabel.setVisibility(lastCountText.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                // change number visibility
                GradientDrawable background = (GradientDrawable) countLabel.getBackground();
                // A nearby badge is fully opaque while the level is above zero and drops to alpha
                // 64 when everything is off.
                if(background != null) {
                    background.setAlpha(level > 0 ? 255 : 64);
                }
            }
        }
    }

    /**
     sets the proper image
     */
    public final void updateImage() {
        // Multi-cells use a fixed icon per type (a network's own icon for roots when it has one),
        // padded and tinted; unit cells show the unit's image or its default with no padding or
        // filter. The result is scaled to the outer grid's column width.
        if(rootView == null || unitImage == null) {
            return;
        }
        boolean isDim = false; // is it a special image occupying the whole square?
        Bitmap result = null;
        if (isMultiCell) {
            if (cellType == CellType.CellTypeAllUnits) {
                result = BitmapFactory.decodeResource(rootView.getResources(), R.drawable.all_lamps);
                isDim = true;
            } else if(cellType == CellType.CellTypeNearbyUnits) {
                result = BitmapFactory.decodeResource(rootView.getResources(), R.drawable.nearby_lamps);
                if(activity.domain.isVendor(VariantConfig.Variant.Flos)) {
                    ((RoundedImageView) unitImage).setCornerRadius(0);
                }
                isDim = true;
            } else if(cellType == CellType.CellTypeRoot) {
                app.core.model.Unit network = cell != null ? cell.network : null;
                PhotoImage set = network != null
                        ? network.icon
                        : null;
                if(set != null) {
                    result = set.getBitmap(null);
                }
                if(result == null) {
                    result = BitmapFactory.decodeResource(rootView.getResources(), R.drawable.icon_network);
                    isDim = true;
                }
                if(isDim && activity.domain.isVendor(VariantConfig.Variant.Duravit)) {
                    unitImage.setColorFilter(new LightingColorFilter(0x000000, 0xFF000000));
                }
            } else {
                result = BitmapFactory.decodeResource(rootView.getResources(), R.drawable.icon_group);
                isDim = true;
            }
            // Padding is 24dp for the full-square icons, 18dp for the all-units icon in one vendor
            // variant, and 0 for a network's own image.
            int padding = 0;
            if (isDim) {
                int padd = 24;
                if(activity.domain.isVendor(VariantConfig.Variant.Reggiani) && cellType == CellType.CellTypeAllUnits) {
                    padd = 18;
                }
                padding = Math.round(padd * activity.getResources().getDisplayMetrics().density);
            }
            this.unitImage.setPadding(padding, padding, padding, padding);
            if(this.cellType != CellType.CellTypeRoot) {
                // A lighting filter with multiply 0 and the tint as its additive term replaces
                // every pixel's colour with the tint while keeping its alpha; root images keep
                // their own colours.
                this.unitImage.setColorFilter(new LightingColorFilter(0x000000, UiUtils.getColor(activity, R.color.controlbuttontint)));
            }

            if (isDim && this.unitImage instanceof RoundedImageView) {
                ((RoundedImageView) unitImage).setBorderWidth(0f);
            }
        } else {
            // no, this is a regular image
            if(unit != null) {
                this.unitImage.setColorFilter(null);
                result = unit.getImageOrDefault();
                this.unitImage.setPadding(0, 0, 0, 0);
            }
        }
        if(result != null) {
            // correct the image size
            Bitmap resultScaled = dragTarget != null ? UiUtils.scaleBitmap(result, dragTarget.getColumnWidth()) : result;
            this.unitImage.setImageBitmap(resultScaled);
        }
    }

    /**
     * Builds the list of model objects this view depends on (the unit, its fixture types, its
     * session, the scene) together with a bit mask of event reasons, then registers both with the
     * domain's dispatcher so the on… callbacks fire for them. With no dispatcher nothing is
     * registered.
     */
    public final void notifyListeners() {
        List<Object> attachments = new ArrayList<>();
        long reasons = 0;
        if(unit != null) {
            attachments.add(unit);
            reasons |= 1024 | 64 | 512 | 128;
            if(unit.fixtureType != null) {
                attachments.add(unit.fixtureType);
            }
            if(unit.secondaryType != null) {
                attachments.add(unit.secondaryType);
            }
            reasons |= 1;
            app.core.model.Unit session = unit.session;
            if(session != null) {
                attachments.add(session);
            }
            reasons |= 8;
            if(scene != null) {
                attachments.add(scene);
                reasons |= 65536;
            }
        }
        if (cellType == CellType.CellTypeAllUnits) {
            if(scene != null) {
                attachments.add(scene);
                reasons |= 65536;
            } else {
                reasons |= 1024;
            }
        }
        if(cellType == CellType.CellTypeNearbyUnits) {
            reasons |= 2 | 1024;
        }
        if(cellType == CellType.CellTypeRoot) {
            reasons |= 1024 | 16777216;
            if(scene != null) {
                attachments.add(scene);
                reasons |= 65536;
            }
        }
        // The attachments are passed as an array; the reason bits are combined from the cell type
        // and from whether a unit and a scene are present.
        Object[] objects = attachments.toArray();
        EventDispatcher eventDispatcher = activity.domain.eventDispatcher;
        if(eventDispatcher != null) {
            eventDispatcher.register(
                    this,
                    objects,
                    reasons);
        }
    }

    /**
     * A double tap opens pages: a group's sub-page (or selection toggle in one variant), a unit's
     * page, or a root's network page; in select-multiple-from-root a unit is toggled instead.
     * Unhandled cases go to the default handler.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        final UnitViewMode edit = UnitViewMode.UnitViewModeEdit;
        final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;
        final UnitViewMode normal = UnitViewMode.UnitViewModeNormal;

        Log2.log(this + "onDoubleTap");

        // Cancels any pending tap and long press, and marks the next click to be swallowed so the
        // double tap doesn't also act as a click.
        clickSuppressed = true;
        tapPending = false;
        longPressPending = false;

        if(rootView != null) {
            if(cellType == CellType.CellTypeGroup) { // if this is a group, then open a new subpage
                // In that vendor variant a double tap opens the group page only in edit mode;
                // otherwise it toggles the group's selection when the network is online and the
                // cell may be controlled.
                if(activity.domain.isVendor(VariantConfig.Variant.SkyLux)) {
                    // the user can only select
                    if (viewMode == edit && !isPageOpen()) {
                        openGroupPage();
                    } else if(isRootReady() && canInteract()) {
                        getSelectionSet(true).toggle();
                    }
                } else {
                    // Elsewhere a double tap toggles the group page: it closes an open page and
                    // opens a closed one.
                    if(isPageOpen()) {
                        groupGridPage.closeGroup();
                    } else {
                        openGroupPage();
                    }
                }
                return true;
            }

            else if(cellType == CellType.CellTypeUnit) { // if it is a unit - toggle it
                // Normal and edit mode open the unit page; select-multiple-from-root toggles the
                // unit once its fixture is loaded; other modes fall through to the default
                // handler.
                if(viewMode == normal || viewMode == edit) {
                    // open the unit page
                    openUnitPage();
                    return true;
                }
                else if(viewMode == multipleFromRoot) {
                    Log2.log(this + "double selection");
                    if(unit.fixtureType.isLoaded()) {
                        unit.toggle();
                    }
                    return true;
                }
            }

            else if (cellType == CellType.CellTypeRoot) {
                openRootPage();
                return true;
            }
        }
        return super.onDoubleTap(e);
    }

    /**
     * With a scene, opens a nested scene page in the select segment rooted at the network's root
     * cell; without one, activates the network session and shows the network's main page. In that
     * second case the page's models are set after showPage has been called.
     */
    public final void openRootPage() {
        if(scene != null) {
            // scene net page
            ScenePage page = (ScenePage) BaseFragment.create(ScenePage.class.getName(), null, null, null);

            Scene scene = this.scene;
            app.core.model.Unit session = this.cell.network;
            page.scenePage = page;
            page.scene = scene;
            page.group = session;
            page.isEmbedded = false;
            page.nested = true;
            page.segment = SceneSegment.SegmentSelect;
            // The scene page starts at the network's root cell as both its root and current cell.
            page.rootCell = page.currentCell = session.cellRoot;
            page.setModels(session, null);
            page.mainPage = page;

            UI.showPage(
                    page,
                    "ScenePageNested",
                    true,
                    false);
        } else {
            // net page
            UI ui = this.activity.mainUi;
            app.core.model.Unit session = this.cell.network;
            if(session != null && !ui.casa.isDestroyed()) {
                session.activate();
                Log2.log("openMainPage");
                BaseFragment page = BaseFragment.create(MainPage.class.getName(), null, null, null);
                UI.showPage(page, "mainPage", true, true);
                MainPage mainPage = (MainPage) page;
                mainPage.nested = true;
                mainPage.mainPage = mainPage;
                mainPage.setModels(session, null);
            }
        }
    }

    /**
     * Pages opened from this cell attach to the grid page's parent when there is one, otherwise to
     * the grid page itself; outside a page the result is null.
     */
    public final BaseFragment getPageParent() {
        BaseFragment parent = gridPage != null ? gridPage.parentPage : null;
        if(parent == null) {
            parent = gridPage;
        }
        return parent;
    }

    /**
     * Acts only while the view is interactive, bound and a long press is still pending; that
     * pending flag is cleared first so the press acts once. Returning false lets onLongPress fall
     * back to onClick.
     */
    @Override
    public boolean onLongClick(View lamp) {
        if(interactive && longPressPending && rootView != null) {
            longPressPending = false;

            Log2.log("long click " + lamp + " tag=" + lamp.getTag());

            // find the control associated to this
            if (lamp.getTag() == this) {
                // if it is a multi unit
                if (isMultiCell) {
                    if(canInteract()) {
                        // open the control for the view
                        Fixture2 fp = getSelectionSet(true);
                        if (isRootReady()) {
                            activity.mainUi.openControls(fp, true, null);
                            return true;
                        }
                    }
                    return false;
                }
                if(checkOverheat()) {
                    return true;
                }
                final UnitViewMode normal = UnitViewMode.UnitViewModeNormal;
                final UnitViewMode select = UnitViewMode.UnitViewModeSelectSingle;
                final UnitViewMode multiple = UnitViewMode.UnitViewModeSelectMultiple;
                final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;
                // Normal mode always allows controls; single and multiple select require the cell
                // to be selected; select-multiple-from-root always allows; edit never does.
                // Example: edit mode fails both checks, so allowed is false.
                boolean allowed = viewMode == normal
                        || (viewMode == select || viewMode == multiple
                            ? selected
                            : viewMode == multipleFromRoot);
                if(allowed && unit != null && unit.online) {
                    activity.mainUi.openControls(unit,true,null);
                    return true;
                }
            }
            return false;
        }

        Log2.log("long click cancelled " + lamp);

        longPressPending = false;

        return false;
    }

    /**
     * Consumes a pending tap by running the click. tapPending is cleared first because onClick
     * returns early while it is still set.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log2.log(this + "onSingleTapConfirmed ");
        longPressPending = false;

        if(tapPending) {
            tapPending = false;
            onClick(rootView);
        }

        return true;
    }

    /**
     * Only marks a tap as pending; the click runs on confirmation, so a double tap can still
     * cancel it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log2.log(this + "onSingleTapUp");
        longPressPending = false;
        tapPending = true;

        return true;
    }

    /**
     @param view - the view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Handles regular taps on the cell and clicks on its delete button. A regular tap toggles,
        // selects, loads or opens, depending on the mode; the delete button ungroups, deselects or
        // removes.
        final UnitViewMode multiple = UnitViewMode.UnitViewModeSelectMultiple;
        final UnitViewMode edit = UnitViewMode.UnitViewModeEdit;

        // Any of these cancels the click; clearing clickSuppressed here means one double tap
        // swallows exactly one click.
        if(!interactive || rootView == null || clickSuppressed || tapPending) {
            Log2.log("click cancelled " + view);
            clickSuppressed = false;
            return;
        }

        Log2.log("click " + view);
        if(view.getId() != R.id.unit_delete && view.getId() != R.id.group_delete) {
            // a regular click
            if(view.getTag() != this) {
                return;
            }

            // Multi-cells: a root opens its network page; a group opens or closes its page in one
            // vendor variant or in edit mode with no page open; otherwise the group's selection
            // set is toggled when the network is online and the cell may be controlled.
            if(isMultiCell) {
                boolean skyLux = activity.domain.isVendor(VariantConfig.Variant.SkyLux);
                if(cellType == CellType.CellTypeRoot) {
                    openRootPage();
                } else if(cellType == CellType.CellTypeGroup && (skyLux || (viewMode == edit && !isPageOpen()))) {
                    if(isPageOpen()) {
                        groupGridPage.closeGroup();
                    } else {
                        openGroupPage();
                    }
                } else if(isRootReady() && canInteract()) {
                    getSelectionSet(true).toggle();
                }
                return;
            }

            switch(viewMode) {
                case UnitViewModeNormal:
                    if(unit == null || checkOverheat()) {
                        return;
                    }
                    // A unit whose fixture isn't loaded yet starts loading it and shows the
                    // activity indicator instead of toggling; the next click after loading
                    // toggles.
                    if(!unit.fixtureType.isLoaded()) {
                        // load the fixture first
                        Domain domain = activity.domain;
                        Fixture fixture = unit.fixtureType;
                        if(fixture != null) {
                            domain.loadFixture(fixture, null);
                        }
                        activityIndicator.setVisibility(View.VISIBLE);
                        return;
                    }
                    break;

                case UnitViewModeEdit:
                    openUnitPage();
                    return;

                case UnitViewModeSelectSingle:
                case UnitViewModeSelectMultiple:
                case UnitViewModeSelectMultipleFromRoot:
                    if(unit == null) {
                        return;
                    }
                    // The first click on an unselected unit only selects it and, with a scene,
                    // applies the unit's current state to the scene (no scene is passed in
                    // multiple-select mode). Clicks on an already selected unit toggle it once its
                    // fixture is loaded.
                    if(!selected) {
                        setSelected(true);
                        if(scene != null) {
                            unit.applyState(unit.getState(), viewMode != multiple ? scene : null);
                        }
                        return;
                    }
                    if(!unit.fixtureType.isLoaded()) {
                        return;
                    }
                    break;

                default:
                    return;
            }
            unit.toggle();
            return;
        }

        // Delete-button path. A group in select-multiple-from-root or edit mode is ungrouped; a
        // unit in a select mode is deselected; in edit mode a root or a unit is removed.
        final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;
        if(viewMode == multiple || viewMode == multipleFromRoot || viewMode == edit) {
            if(cellType == CellType.CellTypeGroup) {
                final UnitGridPage page = this.gridPage;
                final Cell group = this.cell;
                // The owning page's mode decides whether ungrouping is allowed, not this view's
                // own mode.
                final UnitViewMode mode = page.m_viewMode;
                if(!(mode == multipleFromRoot || mode == edit) || group == null || group.type != CellType.CellTypeGroup) {
                    return;
                }

                final Cell context = group.parent;
                int index = group.position;
                // One less than the group's child count, because the first child takes the group's
                // own slot. Example: a group at 1 with three children moves a sibling at 2 to 4,
                // and the children take 1, 2 and 3.
                int count = group.getChildren().size() - 1;

                //
                // shift siblings to reserve space for the children
                //
                if(count > 0) {
                    for(Cell sibling: context.getChildren()) {
                        int i = sibling.position;
                        if (i > index) {
                            sibling.setPosition(i + count, true);
                        }
                    }
                }

                //
                // move children directly to the parent
                //
                for(Cell child: group.getChildren()) {
                    // Each child leaves the group and joins the parent at consecutive positions
                    // from the group's index.
                    child.removeFromParent(true);
                    child.setPosition(index, true);
                    context.addChild(child, true);
                    index++;
                }

                // renumber the parent's children
                index = 0;
                // A final pass renumbers the parent's children 0, 1, 2… in list order, fixing any
                // gaps or duplicates left by the moves.
                for(Cell child: context.getChildren()) {
                    if(index != child.position) {
                        child.setPosition(index, true);
                    }
                    index++;
                }

                //
                // update the grid
                //
                if(page.m_grid != null) {
                    // The page's adapter is invalidated and its grid redrawn, so the changed
                    // hierarchy appears at once.
                    BaseAdapter adapter = page.m_adapter;
                    if(adapter != null) {
                        adapter.notifyDataSetInvalidated();
                    }
                    page.m_grid.invalidateViews();
                }
                return;
            }
            // In the select modes the delete button removes the unit from the selection; only edit
            // mode continues to the removal below.
            if(viewMode != edit) {
                // deselect the unit
                setSelected(false);
                return;
            }
        }

        if(cellType == CellType.CellTypeRoot) {
            // network page
            app.core.model.Unit network = this.cell.network;
            Site site = network.site;
            CloudConnector connector = this.activity.cloudConnector;
            SiteCallback callback = new SiteCallback(this, site);
            // The network is loaded through the cloud only when it has an id and the user has a
            // session; otherwise the callback gets a failure result directly.
            if(network.id != null && connector.domain.user != null && connector.domain.user.session != null) {
                connector.requireNetwork(new NetworkLoadTask(connector, network, callback));
            } else {
                callback.onResult(ResultCode.ResultFailed, null);
            }
        } else if((unit != null) && (unit.getDevice().canManage() ) ) {
            // Removing a unit requires admin access on its session; the listener carries out the
            // removal once access is settled.
            unit.session.requestAccess(Role.RoleAdmin, new UnitRemoveListener(this));
        }
    }

    /**
     * Tracks touch state around the gesture detector: it arms a long press on down, ends dimming
     * on up or cancel, and feeds move events to an active dimmer.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Unbound views ignore touches; a touched ViewGroup is used as the view that asks its
        // parents not to intercept.
        ViewGroup touchView = rootView;

        // ignore views with no bound cell
        if(touchView == null) {
            return false;
        }
        if(view instanceof ViewGroup) {
            touchView = (ViewGroup) view;
        }

        // Stops parents such as a scrolling container from taking over the gesture, and re-arms
        // the long press and the one-scroll allowance for an open group page.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            allowScroll = isPageOpen();
            touchView.requestDisallowInterceptTouchEvent(true);
            // start the long idle delay
            longPressPending = true;
            // clear click cancel state
            clickSuppressed = false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchView.requestDisallowInterceptTouchEvent(false);
            longPressPending = false;
        }
        if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchView.requestDisallowInterceptTouchEvent(false);
            longPressPending = false;
            // A pending double-tap suppression is carried over into tapPending, which also makes
            // onClick return early; any dimmer started by this gesture is hidden.
            tapPending = clickSuppressed;
            clickSuppressed = false;

            if(dimmerView != null) {
                activity.mainUi.hideDimmer();
                dimmerView = null;
            }

            return gestureDetector != null && gestureDetector.onTouchEvent(event);
        }

        // feed the dimmer while it is shown
        if(!interactive && dimmerView != null) {
            // While dimming, lifting a finger ends the gesture: the view becomes interactive again
            // and the dimmer is hidden.
            if(event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                interactive = true;
                longPressPending = false;

                activity.mainUi.hideDimmer();
                dimmerView = null;
                return true;
            }
            // Moves drive the dimmer with the current selection set; selector = false reuses the
            // cached group list instead of recollecting it on every move.
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                dimmerView.handleTouch(getSelectionSet(false), event);
                return true;
            }
        }

        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    /**
     * a callback to inject drag events into a cell
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Unpacks the drag event so the logic can run on plain values.
        return handleDrag(
                view,
                event,
                event.getAction(),
                event.getX(),
                event.getY(),
                event.getResult());
    }

    /**
     * @param view the view receiving the event
     * @param event the drag event
     * @param action the drag action
     * @param x the x position
     * @param y the y position
     * @param result the drop result
     * @return true if the event was consumed
     */
    public boolean handleDrag(View view, DragEvent event, int action, float x, float y, boolean result) {
        // get the dragged object
        Object dragObject = UiUtils.getDragLocalState(activity, event);

        final ViewGroup root = rootView;
        // Only drag events for this view's own root that carry a Cell are handled.
        if(view != root || !(dragObject instanceof Cell)) {
            Log2.log(this + "got wrong onDrag");
            return false;
        }

        // The page's drag icon tint is reset on every drag event before this cell sets its own
        // state.
        if(gridPage != null) gridPage.setDragIconTint(false);

        switch (action) {
            // Every cell that sees the drag stops reacting to clicks until the drag ends.
            case DragEvent.ACTION_DRAG_STARTED:
                interactive = false;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                // The dragged cell itself gets no feedback; others show state 3 while the pointer
                // is inside the drop zone and 4 outside it.
                if(dragObject != this.cell) {
                    UiUtils.setDragState(activity, rootView, isDropTarget((Cell) dragObject, x, y) ? 3 : 4);
                }
                return true;

            // A drop inside the zone regroups units; a drop elsewhere reorders the cell within its
            // parent.
            case DragEvent.ACTION_DROP: {
                dropped = true;

                Cell source = (Cell) dragObject;

                if(isDropTarget(source, x, y)) {
                    // dropped over a unit or group
                    boolean moved = false;
                    Cell target = cell;
                    if(root != null && source != target) {
                        // Dropping a unit onto a unit creates a new group at the target's position
                        // holding both units, in their former order, under the default new-group
                        // name. Example: source at 5 and target at 2 give target 0 and source 1,
                        // and the group takes position 2.
                        if(target.type == CellType.CellTypeUnit) {
                            // create a new group of both units
                            Cell parent = target.parent;
                            Cell group = new Cell(target.network, CellType.CellTypeGroup);

                            group.setPosition(target.position, true);

                            source.removeFromParent(true);
                            target.removeFromParent(true);

                            if(source.position < target.position) {
                                source.setPosition(0, true);
                                target.setPosition(1, true);
                            } else {
                                target.setPosition(0, true);
                                source.setPosition(1, true);
                            }
                            group.addChild(source, true);
                            group.addChild(target, true);
                            group.setName(UiUtils.getString(activity, R.string.lamps_newGroup));

                            parent.addChild(group, true);
                        } else {
                            // add to the existing group
                            source.removeFromParent(true);

                            // A source that came from before the group goes first and the existing
                            // children shift to 1…n; one from after goes last. Example: a group of
                            // two receiving a later unit keeps its children at 0 and 1 and puts
                            // the unit at 2.
                            int index = source.position < target.position ? 1 : 0;
                            source.setPosition(index == 0 ? target.getChildCount() : 0, true);

                            for (Cell sibling: target.getChildren()) {
                                if (sibling.position != index) {
                                    sibling.setPosition(index, true);
                                }
                                index++;
                            }

                            target.addChild(source, true);
                        }
                        moved = true;
                    }
                    return moved;
                }

                // move within the parent
                LevelListener item = (LevelListener) dragObject;
                // Plain reordering: the siblings are renumbered in list order first, so the move
                // works on gap-free positions; the result reports whether anything changed.
                Cell target = cell;
                boolean updated = false;
                if(root != null && target != item) {
                    List<Cell> list = target.parent.getChildren();

                    // fix the ordering
                    int index = 0;
                    for(Cell child: list) {
                        if(child.position != index) {
                            child.setPosition(index, true);
                            updated = true;
                        }
                        index++;
                    }

                    // The moved item is placed at the target's slot; the result is true if either
                    // the renumbering or the move changed something.
                    updated |= UiUtils.moveItem(list, item, target);
                }
                return updated;
            }

            case DragEvent.ACTION_DRAG_ENDED:
                interactive = true;
                UiUtils.setDragState(activity, rootView, 2);
                // Only the cell that took the drop, while a drag is registered on the outer grid,
                // reports a successful result and clears the drag marker; it then falls out of the
                // switch, which also resets dropped.
                if(dragTarget.getTag() != null && dropped) {
                    if (result) {
                        activity.domain.dispatchEvent(NetworkEvent.unitWasAdded, null);
                    }
                    dragTarget.setTag(null);
                    break;
                }
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                if(dragObject != this.cell) {
                    UiUtils.setDragState(activity, rootView, 1);
                }
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                if(dragObject != this.cell) {
                    UiUtils.setDragState(activity, rootView, 2);
                }
                return true;

            default:
                return true;
        }
        dropped = false;
        return true;
    }

    /**
     * The vertical dimming handle appears only for non-group cells in one vendor variant; every
     * other case forces it to GONE. The visibility is changed only when it differs.
     */
    public final void setVerticalVisibility(int visibility) {
        if(activity.mainUi.isOcchio() && cellType != CellType.CellTypeGroup) {
            if(this.verticalContainer.getVisibility() != visibility) {
                this.verticalContainer.setVisibility(visibility);
            }
        } else {
            if(this.verticalContainer.getVisibility() != View.GONE) {
                this.verticalContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a lighting partner the delete button is faded to 0.4 alpha, or to 0 in one vendor
     * variant; otherwise its alpha is left alone.
     */
    public final void updateDeleteAlpha() {
        if(activity.mainUi.hasLightingPartner()) {
            float alpha = !activity.domain.isVendor(VariantConfig.Variant.Centrsvet) ? 0.4f : 0f;
            UiUtils.setViewAlpha(deleteButton, alpha);
        }
    }

    /**
     * Only a bound group reports its children; every other cell returns null.
     */
    @Override
    public List<Cell> getVisibleUnits() {
        if(rootView != null && cell != null && cellType == CellType.CellTypeGroup) {
            return cell.getChildren();
        }
        return null;
    }

    /**
     * Inner cell views of a group's grid, or null when no grid or adapter is attached.
     */
    public List<UnitView> getChildViews() {
        if(gridView != null) {
            UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) gridView.getAdapter();
            if(adapter != null) {
                return adapter.getCells();
            }
        }
        return null;
    }

    public final String getCellName() {
        if(cell != null) {
            if(cell.type == CellType.CellTypeGroup) {
                return cell.name;
            }
            if(cell.type == CellType.CellTypeRoot && cell.network != null) {
                return cell.network.name;
            }
            if(cell.type == CellType.CellTypeUnit && cell.unit != null) {
                return cell.unit.name();
            }
        }
        return "";
    }

    /**
     * Reacts to changes of either the unit's primary or secondary fixture type by redrawing the
     * image, the name and the state.
     */
    @Override
    public void onFixtureChanged(Fixture fixture) {
        if(rootView != null && unit != null && (fixture == unit.fixtureType || fixture == unit.secondaryType)) {
            updateImage();

            if(!Objects.equals(label.getText().toString(), unit.name())) {
                label.setText(unit.name());
            }

            refreshView();
        }
    }

    /**
     tells if the group page of this cell is open
     */
    public final boolean isPageOpen() {
        return groupGridPage != null && groupGridPage.isVisible();
    }

    @Override
    public void onNetworkChanged(app.core.model.Unit network) {
        if(rootView != null && cell != null && cell.network == network && cellType == CellType.CellTypeRoot) {
            updateImage();
        }
    }

    /**
     * Runs only when the garbage collector finalizes the object; unbind is the call that removes
     * the listener at a known point.
     */
    @Override
    public void finalize() throws Throwable {
        // remove the listener
        activity.domain.removeListener(this);

        super.finalize();
    }

    @Override
    public void onUnitUpdated(Unit t) {
        if(rootView != null && t == unit) {
            refreshView();
        }
    }

    @Override
    public void onNearbyChanged(app.core.model.Unit network) {
        if(cell != null && cell.network == network && cellType == CellType.CellTypeNearbyUnits) {
            refreshView();
        }
    }

    /**
     * Refreshes for any synced network, without checking that it is this cell's network.
     */
    @Override
    public void onNetworkSynced(app.core.model.Unit network) {
        refreshView();
    }

    /**
     * Mirrors a fade command's membership into the selection of a bound unit cell in
     * multiple-select mode, but only for this view's own scene object; redraws only when the
     * selection flips.
     */
    @Override
    public void onFadeCommand(FadeCommand command) {
        if(rootView == null || this.scene != command || viewMode != UnitViewMode.UnitViewModeSelectMultiple || unit == null) {
            return;
        }

        boolean state = command.containsUnit(unit);
        if(selected != state) {
            selected = state;
            updateView(false);
        }
    }

    /**
     * Only this view's own scene matters. In multiple-select mode an all-units cell also reloads
     * the scene's devices before refreshing.
     */
    @Override
    public void onSceneChanged(Scene scene) {
        if(rootView == null || this.scene != scene) {
            return;
        }

        if(cellType == CellType.CellTypeAllUnits && viewMode == UnitViewMode.UnitViewModeSelectMultiple) {
            unitsList = this.scene.getDevices();
        }

        refreshView();

        // While the scene page is in its select segment, the page's navigation is updated to
        // reflect the changed scene.
        if(gridPage != null) {
            ScenePage scenePage = gridPage.m_scene;
            if(scenePage != null && scenePage.segment == SceneSegment.SegmentSelect) {
                gridPage.updateNavigation(false);
            }
        }
    }

    /**
     * A running dimmer that is hiding is released first; the label, image and state are updated
     * only while the view is interactive.
     */
    @Override
    public void onUnitChanged(Unit t) {
        Log2.log(this + "unitWasChanged");
        hideSliderView();
        if(rootView != null && t == unit && interactive) {
            label.setText(unit.name());
            updateImage();
            refreshView();
        }
    }

    @Override
    public void onUnitRemoved(Unit f) {
        if(rootView != null && f == unit) {
            activity.domain.removeListener(this);
        }
    }

    /**
     * Multi-cells refresh when any of their units changes state, so group levels and counts follow
     * the individual units.
     */
    @Override
    public void onUnitStateChanged(Unit t) {
        if (rootView != null) {
            if (t == unit) {
                refreshView();
            } else if(isMultiCell && unitsList != null && unitsList.contains(t)) {
                refreshView();
            }

            if (isMultiCell && cellType == CellType.CellTypeRoot && scene != null) {
                Log2.log(this + " unitStateWasChanged " + t);
            }
        }
    }

    /**
     * Redraws with animation unless a drag or dim gesture, a pending long press or any open dimmer
     * is in progress; this avoids fighting the user's gesture.
     */
    public final void refreshView() {
        hideSliderView();

        if(rootView != null && interactive && !longPressPending && activity.mainUi.activeDimmerView == null) {
            updateView(true);
        }
    }

    /**
     * && binds tighter than ||, so the last clause reads (group or root) and selected; normal
     * mode, select-multiple-from-root groups and a scene's all-units cell are allowed regardless
     * of selection.
     */
    public final boolean canInteract() {
        return viewMode == UnitViewMode.UnitViewModeNormal
                    || (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && cellType == CellType.CellTypeGroup)
                    || (scene != null && cellType == CellType.CellTypeAllUnits)
                    || ((cellType == CellType.CellTypeGroup) || (cellType == CellType.CellTypeRoot)) && selected;
    }

    /**
     * A cell with no network counts as ready; an unbound view does not.
     */
    public final boolean isRootReady() {
        return cell != null ? (cell.network == null || cell.network.isOnline()) : false;
    }

    /**
     shows the overheat dialog if needed
     @return true if the unit must not be controlled
     */
    public final boolean checkOverheat() {
        // A unit whose temperature check fails blocks control without showing a dialog.
        if(unit != null && !unit.isTemperatureOk()) {
            return true;
        }
        // Otherwise any non-normal temperature status blocks control and shows a dialog. An active
        // overheat only informs; a past overheat asks whether to reset it through
        // OverheatResetListener.
        if(rootView != null && unit != null && unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal) {
            if(unit.getTemperatureStatus() == TemperatureStatus.TemperatureStatusIsOverheated) {
                UiUtils.showDialog(activity, "isOverheated",
                        unit.resolveLabel("lamp_messageIsOverheated", R.string.lamp_messageIsOverheated, activity),
                        R.string.btn_ok, null, -1, null);
            } else {
                UiUtils.showDialog(activity, "wasOverheated",
                        unit.resolveLabel("lamp_messageWasOverheated", R.string.lamp_messageWasOverheated, activity),
                        R.string.btn_yes, new OverheatResetListener(this), R.string.btn_no, null);
            }
            return true;
        }
        return false;
    }

    /**
     * When the platform drag starts, the cell stops reacting to clicks, shows drag state 0, and
     * the outer grid's tag records the dragged cell; updateView reads that tag to keep state 0
     * while the drag lasts.
     */
    public final void startDrag() {
        if(rootView != null && dragTarget != null && UiUtils.startDrag(activity, rootView, null, new View.DragShadowBuilder(rootView), cell, 0)) {
            interactive = false;
            UiUtils.setDragState(activity, rootView, 0);
            dragTarget.setTag(cell);
        }
    }

    /**
     updates the icon or item state
     */
    public void updateView(boolean animated) {
        // Redraws the cell from the model: the level, dots, status text, automation icon, alpha
        // and drag state. animated only affects the level bar and pin movement.
        if(rootView == null) {
            return;
        }

        // For multi-cells this becomes the cell's level; only its sign matters below, where it
        // switches the icon between full and dimmed.
        float alpha = 1.0f;

        if(isMultiCell) {
            if (cell == null) {
                return;
            }

            // Multi-cells never show the activity, automation or status indicators.
            activityIndicator.setVisibility(View.INVISIBLE);
            setAutomationIcon(View.INVISIBLE,0);
            activationHolder.setVisibility(View.INVISIBLE);
            label.setAlpha(1.0f);
            activated = true;

            // find the level of the cell
            switch(cellType) {
                case CellTypeRoot:
                    // A root passes level 1.0, so its count badge is never faded.
                    updateCount(alpha);
                    break;

                case CellTypeGroup:
                    alpha = cell.getLevel();
                    break;

                case CellTypeAllUnits:
                    if(scene == null) {
                        alpha = cell.network.getLevel();
                    }
                    break;

                case CellTypeNearbyUnits:
                    alpha = cell.network.cellRoot.getLevel();
                    updateCount(alpha);
                    break;

                default:
                    alpha = 0.0f;
                    break;
            }

            // The same delete-button rule as applyViewMode for multi-cells, applied again because
            // the selection of a root can change in updateCount.
            if( (viewMode == UnitViewMode.UnitViewModeSelectMultipleFromRoot && cellType == CellType.CellTypeGroup)
                    || ((viewMode == UnitViewMode.UnitViewModeEdit || (viewMode == UnitViewMode.UnitViewModeSelectMultiple && selected))
                    && cellType == CellType.CellTypeRoot) )
            {
                showDeleteButton();
            } else {
                hideDeleteButton();
            }

            // The level bar appears only on an online root with a non-empty count; the vertical
            // handle additionally requires the network to be dimmable.
            boolean showLevel = cellType == CellType.CellTypeRoot && isRootReady() && !lastCountText.isEmpty();
            // show/hide vertical handle for easy dimming
            setVerticalVisibility(showLevel && cell.network.isDimmable() ? View.VISIBLE : View.INVISIBLE);
            levelBar.setVisibility(showLevel ? View.VISIBLE : View.INVISIBLE);

            if(showLevel) {
                // The selection set is recollected so the bar shows the level of the units
                // currently selected.
                Fixture2 fp = getSelectionSet(true);
                animateProgress(false, 0, true, fp.getLevel(), fp.isDimmable(), fp.getVerticalLevel(), true);
            }

            dotsLayout.setVisibility(View.GONE);

            // The icon is fully opaque while the level is above zero and drops to alpha 64 when
            // off.
            unitImage.getDrawable().setAlpha(alpha > 0.0f ? 255 : 64);
        } else {
            if(unit == null) {
                return;
            }

            Fixture fixture = unit.fixtureType;
            // Single units start inactive with dimmed alphas; only the loaded-and-online branch
            // inside a page makes them active again.
            activated = false;

            float imageAlpha = 0.6f;
            float backgroundAlpha = 0.4f;

            if(fixture.isLoaded()) {
                if (unit.online) {
                    // Sensor units show the level bar; units with control dots hide it entirely;
                    // others keep its space invisible.
                    int dotCount = dotsLayout.getChildCount();
                    // check if this cell has sensors
                    levelBar.setVisibility(unit.hasSensor() ? View.VISIBLE : dotCount > 0 ? View.GONE : View.INVISIBLE);
                    // show vertical/dimming handle
                    setVerticalVisibility(unit.isDimmable() ? View.VISIBLE : View.INVISIBLE);

                    boolean hasColor;
                    int color;
                    // A colour is applied to the level bar only when the fixture has a colour
                    // control, a colour source or a switch control.
                    if(unit.fixtureType.getColorControl() == null && unit.fixtureType.colorSource == null && unit.fixtureType.switchControl == null) {
                        hasColor = false;
                        color = 0;
                    } else {
                        color = unit.getColor();
                        hasColor = true;
                    }
                    animateProgress(hasColor, color, true, unit.getLevel(), unit.isDimmable(), unit.getVerticalLevel(), animated);

                    if (unit.hasSensor()) {
                        // For sensor units the alphas scale with the level: level 0 gives 0.6 and
                        // 0.4, level 1 gives 1.0 and 1.0.
                        imageAlpha = unit.getLevel() * 0.4F + 0.6F;
                        backgroundAlpha = unit.getLevel() * 0.6F + 0.4F;
                    } else {
                        imageAlpha = 1.0f;
                        backgroundAlpha = 0.4F;
                    }

                    // state indicators
                    dotsLayout.setVisibility(!unit.hasSensor() && dotCount > 0 ? View.VISIBLE : View.GONE);
                    for(int i = 0; i < dotCount; i++) {
                        View dot = dotsLayout.getChildAt(i);
                        FixtureControl control = (FixtureControl) dot.getTag();
                        // Each dot reads its control's bits from the unit state. Sliders map their
                        // normalized value into 0.4–1.0 (0.5 gives 0.7); other controls are 1.0
                        // when non-zero and 0.4 otherwise.
                        long state = control.readBits(unit.getState());
                        dot.setAlpha(control.getControlType() == ControlType.FixtureControlTypeSlider
                                ? control.toNormalized(state) * 0.6f + 0.4f
                                : state > 0 ? 1.0f : 0.4f);
                    }

                    if (gridPage != null) {
                        activityIndicator.setVisibility(View.INVISIBLE);

                        // translate unit priority into the automation icon
                        int priority = unit.priority;
                        // The unit's priority is looked up among the ControlPriority values by
                        // level; the icon appears only for a match while the session has control
                        // enabled.
                        int icon = 0;
                        for (ControlPriority p : ControlPriority.values()) {
                            if (p.level == priority) {
                                icon = p.iconRes;
                                break;
                            }
                        }

                        setAutomationIcon(unit.session.isControlEnabled() && icon != 0 ? View.VISIBLE : View.INVISIBLE, icon);
                        label.setAlpha(1.0f);
                        activated = true;
                    }
                } else {
                    // unit is offline
                    levelBar.setVisibility(View.INVISIBLE);
                    dotsLayout.setVisibility(View.GONE);
                    setVerticalVisibility(View.INVISIBLE);

                    if (gridPage != null) {
                        activityIndicator.setVisibility(View.INVISIBLE);
                        setAutomationIcon(View.INVISIBLE, 0);
                        label.setAlpha(0.5f);
                        activated = false;
                    }
                }
            } else {
                // An unloaded fixture shows no level, dots or handle; inside a page the activity
                // indicator follows the fixture's loading status.
                levelBar.setVisibility(View.INVISIBLE);
                dotsLayout.setVisibility(View.GONE);
                setVerticalVisibility(View.INVISIBLE);

                if(gridPage != null) {
                    // fixture status: 0 is pending, 1 and 2 are loaded
                    switch(fixture.status.ordinal()) {
                        case 0:
                            activityIndicator.setVisibility(View.VISIBLE);
                            break;

                        case 1:
                        case 2:
                            updateImage();
                            activityIndicator.setVisibility(View.INVISIBLE);
                            break;

                        default:
                            break;
                    }
                }
            }

            // Status text follows a fixed order: update progress (1–100), required firmware
            // update, ready upgrade, configuration flags, driver failure, temperature, ballast
            // flag, then the specific ballast failure status. Only a normal ballast status hides
            // the text. Example: an update state of 42 shows the updating text formatted with 42.
            if(gridPage != null) {
                // show the error reason, if any
                String stateName = null;
                boolean printError = true;
                Device device = unit.getDevice();

                if (device != null && device.getUpdateState() > 0 && device.getUpdateState() <= 100) {
                    stateName = UiUtils.formatString(activity, R.string.lamps_updating, device.getUpdateState());
                } else if (device != null && device.needsFirmwareUpdate()) {
                    // device firmware needs update
                    stateName = UiUtils.getString(activity, R.string.lamps_updateRequired);
                } else if (device != null && device.isUpgradeReady()) {
                    // device upgrade should be done
                    stateName = UiUtils.getString(activity, R.string.lamps_upgradeReady);
                } else if (unit.hasAdvFlag(AdvFlag.ADV_UNIT_CONTROL_IO_FAILURE) || unit.hasAdvFlag(AdvFlag.ADV_UNIT_INCOMPATIBLE_HW) || unit.hasAdvFlag(AdvFlag.ADV_UNIT_MISSING_DRIVER)) {
                    stateName = UiUtils.getString(activity, R.string.lamps_configurationFailure);
                } else if (unit.hasAdvFlag(AdvFlag.ADV_UNIT_DRIVER_FAILURE)) {
                    stateName = UiUtils.getString(activity, R.string.lamps_gearFailure);
                } else if(unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal) {
                    stateName = unit.resolveLabel("lamps_overheating", R.string.lamps_overheating, activity);
                } else if (unit.hasAdvFlag(AdvFlag.ADV_UNIT_BALLAST_FAILURE)) {
                    // generic ballast error
                    stateName = UiUtils.getString(activity, R.string.lamps_ballastFailure);
                } else if (unit.getBallastFailure() == BallastParameter.BallastFailureStatus.BallastFailureStatusNormal) {
                    printError = false;
                } else {
                    // specific ballast failure message
                    switch(unit.getBallastFailure().ordinal()) {
                        case 1:
                            stateName = UiUtils.getString(activity, R.string.lamps_currentLimit);
                            break;
                        case 2:
                            stateName = UiUtils.getString(activity, R.string.lamps_shortCircuit);
                            break;
                        case 3:
                            stateName = UiUtils.getString(activity, R.string.lamps_openCircuit);
                            break;
                        default:
                            break;
                    }
                }

                // The text is written only when it differs, avoiding needless relayouts.
                if(printError && stateName != null && !this.activationLabel.getText().toString().equals(stateName)) {
                    activationLabel.setText(stateName);
                }
                // printError is the only input here: the holder is visible whenever it is true and
                // invisible otherwise.
                if(activationHolder.getVisibility() != (printError ? View.VISIBLE : View.INVISIBLE)) {
                    activationHolder.setVisibility(printError ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                activationHolder.setVisibility(View.GONE);
                activityIndicator.setVisibility(View.GONE);
                setAutomationIcon(View.GONE, 0);
                // compact layout, applied once
                if(levelBar.getTag() == null) {
                    // Outside a page the cell uses a compact layout with thin bars and margins.
                    // levelBar's tag marks that the layout params were already changed, so they
                    // are adjusted once per view.
                    float zoomRatio = activity.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams levelLayoutParams = (LinearLayout.LayoutParams) levelBar.getLayoutParams();
                    LinearLayout.LayoutParams dotsLayoutParams = (LinearLayout.LayoutParams) dotsLayout.getLayoutParams();
                    levelLayoutParams.topMargin = Math.round(zoomRatio);
                    dotsLayoutParams.topMargin = Math.round(zoomRatio);
                    if(activity.mainUi.isOcchio()) {
                        // there is a compact level slider
                        LinearLayout.LayoutParams verticalParams = (LinearLayout.LayoutParams) verticalContainer.getLayoutParams();
                        verticalParams.width = Math.round(zoomRatio);
                        verticalParams.setMarginEnd(Math.round(zoomRatio));
                        verticalContainer.setLayoutParams(verticalParams);
                        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams) pinView.getLayoutParams();
                        pinParams.height = pinParams.width = Math.round(2f * zoomRatio);
                        pinView.setLayoutParams(pinParams);
                        levelLayoutParams.setMarginEnd(0);
                        levelLayoutParams.setMarginStart(Math.round(zoomRatio));
                        levelLayoutParams.height = Math.round(zoomRatio);
                        dotsLayoutParams.setMarginStart(Math.round(zoomRatio));
                        dotsLayoutParams.height = Math.round(zoomRatio);
                    } else {
                        levelLayoutParams.setMarginStart(Math.round(2f * zoomRatio));
                        levelLayoutParams.setMarginEnd(Math.round(2f * zoomRatio));
                        levelLayoutParams.height = Math.round(zoomRatio * 3f);
                        dotsLayoutParams.height = Math.round(zoomRatio * 3f);
                        dotsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    levelBar.setLayoutParams(levelLayoutParams);
                    dotsLayout.setLayoutParams(dotsLayoutParams);
                    levelBar.setTag(levelLayoutParams);
                }
                label.setVisibility(View.GONE);

                hideDeleteButton();
            }

            // Alphas map to 0–255; the default image alpha of 0.6 gives 153.
            unitImage.getDrawable().setAlpha(Math.round(imageAlpha * 255f));
            // Only one vendor variant also fades the image's parent background with
            // backgroundAlpha.
            if(activity.domain.isVendor(VariantConfig.Variant.Occhio)) {
                Drawable background = ((View) unitImage.getParent()).getBackground();
                background.setAlpha(Math.round(backgroundAlpha * 255f));
            }
        }

        // set opacity
        if(viewMode != UnitViewMode.UnitViewModeNormal) {
            // Outside normal mode a hidden cell is nearly transparent, while others re-apply the
            // mode's alpha and buttons.
            if(hidden) {
                rootView.setAlpha(0.07f);
            } else {
                applyViewMode(viewMode);
            }
        }

        // The cell being dragged keeps drag state 0; every other cell returns to state 2.
        if(dragTarget != null && dragTarget.getTag() instanceof Cell && (Cell) dragTarget.getTag() == this.cell) {
            UiUtils.setDragState(activity, rootView, 0);
        } else {
            UiUtils.setDragState(activity, rootView, 2);
        }
    }

    /**
     * Sets the icon's visibility and, when visible, its image tinted by the parent type; the
     * icon's parent is recorded as dirty either way.
     */
    public final void setAutomationIcon(int visible, int stateIcon) {
        automationIcon.setVisibility(visible);
        if(visible == View.VISIBLE) {
            cellVisible = true;
            UiUtils.setIcon(
                activity,
                automationIcon,
                stateIcon,
                this.cell.parent.type == CellType.CellTypeGroup
                    ? R.color.grouplabelcolor
                    : R.color.itemlabelcolor
            );
        }

        ViewGroup parentView = (ViewGroup) automationIcon.getParent();
        if(!dirtyParents.contains(parentView))
            dirtyParents.add(parentView);
    }

    /**
     * Turns a scroll into dimming or dragging. It returns false while the cell is inactive, armed
     * for selection, unbound or covered by an open page.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(!activated || canSelect || rootView == null || activity.mainUi.hasOpenPage()) {
            return false;
        }

        // With the group page open, the first scroll after each touch-down goes to the default
        // handler, so the page can be scrolled before dimming can start.
        if(isPageOpen() && allowScroll) {
            // the group page is open; let the first scroll through
            allowScroll = false;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // we have scroll; clear the long click pending state
        longPressPending = false;

        DimmerView dimmer;
        Fixture2 fp;

        // Single units: edit mode drags the cell; the select modes dim only a selected unit;
        // normal and select-multiple-from-root always dim; overheated or offline units are not
        // dimmed.
        if(!isMultiCell)
        {
            switch(viewMode)
            {
                case UnitViewModeEdit:
                    // drag the cell in edit mode
                    startDrag();
                    return true;

                case UnitViewModeSelectSingle:
                case UnitViewModeSelectMultiple:
                    if(!selected)
                    {
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                    break;

                case UnitViewModeNormal:
                case UnitViewModeSelectMultipleFromRoot:
                    break;

                default:
                    return super.onScroll(e1, e2, distanceX, distanceY);
            }

            if(checkOverheat()) {
                return false;
            }

            if(unit == null || !unit.online) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            // we will be dimming ; cancel other actions for the current operation
            interactive = false;
            // The dimmer gets the starting event e1 first and the current event e2 below, so it
            // sees the whole movement from where the finger went down.
            dimmerView = activity.mainUi.getDimmer();
            dimmerView.handleTouch(unit, e1);
            dimmer = dimmerView;
            fp = unit;
        }
        else
        {
            // grouped view
            if(viewMode == UnitViewMode.UnitViewModeEdit) {
                // drag the cell in edit mode
                startDrag();
                return true;
            }

            // check if we can dim
            if(!canInteract() || cell == null || !isRootReady() || this.cellType == CellType.CellTypeRoot)
            {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            // Multi-cells dim their current selection set, recollected here; edit mode drags
            // instead, and roots are never dimmed by scrolling.
            fp = getSelectionSet(true);

            // check if any unit is online
            boolean anyonlineSelected = false;
            // Dimming starts only if at least one selected unit is online; otherwise the scroll is
            // consumed with no effect.
            for(Unit u: fp.getUnits()) {
                if(u.online) {
                    anyonlineSelected = true;
                    break;
                }
            }

            if(!anyonlineSelected) {
                // all selected items are offline
                return false;
            }

            // cancel plain click event for the cell
            interactive = false;
            dimmerView = activity.mainUi.getDimmer();
            dimmerView.handleTouch(fp, e1);
            dimmer = dimmerView;
        }

        // Feeds the current position to the dimmer that was started above for either cell kind.
        dimmer.handleTouch(fp, e2);
        return true;
    }

    /**
     * Arming takes effect only while a long press is still pending; any change of the armed state
     * cancels the pending long press.
     */
    public void setDragArmed(boolean armed) {
        if(canSelect!=armed) {
            canSelect = armed && longPressPending;
            longPressPending = false;
        }
    }

    @Override
    public void setDropPosition(int pos) {

    }

    @Override
    public int getDropPosition() {
        return -1;
    }

    /**
     * True only for this view's own cell while it is selected.
     */
    @Override
    public boolean isSelected(Cell selectedCell) {
        return (cell == selectedCell && selected);
    }

    @Override
    public GridView getGridView() {
        return gridView;
    }

    @Override
    public Scene getScene() {
        return scene;
    }

    @Override
    public UnitViewMode getViewMode() {
        return viewMode;
    }

    @Override
    public CellFilter getActionHandler() {
        return cellFilter;
    }

    @Override
    public Casa getCasa() {
        return activity;
    }

    // Inner cells share the delegate of the page that shows this cell.
    @Override
    public UnitGridDelegate getDelegate() {
        return gridPage != null ? gridPage.getDelegate() : null;
    }

    /**
     * When the long click declines, for example because the mode doesn't allow controls, the long
     * press is treated as a click.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        Log2.log(this + "onLongPress " + longPressPending);
        if(rootView != null && longPressPending) {
            if (!onLongClick(rootView)) {
                onClick(rootView);
            }
        }

        super.onLongPress(e);
    }

    @Override
    public UnitGridPage getGridPage() {
        return null;
    }

    /**
     * Tints the progress layer with the colour, moves the level bar to level × 100 and places the
     * pin along the vertical bar at the given offset, each animated over 500 ms or set directly.
     */
    public final void animateProgress(boolean colorFlag, int color, boolean levelFlag, float level, boolean dimmableFlag, float offset, boolean animated) {
        if(colorFlag) {
            LayerDrawable background = (LayerDrawable) levelBar.getProgressDrawable().mutate();
            Drawable item = background.getDrawable(1);
            item.setColorFilter(new LightingColorFilter(0x000000, color));
        }
        if(levelFlag) {
            // Example: level 0.374 gives progress 37; nothing runs when the bar already shows that
            // value.
            int progress = Math.round(level * 100f);
            if(levelBar.getProgress() != progress) {
                if (animated) {
                    progressAnimator.setIntValues(progress);
                    progressAnimator.setDuration(500);
                    progressAnimator.start();
                } else {
                    levelBar.setProgress(progress);
                }
            }
        }
        if(dimmableFlag) {
            // The pin is centred on the point at offset × bar height below the bar's top. Example:
            // bar at y 10, height 100, offset 0.25 and an 8px pin give 10 + 25 − 4 = 31.
            float y = verticalBar.getY() + verticalBar.getHeight() * offset;
            y -= pinView.getHeight() / 2f;
            if(y != pinView.getY()) {
                if (animated) {
                    pinAnimator.setFloatValues(y);
                    pinAnimator.setDuration(500);
                    pinAnimator.start();
                } else {
                    pinView.setY(y);
                }
            }
        }
    }

    /**
     * Runs only for a bound unit whose fixture is loaded. A unit that needs firmware goes through
     * the upgrade flow or a firmware update page; any other unit first requests manager access,
     * and RoleRequestCallback opens the page once access is settled.
     */
    public final void openUnitPage() {
        if(rootView != null && unit != null && unit.fixtureType.isLoaded()) {
            boolean handled;
            // The update page and the update process are linked both ways so each can reach the
            // other.
            if (rootView != null && unit != null && unit.getDevice() != null && unit.getDevice().needsFirmwareUpdate()) {
                handled = true;
                if (!UI.showUpgradeIfNeeded(unit.session, getPageParent(), rootView, 11)) {
                    FirmwareUpdateProcess updateProcess = new FirmwareUpdateProcess(unit.getDevice(), null, unit.getDevice().getFirmwareGrade(), false, false);
                    BaseFragment parent = getPageParent();
                    Rect rect = BaseFragment.createRect(320, 480);
                    BaseFragment page = BaseFragment.create(FirmwareUpdatePage.class.getName(), parent, rootView, rect);
                    UI.showPage(page, "UpdatePage", true, true);
                    FirmwareUpdatePage updatePage = (FirmwareUpdatePage) page;
                    updatePage.updateSession = updateProcess;         // associate the process with the page
                    updateProcess.pendingConnection = updatePage; // attach the page to the process
                }
            } else {
                handled = false;
            }

            if (!handled) {
                // make sure we have management rights
                Unit unit = this.unit;
                int unitId = unit.deviceId;
                app.core.model.Unit session = unit.session;
                BaseFragment parentPage = getPageParent();
                // The device id, the session and the parent page are captured now so the callback
                // opens the page for this unit even if the view is rebound meanwhile.
                session.requestAccess(Role.RoleManager, new RoleRequestCallback(this, session, unitId, gridPage, parentPage));
                return;
            }
        }
        Log2.log(this + "not loaded " + unit);
    }

    /**
     * Opens the sub-page for a non-empty group. Multiple-select mode switches the scene page's
     * current cell and page; other modes create or reuse a grid page and show it in a fragment
     * transaction.
     */
    public final void openGroupPage() {
        if(!allowGroupPage || rootView == null || cell.getChildren().isEmpty()) {
            return;
        }

        // A cached page that was disposed or opened in another view mode is discarded and
        // replaced.
        if(groupGridPage != null && (groupGridPage.m_disposed || groupGridPage.m_viewMode != this.viewMode)) {
            groupGridPage = null;
        }

        if(viewMode == UnitViewMode.UnitViewModeSelectMultiple) {
            final UnitGridPage page = gridPage;
            final ScenePage scenePage = page.m_scene;
            scenePage.currentCell = cell;
            scenePage.currentPage = page;
            scenePage.showSegment();
            groupGridPage = (UnitGridPage) scenePage.currentPage;
        } else {
            UnitGridPage page = groupGridPage;
            if (page == null) {
                // create a new page
                page = (UnitGridPage) BaseFragment.create(UnitGridPage.class.getName(), gridPage.parentPage, null, null);
            }
            // The page gets this view's mode, the group's network and cell, this page as its
            // parent, the same action handler and the current selected unit.
            page.applyViewMode(viewMode);
            page.setNetworkSite(cell.network, null, cell);
            page.m_parent = gridPage;
            page.actionHandler = cellFilter;
            page.setSelectedUnit(gridPage.m_selectedUnit);

            FragmentManager manager = gridPage.getRootFragmentManager();
            FragmentTransaction transaction = UiUtils.beginTransaction(manager);
            // A reused page is switched in place of the current one; a new page is added to a
            // container instead.
            if (groupGridPage != null) {
                UiUtils.switchPage(transaction, gridPage, groupGridPage);
            } else {
                // On the main layer the current grid page is removed first, so the group page
                // replaces it instead of stacking on it.
                if(!gridPage.isPopup() && gridPage.getParentFragmentManager() == manager) {
                    // we are on the main layer - close the current page before opening the new one
                    transaction.remove(gridPage);
                }

                MainPage mainPage = gridPage.mainPage;
                UnitGridPage unitPage = mainPage != null ? mainPage.findUnitPage() : null;

                // The main page's own unit page adds into the main container; other grid pages add
                // into their own container.
                int containerId = gridPage == unitPage ? R.id.main : gridPage.getContainerId();
                transaction.add(containerId, page, "GroupGridPage");

                activity.mainUi.setCurrentPage(page);
                Log2.log("opening group fm=" + manager + " ft=" + transaction + " m_gridPage=" + gridPage + " pop=" + gridPage.isPopup() + " cid=" + gridPage.getContainerId() + " parent=" + gridPage.parentPage);
            }
            groupGridPage = page;
            transaction.commit();
        }
        // The opened page gets this cell as its overlay, whichever path opened it.
        if(groupGridPage!=null) {
            groupGridPage.setOverlay(this);
        }
    }

    /**
     * A group in single-select mode reports the page's selected unit; other cells report their
     * unit only while selected.
     */
    @Override
    public Unit getSelectedUnit() {
        if(viewMode == UnitViewMode.UnitViewModeSelectSingle && cellType == CellType.CellTypeGroup && gridPage != null) {
            return gridPage.m_selectedUnit;
        }
        return selected ? unit : null;
    }

    // applies the group selection to the grid
    public final void syncSelection(Unit unit, boolean selected) {
        // Marks the given unit's inner cell and makes the group selected when any inner cell is
        // selected. Example: selecting unit B in single-select mode clears A and C, sets B, and
        // leaves the group selected.
        boolean selectionState = false;
        GridView gridView = this.gridView;
        if(gridView != null) {
            UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) gridView.getAdapter();
            if(adapter != null) {
                List<UnitView> cells = adapter.getCells();
                if(cells != null) {
                    for (UnitView cell: cells) {
                        // radio selection resets the other cells
                        if(selected && viewMode == UnitViewMode.UnitViewModeSelectSingle) {
                            // Single-select behaves like radio buttons: a new selection clears the
                            // other inner cells first.
                            cell.selected = false;
                        }

                        if(cell.unit == unit) {
                            cell.selected = selected;
                        }

                        selectionState |= cell.selected;
                    }
                }
            }
            // The group's own flag changes only when an inner grid exists.
            this.selected = selectionState;
        }
    }

    /**
     * Multi-cells change selection only in multiple-select mode with a scene and a handler,
     * forwarding every unit of the selection set. Single units change selection in any mode, but
     * alpha, activation and handler calls follow only in the select modes.
     */
    public final void setSelected(boolean selected) {
        final UnitViewMode multiple = UnitViewMode.UnitViewModeSelectMultiple;
        final UnitViewMode multipleFromRoot = UnitViewMode.UnitViewModeSelectMultipleFromRoot;

        if(rootView == null) {
            return;
        }

        if(isMultiCell) {
            if(viewMode == multiple && scene != null && selectionHandler != null) {
                Log2.log(this + " setSelected " + selected);
                for (Unit unit: getSelectionSet(true).getUnits()) {
                    if (selected) {
                        selectionHandler.unitSelected(unit);
                    } else {
                        selectionHandler.unitDeselected(unit);
                    }
                }

                this.selected = selected;

                // manage delete button
                if(selected) {
                    showDeleteButton();
                } else {
                    hideDeleteButton();
                }

                // The whole group's change is announced as one scene change, followed by a redraw.
                activity.domain.dispatchEvent(NetworkEvent.sceneWasChanged, this.scene);
                refreshView();
            }

            return;
        }

        this.selected = selected;

        if(viewMode == UnitViewMode.UnitViewModeSelectSingle || viewMode == multiple || viewMode == multipleFromRoot) {
            // light up the unit
            rootView.setAlpha(selected ? 1.0f : 0.33f);

            if(activationHolder.getVisibility() == View.VISIBLE) {
                // On platform releases whose version string starts with "5", a visible status
                // holder is brought to front so it stays above the faded cell.
                if (Build.VERSION.RELEASE.startsWith("5")) {
                    activationHolder.bringToFront();
                }
            }

            if(selected) {
                activated = true;

                if(selectionHandler != null && unit != null) {
                    selectionHandler.unitSelected(unit);
                }
                if(viewMode == multiple || viewMode == multipleFromRoot) {
                    showDeleteButton();
                }
            } else {
                activated = false;

                if(selectionHandler != null && unit != null) {
                    selectionHandler.unitDeselected(unit);
                }

                if(viewMode == multiple || viewMode == multipleFromRoot) {
                    hideDeleteButton();
                }
            }

            if(scene != null) {
                activity.domain.dispatchEvent(NetworkEvent.sceneWasChanged, scene);
            }
        }
    }

    public final void hideSliderView() {
        // release the dimmer once it is hiding
        if(dimmerView != null && dimmerView.panType == DimmerPanType.DimmerPanTypeHiding) {
            // Once the dimmer reports that it is hiding, the view becomes interactive again and
            // the dimmer is released and hidden.
            Log2.log(this + "checkSliderView hides");
            interactive = true;
            dimmerView = null;
            activity.mainUi.hideDimmer();
        }
    }

    /**
     * Reuses the cached view while it is still a child of the given group; otherwise it looks the
     * view up by id and marks a rebuild, so rebinding into a different layout always rebuilds.
     */
    public final View getChildView(ViewGroup group, int id, View view) {
        if(view != null && group.indexOfChild(view) != -1) {
            return view;
        }
        needsRebuild = true;
        return group.findViewById(id);
    }

    /**
     * Group cells always count as admin views; unit cells do so only when their device can be
     * managed.
     */
    public boolean isAdminView() {
        return (unit != null && unit.getDevice() != null && unit.getDevice().canManage()) || cellType == CellType.CellTypeGroup;
    }

    /**
     * Used in log lines: a type tag, the hash code and, for named cells, the cell name.
     */
    @Override
    public String toString() {
        if(isMultiCell) {
            if(cellType == CellType.CellTypeAllUnits) {
                return "AllUnitsView(" + hashCode() + "): ";
            }
            if(cellType == CellType.CellTypeNearbyUnits) {
                return "NearestView(" + hashCode() + "): ";
            }
            if(cellType == CellType.CellTypeGroup) {
                return "Group(" + hashCode() + ", " + getCellName() + "): ";
            }
            if(cellType == CellType.CellTypeRoot) {
                return "Network(" + hashCode() + ", " + getCellName() + "): ";
            }
        }
        return "UnitView(" + hashCode() + ", " + getCellName() + "): ";
    }
}
