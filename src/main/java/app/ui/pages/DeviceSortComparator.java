/*
 * Orders devices by descending RSSI through one shared, stateless comparator instance.
 */
package app.ui.pages;

import app.device.Device;

import java.util.Comparator;

/**
 * Nearest first: devices with the stronger signal come first in the pairing wizard.
 */
public final class DeviceSortComparator implements Comparator<Device> {
    public static final DeviceSortComparator INSTANCE = new DeviceSortComparator();

    @Override
    public int compare(Device a, Device b) {
        // The arguments are swapped to get descending order: -50 against -70 gives a negative
        // result, so -50 sorts first. Integer.compare avoids overflow from subtraction.
        return Integer.compare(b.getRssi(), a.getRssi());
    }
}
