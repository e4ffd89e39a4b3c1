/*
 * Shared stateless comparator on the JSON "min" field, largest first.
 */
package app.ui.pages;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * Orders slider segments from the highest "min" down, so each segment can end just below the one
 * handled before it.
 */
public final class SegmentComparator implements Comparator<JSONObject> {
    public static final SegmentComparator INSTANCE = new SegmentComparator();

    @Override
    public final int compare(JSONObject a, JSONObject b) {
        // The arguments are swapped for descending order, and a missing "min" counts as 0: mins of
        // 10, 50 and missing sort as 50, 10, missing.
        return Integer.compare(b.optInt("min"), a.optInt("min"));
    }
}
