/*
 * A predicate used for its side effect: each item it is applied to gets the builder's current
 * maxWidth as its minWidth and is always kept.
 */
package app.core.ui.help.filter;

import com.google.common.base.Predicate;

import veldenia.ambi.ui.help.items.HelpItem;
import veldenia.ambi.ui.help.view.HelpDialogFragment;

/**
 * Keeps every help item and gives each the builder's widest label width as its minimum width, so
 * the label and icon columns line up.
 */
public class HelpItemFilter implements Predicate<HelpItem> {
    public final HelpDialogFragment.Builder builder;

    public HelpItemFilter(HelpDialogFragment.Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean apply(HelpItem item) {
        // Read at each call, so items filtered before maxWidth changes keep the older width.
        item.minWidth = builder.maxWidth;
        return true;
    }
}
