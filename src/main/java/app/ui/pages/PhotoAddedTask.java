/*
 * A deferred action that opens the held photo in the gallery's big-photo view, passing true to
 * openBigPhoto for the newly added photo.
 */
package app.ui.pages;

import app.model.Photo;

/**
 * Opens a photo just added from the camera or the picture gallery, so lamps can be placed on it.
 */
public final class PhotoAddedTask implements Runnable {
    public final GalleryPage page;
    public final Photo photo;

    public PhotoAddedTask(GalleryPage page, Photo photo) {
        this.page = page;
        this.photo = photo;
    }

    @Override
    public final void run() {
        this.page.openBigPhoto(this.photo, true);
    }
}
