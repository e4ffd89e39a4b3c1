/*
 * Lets a page read and set the fragment shown over it.
 */
package app.ui.pages;

import androidx.fragment.app.Fragment;

/**
 * A page that keeps track of the page opened over it (a big photo, a unit picker, a menu).
 */
public interface GalleryListener {
    Fragment getPageHost();

    void setPageHost(Fragment host);
}
