/*
 * One renderer instance serves one view holder. createView inflates the layout and keeps the
 * parent, and onViewHolderCreated keeps the holder and binds the views. After that, render is
 * called for each item bound to that holder.
 */
package app.core.ui.list.adapter.renderer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import dagger.android.AndroidInjector;

/**
 * Draws one kind of list item: inflates its layout once per view holder, binds its views with
 * ButterKnife and renders each item given to that holder.
 */
public abstract class BaseRenderer {
    public ViewGroup parent;
    public RecyclerView.ViewHolder holder;

    public abstract int getLayoutRes();

    public abstract void render(Object item);

    /**
     * Member injection hook for renderers with injected fields.
     */
    public void inject(AndroidInjector visitor) {
    }

    public View createView(LayoutInflater inflater, ViewGroup parent) {
        this.parent = parent;
        // Not attached here: the RecyclerView attaches the row itself, and the parent only
        // supplies layout parameters.
        return inflater.inflate(getLayoutRes(), parent, false);
    }

    public void onViewHolderCreated(RecyclerView.ViewHolder holder) {
        this.holder = holder;
        ButterKnife.bind(this, holder.itemView);
    }

    public Context getContext() {
        // Works only after onViewHolderCreated has set the holder.
        return holder.itemView.getContext();
    }
}
