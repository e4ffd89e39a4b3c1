/*
 * Icon help row that can be parcelled: writeToParcel writes the three resource ids and then
 * minWidth, and CREATOR reads them back in that order.
 */
package veldenia.ambi.ui.help.items;

import android.os.Parcel;

/**
 * A help row with an icon, tinted with a colour resource unless that is -1, beside HTML content.
 */
public class IconHelpItem extends HelpItem {
    public final int iconRes;
    public final int iconColorRes;
    public final int contentRes;

    public IconHelpItem(int iconRes, int iconColorRes, int contentRes) {
        this.iconRes = iconRes;
        this.iconColorRes = iconColorRes;
        this.contentRes = contentRes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconRes);
        dest.writeInt(iconColorRes);
        dest.writeInt(contentRes);
        dest.writeInt(minWidth);
    }

    public static final Creator<IconHelpItem> CREATOR = new Creator<IconHelpItem>() {
        @Override
        public IconHelpItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads return iconRes,
            // iconColorRes and contentRes in the order written. minWidth is set afterwards because
            // the constructor does not take it.
            IconHelpItem item = new IconHelpItem(in.readInt(), in.readInt(), in.readInt());
            item.minWidth = in.readInt();
            return item;
        }

        @Override
        public IconHelpItem[] newArray(int size) {
            return new IconHelpItem[size];
        }
    };
}
