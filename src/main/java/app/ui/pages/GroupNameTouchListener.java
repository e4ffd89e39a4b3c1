/*
 * Decides per touch whether it hit the end compound drawable of the field. Touches in the icon
 * area are consumed so they do not reach the text, and only the ACTION_UP there clears it. A field
 * without an end drawable, a listener without a delete icon, or a disabled field returns false, so
 * the EditText handles the touch.
 */
package app.ui.pages;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Touches on the group name field: a tap on the delete icon at its end clears the name, any other
 * touch edits the text as usual.
 */
public final class GroupNameTouchListener implements View.OnTouchListener {
    public final UnitGridPage page;
    public final Drawable deleteIcon;

    public GroupNameTouchListener(UnitGridPage page, Drawable deleteIcon) {
        this.page = page;
        this.deleteIcon = deleteIcon;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        EditText field = (EditText) view;
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        Drawable end = field.getCompoundDrawables()[2];
        if (end == null || deleteIcon == null || !field.isEnabled()) {
            return false;
        }
        // The icon area starts at width minus right padding minus icon width: in a 400 px field
        // with 16 px padding and a 48 px icon, x >= 336 counts as on the icon.
        boolean onIcon = event.getX() >= field.getWidth() - field.getPaddingRight() - end.getBounds().width();
        if (onIcon && event.getAction() == MotionEvent.ACTION_UP) {
            field.setText("");
            return true;
        }
        return onIcon;
    }
}
