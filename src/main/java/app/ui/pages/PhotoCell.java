/*
 * Shows one fixture reference as a label over the owner's image view, sized and placed from
 * ref.frame, whose values are fractions of the image size. The constructor builds the label,
 * routes clicks to the owner and long clicks to the cell, and listens to the image's layout so
 * place runs again whenever the image changes. A long click marks the cell for dragging, focuses
 * it in the owner and feeds a synthetic down event to the gesture detector; the scroll callbacks
 * that follow call moveBy. dispose removes these hooks.
 */
package app.ui.pages;

import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.FixtureRef;
import app.util.UiUtils;

/**
 * One lamp placed on a photo: a label over the image at the lamp's bounds (fractions of the
 * image). Taps go to the photo view; while editing, the focused cell is moved with the finger.
 */
public final class PhotoCell implements View.OnLongClickListener, View.OnLayoutChangeListener {
    public final FixtureRef ref;
    public final PhotoView owner;
    public ViewGroup root;
    public TextView view;
    public GestureDetector gestureDetector;
    /**
     * Set through setChecked. It selects the highlight colours and also allows a scroll to move
     * the cell.
     */
    public boolean checked;
    public boolean readOnly;
    /**
     * Set true once a scroll has moved the cell.
     */
    public boolean touchHandled;
    /**
     * Set by a long click and cleared by the next tap-up. It lets a scroll drag a cell that is not
     * checked.
     */
    public boolean dragRequested;

    public PhotoCell(FixtureRef ref, ViewGroup root, PhotoView owner) {
        this.ref = ref;
        this.root = root;
        this.owner = owner;
        view = new TextView(owner.activity);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setText(ref.unit != null ? ref.unit.name() : "");
        view.setTag(this);
        view.setOnClickListener(owner);
        view.setOnLongClickListener(this);
        updateBackground();
        root.addView(view);
        owner.imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(owner.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls move the cell only when it is editable and has either been long-pressed
                // or is checked; otherwise false leaves the event unhandled.
                if (readOnly || !(dragRequested || checked)) {
                    return false;
                }
                // The detector reports distance as previous minus current position, so the values
                // are negated to follow the finger.
                moveBy(-distanceX, -distanceY);
                touchHandled = true;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dragRequested = false;
                return false;
            }
        });
        // The long press that lets the cell be dragged is its view's long click.
        gestureDetector.setIsLongpressEnabled(false);
        // If the image has not been laid out yet, place returns early; the layout listener then
        // places the cell later.
        place();
    }

    /**
     * Label position and size follow the ref's bounds on the image as it is laid out now.
     */
    public final void place() {
        View image = owner.imageView;
        int width = image.getWidth();
        int height = image.getHeight();
        // A zero image size means no layout has run yet, and the fractions would give a zero-sized
        // label at the image origin.
        if (view == null || width == 0 || height == 0) {
            return;
        }
        RectF bounds = ref.frame;
        int w = Math.round(bounds.width() * width);
        int h = Math.round(bounds.height() * height);
        // Sizes are at least one pixel. For example, frame width 0.2 on a 500 px wide image gives
        // 100 px, and a frame of width 0 still gets 1 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.max(w, 1), Math.max(h, 1));
        view.setLayoutParams(params);
        view.setX(image.getX() + bounds.left * width);
        view.setY(image.getY() + bounds.top * height);
    }

    /**
     * Moves the cell by pixels and stores the new bounds, kept inside the image.
     */
    public final void moveBy(float dx, float dy) {
        View image = owner.imageView;
        if (image.getWidth() == 0 || image.getHeight() == 0) {
            return;
        }
        RectF bounds = new RectF(ref.frame);
        // Pixel steps become fractions of the image size, matching the units of ref.frame.
        float fx = dx / image.getWidth();
        float fy = dy / image.getHeight();
        // The step is clamped so the frame stays within 0 to 1. For example, with left 0.9, right
        // 0.95 and fx 0.1, fx becomes 0.05 and right lands on exactly 1.
        fx = Math.max(-bounds.left, Math.min(1f - bounds.right, fx));
        fy = Math.max(-bounds.top, Math.min(1f - bounds.bottom, fy));
        bounds.offset(fx, fy);
        // A copy is offset and stored through setBounds, rather than changing ref.frame in place;
        // place then redraws from the stored frame.
        ref.setBounds(bounds);
        place();
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground();
    }

    public final void updateBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(checked ? 0x80ffffff : 0x40000000);
        background.setStroke(2, checked ? UiUtils.highlightColor : 0xffffffff);
        view.setBackground(background);
        view.setTextColor(checked ? 0xff000000 : 0xffffffff);
    }

    @Override
    public boolean onLongClick(View v) {
        if (readOnly) {
            return false;
        }
        // Marking the drag before focusing lets the scroll guard accept moves even while checked
        // is still false.
        dragRequested = true;
        owner.setFocusedCell(this);
        // The finger went down before the cell had the focus: its detector takes the drag from there.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, owner.downX, owner.downY, 0);
        gestureDetector.onTouchEvent(down);
        down.recycle();
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        place();
    }

    public final void dispose() {
        if (owner.imageView != null) {
            owner.imageView.removeOnLayoutChangeListener(this);
        }
        if (view != null && view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        // With view null, later calls to place return early. The cell keeps no references to views
        // or the detector.
        view = null;
        gestureDetector = null;
        root = null;
    }
}
