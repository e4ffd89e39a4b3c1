/*
 * Both lookups rebuild a list from the map's iteration order, so keys and values line up by index.
 */
package app.core.ui.list.adapter.renderer;

import java.util.ArrayList;
import java.util.Map;

/**
 * Maps each item class to the renderer class that draws it. The view type of an item class is its
 * position in the map, so the map keeps its insertion order (LinkedHashMap).
 */
public class RendererRegistry<T> {
    public final Map<Class, Class> renderers;

    public RendererRegistry(Map<Class, Class> renderers) {
        this.renderers = renderers;
    }

    public int getViewType(Class itemClass) {
        // Exact class match: with {SectionEntry→R1, ProgressEntry→R2}, ProgressEntry gives 1,
        // while a subclass of a registered class is not found and throws.
        int viewType = new ArrayList<>(renderers.keySet()).indexOf(itemClass);
        if (viewType < 0) {
            throw new IllegalArgumentException("No renderer for " + itemClass);
        }
        return viewType;
    }

    public Class<? extends BaseRenderer> getRendererClass(int viewType) {
        return new ArrayList<>(renderers.values()).get(viewType);
    }
}
