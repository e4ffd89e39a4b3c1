/*
 * Draws a group tile whose children appear in a nested RecyclerView. onViewHolderCreated builds
 * one adapter per holder, with ChildUnitItem mapped to ChildUnitRenderer, and sets it on
 * groupGrid. render then loads the group's children into that adapter and attaches a
 * GroupTouchListener when the item carries a callback. render depends on onViewHolderCreated
 * having run, because adapter starts out null.
 */
package veldenia.ambi.ui.main.devices.renderer;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import veldenia.ambi.R;

import app.core.ui.list.adapter.RendererAdapter;
import app.core.ui.list.adapter.renderer.RendererRegistry;
import app.core.feature.devices.units.items.GroupUnitItem;
import app.core.feature.devices.units.items.ChildUnitItem;
import app.core.feature.devices.units.items.UnitItemData;
import app.core.feature.devices.units.touch.GroupTouchListener;

import dagger.android.AndroidInjector;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupUnitRenderer extends UnitRenderer {
    @BindView(R.id.group_grid)
    public RecyclerView groupGrid;

    /**
     * Created once per view holder and reused across renders of different groups; only its item
     * list changes.
     */
    public RendererAdapter<UnitItemData> adapter;

    @Override
    public int getLayoutRes() {
        return R.layout.unit_group_item;
    }

    @Override
    public void render(Object item) {
        GroupUnitItem groupUnitItem = (GroupUnitItem) item;
        UnitItemData.Callback routeData = groupUnitItem.callback;
        if (routeData != null) {
            // With no callback, no listener is set in this call.
            this.groupGrid.setOnTouchListener(new GroupTouchListener(this, routeData));
        }
        ((RendererAdapter<UnitItemData>) this.adapter).setItems(groupUnitItem.children);
    }

    @Override
    public void onViewHolderCreated(RecyclerView.ViewHolder holder) {
        super.onViewHolderCreated(holder);

        // Only ChildUnitItem is mapped, so every child in a group must be of that class.
        Map<Class, Class> viewMapping = new LinkedHashMap<>();
        viewMapping.put(ChildUnitItem.class, ChildUnitRenderer.class);
        RendererRegistry registry = new RendererRegistry<>(viewMapping);
        this.adapter = new RendererAdapter<>(registry);
        this.groupGrid.setAdapter(this.adapter);
    }

    @Override
    public void inject(AndroidInjector visitor) {
        visitor.inject(this);
    }
}
