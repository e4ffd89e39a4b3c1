/*
 * Adapts a host's visible unit cells to a grid of UnitView holders. units caches
 * host.getVisibleUnits() until notifyDataSetInvalidated drops it. getView picks or creates a
 * holder, works out its selection from the host's scene, multi-select state or selected unit,
 * binds it and sizes the row. refreshBar queues a debounced UI-thread pass that sets clipping on
 * the holders' dirty parents. onShow, onPause and dispose forward to the adapter of any nested
 * gridView a holder carries, and an invalidation hides the grid, drops the cache and restores the
 * scroll position after a short delay.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import veldenia.ambi.R;

import app.model.Cell;
import app.model.CellType;
import app.model.Scene;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public final class UnitGridAdapter extends UnitGridPage.GridAdapter {
        /**
         * Holders currently bound to rows; findHolder searches this list and getView prunes it.
         */
        public final List<UnitView> holders = new ArrayList<>();
        public final UnitGridHost host;
        /**
         * Cached cell list; null means the next getCount or getView reloads it from the host.
         */
        public List<Cell> units;
        /**
         * True while a refreshBar pass is queued, so further calls add no second pass.
         */
        public boolean scheduled;

        public UnitGridAdapter(UnitGridHost host) {
            this.host = host;
        }

        @Override
        public List<UnitView> getCells() {
            return holders;
        }

        @Override
        public void refreshBar() {
            // Example: twenty getView calls in one layout queue a single pass.
            if (!scheduled) {
                scheduled = true;
                // After 100 ms the runnable reposts itself to the UI thread; the posted flag tells
                // the two runs apart, and only the second does the work and clears scheduled.
                app.core.model.Unit.handler.postDelayed(new Runnable() {
                    public boolean posted;

                    @Override
                    public void run() {
                        if (posted) {
                            scheduled = false;

                            // dim stays true only when no visible holder has any part of its root
                            // on screen, since getGlobalVisibleRect returns false for a fully
                            // hidden view.
                            boolean dim = true;
                            ArrayList<ViewGroup> refresh = new ArrayList();
                            for (UnitView holder : holders) {
                                if (holder.cellVisible) {
                                    View root = holder.rootView;
                                    if (root != null && root.getGlobalVisibleRect(new Rect())) {
                                        dim = false;
                                    }
                                }
                                // Dirty parents of every holder, visible or not, are collected
                                // once each.
                                for (ViewGroup dirty : holder.dirtyParents) {
                                    if (!refresh.contains(dirty)) {
                                        refresh.add(dirty);
                                    }
                                }
                            }

                            for (ViewGroup parent : refresh) {
                                // Both clipping flags are turned on when nothing is on screen and
                                // off otherwise.
                                UiUtils.setClipping(parent, dim, dim);
                            }
                        } else {
                            posted = true;
                            host.getCasa().runOnUiThread(this);
                        }
                    }
                }, 100L);
            }
        }

        @Override
        public void dispose() {
            List<UnitView> viewHolders = holders;
            if (viewHolders != null) {
                for (UnitView holder : viewHolders) {

                    // Holders with a groupGridPage are left bound and untouched, though the clear
                    // below still drops them from the list.
                    if(holder.groupGridPage != null)
                        continue;

                    // A nested grid's adapter is paused before its holder is torn down.
                    if (holder.gridView != null) {
                        UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) holder.gridView.getAdapter();
                        if (adapter != null) {
                            adapter.onPause();
                        }
                    }

                    // Unbinding runs while the holder still has all its references.
                    holder.unbind();
                    holder.unit = null;
                    holder.cell = null;
                    holder.rootView = null;
                    holder.selectionHandler = null;
                    holder.selected = false;
                    holder.unitImage = null;
                    holder.label = null;
                    holder.levelBar = null;
                    holder.dotsLayout = null;
                    holder.activationLabel = null;
                    holder.activationHolder = null;
                    holder.automationIcon = null;
                    holder.activityIndicator = null;
                    holder.deleteButton = null;
                    holder.gestureDetector = null;
                    holder.dimmerView = null;
                    holder.scene = null;
                    holder.unitsList = null;
                    holder.isMultiCell = false;
                    holder.dragTarget = null;
                    holder.gridPage = null;
                    holder.countLabel = null;
                    holder.needsRebuild = false;
                    holder.verticalContainer = null;
                    holder.verticalBar = null;
                    holder.unitCellView = null;
                    holder.dirtyParents.clear();

                    holder.releaseAdapter(true);
                }
                // With the list emptied, findHolder can no longer return any disposed holder.
                viewHolders.clear();
            }
        }

        @Override
        public void onShow() {
            List<UnitView> viewHolders = holders;
            if (viewHolders != null) {
                for (UnitView holder : viewHolders) {
                    // Each holder notifies its listeners and refreshes its view, then any nested
                    // grid adapter is shown as well.
                    holder.notifyListeners();
                    holder.updateView(false);
                    if (holder.gridView != null) {
                        UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) holder.gridView.getAdapter();
                        if (adapter != null) {
                            adapter.onShow();
                        }
                    }
                }
            }
        }

        @Override
        public void onPause() {
            // Only nested grid adapters are paused; this adapter's own holders stay bound.
            List<UnitView> viewHolders = holders;
            if (viewHolders != null) {
                for (UnitView holder : viewHolders) {
                    if (holder.gridView != null) {
                        UnitGridPage.GridAdapter adapter = (UnitGridPage.GridAdapter) holder.gridView.getAdapter();
                        if (adapter != null) {
                            adapter.onPause();
                        }
                    }
                }
            }
        }

        @Override
        public void onHide() {
            List<UnitView> viewHolders = holders;
            if (viewHolders != null) {
                for (UnitView holder : viewHolders) {
                    // Holders are unbound but stay in the list, so findHolder and getView can
                    // still reuse them.
                    holder.unbind();
                }
            }
        }

        /**
         * A holder matches only while its root is still tagged with it, which rejects holders
         * whose root has since been taken by another; a null cell matches a holder with no cell.
         */
        public final UnitView findHolder(Cell cell) {
            for (UnitView holder : holders) {
                if (holder.rootView != null && holder.cell == cell && holder.rootView.getTag() == holder) {
                    return holder;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // The cell list is loaded lazily after construction or invalidation.
            if (units == null) {
                units = host.getVisibleUnits();
            }
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A missing cache or out-of-range index triggers a reload; if the index is still out
            // of range the cell stays null and is bound as null.
            if (units == null || i < 0 || i >= units.size()) {
                units = host.getVisibleUnits();
            }
            Cell cell = i >= 0 && i < units.size() ? units.get(i) : null;
            UnitView holder = null;

            // In edit mode a detached recycled root is reused for this position when its tag is a
            // holder owning that root.
            if (host.getViewMode() == UnitViewMode.UnitViewModeEdit && view != null && view.getParent() == null) {
                Object tag = view.getTag();
                UnitView oldOne = tag instanceof UnitView && ((UnitView) tag).rootView == view ? (UnitView) tag : null;
                if (oldOne != null) {
                    UnitView current = findHolder(cell);
                    // When another holder is already bound to this cell, the two swap grid views,
                    // current takes the recycled holder's cell, each takes the other's child list
                    // when that list is non-empty, and both are flagged for rebuild.
                    if (current != null && oldOne != current) {

                        List<UnitView> oldChildren = current.getChildViews();
                        List<UnitView> newChildren = oldOne.getChildViews();

                        GridView temp = current.gridView;

                        current.gridView = oldOne.gridView;
                        current.needsRebuild = true;

                        if (oldOne.cell != null && current.cell != oldOne.cell) {
                            current.cell = oldOne.cell;
                            current.needsRebuild = true;
                        }

                        if (newChildren != null && !newChildren.isEmpty()) {
                            current.pendingChildren = newChildren;
                            current.needsRebuild = true;
                        }

                        oldOne.gridView = temp;
                        oldOne.needsRebuild = true;

                        if (oldChildren != null && !oldChildren.isEmpty()) {
                            oldOne.pendingChildren = oldChildren;
                            oldOne.needsRebuild = true;
                        }
                    }
                }
                // holder stays null when the recycled view did not carry a matching holder.
                holder = oldOne;
            }

            if (holder == null) {
                // Otherwise the holder already bound to this cell is reused.
                holder = findHolder(cell);
            }

            View rootView = holder == null ? null : holder.rootView;
            if (holder == null) {
                // A new holder is built from the host's grid view, page, activity and action
                // handler; the layout is inflated without a parent.
                holder = new UnitView(host.getGridView(), host.getGridPage(), host.getCasa(), host.getActionHandler());
            }
            if (rootView == null) {
                rootView = host.getCasa().getLayoutInflater().inflate(R.layout.unit, null);
            }

            boolean selected;
            // With a scene, a unit cell is selected when the scene holds its unit and a group cell
            // when the scene holds any of its units, e.g. units A and B with B in the scene; any
            // other cell type, or a null cell, is not selected.
            if (host.getScene() != null) {
                Scene scene = host.getScene();
                if (scene != null && cell != null) {
                    if (cell.type == CellType.CellTypeUnit) {
                        selected = scene.containsUnit(cell.unit);
                    } else if (cell.type != CellType.CellTypeGroup) {
                        selected = false;
                    } else {
                        // A group counts as selected when any of its units is in the scene
                        selected = false;
                        for (Unit unit : cell.getUnits()) {
                            if (scene.containsUnit(unit)) {
                                selected = true;
                                break;
                            }
                        }
                    }
                } else {
                    selected = false;
                }
            } else if (host.getViewMode() == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
                // In multi-select-from-root mode the host decides for each cell.
                selected = host.isSelected(cell);
            } else {
                // Otherwise a cell is selected when it contains the host's selected unit.
                selected = host.getSelectedUnit() != null && cell != null && cell.findCellOfUnit(host.getSelectedUnit()) != null;
            }

            ArrayList<UnitView> remove = new ArrayList<>();
            for (UnitView holder2 : holders) {
                // Holders with a lost or re-tagged root, the chosen holder itself, and any sharing
                // this root or this cell are dropped, so the chosen holder is added back exactly
                // once below.
                if (holder2.rootView == null || holder2.rootView.getTag() != holder2 || holder2 == holder || holder2.rootView == rootView || holder2.cell == cell) {
                    remove.add(holder2);
                }
            }
            holders.removeAll(remove);

            holder.bindCell(
                    cell, (ViewGroup) rootView,
                    host.getViewMode(), host.getScene(),
                    selected, host.getGridPage()
            );

            holders.add(holder);

            // Row sizing uses the full count and this position.
            UiUtils.sizeGridItem(host.getGridView(), getCount(), i, rootView);

            // Each bound row schedules the debounced clipping pass.
            refreshBar();

            return rootView;
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            if (units != null) {
                GridView gridView = host.getGridView();
                if (gridView != null) {
                    // A pending drop position wins over the first visible row and is reset to -1
                    // so it is used once; e.g. a drop at 7 scrolls to row 7.
                    int pos = host.getDropPosition() == -1 ? gridView.getFirstVisiblePosition() : host.getDropPosition();
                    host.setDropPosition(-1);

                    gridView.setSelection(pos);

                    // The cell at that position is read from the old list, and its holder's top
                    // offset inside the grid is kept, or 0 when no live holder shows it.
                    Cell cell = pos >= 0 && units.size() > pos ? units.get(pos) : null;
                    UnitView holder = findHolder(cell);
                    int offset = holder != null ? UiUtils.getTopOffset(holder.rootView, gridView) : 0;

                    // The grid stays invisible until the delayed runnable has scrolled and shows
                    // it again.
                    gridView.setVisibility(View.INVISIBLE);

                    // reclaimViews moves the grid's child and recycled views into a list that is
                    // then discarded, so the grid no longer holds them for reuse.
                    gridView.reclaimViews(new ArrayList<View>());

                    final int scrollPos = pos;
                    final int scrollOffset = offset;
                    // After 10 ms the runnable reposts itself to the UI thread; its second run
                    // jumps to the saved position and offset with zero duration, shows the grid
                    // and queues a clipping pass.
                    app.core.model.Unit.handler.postDelayed(new Runnable() {
                        public boolean posted;

                        @Override
                        public void run() {
                            if (posted) {
                                Log2.debug(this + " scroll to " + scrollPos + " offset=" + scrollOffset);
                                gridView.smoothScrollToPositionFromTop(scrollPos, scrollOffset, 0);
                                gridView.setVisibility(View.VISIBLE);
                                refreshBar();
                            } else {
                                posted = true;
                                host.getCasa().runOnUiThread(this);
                            }
                        }
                    }, 10L);
                }
            }
            // The cache is dropped only after the scroll target was read from it, and onHide then
            // unbinds every holder before rows are bound again.
            units = null;
            onHide();
        }
    }
