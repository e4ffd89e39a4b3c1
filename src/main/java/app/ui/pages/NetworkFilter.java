/*
 * Network lists call accept for each candidate network. INSTANCE treats a non-null id as the mark
 * of a cloud network and rejects demo networks as well as networks that already have a site.
 */
package app.ui.pages;

import app.core.model.Unit;

/**
 * Decides which networks a network list offers. INSTANCE offers the networks that can join a
 * site: cloud networks that belong to no site yet.
 */
public interface NetworkFilter {
    NetworkFilter INSTANCE = new NetworkFilter() {
        @Override
        public boolean accept(Unit network) {
            return !network.isDemo() && network.id != null && network.site == null;
        }
    };

    boolean accept(Unit network);
}
