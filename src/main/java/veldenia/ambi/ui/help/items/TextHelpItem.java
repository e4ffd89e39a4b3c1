/*
 * Label help row that can be parcelled: it is written as labelRes, contentRes, minWidth and read
 * back in the same order by CREATOR.
 */
package veldenia.ambi.ui.help.items;

import android.os.Parcel;

/**
 * A help row with a label string beside HTML content.
 */
public class TextHelpItem extends HelpItem {
    public final int labelRes;
    public final int contentRes;

    public TextHelpItem(int labelRes, int contentRes) {
        this.labelRes = labelRes;
        this.contentRes = contentRes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(labelRes);
        dest.writeInt(contentRes);
        dest.writeInt(minWidth);
    }

    public static final Creator<TextHelpItem> CREATOR = new Creator<TextHelpItem>() {
        @Override
        public TextHelpItem createFromParcel(Parcel in) {
            // Arguments are read left to right, matching the write order; reordering either side
            // would swap the two ids.
            TextHelpItem item = new TextHelpItem(in.readInt(), in.readInt());
            item.minWidth = in.readInt();
            return item;
        }

        @Override
        public TextHelpItem[] newArray(int size) {
            return new TextHelpItem[size];
        }
    };
}
