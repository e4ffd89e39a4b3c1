package app.ui.pages;

import java.util.Comparator;

/**
 * Alphabetical order of vendor names on the theme page, ignoring case.
 */
public final class VendorComparator implements Comparator<String> {
    public final ThemeSelectPage page;

    public VendorComparator(ThemeSelectPage page) {
        this.page = page;
    }

    @Override
    public int compare(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
