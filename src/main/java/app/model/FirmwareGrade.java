/*
 * Three firmware grades addressed by index; fromIndex maps a stored index back to a grade, and any
 * index outside 0 to 2 yields the regular grade.
 */
package app.model;

import veldenia.ambi.R;

/*
 * Firmware grade.
 */
public enum FirmwareGrade {
    FirmwareGradeRegular,
    FirmwareGradeExtended,
    FirmwareGradeExtendedUpgrade;

    public static final int[] titleResIds = new int[] { R.string.devices_firmwareRegular, R.string.devices_firmwareExtended };
    public static final FirmwareGrade[] ALL = values();

    public static FirmwareGrade fromIndex(int typeIndex) {
        return typeIndex >= 0 && typeIndex < ALL.length ? ALL[typeIndex] : FirmwareGradeRegular;
    }
}
