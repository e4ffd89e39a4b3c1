/*
 * Supplies an indeterminate spinner row for the network history list, building its view in code
 * because getLayoutRes offers none.
 */
package veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * The spinner row shown while the history loads. It has no layout resource: its view is built
 * here.
 */
public class ProgressRenderer extends BaseRenderer {
    @Override
    public int getLayoutRes() {
        // Zero marks that no layout is inflated; createView below builds the row instead.
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // Keeps the parent, as the base renderer does when it creates a view.
        this.parent = parent;
        FrameLayout row = new FrameLayout(parent.getContext());
        // RecyclerView layout params, so the row spans the list width and is as tall as the
        // spinner.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progress = new ProgressBar(parent.getContext());
        progress.setIndeterminate(true);
        row.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return row;
    }

    /**
     * Nothing to bind, because every progress row looks the same.
     */
    @Override
    public void render(Object item) {
    }
}
