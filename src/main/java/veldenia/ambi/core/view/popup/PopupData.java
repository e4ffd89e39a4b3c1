/*
 * Immutable parcelable value carried to a popup page: an anchor point and a size, written and read
 * in the same four-field order.
 */
package veldenia.ambi.core.view.popup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a page opened as a popup points (anchor in pixels) and how large it is (in dp).
 */
public class PopupData implements Parcelable {
    public final int anchorX;
    public final int anchorY;
    public final float width;
    public final float height;

    public PopupData(int anchorX, int anchorY) {
        // Without a size the popup is 400 by 600 dp.
        this(anchorX, anchorY, 400.0F, 600.0F);
    }

    public PopupData(int anchorX, int anchorY, float width, float height) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads int, int, float, float in this order, so both sides must change
        // together; Java evaluates its constructor arguments left to right, which keeps that
        // order.
        dest.writeInt(anchorX);
        dest.writeInt(anchorY);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    public static final Creator<PopupData> CREATOR = new Creator<PopupData>() {
        @Override
        public PopupData createFromParcel(Parcel in) {
            return new PopupData(in.readInt(), in.readInt(), in.readFloat(), in.readFloat());
        }

        @Override
        public PopupData[] newArray(int size) {
            return new PopupData[size];
        }
    };
}
