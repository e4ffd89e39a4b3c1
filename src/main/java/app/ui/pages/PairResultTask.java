/*
 * Runs when a pairing attempt ends. It stops the cell's animation, and on success it drops the
 * device from the fragment's list and removes its row from the found-devices layout. Either way,
 * it then moves the fragment on to the next device.
 */
package app.ui.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.R;

import app.device.Device;
import app.util.Log2;

public final class PairResultTask implements Runnable {
    public final DeviceFoundFragment target;

    public final DeviceCell cell;

    public final boolean success;

    public final Device pairedDevice;

    public PairResultTask(DeviceFoundFragment deviceFoundFragment, DeviceCell deviceCell, boolean z, Device device) {
        this.target = deviceFoundFragment;
        this.cell = deviceCell;
        this.success = z;
        this.pairedDevice = device;
    }

    @Override
    public final void run() {
        if (this.cell != null) {
            this.cell.stopAnimation();
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (this.success) {
            Log2.debug(stringBuilder.append("paired unit ").append(this.pairedDevice).toString());
            View pageView = this.target.getView();
            // The row is removed only while the device is still listed and the fragment still has
            // a view.
            if (this.target.devices.contains(this.pairedDevice) && pageView != null) {
                this.target.devices.remove(this.pairedDevice);
                ViewGroup viewGroup = (ViewGroup) pageView.findViewById(R.id.found_devices);
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    // Rows are matched by the device their cell holds, and the loop stops after
                    // the first removal.
                    DeviceCell fromView = DeviceCell.fromView(viewGroup.getChildAt(i + 1));
                    if (fromView != null && fromView.device.equals(this.pairedDevice)) {
                        viewGroup.removeView(viewGroup.getChildAt(i + 1));
                        break;
                    }
                }
            }
        } else {
            Log2.debug(stringBuilder.append("failed to pair ").append(this.pairedDevice).toString());
        }
        // Called after success and failure alike, so one failed pairing does not stop the
        // remaining devices.
        this.target.addNextDevice();
    }
}
