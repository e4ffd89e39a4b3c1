/*
 * Holds a list of items and asks the registry for the view type of each item's class. For each new
 * view holder it makes a new renderer from the registered renderer class, and on every bind it
 * hands the item to that holder's renderer. An empty list with an emptyItem set shows that single
 * placeholder row. The list is either replaced whole or reordered one move at a time.
 */
package app.core.ui.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ui.list.adapter.renderer.BaseRenderer;
import app.core.ui.list.adapter.renderer.RendererRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows a list of items, each drawn by the renderer its class is registered with. With no items,
 * the empty item (when set) is shown instead.
 */
public class RendererAdapter<T> extends RecyclerView.Adapter<RendererAdapter.Holder> {
    public final RendererRegistry<T> rendererRegistry;
    public List<T> items = new ArrayList<>();
    public T emptyItem;

    public RendererAdapter(RendererRegistry<T> rendererRegistry) {
        this.rendererRegistry = rendererRegistry;
    }

    public RendererAdapter(RendererRegistry<T> rendererRegistry, Collection<? extends T> items) {
        this.rendererRegistry = rendererRegistry;
        // Copied, so later changes to the caller's collection do not reach the adapter.
        this.items = new ArrayList<>(items);
    }

    public void setItems(Collection<? extends T> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void moveItem(int from, int to) {
        // Remove, then insert: [A,B,C] moving 0 to 2 gives [B,C,A], the same reorder
        // notifyItemMoved describes.
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    public T getItem(int position) {
        // With no items every position maps to emptyItem, and getItemCount allows only position 0
        // then.
        return items.isEmpty() ? emptyItem : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.isEmpty() && emptyItem != null ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rendererRegistry.getViewType(getItem(position).getClass());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRenderer renderer;
        try {
            // Each holder gets its own renderer, so the renderer class needs a no-argument
            // constructor; a reflection failure surfaces as IllegalStateException.
            renderer = rendererRegistry.getRendererClass(viewType).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Holder holder = new Holder(renderer.createView(LayoutInflater.from(parent.getContext()), parent), renderer);
        renderer.onViewHolderCreated(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.renderer.render(getItem(position));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final BaseRenderer renderer;

        public Holder(View itemView, BaseRenderer renderer) {
            super(itemView);
            this.renderer = renderer;
        }
    }
}
