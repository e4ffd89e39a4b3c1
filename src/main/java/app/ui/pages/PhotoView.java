/*
 * Binds one Photo to a view tree holding an image, a label, a delete button and one PhotoCell per
 * fixture control, and turns touches, clicks, long presses, scrolls and drags into unit toggles,
 * cell focus, dimmer gestures or photo reordering. bind() must run first: it reacquires child
 * views, registers with the network's event dispatcher, rebuilds the cells and installs the
 * listeners, after which onFixtureRefAdded, onFixtureRefRemoved and onPhotoChanged keep cells and
 * label in step with the model. Behaviour splits on whether a GalleryPage controller is set
 * (thumbnail that can be dragged to reorder) or not (standalone view where editing places and
 * focuses cells), and on whether a scene layer is active, which makes cells checkable. Each
 * ACTION_DOWN in onTouch picks the target (selected, hitCell) that the later click, long-click and
 * scroll handlers act on.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.CellBase;
import app.model.Fixture2;
import app.model.FixtureRef;
import app.model.NetworkEvent;
import app.model.Photo;
import app.model.PhotoImage;
import app.model.PhotoSelection;
import app.model.Scene;
import app.model.Unit;
import app.model.VariantConfig;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoView extends BaseControlView implements View.OnClickListener, View.OnTouchListener, View.OnLayoutChangeListener, View.OnLongClickListener, SelectionHandler, View.OnDragListener
{
    public final Casa activity;
    public ViewGroup root;
    public ImageButton deleteButton;
    public ImageView imageView;
    public TextView label;

    /**
     * Target of the current gesture, reset on each ACTION_DOWN: the hit cell's unit, otherwise a
     * PhotoSelection of the checked cells' units when a layer is active, otherwise the photo
     * itself.
     */
    public Fixture2 selected;

    public Photo album;

    /**
     * Page root given to bind; compared on the next bind to decide whether the full init can be
     * skipped.
     */
    public ViewGroup parentGroup;

    /**
     * Taken from the controller's parentPage4 or else the host's parentGallery; its scene becomes
     * layer, and a non-null layer switches cells to checkable selection and makes setFocusedCell a
     * no-op.
     */
    public ScenePage session;
    public Scene layer;

    /**
     * The one focused cell in standalone editing; setFocusedCell keeps it checked and drawn in
     * front.
     */
    public PhotoCell focusedCell;
    public PhotoPage host;
    public GalleryPage controller;

    public GestureDetector gestureDetector;

    /**
     * Created lazily in bind and reused; rebuilt on each full bind and updated by the add and
     * remove callbacks.
     */
    public List<PhotoCell> cells;

    /**
     * Set by unitSelected and cleared once onFixtureRefAdded focuses its cell; while it is set,
     * unitSelected creates no further control.
     */
    public FixtureRef pendingSlot; // Control waiting to be added to the photo
    /**
     * Armed on ACTION_DOWN; cleared by a move of more than 20 px, by ACTION_CANCEL or when a long
     * press is handled, and onLongClick acts only while it is set.
     */
    public boolean longPressPending = false;
    /**
     * False while a drag or dimmer gesture runs; onClick and onLongClick do nothing then.
     */
    public boolean dragEnabled;
    public boolean editing;
    /**
     * Forces bind past its skip check; set when root changes or a child view had to be looked up
     * again.
     */
    public boolean needsRebind = false;
    public float downX, downY;
    /**
     * Cell nearest the last down point if within 15% of the image's larger side, else null.
     */
    public PhotoCell hitCell;

    public static final int MODE_NONE = 0;

    /**
     * Half-size of a new control's bounds in 0..1 photo coordinates; the default 0.1 gives a
     * square from 0.4 to 0.6, and onLayoutChange recomputes it.
     */
    public float thumbSize = 0.1f;

    /**
     * In standalone editing with no control pending, creates a control for the unit centred on the
     * photo, adds it to the photo and announces it; the new cell is focused later in
     * onFixtureRefAdded through pendingSlot. Any other call just clears pendingSlot.
     */
    @Override
    public void unitSelected(Unit unit)
    {
        if (controller == null && editing && unit != null && pendingSlot == null)
        {
            FixtureRef sr = new FixtureRef(album.network);
            sr.unit = unit;
            RectF r = new RectF();
            r.left = r.top = 0.5f - thumbSize;
            r.right = r.bottom = 0.5f + thumbSize;
            sr.setBounds(r);
            pendingSlot = sr;
            // The contains test and the add happen under the list's own lock as one step; an equal
            // control already present ends the call with no event.
            synchronized (album.controls)
            {
                if (album.controls.contains(sr))
                {
                    return;
                }
                album.controls.add(sr);
            }
            // The photo link, the controlWasAdded event and the change notice come only after the
            // control is in the list.
            sr.photo = album;
            album.network.dispatchEvent(NetworkEvent.controlWasAdded, sr);
            album.network.notifyChanged();
        }
        else
        {
            pendingSlot = null;
        }
    }

    /**
     * Attaches this object to newRoot, keeping child views that are still children of it; when
     * photo, page root, controller and editing flag match the last bind and nothing forced a
     * rebind, it stops after the view lookup and background. Otherwise it re-registers with the
     * dispatcher, disposes old cells, installs listeners, sets the (possibly upscaled) bitmap,
     * creates one cell per control and sets up the label.
     */
    public void bind(Photo photo, ViewGroup newRoot, ViewGroup newPageRoot, GalleryPage controller, boolean editing, PhotoPage host)
    {
        this.host = host;
        longPressPending = false;
        // If the root is not same as previous, we need to reacquire all subcontrols which are actually a part of newRoot.
        needsRebind = needsRebind || root != newRoot;

        if (root != null)
        {
            // The old root drops its tag because onClick recognises this view's root by a
            // PhotoView tag.
            root.setTag(null);
            if (newRoot != root)
            {
                // We definitely do not want more than one onLayoutChangeListener.
                root.removeOnLayoutChangeListener(this);
            }
        }

        root = newRoot;
        // onClick relies on this tag to tell clicks on the photo root from clicks on cell views.
        root.setTag(this);

        // Reuse the existing views while they are still children of the root.
        deleteButton = (ImageButton) findOrKeep(root, R.id.photo_delete, deleteButton);

        // On the contrary, we might already be listening the same imageView/root and not want
        // to set another listener.
        if (imageView != null)
        {
            imageView.removeOnLayoutChangeListener(this);
        }

        imageView = (ImageView) findOrKeep(root, R.id.photo_image, imageView);
        label = (TextView) findOrKeep(root, R.id.photo_label, label);

        // Runs even when the init below is skipped.
        imageView.setBackground(UiUtils.getDrawable(activity, R.drawable.imageborder));

        // Skip check: nothing that the full init depends on has changed.
        if (this.album == photo && newPageRoot == parentGroup && this.controller == controller && this.editing == editing && !needsRebind)
        {
            Log2.debug(this + " skipped init");
            return;
        }

        this.needsRebind = false;

        this.controller = controller;
        this.album = photo;
        this.parentGroup = newPageRoot;
        this.editing = editing;

        EventDispatcher dispatcher = album.network.eventDispatcher;
        if (dispatcher != null)
        {
            dispatcher.register(this, null, -1L);
        }

        // Focus is dropped on every full bind since the cells it could point to are rebuilt below.
        focusedCell = null;
        if (cells == null) cells = new ArrayList<>();

        dragEnabled = true;

        session = controller != null ? controller.parentPage4 : host != null ? host.parentGallery : null;
        layer = session != null ? session.scene : null;

        if (root != null)
        {
            // Old cells are disposed before new ones are made so none survive from a previous
            // bind.
            for(PhotoCell cell : cells)
            {
                cell.dispose();
            }
            cells.clear();

            root.setOnClickListener(this);
            root.setOnTouchListener(this);
            root.setOnLongClickListener(this);
            // Layout listeners fire once and remove themselves in onLayoutChange; they apply the
            // edit state and thumbSize after the first layout.
            root.addOnLayoutChangeListener(this);

            imageView.setAdjustViewBounds(true);
            imageView.addOnLayoutChangeListener(this);

            PhotoImage image = album.image;
            if (image != null)
            {
                Bitmap bitmap = image.getBitmap(null);

                if (controller == null)
                {
                    // In standalone mode, upscale so that the image is never narrower than the screen.
                    DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
                    int dw = outMetrics.widthPixels;
                    int dh = outMetrics.heightPixels;

                    // Example: screen 1080x1920 and bitmap 540x800 give scale 2.0 and 1600 px
                    // height, within 1920, so 1080x1600. Bitmap 540x1000 would reach 2000 px, so
                    // scale becomes 1920/1000 = 1.92, giving 1037x1920.
                    if (bitmap.getWidth() < dw)
                    {
                        float dscale = dw / (float) bitmap.getWidth();
                        float dscaleH = dscale * bitmap.getHeight();

                        if (dscaleH > dh)
                        {
                            dscale = dh / (float) bitmap.getHeight();
                        }

                        // A scale of 1 or less, e.g. after the height limit, leaves the bitmap as
                        // it is; images are only enlarged here.
                        if (dscale > 1)
                        {
                            Log2.debug("dw=" + dw + " dh=" + dh + " scale=" + dscale);

                            int bw = Math.round(bitmap.getWidth() * dscale);
                            int bh = Math.round(bitmap.getHeight() * dscale);
                            bitmap = UiUtils.scaleBitmap(bitmap, bw, bh, true);

                            Log2.debug("bw=" + bitmap.getWidth() + " bh=" + bitmap.getHeight());
                        }
                    }

                    // The cast requires the image's layout params to be MarginLayoutParams;
                    // standalone mode removes all margins.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                }

                imageView.setImageBitmap(bitmap);
            }

            // Recreated on each full bind with this object as listener, so onScroll below receives
            // its scroll gestures.
            gestureDetector = new GestureDetector(root.getContext(), this);

            // One cell per control returned by copyControls, all attached to root.
            for (FixtureRef sr : album.copyControls())
            {
                PhotoCell cell = new PhotoCell(sr, root, this);
                cells.add(cell);
            }

            // Gallery mode shows the photo name; for one vendor variant the label is start-aligned
            // and given the image's start margin. Standalone mode hides the label.
            if (controller != null)
            {
                label.setText(album.name);
                if (activity.domain.isVendor(VariantConfig.Variant.Duravit))
                {
                    label.setGravity(Gravity.START);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
                    params.setMarginStart(((ViewGroup.MarginLayoutParams)imageView.getLayoutParams()).getMarginStart());
                }
            }
            else label.setVisibility(View.GONE);

            root.setOnDragListener(this);
        }
    }

    /**
     * True only when not editing and at least one of the photo's units has its selected flag; no
     * album or no units gives false. onScroll and onTouch use this to hand gestures to the dimmer.
     */
    public final boolean anyPhotoChecked()
    {
        if (editing) return false;
        List<Unit> units = album != null ? album.getUnits() : null;
        if (units == null || units.isEmpty()) return false;
        for (Unit unit : units)
        {
            if (unit.selected) return true;
        }
        return false;
    }

    /**
     * Keeps oldView while it is a direct child of root; otherwise looks the view up by id and sets
     * needsRebind so bind does a full init. A view nested deeper than one level counts as missing
     * each time.
     */
    public final View findOrKeep(ViewGroup root, int id, View oldView)
    {
        if (oldView == null || root.indexOfChild(oldView) == -1)
        {
            needsRebind = true;
            return root.findViewById(id);
        }
        return oldView;
    }

    /**
     * Flips the cell's checked state, then refreshes the navigation of the controller, or of the
     * host when there is no controller.
     */
    public final void toggleCell(PhotoCell photoCell)
    {
        photoCell.setChecked(!photoCell.checked);
        if (controller != null)
        {
            controller.updateNavigation(false);
        }
        else if (host != null)
        {
            host.updateNavigation(false);
        }
    }

    /**
     * Focuses the cell of the given lamp, if the photo shows it.
     */
    public void setSelectedItem(Unit unit)
    {
        // Null before the first bind.
        if (cells == null) return;
        for (PhotoCell cell : cells)
        {
            if (cell.ref.unit == unit)
            {
                setFocusedCell(cell);
                return;
            }
        }
    }

    /**
     * Matches by identity; returns null when no cell wraps this control.
     */
    public PhotoCell findCell(FixtureRef sr)
    {
        for(PhotoCell frame : cells)
        {
            if (frame.ref == sr) return frame;
        }
        return null;
    }

    /**
     * Needs a prior bind, since cells is created there. Clearing the delete button's tag also
     * resets the once-only shift mark used by enterEditMode.
     */
    public void dispose()
    {
        Log2.debug(this + "dispose");
        activity.domain.removeListener(this);
        for (PhotoCell cell : cells)
        {
            cell.dispose();
        }
        cells.clear();

        if (imageView != null)
        {
            imageView.removeOnLayoutChangeListener(this);
        }

        if (root != null)
        {
            root.setTag(null);
            root.removeOnLayoutChangeListener(this);
            root = null;
        }

        if (deleteButton != null)
        {
            deleteButton.setTag(null);
        }
        deleteButton = null;
    }

    /**
     * Sets editing first, so a call before root exists still takes effect on the next layout. In
     * gallery mode the delete button is shown and listened to and cells become writable; in
     * standalone mode the button is hidden.
     */
    public void enterEditMode()
    {
        editing = true;
        if (root == null) return;
        if (controller != null)
        {
            if (deleteButton.getVisibility() != View.VISIBLE)
            {
                deleteButton.setVisibility(View.VISIBLE);
            }

            if (activity.mainUi.hasLightingPartner())
            {
                // Alpha is 0.5 for one vendor variant and 1.0 otherwise.
                float defaultAlpha = activity.domain.isVendor(VariantConfig.Variant.Centrsvet) ? 0.5f : 1.0f;
                UiUtils.setViewAlpha(deleteButton, defaultAlpha);
            }
            else
            {
                // Shift the button up and left by half its height once; the tag marks it as done.
                int bh = deleteButton.getHeight();
                Object tag = deleteButton.getTag();
                // Needs a laid-out button (height above 0); e.g. height 48 moves it 24 px up and
                // 24 px left. A zero height skips the shift until a later call, such as the one
                // from onLayoutChange.
                if (tag != deleteButton && bh > 0)
                {
                    float y = deleteButton.getY();
                    deleteButton.setY(y - bh / 2f);
                    float x = deleteButton.getX();
                    deleteButton.setX(x - bh / 2f);
                    deleteButton.setTag(deleteButton);
                }
            }

            for(PhotoCell cell : cells)
            {
                cell.readOnly = false;
            }

            deleteButton.setOnClickListener(this);
        }
        else
        {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse of enterEditMode: gallery mode makes the delete button invisible, which keeps its
     * layout space, and makes cells read-only; standalone mode drops the cell focus.
     */
    public void hideControls()
    {
        editing = false;
        if (root == null) return;
        {
            if (controller != null)
            {
                if (deleteButton.getVisibility() != View.INVISIBLE)
                {
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                if (activity.mainUi.hasLightingPartner())
                {
                    float defaultAlpha = activity.domain.isVendor(VariantConfig.Variant.Centrsvet) ? 0.5f : 1.0f;
                    UiUtils.setViewAlpha(deleteButton, defaultAlpha);
                }

                for(PhotoCell cell : cells)
                {
                    cell.readOnly = true;
                }
            }
            else
            {
                setFocusedCell(null);
            }
        }
    }

    /**
     * Ignored while dragEnabled is false. The delete button asks for confirmation first; the photo
     * root and cell views are told apart by their tags.
     */
    @Override
    public void onClick(View v)
    {
        if (dragEnabled && v != null)
        {
            if (v.getId() == R.id.photo_delete)
            {
                UiUtils.showDialog(activity, "sceneRemoveAlert", R.string.gallery_reallyRemove, R.string.btn_ok, new RemoveClickListener(this), R.string.btn_cancel, null);
                return;
            }

            if (v.getTag() instanceof PhotoView)
            {
                // In gallery mode the big photo opens when editing, when no cell was hit (selected
                // is the photo), or when a layer is active and the target is the checked-cell
                // selection; other clicks fall through.
                if (controller != null)
                {
                    if (editing)
                    {
                        controller.openBigPhoto(((PhotoView)v.getTag()).album, editing);
                        return;
                    }
                    else if (selected == album)
                    {
                        controller.openBigPhoto(((PhotoView)v.getTag()).album, editing);
                        return;
                    }
                    else if (layer != null && selected instanceof PhotoSelection)
                    {
                        controller.openBigPhoto(((PhotoView)v.getTag()).album, editing);
                        return;
                    }
                }

                if (editing)
                {
                    if (selected instanceof Unit)
                    {
                        // A hit cell's view goes through the PhotoCell branch below; with no hit
                        // cell the call gets null and returns at once.
                        TextView view = null;
                        if (hitCell != null) view = hitCell.view;
                        onClick(view); // Send to cell
                    }
                    else
                    {
                        setFocusedCell(null);
                    }
                }
                else
                {
                    // Without a layer, a click near a cell toggles that cell's unit; with a layer
                    // it toggles the hit cell's check mark instead.
                    if (layer == null)
                    {
                        setFocusedCell(null);
                        if (selected instanceof Unit)
                        {
                            selected.toggle();
                        }
                    }
                    else
                    {
                        if (hitCell != null)
                        {
                            toggleCell(hitCell);
                        }
                    }
                }
            }
            else if (v.getTag() instanceof PhotoCell)
            {
                PhotoCell photoCell = (PhotoCell) v.getTag();

                // A cell click toggles its check mark when a layer is active, else toggles its
                // unit; in standalone editing the first tap only focuses the cell and a tap on the
                // focused cell toggles it.
                if (layer != null)
                {
                    toggleCell(photoCell);
                }
                else if (controller != null)
                {
                    photoCell.ref.unit.toggle();
                }
                else if (editing)
                {
                    if (v.getTag() != focusedCell)
                    {
                        setFocusedCell(photoCell);
                    }
                    else
                    {
                        photoCell.ref.unit.toggle();
                    }
                }
                else
                {
                    photoCell.ref.unit.toggle();
                }
            }
        }
    }

    public boolean isStandalone()
    {
        return controller == null;
    }

    /**
     * Acts only while drag is enabled, the long press is still armed and no dimmer view is active.
     * Gallery editing starts a drag; standalone editing hands the press to the hit cell with a
     * drag request; gallery or non-editing opens the controls for the target. Standalone editing
     * with no hit cell returns false.
     */
    @Override
    public boolean onLongClick(View view)
    {
        if (dragEnabled && longPressPending && activity.mainUi.activeDimmerView == null)
        {
            UI ui = activity.mainUi;

            longPressPending = false;

            if (view == root && controller != null && editing)
            {
                startDrag();
                return true;
            }

            if (view == root && controller == null && editing && (selected != album) && hitCell != null)
            {
                TextView tv = hitCell.view;
                hitCell.dragRequested = true;
                return hitCell.onLongClick(tv);
            }

            if (view == root && (controller != null || !editing))
            {
                ui.openControls(selected, true, null);
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing when unbound or while a page is open. With a checked unit, both events go to
     * the dimmer for the current target and click handling stays off; in gallery editing a scroll
     * starts the photo drag.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (root == null || activity.mainUi == null || activity.mainUi.hasOpenPage())
        {
            return false;
        }

        if (anyPhotoChecked())
        {
            dragEnabled = false;
            activity.mainUi.getDimmer().handleTouch(selected, e1);
            activity.mainUi.getDimmer().handleTouch(selected, e2);
            return true;
        }

        if (editing && controller != null)
        {
            startDrag();
            return true;
        }

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Handles only events on root for drags whose local state is a PhotoView; others are logged
     * and refused.
     */
    @Override
    public boolean onDrag(View v, DragEvent event)
    {
        Object dropHost = UiUtils.getDragLocalState(activity, event);

        if (v == root && dropHost instanceof PhotoView)
        {
            switch(event.getAction())
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    dragEnabled = false;
                    return true;

                // Highlight states are set only on views other than the drag source.
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (dropHost != this)
                    {
                        UiUtils.setDragState(activity, root, 1);
                    }
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (dropHost != this)
                    {
                        UiUtils.setDragState(activity, root, -1);
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (dropHost != this)
                    {
                        UiUtils.setDragState(activity, root, 2);
                    }
                    break;
                // Dropping on another photo moves the dragged photo to this one's place in the
                // network's photo list and returns whether that move succeeded.
                case DragEvent.ACTION_DROP:
                    Log2.debug(this + "onDrag drop " + event.getX() + " ownerw " + root.getWidth());
                    PhotoView fromPhotoView = (PhotoView) dropHost;
                    if (this != fromPhotoView)
                    {
                        return UiUtils.moveItem(album.network.getPhotos(), fromPhotoView.album, album);
                    }
                    break;
                // Re-enables clicks on every listening view; only the view matching the drag's
                // local state dispatches photoWasAdded, and only after a successful drop.
                case DragEvent.ACTION_DRAG_ENDED:
                    dragEnabled = true;
                    UiUtils.setDragState(activity, root, 2);
                    if (this == dropHost && event.getResult())
                    {
                        activity.domain.dispatchEvent(NetworkEvent.photoWasAdded, null);
                    }
                    return false;
            }

            return false;
        }
        else
        {
            Log2.debug(this + ("got wrong onDrag"));
        }

        return false;
    }

    /**
     * Passes this object as the drag's local state, which onDrag later checks; clicks stay
     * disabled until ACTION_DRAG_ENDED.
     */
    public final void startDrag()
    {
        if (root != null)
        {
            if (UiUtils.startDrag(activity, root, null, new View.DragShadowBuilder(root), this, 0))
            {
                dragEnabled = false;
                UiUtils.setDragState(activity, root, 0);
            }
        }
    }

    /**
     * ACTION_DOWN decides the gesture's target; later events then go to a focused cell, to the
     * dimmer or to the gesture detector, in that order of preference.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent e)
    {
        float x = e.getX();
        float y = e.getY();

        ViewGroup cview = root;
        if (v instanceof ViewGroup)
        {
            cview = (ViewGroup) v;
        }

        if (e.getAction() == MotionEvent.ACTION_DOWN)
        {
            longPressPending = true;
            if (anyPhotoChecked())
            {
                // Stops parents from intercepting so a dimmer swipe on checked units is not taken
                // as a scroll of the page.
                cview.requestDisallowInterceptTouchEvent(true);
            }
            if (focusedCell != null) focusedCell.touchHandled = false;

            downX = e.getX();
            downY = e.getY();

            // With a layer, the default target is a fresh PhotoSelection of the checked cells'
            // units instead of the photo.
            CellBase c = album;
            if (layer != null)
            {
                PhotoSelection sel = new PhotoSelection();
                List<Unit> units = new ArrayList<>();

                for(PhotoCell cell : cells)
                {
                    if (cell.checked)
                    {
                        units.add(cell.ref.unit);
                    }
                }
                c = sel;
                sel.units = units;
            }
            selected = c;

            float closestHitDistance = Float.MAX_VALUE;
            hitCell = null;
            for (PhotoCell cell : cells)
            {
                if (cell.view != null)
                {
                    View view = cell.view;

                    int w = view.getWidth();

                    float x0 = view.getX();
                    float y0 = view.getY();

                    // Cell centres use half the width on both axes.
                    float cx = x0 + w / 2f;
                    float cy = y0 + w / 2f;

                    float dx = downX - cx;
                    dx = Math.abs(dx);

                    float dy = downY - cy;
                    dy = Math.abs(dy);

                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist < closestHitDistance)
                    {
                        closestHitDistance = dist;
                        hitCell = cell;
                    }
                }
            }

            // Example: a 1000x800 image gives a 150 px radius, so a cell centre 120 px from the
            // touch is hit and one 200 px away is not; a miss leaves selected as set above.
            double min = Math.max(imageView.getWidth(), imageView.getHeight());
            if (hitCell != null && closestHitDistance < (float) (min * 0.15))
            {
                selected = hitCell.ref.unit;
            }
            else
            {
                hitCell = null;
            }
        }

        if (e.getAction() == MotionEvent.ACTION_CANCEL)
        {
            longPressPending = false;
            cview.requestDisallowInterceptTouchEvent(false);
            return false;
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Example: moving 25 px on either axis cancels the pending long press; 15 px keeps it.
            if (Math.max(Math.abs(x - downX), Math.abs(y - downY)) > 20f)
            {
                longPressPending = false;
            }
        }

        // Standalone editing gives the focused cell's own detector the first look; touchHandled
        // was cleared on ACTION_DOWN, and if the cell sets it the event ends here.
        if (focusedCell != null && controller == null && editing)
        {
            PhotoCell cell = focusedCell;

            cell.gestureDetector.onTouchEvent(e);

            if (focusedCell.touchHandled)
            {
                return true;
            }
        }

        // During a dimmer gesture, lifting a finger ends it and re-enables clicks, and moves keep
        // driving the dimmer.
        if (!dragEnabled && activity.mainUi.activeDimmerView != null)
        {
            if ((e.getAction() == MotionEvent.ACTION_UP) ||
                    (e.getAction() == MotionEvent.ACTION_POINTER_UP))
            {
                dragEnabled = true;
                longPressPending = false;
                activity.mainUi.hideDimmer();
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE)
            {
                activity.mainUi.getDimmer().handleTouch(selected, e);
                return true;
            }
        }

        // Equivalent to skipping the detector only in standalone editing; in that case the event
        // is not consumed.
        return ((!editing && controller == null) || controller != null) && gestureDetector.onTouchEvent(e);
    }

    /**
     * Only stores the activity; bind must run before the view handles any event.
     */
    public PhotoView(Casa activity)
    {
        this.activity = activity;
    }

    /**
     * Calls host.onConfigurationChanged once at most, on the first local scene that contains the
     * control's unit; host must be set when a scene matches.
     */
    public final void refreshLayers(FixtureRef sr)
    {
        // Refresh the host page if any scene contains the unit
        List<Scene> layers = album.network.getLocalScenes(false);
        for(Scene scene : layers)
        {
            boolean ref = scene.containsUnit(sr.unit);
            if (ref)
            {
                host.onConfigurationChanged(null);
                break;
            }
        }
    }

    /**
     * Only controls of this photo matter. In standalone mode a focused removed control loses focus
     * and scenes using its unit refresh the host; in both modes its cell is removed and disposed.
     */
    @Override
    public void onFixtureRefRemoved(FixtureRef sr)
    {
        if (sr.photo == album)
        {
            if (controller == null)
            {
                if (focusedCell != null && focusedCell.ref == sr)
                {
                    setFocusedCell(null);
                }

                refreshLayers(sr);
            }
            PhotoCell focused = findCell(sr);
            if (focused != null)
            {
                cells.remove(focused);
                focused.dispose();
            }
        }
    }

    @Override
    public void onPhotoChanged(Photo p)
    {
        if (album == p)
        {
            // The label is hidden in standalone mode, so only the gallery label is updated.
            if (label != null && label.getVisibility() == View.VISIBLE)
            {
                label.setText(p.name);
            }
        }
    }

    @Override
    public void onFixtureRefAdded(FixtureRef sr)
    {
        if (sr.photo == album)
        {
            // An existing cell is reused, so a repeated event creates no second cell.
            PhotoCell cell = findCell(sr);
            if (cell == null)
            {
                cell = new PhotoCell(sr, root, this);
                cells.add(cell);
            }

            if (controller == null)
            {
                // A control added by unitSelected gets the focus as soon as its cell exists.
                if (pendingSlot == sr)
                {
                    setFocusedCell(cell);
                    pendingSlot = null;
                }
                refreshLayers(sr);
            }

            imageView.requestLayout();
        }
    }

    /**
     * Focuses the given cell, or clears the focus when it is null.
     */

    public void setFocusedCell(PhotoCell photoCell)
    {
        // With a layer active, checked marks mean selection, so focus is not applied.
        if (layer != null) return;

        if (photoCell != focusedCell)
        {
            if (focusedCell != null)
            {
                focusedCell.setChecked(false);
            }

            focusedCell = photoCell;

            if (focusedCell != null)
            {
                focusedCell.setChecked(true);
                // Draws the focused cell above the others.
                root.bringChildToFront(focusedCell.view);
            }

            if (editing && host != null)
            {
                ActionBarHost actionBarHost = host.getActionBarController();
                if (actionBarHost != null)
                {
                    Drawable trashIcon = null;

                    // Both branches set the same trash button and differ only in the final flag:
                    // false with no focused cell, true with one.
                    if (photoCell == null)
                    {
                        trashIcon = UiUtils.getDrawable(activity, R.drawable.icon_trash);
                        actionBarHost.setLeftSecondIconButton("", "trash", trashIcon, host, false);
                    }
                    else
                    {
                        trashIcon = UiUtils.getDrawable(activity, R.drawable.icon_trash);
                        actionBarHost.setLeftSecondIconButton("", "trash", trashIcon, host, true);
                    }
                }
            }
        }
    }

    @Override
    public void onUnitChanged(Unit changedUnit)
    {
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Both listeners are one-shot and remove themselves; the root's first layout applies the
        // edit or hidden state once sizes are known.
        if (v == root)
        {
            if (editing)
            {
                enterEditMode();
            }
            else
            {
                hideControls();
            }

            v.removeOnLayoutChangeListener(this);
        }
        if (v == imageView)
        {
            if (imageView.getWidth() > 0)
            {
                // Scales the default 0.1 by the larger side over the width, e.g. 800x600 keeps 0.1
                // while 600x900 gives 0.15, so a new control spans 0.35 to 0.65 horizontally.
                thumbSize = Math.max(imageView.getWidth(), imageView.getHeight()) * 0.1f / imageView.getWidth();
            }

            v.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public String toString()
    {
        return "PhotoView:" + hashCode() + ": " + root + ": ";
    }
}
