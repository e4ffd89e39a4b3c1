/*
 * Loads, caches and stores the image behind a photo. getBitmap decodes once and keeps the result
 * in bitmap: demo owners without custom demo photos read a bundled drawable chosen by demoKey,
 * others read the file place<placeId>/img<index>.png in the domain data dir. saveBytes and
 * setBitmap write that file for non-demo owners, and removeFile deletes it and unregisters the
 * image from its owner.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;

public class PhotoImage {
    public final Casa activity;

    public int index;
    public app.core.model.Unit owner;

    public String demoKey;

    public boolean hasFile() {
        // Index 0 counts as no stored file, without checking the disk.
        return index != 0
                && imageFile().exists();
    }

    public final File imageFile() {
        return new File(owner.domain.getDataDir(), "place" + (owner != null ? owner.placeId : 0) + "/img" + index + ".png");
    }

    /**
     * Guards the lazy decode of the placeholder, which is shared by every instance.
     */
    public static final Object lock = new Object();
    public static Bitmap placeholder;

    /**
     * Returns this image's own bitmap when one loads, and the shared placeholder only as fallback.
     */
    public Bitmap getPlaceholder() {
        synchronized (lock) {
            if (placeholder == null)
                placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_not_found);
        }
        return getBitmap(placeholder);
    }

    public Bitmap bitmap;

    public Bitmap getBitmap(Bitmap placeholder) {
        if (bitmap == null) {
            if (owner != null && owner.isDemo() && !owner.customDemoPhotos) {
                // A missing drawable gives identifier 0; decodeResource then yields null and the
                // placeholder is returned.
                int identifier = activity.getResources().getIdentifier("demo_room" + demoKey, "drawable", "veldenia.ambi");
                Log2.info("buildPhoto " + demoKey + " id=" + identifier);
                // On a 480 dpi display the target density set below is 240.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // demo photos are decoded at half the display density
                options.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi / 2;
                options.inDither = false;
                Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), identifier, options);
                bitmap = bm;
            } else {
                byte[] data = readBytes();
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        }
        return bitmap != null ? bitmap : placeholder;
    }

    public byte[] readBytes() {
        return UiUtils.readFile(imageFile());
    }

    public void removeFile() {
        // Demo images and images without an owner are left alone; while shutting down the file
        // stays but the image is still removed from the owner's list.
        if (owner != null && !owner.isDemo()) {
            if (!activity.domain.shuttingDown) {
                if (!imageFile().delete())
                    Log2.info(this + " remove: failed to delete file " + imageFile());
            }
            synchronized (owner.photoImages) {
                owner.photoImages.remove(this);
            }
        }
    }

    public void saveBytes(byte[] data) {
        // The cached bitmap is cleared first, so the next getBitmap decodes again even when the
        // write below is skipped.
        bitmap = null;
        if (data != null && data.length > 0) {
            if (owner != null && !owner.isDemo()) {
                activity.domain.writeFileIfEnabled(data, imageFile());
            }
        }
    }

    public void setDemoKey(String name) {
        if (!Objects.equals(name, demoKey))
            demoKey = name;
    }

    public void setBitmap(Bitmap bm) {
        bitmap = bm;
        if (owner != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 66; for demo owners the bitmap is kept in memory only.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 66, buf);
            if (!owner.isDemo())
                activity.domain.writeFileIfEnabled(buf.toByteArray(), imageFile());
        }
    }

    public PhotoImage(app.core.model.Unit owner) {
        this.owner = owner;
        activity = owner.domain.casa;
    }

    public PhotoImage(app.core.model.Unit u, int index, String destName) {
        owner = u;
        activity = u.domain.casa;
        this.index = index;
        demoKey = destName;
    }
}
