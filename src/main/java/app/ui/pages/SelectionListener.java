/*
 * Interface with two calls: one for a newly selected lamp, one for a lamp's removal.
 */
package app.ui.pages;

import app.model.Unit;

/**
 * Follows the lamp selected on a photo: which lamp it is, and when that lamp leaves the photo.
 */
public interface SelectionListener {
    void setSelectedItem(Unit selected);

    void onSelectionRemoved(Unit removed);
}
