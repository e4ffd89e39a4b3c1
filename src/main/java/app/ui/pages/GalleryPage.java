/*
 * Shows a gallery's photos as rows in a ListView, or an empty-gallery placeholder when there are
 * none, and switches between viewing and editing modes. Photo-added and photo-removed callbacks
 * either invalidate the adapter or rebuild the page through dismiss, which clears the grid and
 * reloads the page while it is visible. createChildView picks or reuses the root view, and
 * onPopupLayoutChanged wires it up: it builds the adapter and list once per container and scrolls
 * to a newly added photo saved in pendingScrollPosition. Photos picked from the camera or the
 * system picker arrive in onActivityResult, are appended to the gallery, and then editing is
 * requested through startEdit. Tapping a photo opens one reused PhotoPage, either inside the
 * parent ScenePage or through UI.showPage.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.NetworkEvent;
import app.model.Photo;
import app.model.PhotoImage;
import app.model.Role;
import app.model.Scene;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Gallery page shows album's photos in a grid layout. */
public class GalleryPage extends BaseFragment implements GalleryListener, View.OnDragListener, MenuListener {

    /**
     * Photo created in onActivityResult; when onPhotoAdded receives this same instance it clears
     * the field and schedules a PhotoAddedTask 100 ms later.
     */
    public Photo pendingPhoto;

    /**
     * Gallery being shown; setGallery only ever assigns a non-null value to it.
     */
    public app.core.model.Unit gallery;

    /**
     * Reset to false by the "done" button and when the empty placeholder is built, and each reset
     * refreshes the action bar.
     */
    public boolean editing;

    /**
     * File the camera intent writes to; onActivityResult decodes from it and then deletes it.
     */
    public File cameraFile;

    /**
     * Kept so that openBigPhoto reconfigures one PhotoPage instead of creating a new one on each
     * tap.
     */
    public PhotoPage bigPhotoPage;

    /**
     * When set, action bar updates and big-photo pages go through this parent instead of this
     * page.
     */
    public ScenePage parentPage4;

    /**
     * Scene of parentPage4; the popup callbacks add or remove the units of every photo in it.
     */
    public Scene selection;

    /** List is used to keep track of PhotoViews that are in grid.
     * List can have views that are not in grid anymore, so instead of accessing ArrayList directly return only valid views from findCell() */
    public final ArrayList<PhotoView> cells = new ArrayList<>();

    /** Photo cells view group. */
    public View gridContainer;
    /**
     * The list, its adapter and the container are created in onPopupLayoutChanged and
     * createChildView and are released together in clearGrid.
     */
    public ListView gridView;
    public ListAdapter gridAdapter;

    /**
     * Page opened on top of the gallery; setGallery compares it with bigPhotoPage to decide
     * whether the shown photo needs refreshing.
     */
    public Fragment openPage;

    /**
     * 22 dp converted to pixels, for example 44 px at density 2.0.
     */
    public int dividerHeight;

    /** Position of a newly added photo, scrolled to after the grid has been laid out again. */
    public int pendingScrollPosition = -1;

    /** Returns photo cell view for photo album. */
    public PhotoView findCell(Photo photo) {
        for (PhotoView cell : cells) {
            // A recycled row view may now be tagged with a different PhotoView, so a cell counts
            // only while its root still points back to it; the photo match is by identity.
            if (cell.root != null && cell.album == photo && cell.root.getTag() == cell) {
                return cell;
            }
        }
        // No live cell shows this photo, for example when its row is scrolled out and has been
        // reused.
        return null;
    }

    @SuppressLint("ResourceType")
    @Override public void onClick(View view) {
        // Tags are compared by reference, so they must be the same string instances that
        // updateActionBar passes when it sets up the buttons.
        if (view.getTag() == "edit") {
            startEdit();
            return;
        }
        if (view.getTag() == "done") {
            // Every tracked cell is told to hide its controls, including ones whose rows were
            // reused.
            for (PhotoView cell : cells) {
                cell.hideControls();
            }
            if (editing) {
                editing = false;
                updateActionBar();
            }
            if (gridView != null) {
                // Without a drag listener, onDrag no longer auto-scrolls the grid.
                gridView.setOnDragListener(null);
            }
            return;
        }
        if (view.getTag() == "add") {
            showAddMenu(view);
            return;
        }
        if (view.getTag() == "leave") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }

        // Menu items use their string id as view id.
        if (view.getId() == R.string.gallery_useGallery) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The string id doubles as request code, and onActivityResult hands both ids to
            // decodePickedImage to tell camera results from picker results.
            startCameraIntent(intent, R.string.gallery_useGallery);
            return;
        }

        if (view.getId() == R.string.gallery_useCamera) {
            Intent intent = new Intent();
            // prepareCameraIntent fills the intent and returns the target file, which is kept for
            // decoding and deleting in onActivityResult.
            cameraFile = UiUtils.prepareCameraIntent(Casa.instance, intent);
            startCameraIntent(intent, R.string.gallery_useCamera);
            return;
        }

        // Clicks on the empty-gallery label or image, and any click while no grid exists, ask for
        // the manager role, and ClickTask receives the clicked view.
        if (gridView == null || view.getId() == R.id.empty_gallery_step1 || view.getId() == R.id.empty_gallery_image) {
            gallery.requestAccess(Role.RoleManager, new ClickTask(this, view));
        }
    }

    /** Update action bar buttons for the current editing state. */
    public void updateActionBar() {
        ActionBarHost actionBar;
        // A parent ScenePage owns the navigation bar, so only the parent is refreshed.
        if (parentPage4 != null) {
            parentPage4.updateNavigation(false);
            return;
        }

        actionBar = getActionBarController();
        if (actionBar == null) {
            return;
        }

        actionBar.resetViews(false, this);

        String leftBtn = null;
        String action = null;
        Drawable left = null;

        // In editing mode Done goes on the right and an add icon with empty text on the left.
        // Otherwise Edit appears only for managers and Leave only when canLeave is set, so the
        // left slot can end up with no text and no action.
        if (editing) {
            leftBtn = UiUtils.getString(Casa.instance, R.string.btn_done_android);
            actionBar.setRightText(leftBtn, "done", null, this, true);

            leftBtn = "";
            action = "add";
            left = UiUtils.getDrawable(Casa.instance, R.drawable.icon_add);

        } else {
            if (gallery != null && gallery.isManager()) {
                actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, true);
            }
            if (gallery != null && gallery.canLeave) {
                leftBtn = UiUtils.getString(Casa.instance, R.string.btn_leave);
                action = "leave";
            }
        }


        // The click listener and enabled flag follow whether an action was chosen, so a left slot
        // without an action does nothing.
        actionBar.setLeftText(leftBtn, action, left, action != null ? this : null, action != null);
    }

    @Override public void onPopupShown() {
        if (selection == null) {
            return;
        }

        // Adds every unit of every gallery photo to the scene selection; onPopupStarted below does
        // the reverse.
        for (Photo photo : gallery.getPhotos()) {
            for (Unit unit : photo.collectUnits()) {
                selection.addUnit(unit);
            }
        }
    }

    @Override public void onPopupStarted() {
        if (selection == null) {
            return;
        }

        for (Photo photo : gallery.getPhotos()) {
            for (Unit unit : photo.collectUnits()) {
                selection.removeUnit(unit);
            }
        }
    }

    @Override public void onPopupReady() {
        if (selection == null) {
            return;
        }

        for (Photo photo : gallery.getPhotos()) {
            for (Unit unit : photo.collectUnits()) {
                // Each unit is added again if the selection already contains it and removed if
                // not, so the current membership is applied once more to every unit.
                if (selection.containsUnit(unit)) {
                    selection.addUnit(unit);
                } else {
                    selection.removeUnit(unit);
                }
            }
        }
    }

    public void openBigPhoto(Photo photo, boolean showDelete) {
        PhotoPage page = bigPhotoPage;
        // The first call creates the PhotoPage; later calls overwrite the fields of the same
        // instance.
        if (page == null) {
            page = (PhotoPage)create(PhotoPage.class.getName(), null, null, null);
        }
        page.photo = photo;
        page.editMode = showDelete;
        page.pageStack = this;
        page.pageMenuListener = null;
        page.parentGallery = parentPage4;
        // A scene is passed only when there is a parent ScenePage.
        page.sceneSelector = parentPage4 != null ? parentPage4.scene : null;
        if (parentPage4 != null) {
            parentPage4.showPage(page, "BigPhoto", true);
        } else {
            UI.showPage(page, "BigPhoto", true, false);
        }
        // The page is remembered and recorded as the open page, which setGallery checks when it
        // refreshes the shown photo during a restore.
        bigPhotoPage = page;
        setPageHost(page);
    }

    @Override public boolean onDrag(View view, DragEvent event) {
        // Only drag-location events over the list in editing mode scroll; the list's grandparent
        // is assumed to be the ScrollView.
        if (editing && view == gridView && event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            ScrollView gridScroller = (ScrollView)view.getParent().getParent();

            Rect gridRect = new Rect();
            view.getGlobalVisibleRect(gridRect);

            // Converts the drag Y into the same frame as gridRect and subtracts the scroll offset,
            // for example 300 + 150 - 100 = 350.
            int top = (int)event.getY() + gridRect.top - gridScroller.getScrollY();
            // The auto-scroll margin is 100 dp, for example 300 px at density 3.0.
            UiUtils.autoScroll(gridScroller, gridRect, top, Math.round(Casa.instance.getResources().getDisplayMetrics().density * 100.0F));
        }
        // Returning false lets the view's own drag handling run too.
        return false;
    }

    @Override public boolean updateNavigation(boolean clearGrid) {
        // The action bar is refreshed only when the base class reports that the navigation
        // changed.
        if (super.updateNavigation(clearGrid)) {
            updateActionBar();
            return true;
        }
        return false;
    }

    /** Clear the grid view. */
    public final void clearGrid() {
        if (gallery != null) {
            // Detaching the listener keeps photo events from reaching a grid that is being torn
            // down.
            gallery.removeListener(this);
        }
        for (PhotoView cell : cells) {
            // Each cell is disposed before the list is emptied.
            cell.dispose();
        }
        cells.clear();
        gridAdapter = null;
        if (gridView != null) {
            // The list loses its adapter before the reference is dropped, so the old list no
            // longer draws from discarded rows.
            gridView.setAdapter(null);
            gridView.invalidateViews();
            gridView = null;
        }
        gridContainer = null;
        // A pending scroll target is dropped because the views it would scroll to are gone.
        pendingScrollPosition = -1;
    }

    @Override public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");

        // With no gallery or no photos, the placeholder is wrapped in a ScrollView that fills the
        // viewport, and editing mode is left.
        if (gallery == null || gallery.getPhotos().isEmpty()) {
            gridContainer = null;

            if (editing) {
                editing = false;
                updateActionBar();
            }

            ScrollView root = new ScrollView(Casa.instance);
            View child = inflater.inflate(R.layout.empty_gallery, container, false);
            root.addView(child);
            root.setFillViewport(true);
            return root;
        }

        // A view can have only one parent, so a container that is still attached, or none at all,
        // leads to a full clear and a fresh inflate; a detached container is reused.
        if (gridContainer == null || gridContainer.getParent() != null) {

            clearGrid();

            gridContainer = inflater.inflate(R.layout.gallery_grid_page, container, false);
        }
        return gridContainer;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isVisible()) {
            Log2.log(this + "onConfigurationChanged");
            // A visible page is rebuilt on a configuration change.
            dismiss();
        }
    }

    @Override public void dismiss() {
        // Clears the grid and, if the page is visible, has UiUtils reload it.
        clearGrid();

        if (isVisible()) {
            UiUtils.reloadPage(this);
        }
    }

    @Override public Fragment getPageHost() {
        return openPage;
    }

    @Override public void setPageHost(Fragment openPage) {
        Log2.log(this + " setOpen " + openPage);
        this.openPage = openPage;
    }

    @Override public void showHelp() {
        HelpDialogFragment2 help = HelpDialogFragment2.create(Casa.instance, parentPage);

        // The help rows match the buttons that updateActionBar shows in the current mode.
        if (editing) {
            help.addTextRow(R.string.btn_done_android, R.string.help_gallery_edit_done);
            help.addIconRow(R.drawable.icon_add, R.string.help_gallery_edit_add, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_gallery_edit_drag, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_delete, R.string.help_gallery_edit_delete, UiUtils.highlightFilter);
        } else {
            help.addTextRow(R.string.btn_edit_android, R.string.help_gallery_edit);
            help.addIconRow(R.drawable.icon_gallery, R.string.help_gallery_general, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_tap, R.string.help_gallery_photo_tap, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_control, R.string.help_gallery_control_gestures, UiUtils.highlightFilter);
        }

        help.showHelp(Casa.instance.getSupportFragmentManager(), "GalleryPageHelp");
    }

    public void setGallery(app.core.model.Unit gallery, ScenePage parentPage4) {
        this.parentPage4 = parentPage4;
        if (parentPage4 != null) {
            // The selection is replaced only when a parent is given, so a null parent keeps the
            // previous one.
            this.selection = parentPage4.scene;
        }

        // Listening stops on the previous gallery before switching.
        if (this.gallery != null) {
            this.gallery.removeListener(this);
        }

        // A null argument leaves the gallery field unchanged.
        if (gallery != null) {
            this.gallery = gallery;

            if (gallery.domain != null) {
                gallery.domain.register(this, null, -1);
            }
        }

        // While the main page is restoring, the grid is rebuilt and an open big-photo page is
        // pointed at the matching photo of the updated gallery.
        if (mainPage != null && mainPage.restoring) {
            dismiss();

            PhotoPage page = bigPhotoPage;
            // Applies only when the big-photo page is the one open on top and its photo belongs to
            // the current gallery.
            if (page != null && openPage == page && page.photo != null && this.gallery != null && page.photo.network == this.gallery) {
                // Replace the shown photo with the photo of the updated network that has the same image.
                PhotoImage image = page.photo.image;
                Photo updated = null;
                if (image != null && image.demoKey != null) {
                    for (Photo candidate : this.gallery.getPhotos()) {
                        // Photos are matched by equal image demoKey, and the first match wins.
                        if (candidate.image != null && image.demoKey.equals(candidate.image.demoKey)) {
                            updated = candidate;
                            break;
                        }
                    }
                }
                if (updated != null) {
                    page.photo = updated;
                }
                // Asks the PhotoPage to redraw, whether or not a replacement photo was found.
                bigPhotoPage.onConfigurationChanged(null);
            }
        }
    }

    @Override public void onPhotoAdded(Photo photo) {
        Log2.log(this + "photoWasAdded " + photo);
        // A null photo passes this check and still causes the list to be invalidated.
        if (gallery == null || (photo != null && photo.network != gallery)) {
            return;
        }

        if (gridView != null) {
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }

        if (photo != null) {
            // Saved so that onPopupLayoutChanged can scroll to the new photo after the next
            // layout.
            pendingScrollPosition = photo.position;
        }

        // Only the photo created by onActivityResult triggers the delayed task, and it does so
        // once because the field is cleared first.
        if (pendingPhoto != null && pendingPhoto == photo) {
            pendingPhoto = null;
            UiUtils.runDelayed(Casa.instance, new PhotoAddedTask(this, photo), 100);
        }
    }

    @Override public void onPhotoRemoved(Photo photo) {
        Log2.log(this + "photoWasRemoved " + photo);
        if (gallery == null || photo == null || photo.network != gallery) {
            return;
        }

        // Removing the last photo, or getting a removal with no list, rebuilds the page so the
        // empty placeholder can appear.
        if (gallery.getPhotos().isEmpty() || gridView == null) {
            dismiss();
            return;
        }

        ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
        gridView.invalidateViews();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The grid and its cells are released together with the fragment's view.
        this.clearGrid();
    }

    @Override public void onPopupLayoutChanged() {
        if (gallery != null && gallery.domain != null) {
            gallery.domain.register(this, null, -1);
        }

        View rootView = getView();

        // Photo views have tag which has pointer back to PhotoView.
        cells.clear();

        // The cell list is emptied even when there is no root view; cells are added again as the
        // adapter rebuilds its rows.
        if (rootView == null) {
            return;
        }

        List<Photo> photos = gallery != null ? gallery.getPhotos() : null;
        if (photos == null || photos.isEmpty()) {
            // Image & step1 label share the same click handler.
            TextView step1 = (TextView)rootView.findViewById(R.id.empty_gallery_step1);
            // A leftover grid container or a missing placeholder means the shown view is the wrong
            // kind, so the page is rebuilt.
            if (gridContainer != null || step1 == null) {
                dismiss();
                return;
            }
            int highlightColor;
            // Dark highlight for the special vendor UI, the normal highlight otherwise.
            if (Casa.instance.mainUi.isSpecialVendor()) {
                highlightColor = R.color.highlightColorDark;
            } else {
                highlightColor = R.color.highlightColor;
            }
            step1.setTextColor(UiUtils.getColor(Casa.instance, highlightColor));
            ImageView imageBtn = (ImageView)rootView.findViewById(R.id.empty_gallery_image);
            // Set click handlers only if there is a gallery.
            if (this.gallery != null) {
                step1.setOnClickListener(this);
                imageBtn.setOnClickListener(this);
            }
        } else {
            // The root must be the current grid container, otherwise the page is rebuilt.
            if (gridContainer != rootView) {
                dismiss();
                return;
            }
            // The adapter and list are set up once per container, and clearGrid nulls both so the
            // next layout sets them up again.
            if (gridAdapter == null || gridView == null) {
                if (gridView != null) {
                    gridView.invalidateViews();
                }
                gridAdapter = new PhotoListAdapter(this);
                gridView = (ListView)rootView.findViewById(R.id.unit_grid);

                dividerHeight = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 22.0F);
                gridView.setDivider(null);
                gridView.setDividerHeight(dividerHeight);
            }
            // The adapter is reattached and invalidated on every layout so that rows, and with
            // them the cells, are rebuilt.
            gridView.setAdapter(gridAdapter);
            ((BaseAdapter)gridAdapter).notifyDataSetInvalidated();
        }

        // The position is copied for the runnable and the field is reset, so each added photo
        // causes one scroll. For example, a photo added at position 4 scrolls to that photo's cell
        // about 100 ms later.
        final int pos = pendingScrollPosition;
        if (pos != -1) {
            pendingScrollPosition = -1;

            // Scroll to the new photo later, once from the handler and then again on the UI thread.
            app.core.model.Unit.handler.postDelayed(new Runnable() {
                // Set on the first run, which happens on the handler's thread, so that the second
                // run, on the UI thread, does the scrolling.
                public boolean callPosted;

                @Override public void run() {
                    if (!callPosted) {
                        callPosted = true;
                        Casa.instance.runOnUiThread(this);

                    } else if (gridContainer != null) {
                        // pos is the photo position stored in onPhotoAdded. The photo at that
                        // position is looked up and its cell found through findCell().
                        PhotoView cell = null;
                        if (gallery != null) {
                            for (Photo photo : gallery.getPhotos()) {
                                if (photo.position == pos) {
                                    cell = findCell(photo);
                                    break;
                                }
                            }
                        }
                        if (cell != null) {
                            View photoView = cell.root;
                            // Scrolls the container so that the new photo's row is at the top.
                            gridContainer.scrollTo(0, photoView.getTop());
                            Log2.log(GalleryPage.this + " moved to pos " + pos + " view.top=" + photoView.getTop());
                        }
                    }
                }
            }, 100);
        }
    }

    /** Request manager access for editing. */
    public final void startEdit() {
        Log2.log(this + "onEdit");
        // Editing is not turned on here; EditTask is handed to the manager-role access request.
        gallery.requestAccess(Role.RoleManager, new EditTask(this));
    }

    public void showAddMenu(View anchor) {
        ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);

        // The camera item is offered only on devices with a camera, and both items use string ids
        // as view ids, so onClick can route them.
        if (Casa.instance.hasCamera()) {
            menu.addItem(R.string.gallery_useCamera, this);
        }
        menu.addItem(R.string.gallery_useGallery, this);

        menu.showMenu(this, "addPhoto", anchor);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request ids and cameraFile are passed so the helper can decode from either source.
        // A null result returns before the camera file cleanup at the end.
        Bitmap bitmap = UiUtils.decodePickedImage(Casa.instance, requestCode,
            R.string.gallery_useCamera, R.string.gallery_useGallery,
            resultCode, data, cameraFile, 1000, false);
        if (bitmap == null) {
            return;
        }

        if (gallery != null) {
            if (gallery.domain != null) {
                gallery.domain.register(this, null, -1);
            }

            // A new image gets the bitmap and is added to the gallery before the photo that uses
            // it is built.
            PhotoImage img = gallery.newPhotoImage();
            img.setBitmap(bitmap);
            gallery.addImage(img, true);
            Photo photo = new Photo(gallery);
            // Opacity is set to 0.3 and the gallery notified only if the new photo's value
            // differs.
            if (0.3F != photo.opacity) {
                photo.opacity = 0.3F;
                photo.network.notifyChanged();
            }
            // Likewise the image is attached, its owner set to the gallery, and the gallery
            // notified only if the image is not yet set.
            if (img != photo.image) {
                photo.image = img;
                (img.owner = photo.network).notifyChanged();
            }

            // onPhotoAdded recognises this photo and runs the follow-up task for it.
            pendingPhoto = photo;

            // Append the photo to the gallery unless it is already there.
            app.core.model.Unit network = gallery;
            boolean contains;
            // Each access to the photos list is synchronized on the list, separately for the
            // contains check, the size read and the add.
            synchronized (network.photos) {
                contains = network.photos.contains(photo);
            }
            if (!contains) {
                int size;
                synchronized (network.photos) {
                    size = network.photos.size();
                }
                // The new position equals the current count, for example 4 when four photos exist,
                // which places the photo last.
                photo.setPosition(size, true);
                synchronized (network.photos) {
                    network.photos.add(photo);
                }
                network.dispatchEvent(NetworkEvent.photoWasAdded, photo);
                network.notifyChanged();
            }

            // Adding a photo leads straight into editing, and startEdit requests manager access
            // first.
            if (!editing) {
                startEdit();
            }
        }

        // The camera file is removed after a result from either source; a failed delete is only
        // logged, and the field is cleared either way.
        if (cameraFile != null) {
            if (!cameraFile.delete()) {
                Log2.log(this + "onActivityResult delete failed for file " + cameraFile);
            }
            cameraFile = null;
        }
    }

}
