/*
 * Shows the scenes of either one network or a whole site in a grid, with an empty-state page when
 * there are none. createChildView picks the grid page or the empty page from the scene count.
 * onPopupLayoutChanged then wires that view: a lazily built adapter, a layout listener, and touch
 * and drag listeners. Scene lists are cached in scenes and rebuilt by getScenes. Domain events
 * either invalidate the adapter or call dismiss, which tears everything down through clearGrid and
 * reloads the page when it is visible. itemViews tracks the bound SceneView holders under its own
 * lock, so drag handling and scroll restoration can find the holder showing a given scene.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.model.Unit;
import app.core.model.Unit;
import app.model.Role;
import app.model.Scene;
import app.model.SceneType;
import app.model.Site;
import app.util.Log2;
import app.util.AdaptiveGridLayoutListener;
import app.util.GridLayoutListener;
import app.util.GridScroller;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

public class SceneGridFragment extends BaseFragment implements MenuListener {
    /**
     * Grid position to scroll to after the next getView pass; onSceneAdded sets it to the new
     * scene's position, and -1 means no scroll is pending.
     */
    public int scrollTarget;

    /**
     * Scene count that chose the layout in createChildView; -1 means not yet counted.
     * onPopupLayoutChanged compares it with a fresh count and rebuilds the page when they differ.
     */
    public int sceneCount;

    /**
     * Last drop position reported by UiUtils.getDragPosition during a drag; it is fed back into
     * the next call and reset when a drag starts or enters.
     */
    public int dropPosition;

    /**
     * Grid position that was under the drag pointer on the previous drag event, so the item there
     * can be sent an exit when the pointer moves away; -1 means none.
     */
    public int hoverPosition;

    /**
     * Scene source when showing a single network; getScenes and onSceneAdded give it precedence
     * over project.
     */
    public Unit network;

    /**
     * Scene source when showing a site; site scenes are recognised by a positive siteSceneId.
     */
    public Site project;

    /**
     * Last event passed to updateDrag, so that repeated calls with the same event refresh the grid
     * only once.
     */
    public DragEvent dragEvent;

    /**
     * Cached result of getScenes; null means the next call rebuilds it from network or project.
     */
    public ArrayList<Scene> scenes;

    /**
     * Passed to getLocalScenes/collectControls and to each SceneView.bind, so switching it changes
     * both which scenes are listed and how they are drawn.
     */
    public boolean editMode;

    public GridView gridView;

    public View pageView;

    public BaseAdapter adapter;

    /**
     * Position the grid should return to after the next adapter invalidation; during a drag it
     * follows the drop position, and -1 means use the first visible position.
     */
    public int pendingScrollPosition = -1;

    /**
     * Holders currently bound by the adapter; every access synchronizes on this list because drag
     * and scroll code read it through getItemViews snapshots.
     */
    public final List<SceneView> itemViews = new ArrayList<>();

    /**
     * All positions start at -1, the value the rest of the class treats as unset.
     */
    public SceneGridFragment()
    {
        scrollTarget = -1;
        sceneCount = -1;
        dropPosition = -1;
        hoverPosition = -1;
    }

    /**
     * Detaches each visible SceneView from the domain's listeners and drops its view, scene and
     * page references, so the holders hold nothing once the grid is gone. Resetting sceneCount to
     * -1 forces createChildView to recount, and removing this fragment as a domain listener stops
     * further scene events until it registers again.
     */
    public final void clearGrid()
    {
        GridView grid = gridView;
        if(grid != null)
        {
            int l = grid.getChildCount();
            for(int i = 0; i < l; i++)
            {
                SceneView scene1 = SceneView.fromView(gridView.getChildAt(i));
                if(scene1 != null)
                {
                    scene1.app.domain.removeListener(scene1);
                    scene1.unitView = null;
                    scene1.scene = null;
                    scene1.parentPage = null;
                    scene1.iconView = null;
                    scene1.gestureDetector = null;
                    scene1.labelView = null;
                    scene1.deleteButton = null;
                    scene1.controlsVisible = false;
                    scene1.touchActive = false;
                }
            }
            gridView.setAdapter(null);
            gridView.invalidateViews();
            gridView = null;
        }
        adapter = null;
        pageView = null;
        sceneCount = -1;
        scenes = null;
        Casa.instance.domain.removeListener(this);
    }

    /**
     * Opens a cancel-only dialog listing the scene types from R.array.scenetypes; picking an entry
     * is handled by the listener set on the name adapter below.
     */
    public void showAddSceneDialog()
    {
        RecyclerView listview = (RecyclerView)LayoutInflater.from(Casa.instance).inflate(R.layout.layout_dialog_listview, null).findViewById(R.id.dialog_list_view);
        Casa casa = Casa.instance;
        SceneNameAdapter nameAdapter = new SceneNameAdapter(casa, casa.getResources().getTextArray(R.array.scenetypes));
        listview.setAdapter(nameAdapter);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, -1, null, -1, null, R.string.btn_cancel, null);
        builder.setView(listview);
        final UiUtils.ConfirmDialog dialog = UiUtils.showDialog(Casa.instance, "sceneName", builder, true);
        nameAdapter.listener = new SceneNameAdapter.ItemListener() {
            // The chosen type and typed name make a new scene, which opens in the scene editor;
            // it joins the network when the editor saves it.
            @Override
            public void onItemSelected(int index, String name) {
                UiUtils.dismissDialog(dialog);
                Unit target = network;
                int siteSceneId = 0;
                // A site view has no network of its own, so the new scene goes to the site's first
                // network and gets a fresh site position from allocatePosition; network scenes
                // keep siteSceneId 0.
                if (target == null && project != null && !project.networks.isEmpty()) {
                    target = project.networks.get(0);
                    siteSceneId = project.allocatePosition();
                }
                // Neither a network nor a non-empty site: the dialog closes and no scene is made.
                if (target == null) {
                    return;
                }
                Scene scene = new Scene(target, Casa.instance.domain);
                scene.siteSceneId = siteSceneId;
                // An index outside SceneType.ALL, for example -1, falls back to a regular scene.
                scene.type = index >= 0 && index < SceneType.ALL.length ? SceneType.ALL[index] : SceneType.SceneTypeRegular;
                if (UiUtils.hasText(name)) {
                    scene.setName(name.trim());
                }
                SceneView.openScenePage(scene, Casa.instance, parentPage);
            }
        };
    }

    /**
     * The action bar is reset first and then set up for one of three states. In edit mode the
     * right button is "done" and the left is the add icon. A user who can edit gets "edit" on the
     * right, plus "leave" on the left only for a preview network; otherwise the left is cleared
     * and disabled. Anyone else gets only "leave", and only for a preview network.
     */
    public void updateActionButtons()
    {
        ActionBarHost actionbarhost = getActionBarController();
        if(actionbarhost == null)
            return;
        actionbarhost.resetViews(false, this);
        Drawable drawable;
        String s;
        String s1;
        SceneGridFragment onclicklistener;
        Boolean enabled;
        if(editMode)
        {
            String s2 = UiUtils.getString(Casa.instance, R.string.btn_done_android);
            enabled = Boolean.TRUE;
            actionbarhost.setRightText(s2, "done", null, this, enabled);
            drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_add);
            s = "";
            s1 = "add";
            onclicklistener = this;
        } else
        if(canEditScenes())
        {
            String s3 = UiUtils.getString(Casa.instance, R.string.btn_edit_android);
            enabled = Boolean.TRUE;
            actionbarhost.setRightText(s3, "edit", null, this, enabled);
            if(network != null && network.isPreview)
            {
                s = UiUtils.getString(Casa.instance, R.string.btn_leave);
                drawable = null;
                s1 = "leave";
                onclicklistener = this;
            } else
            {
                s = null;
                s1 = null;
                drawable = null;
                onclicklistener = null;
                enabled = Boolean.FALSE;
            }
        } else
        {
            // Without edit rights and outside a preview network, the bar is left as resetViews
            // cleared it.
            if(network == null || !network.isPreview)
                return;
            s = UiUtils.getString(Casa.instance, R.string.btn_leave);
            drawable = null;
            enabled = Boolean.TRUE;
            s1 = "leave";
            onclicklistener = this;
        }
        actionbarhost.setLeftText(s, s1, drawable, onclicklistener, enabled);
    }

    /**
     * Since && binds tighter than ||, a scene counts if it belongs to this network or, whenever a
     * site is set, if it has a positive siteSceneId. With a live grid the adapter is refreshed and
     * the new position becomes scrollTarget for getView to act on; without one the page is
     * rebuilt.
     */
    @Override
    public void onSceneAdded(Scene scene)
    {
        if(network != null && scene.network == network || project != null && scene.siteSceneId > 0)
        {
            if(adapter != null && gridView != null)
            {
                Log2.log((new StringBuilder()).append(this).append(" sceneWasAdded ").append(scene).append(" at ").append(scene.position).toString());
                adapter.notifyDataSetInvalidated();
                gridView.invalidateViews();
                scrollTarget = scene.position;
            } else
            {
                dismiss();
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onPopupLayoutChanged()
    {
        View sceneview = getView();
        if(sceneview == null)
            return;
        // The cache is cleared so getScenes returns a fresh list for the count check. The earlier
        // cached list, if any, is then put back, so the adapter keeps working from the list it
        // already had.
        ArrayList<Scene> arraylist = scenes;
        scenes = null;
        List<Scene> list = getScenes();
        if(arraylist != null)
            scenes = arraylist;
        // A count that differs from the one createChildView used means the wrong layout may be
        // showing (for example empty page versus grid), so the page is rebuilt.
        if(sceneCount != list.size())
        {
            dismiss();
            return;
        }
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if(dispatcher != null)
            dispatcher.register(this, null, -1L);
        // 0 and 8 are View.VISIBLE and View.GONE; the empty-state button is hidden for users who
        // cannot add scenes.
        int visibility = 0;
        if(sceneCount == 0)
        {
            TextView button = (TextView)sceneview.findViewById(R.id.unit_empty_button);
            if(button == null)
            {
                dismiss();
                return;
            }
            button.setText(R.string.scenes_emptyButton);
            Casa casa = Casa.instance;
            button.setTextColor(UiUtils.getColor(casa, casa.mainUi.isSpecialVendor() ? R.color.highlightColorDark : R.color.highlightColor));
            if(canEditScenes())
                button.setOnClickListener(this);
            else
                visibility = 8;
            button.setVisibility(visibility);
            ((TextView)sceneview.findViewById(R.id.unit_empty_label)).setText(R.string.scenes_emptyNote);
            ImageView imageview = (ImageView)sceneview.findViewById(R.id.unit_empty_lamp);
            imageview.setImageBitmap(BitmapFactory.decodeResource(Casa.instance.getResources(), R.drawable.big_scene));
            UiUtils.tintImage(Casa.instance, imageview, true);
        } else
        {
            // A non-empty list whose current view is not the grid page inflated by createChildView
            // cannot be wired here, so the page is rebuilt instead.
            if(pageView != sceneview)
            {
                dismiss();
                return;
            }
            // The adapter is built once per grid; later layout changes only invalidate it.
            if(adapter == null)
                adapter = new BaseAdapter() {

                    // Filled lazily by getCount from getScenes and cleared on every invalidation,
                    // so each data refresh rereads the scenes.
                    public List<Scene> sceneList;

                    @Override
                    @SuppressLint("InflateParams")
                    public View getView(int i1, View view, ViewGroup viewgroup)
                    {
                        Scene scene = sceneList.get(i1);
                        SceneView scene2 = SceneView.fromView(view);
                        // A recycled view is reused only if it already carries a SceneView.
                        // Otherwise a fresh view and holder are made.
                        if(scene2 == null)
                        {
                            view = Casa.instance.getLayoutInflater().inflate(R.layout.scene, null);
                            scene2 = new SceneView(Casa.instance);
                        }
                        synchronized(itemViews)
                        {
                            // Drop tracked items that are stale or about to be rebound
                            ArrayList<SceneView> arraylist = new ArrayList<>();
                            // An entry is dropped if its view is gone, if its view's tag no longer
                            // points back to it, or if it shares this holder, this view or this
                            // scene. That keeps each scene and each view tracked at most once.
                            for(SceneView unitview1 : itemViews)
                            {
                                View unitview = unitview1.unitView;
                                if(unitview == null || unitview.getTag() != unitview1 || (unitview1 == scene2 || unitview == view || unitview1.scene == scene))
                                    arraylist.add(unitview1);
                            }
                            itemViews.removeAll(arraylist);
                        }
                        ViewGroup viewgroup1 = (ViewGroup)view;
                        scene2.bind(scene, viewgroup1, SceneGridFragment.this, editMode);
                        // Sizes the cell from the grid, the item count and its index, so every
                        // rebinding also resizes it.
                        UiUtils.sizeGridItem(gridView, getCount(), i1, view);
                        synchronized(itemViews)
                        {
                            if(!itemViews.contains(scene2))
                                itemViews.add(scene2);
                        }
                        // scrollTarget is used once and cleared; the scroll runs 100 ms later
                        // through GridScroller, and it is not triggered while position 0 is being
                        // built.
                        int k1 = scrollTarget;
                        if(k1 != -1 && i1 != 0)
                        {
                            Casa casa = Casa.instance;
                            GridView gridview = gridView;
                            Unit.handler.postDelayed(new GridScroller(gridview, k1, casa), 100L);
                            scrollTarget = -1;
                        }
                        return view;
                    }

                    // Restores the scroll position across a data refresh. The target is
                    // pendingScrollPosition or, if unset, the first visible position, with 0
                    // bumped to 1 (first visible 0 gives selection 1). The holder still showing
                    // that scene supplies the pixel offset, or 0 if none is found. The grid is
                    // hidden, its views reclaimed, and a runnable scrolls back and shows the grid
                    // again.
                    @Override
                    public void notifyDataSetInvalidated()
                    {
                        super.notifyDataSetInvalidated();
                        if(sceneList != null)
                        {
                            final GridView grid = gridView;
                            if(grid != null)
                            {
                                int i1 = pendingScrollPosition;
                                if(i1 == -1)
                                    i1 = grid.getFirstVisiblePosition();
                                pendingScrollPosition = -1;
                                if(i1 == 0)
                                    i1 = 1;
                                grid.setSelection(i1);
                                Scene scene = i1 >= 0 && sceneList.size() > i1 ? sceneList.get(i1) : null;
                                SceneView match = null;
                                for(SceneView item : getItemViews())
                                {
                                    View unitview = item.unitView;
                                    if(unitview != null && item.scene == scene && unitview.getTag() == item)
                                    {
                                        match = item;
                                        break;
                                    }
                                }
                                int k1 = match != null ? UiUtils.getTopOffset(match.unitView, grid) : 0;
                                // The grid stays hidden until the deferred scroll has run.
                                grid.setVisibility(View.INVISIBLE);
                                grid.reclaimViews(new ArrayList<>());
                                final int scrollTo = i1;
                                final int offset = k1;
                                Unit.handler.postDelayed(new Runnable() {

                                    public boolean started;

                                    @Override
                                    public void run()
                                    {
                                        // The first run only sets started and passes itself to
                                        // runOnUiThread; the scroll and the return to visible
                                        // happen on the second run.
                                        if(started)
                                        {
                                            Log2.log((new StringBuilder()).append(this).append(" scroll to ").append(scrollTo).append(" offset=").append(offset).toString());
                                            grid.smoothScrollToPositionFromTop(scrollTo, offset, 0);
                                            grid.setVisibility(View.VISIBLE);
                                        } else
                                        {
                                            // Run once more on the UI thread before scrolling
                                            started = true;
                                            Casa.instance.runOnUiThread(this);
                                        }
                                    }
                                }, 10L);
                            }
                        }
                        // Both caches and the tracked holders are dropped so the next getCount and
                        // getView pass starts from a fresh scene list.
                        scenes = null;
                        sceneList = null;
                        synchronized(itemViews)
                        {
                            itemViews.clear();
                        }
                    }

                    @Override
                    public int getCount()
                    {
                        if(sceneList == null)
                            sceneList = getScenes();
                        return sceneList.size();
                    }

                    // The grid never asks for items by id or object; getView reads sceneList
                    // directly by index.
                    @Override
                    public Object getItem(int position)
                    {
                        return null;
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return 0L;
                    }
                };
            else
                adapter.notifyDataSetInvalidated();
            // First wiring of the grid page: find the grid, set it up, attach the adapter and
            // listeners. If the layout has no grid view, the page is rebuilt instead.
            if(gridView == null)
            {
                GridView gridview = (GridView)getView().findViewById(R.id.unit_grid);
                gridView = gridview;
                if(gridview == null)
                {
                    dismiss();
                    return;
                }
                UiUtils.setupGrid(Casa.instance, parentPage, gridview);
                gridView.setAdapter(adapter);
                // Large screens use AdaptiveGridLayoutListener and others a GridLayoutListener
                // built with the display metrics; in both cases the grid starts invisible before
                // the listener is added.
                if(Casa.instance.isLargeScreen())
                {
                    Casa casa = Casa.instance;
                    GridView gridview1 = gridView;
                    gridview1.setVisibility(View.INVISIBLE);
                    gridview1.addOnLayoutChangeListener(new AdaptiveGridLayoutListener(gridview1, casa, false));
                } else
                {
                    Casa casa = Casa.instance;
                    GridView gridview1 = gridView;
                    DisplayMetrics displaymetrics = casa.getResources().getDisplayMetrics();
                    gridview1.setVisibility(View.INVISIBLE);
                    gridview1.addOnLayoutChangeListener(new GridLayoutListener(gridview1, displaymetrics, casa));
                }
                View.OnTouchListener ontouchlistener = new SceneGridTouchListener(this);
                gridView.setOnTouchListener(ontouchlistener);
                gridView.setOnDragListener(new View.OnDragListener() {

                    // Linear search of a snapshot of the bound holders for the one whose scene
                    // sits at the given grid position; -1 or no match returns null.
                    public final SceneView findItemAt(int position)
                    {
                        if(position != -1)
                        {
                            for(SceneView item : getItemViews())
                            {
                                Scene scene = item.scene;
                                if(scene != null && scene.position == position)
                                    return item;
                            }
                        }
                        return null;
                    }

                    // Only reacts in edit mode with a live grid, and always returns true so the
                    // grid keeps receiving the drag. The action numbers are DragEvent constants: 1
                    // started, 2 location, 3 drop, 4 ended, 5 entered, 6 exited.
                    @Override
                    public boolean onDrag(View view, DragEvent dragevent)
                    {
                        if(editMode && gridView != null)
                        {
                            // A drag that ended with a successful drop refreshes the grid through
                            // updateDrag.
                            if(dragevent.getAction() == 4 && dragevent.getResult())
                                updateDrag(dragevent);
                            if(dragevent.getAction() == 1 || dragevent.getAction() == 5)
                            {
                                dropPosition = -1;
                                pendingScrollPosition = -1;
                            }
                            // The previous drop position is passed in and the new one replaces it;
                            // a non-negative result also becomes the position the grid returns to
                            // after the next invalidation.
                            dropPosition = UiUtils.getDragPosition(Casa.instance, gridView, dragevent, dropPosition);
                            if(dropPosition >= 0)
                                pendingScrollPosition = dropPosition;
                            int position = gridView.pointToPosition(Math.round(dragevent.getX()), Math.round(dragevent.getY()));
                            // Pointer over no item: the item hovered before, if any, is sent an
                            // exit and the hover is cleared.
                            if(position == -1)
                            {
                                if(hoverPosition != -1)
                                {
                                    SceneView scene = findItemAt(hoverPosition);
                                    if(scene != null)
                                        scene.handleDrag(scene.unitView, dragevent, 6, false);
                                }
                                hoverPosition = -1;
                            } else
                            {
                                // Moving onto a different item sends an exit to the old one first.
                                if(hoverPosition != -1 && hoverPosition != position)
                                {
                                    SceneView scene1 = findItemAt(hoverPosition);
                                    Log2.log((new StringBuilder()).append(this).append(" sent exit to ").append(scene1).toString());
                                    if(scene1 != null)
                                        scene1.handleDrag(scene1.unitView, dragevent, 6, false);
                                }
                                SceneView scene2 = findItemAt(position);
                                if(scene2 != null)
                                {
                                    // The item under the pointer gets a location update if it was
                                    // already hovered, otherwise an enter. On a drop it accepts,
                                    // it is then sent an ended event with a true result and the
                                    // hover is cleared.
                                    scene2.handleDrag(scene2.unitView, dragevent, hoverPosition == position ? 2 : 5, false);
                                    if(dragevent.getAction() == 3 && scene2.handleDrag(scene2.unitView, dragevent, 3, false))
                                    {
                                        scene2.handleDrag(scene2.unitView, dragevent, 4, true);
                                        hoverPosition = -1;
                                        return true;
                                    }
                                }
                                hoverPosition = position;
                            }
                        }
                        return true;
                    }
                });
            } else
            {
                // The grid already exists, so only the adapter is reattached and the views
                // redrawn.
                gridView.setAdapter(adapter);
                gridView.invalidateViews();
            }
        }
    }

    /**
     * A -1 count is filled in first. With scenes, a stored page view with no parent is handed back
     * as is; otherwise the old grid is cleared (which resets sceneCount), the scenes are recounted
     * and a new grid page is inflated. With none, the empty page is wrapped in a viewport-filling
     * ScrollView and pageView is cleared, so a later non-empty count fails the pageView check in
     * onPopupLayoutChanged and rebuilds the page.
     */
    @Override
    public View createChildView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        Log2.log((new StringBuilder()).append(this).append("onCreateView").toString());
        if(sceneCount == -1)
            sceneCount = getScenes().size();
        if(sceneCount > 0)
        {
            Log2.log((new StringBuilder()).append(this).append("onCreateView ").append(sceneCount).toString());
            if(pageView != null && pageView.getParent() == null)
            {
                Log2.log((new StringBuilder()).append("return old view ").append(pageView).toString());
            } else
            {
                clearGrid();
                sceneCount = getScenes().size();
                pageView = layoutinflater.inflate(R.layout.unit_grid_page, viewgroup, false);
            }
            return pageView;
        }
        pageView = null;
        Log2.log((new StringBuilder()).append(this).append("onCreateView ").append(0).toString());
        ScrollView unitview = new ScrollView(Casa.instance);
        unitview.addView(layoutinflater.inflate(R.layout.unit_empty_page, viewgroup, false));
        unitview.setFillViewport(true);
        return unitview;
    }

    /**
     * Every rebuild path goes through here: state is released, and the page is reloaded only if it
     * is showing.
     */
    @Override
    public void dismiss()
    {
        clearGrid();
        if(isVisible())
            UiUtils.reloadPage(this);
    }

    /**
     * Routes clicks by the tag or id the buttons were given in updateActionButtons and
     * onPopupLayoutChanged.
     */
    @Override
    public void onClick(View view)
    {
        if(view.getTag() == "edit")
        {
            requestEdit();
            return;
        }
        // Leaving edit mode resets both bar buttons and refreshes the grid through
        // updateDrag(null). The visible items then hide their edit controls when a grid and
        // non-empty cached scenes remain; otherwise the page is rebuilt.
        if(view.getTag() == "done")
        {
            ActionBarHost actionbarhost = getActionBarController();
            if(actionbarhost != null)
            {
                actionbarhost.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, Boolean.TRUE);
                actionbarhost.setLeftText(null, null, null, null, Boolean.FALSE);
            }
            editMode = false;
            updateDrag(null);
            if(gridView != null && scenes != null && !scenes.isEmpty())
            {
                int l = gridView.getChildCount();
                for(int i = 0; i < l; i++)
                {
                    SceneView scene = SceneView.fromView(gridView.getChildAt(i));
                    if(scene != null)
                        scene.hideControls();
                }

                updateActionButtons();
                return;
            } else
            {
                dismiss();
                return;
            }
        }
        if(view.getTag() == "add")
        {
            showAddSceneDialog();
            return;
        }
        if(view.getId() == R.id.unit_empty_button)
        {
            // A network asks for manager access and the callback gets the answer. A site whose
            // role includes manager calls the callback directly with true, and any other case does
            // nothing.
            AddSceneCallback authcallback = new AddSceneCallback(this);
            if(network != null)
                network.requestAccess(Role.RoleManager, authcallback);
            else
            if(project != null && project.getRole().includes(Role.RoleManager))
                authcallback.onResult(true);
            return;
        }
        if(view.getTag() == "leave")
        {
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
    }

    /**
     * Edit mode lists the add, done, tap, copy, drag and delete gestures; otherwise the help shows
     * the browsing gestures, plus the edit button only for users who can edit.
     */
    @Override
    public void showHelp()
    {
        HelpDialogFragment2 helpdialogfragment = HelpDialogFragment2.create(Casa.instance, parentPage);
        if(editMode)
        {
            LightingColorFilter colorfilter = UiUtils.highlightFilter;
            helpdialogfragment.addIconRow(R.drawable.icon_add, R.string.help_scenes_edit_add, colorfilter);
            helpdialogfragment.addTextRow(R.string.btn_done_android, R.string.help_scenes_edit_done);
            helpdialogfragment.addIconRow(R.drawable.icon_tap, R.string.help_scenes_edit_tap, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_hold, R.string.help_scenes_edit_copy, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_scenes_edit_drag, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_delete, R.string.help_scenes_edit_delete, colorfilter);
        } else
        {
            if(canEditScenes())
                helpdialogfragment.addTextRow(R.string.btn_edit_android, R.string.help_scenes_edit);
            LightingColorFilter colorfilter = UiUtils.highlightFilter;
            helpdialogfragment.addIconRow(R.drawable.icon_tap, R.string.help_scenes_tap, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_scene, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_horizontal_drag, R.string.help_scenes_pan, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_info, R.string.help_scenes_general1, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_info, R.string.help_scenes_general2, colorfilter);
            helpdialogfragment.addIconRow(R.drawable.icon_info, R.string.help_scenes_general3, colorfilter);
        }
        helpdialogfragment.showHelp(Casa.instance.getSupportFragmentManager(), "SceneGridPage");
    }

    /**
     * A scene counts if it belongs to this network or, when a site is set, if it has a positive
     * siteSceneId and belongs to the site's last network. The cache is then dropped. With a live
     * grid and scenes left the adapter is refreshed; otherwise, for example after the last scene
     * is removed, the page is rebuilt.
     */
    @Override
    public void onSceneChanged(Scene scene)
    {
        if(network == null || scene.network != network)
        {
            if(project == null || scene.siteSceneId <= 0)
                return;
            List<Unit> networks = project.networks;
            if((networks != null && !networks.isEmpty() ? networks.get(networks.size() - 1) : null) != scene.network)
                return;
        }
        scenes = null;
        if(adapter != null && gridView != null && !getScenes().isEmpty())
        {
            adapter.notifyDataSetInvalidated();
            gridView.invalidateViews();
        } else
        {
            dismiss();
        }
    }

    /**
     * The action buttons are refreshed only when the base class reports that it updated the
     * navigation.
     */
    @Override
    public boolean updateNavigation(boolean flag)
    {
        if(super.updateNavigation(flag))
        {
            updateActionButtons();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * When both a site and a network are set, the site role decides; with neither, editing is not
     * allowed.
     */
    public final boolean canEditScenes()
    {
        if(project != null)
            return project.getRole().includes(Role.RoleManager);
        if(network != null)
            return network.isManager();
        else
            return false;
    }

    /**
     * Returns the cached list when there is one. Otherwise a new list is built from the network,
     * or from the site when there is no network, and cached; with neither source the cached list
     * is empty.
     */
    public List<Scene> getScenes()
    {
        if(scenes != null)
            return scenes;
        ArrayList<Scene> arraylist1 = new ArrayList<>();
        if(network != null)
            arraylist1.addAll(network.getLocalScenes(editMode));
        else
        if(project != null)
            arraylist1.addAll(project.collectControls(editMode));
        scenes = arraylist1;
        return arraylist1;
    }

    /**
     * A null event always refreshes; a non-null one refreshes only when it differs from the last
     * event seen, and either way it becomes the new last event.
     */
    public void updateDrag(DragEvent dragevent)
    {
        if(gridView != null && adapter != null && (dragevent == null || dragevent != dragEvent))
        {
            Log2.log((new StringBuilder()).append(this).append(" moved").toString());
            adapter.notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
        dragEvent = dragevent;
    }

    /**
     * Same access rule as the empty-state button, but the callback switches on edit mode instead
     * of adding a scene.
     */
    public void requestEdit()
    {
        EditModeCallback authcallback = new EditModeCallback(this);
        if(network != null)
            network.requestAccess(Role.RoleManager, authcallback);
        else
        if(project != null && project.getRole().includes(Role.RoleManager))
            authcallback.onResult(true);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while getView keeps changing the
     * list.
     */
    public List<SceneView> getItemViews()
    {
        synchronized(itemViews)
        {
            return new ArrayList<>(itemViews);
        }
    }

    /**
     * Setting the same pair again does nothing. Otherwise, with a view and a source, a wired grid
     * is cleared first, which leaves sceneCount at -1. onPopupLayoutChanged then sees a count
     * mismatch and rebuilds the page through dismiss.
     */
    public void setSource(Unit network, Site project)
    {
        if(this.network == network && this.project == project)
            return;
        this.network = network;
        this.project = project;
        if(getView() != null && (this.network != null || this.project != null))
        {
            if(adapter != null && gridView != null)
                clearGrid();
            onPopupLayoutChanged();
        }
    }

    /**
     * Releases the grid, holders and listener registration along with the view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        clearGrid();
    }
}
