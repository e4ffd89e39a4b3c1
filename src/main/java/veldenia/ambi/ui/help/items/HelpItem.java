/*
 * Base of the parcelable help rows, holding the shared minWidth that subclasses write last and
 * restore after construction.
 */
package veldenia.ambi.ui.help.items;

import android.os.Parcelable;

/**
 * One row of the help dialog. minWidth is the width in pixels its label or icon column takes, -1
 * for none.
 */
public abstract class HelpItem implements Parcelable {
    public int minWidth = -1;

    @Override
    public int describeContents() {
        return 0;
    }
}
