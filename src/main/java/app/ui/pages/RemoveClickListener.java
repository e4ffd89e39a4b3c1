/*
 * Handles the OK button of the remove-photo alert. It removes the view's photo from its network's
 * photos, then notifies the network and dispatches photoWasRemoved with the photo.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.model.NetworkEvent;
import app.model.Photo;

/**
 * OK in the remove-photo alert of a gallery: the photo leaves its network.
 */
public final class RemoveClickListener implements DialogInterface.OnClickListener {
    public final PhotoView view;

    public RemoveClickListener(PhotoView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Photo photo = view.album;
        // A view without a photo, or a photo without a network, does nothing.
        if (photo == null || photo.network == null) {
            return;
        }
        // The list is changed under its own lock; the change notification and the event follow
        // after the lock is released.
        synchronized (photo.network.photos) {
            photo.network.photos.remove(photo);
        }
        photo.network.notifyChanged();
        photo.network.dispatchEvent(NetworkEvent.photoWasRemoved, photo);
    }
}
