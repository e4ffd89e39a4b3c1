/*
 * Implements drag-to-reorder for the rows of a LinearLayout; subclasses supply the container, the
 * item list and setItems. startDrag makes every tagged row a drop target and starts a system drag
 * that carries the row view itself as local state. onDrag highlights the row under the finger, and
 * on drop moveItem rebuilds the order and moves the view. Rows are matched by their Displayable
 * tag, so each tag and its list entry must be equal for indexOf to find them.
 */
package app.ui.pages;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.model.Displayable;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorders the rows of a list by dragging one by its handle onto another. Each row is tagged
 * with its item; a drop moves the dragged row and item to the target's place and hands the new
 * order to setItems.
 */
public abstract class DragHandler implements View.OnDragListener {
    public abstract Casa getCasa();

    public abstract LinearLayout getContainer();

    public abstract List<? extends Displayable> getItems();

    public abstract void setItems(List<? extends Displayable> items);

    /** Id of the move handle inside each row. */
    public abstract int getHandleId();

    public void startDrag(View row) {
        LinearLayout container = getContainer();
        if (container != null) {
            // Listeners are attached at every drag start, so rows added since the last drag also
            // accept drops.
            listenOnRows(container);
        }
        // The row itself is passed as local state for onDrag to read back, and no ClipData is
        // attached.
        row.startDragAndDrop(null, new View.DragShadowBuilder(row), row, 0);
        // Half alpha marks the dragged row until ACTION_DRAG_ENDED sets it back to 1.
        row.setAlpha(0.5f);
    }

    /**
     * Every row of the container, nested ones included, becomes a drop target.
     */
    public final void listenOnRows(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A tagged row is not searched further, so tagged views nested inside it never become
            // targets.
            if (child.getTag() instanceof Displayable) {
                child.setOnDragListener(this);
            } else if (child instanceof ViewGroup) {
                listenOnRows((ViewGroup) child);
            }
        }
    }

    @Override
    public boolean onDrag(View target, DragEvent event) {
        // A drag whose local state is not a View, such as one started elsewhere, is refused.
        if (!(event.getLocalState() instanceof View)) {
            return false;
        }
        View dragged = (View) event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only views that return true here receive the later events of this drag, so
                // untagged views drop out.
                return target.getTag() instanceof Displayable;
            case DragEvent.ACTION_DRAG_ENTERED:
                // The dragged row is not highlighted when it hovers over itself.
                target.setSelected(target != dragged);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                target.setSelected(false);
                return true;
            case DragEvent.ACTION_DROP:
                target.setSelected(false);
                return moveItem(dragged, target);
            case DragEvent.ACTION_DRAG_ENDED:
                target.setSelected(false);
                // Every listening row receives ENDED, so the alpha reset runs once per row, which
                // is harmless.
                dragged.setAlpha(1.0f);
                return true;
            default:
                return true;
        }
    }

    /**
     * The dragged item takes the target's index; a row in the same list also moves there.
     */
    @SuppressWarnings("unchecked")
    public final boolean moveItem(View dragged, View target) {
        Object item = dragged.getTag();
        Object targetItem = target.getTag();
        List<Displayable> items = (List<Displayable>) getItems();
        int from = items.indexOf(item);
        int to = items.indexOf(targetItem);
        // Nothing changes when either item is missing from the list or both are the same, and
        // false tells the system the drop was not used.
        if (from < 0 || to < 0 || from == to) {
            return false;
        }
        // The item is removed and then inserted at the target's old index. In [A,B,C,D], dropping
        // A (0) on C (2) gives [B,C,A,D], and dropping D (3) on B (1) gives [A,D,B,C].
        List<Displayable> reordered = new ArrayList<>(items);
        reordered.remove(from);
        reordered.add(to, (Displayable) item);
        try {
            items.clear();
            items.addAll(reordered);
        } catch (UnsupportedOperationException e) {
            // A read-only list stays as it is; setItems gets the new order.
        }
        // The view moves only when both rows share a parent; otherwise only the lists change.
        ViewGroup parent = (ViewGroup) dragged.getParent();
        if (parent != null && parent == target.getParent()) {
            // The index is taken before the removal, as in the list step, so in [A,B,C,D] A
            // dropped on C lands at 2, giving [B,C,A,D].
            int index = parent.indexOfChild(target);
            parent.removeView(dragged);
            parent.addView(dragged, index);
        }
        // setItems always receives the new copy, whether or not the in-place update succeeded.
        setItems(reordered);
        return true;
    }
}
