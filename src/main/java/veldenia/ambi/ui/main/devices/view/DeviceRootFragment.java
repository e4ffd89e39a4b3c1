/*
 * Shows the device page, a grid of unit items whose toolbar depends on the current view mode. The
 * view model comes from the injected factory, getToolbarData builds the toolbar by switching on
 * viewMode, and toolbar clicks land in onItemClick. Once the view exists, onViewCreated attaches
 * an ItemTouchHelper to the grid and maps each item class to the renderer class that draws it. It
 * then hands a fixed list of items to a RendererAdapter on the grid.
 */
package veldenia.ambi.ui.main.devices.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.core.view.popup.PopupData;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;
import veldenia.ambi.ui.base.fragment.CasaFragmentV2;
import veldenia.ambi.ui.help.items.HelpItem;
import veldenia.ambi.ui.help.items.IconHelpItem;
import veldenia.ambi.ui.help.view.HelpDialogFragment;
import veldenia.ambi.ui.main.devices.renderer.AllUnitRenderer;
import veldenia.ambi.ui.main.devices.renderer.EmptyViewRenderer;
import veldenia.ambi.ui.main.devices.renderer.GroupUnitRenderer;
import veldenia.ambi.ui.main.devices.renderer.NearbyUniRenderer;
import veldenia.ambi.ui.main.devices.renderer.SingleUnitRenderer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.core.base.lifecycle.factory.DeviceViewModelFactory;
import app.core.ui.list.adapter.RendererAdapter;
import app.core.ui.list.adapter.renderer.RendererRegistry;
import app.common.ui.views.toolbar.ToolbarMenuItem;
import app.ui.pages.UnitViewMode;
import app.core.ui.help.filter.HelpItemFilter;
import app.core.feature.devices.units.items.AllUnitItem;
import app.core.feature.devices.units.items.ChildUnitItem;
import app.core.feature.devices.units.items.EmptyUnitItem;
import app.core.feature.devices.units.items.GroupUnitItem;
import app.core.feature.devices.units.items.NearbyUnitItem;
import app.core.feature.devices.units.items.UnitItemData;
import app.core.ui.main.devices.presentation.DeviceItemListener;
import app.core.ui.main.devices.presentation.DeviceTouchCallback;
import app.core.ui.main.devices.presentation.DeviceViewModel;
import app.core.ui.toolbar.ToolbarData;
import app.util.Log2;
import app.util.UiUtils;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DeviceRootFragment extends CasaFragmentV2 implements ToolbarMenu.OnItemClickListener {

    @BindView(R.id.unit_grid) public RecyclerView deviceList;

    public final DeviceViewModelFactory viewModelFactory;

    /**
     * Built in onViewCreated, so it is null until the view has been created.
     */
    public RendererAdapter<UnitItemData> adapter;

    public ItemTouchHelper itemTouchHelper;

    /**
     * getToolbarData switches on this field's ordinal, so the order of UnitViewMode's constants
     * matters: reordering them changes which toolbar each mode gets.
     */
    public UnitViewMode viewMode = UnitViewMode.UnitViewModeNormal;

    @Override
    public ToolbarData getToolbarData() {
        ArrayList<ToolbarMenuItem> leftItems = new ArrayList<>();
        ArrayList<ToolbarMenuItem> rightItems = new ArrayList<>();

        String title;
        String label;
        Drawable background;
        // toolbar title and items depend on the current view mode
        switch (viewMode.ordinal()) {
            // Ordinal 0 and any ordinal above 4 both show the plain page title with no items.
            case 0:
                title = getTitle();
                break;
            // Ordinal 1 shows the selection title with Done on the right; Cancel is added on the
            // left only when isTablet is set and the view contains a popup_container.
            case 1:
                title = getString(R.string.tab_lamps_selectionTitle);
                label = getString(R.string.btn_done_android);
                rightItems.add(
                        new ToolbarMenuItem(R.id.action_done, label, null, "done", true)
                );

                // The && stops at isTablet, so requireView, which throws if there is no view yet,
                // is reached only on tablets.
                if (isTablet && (requireView().findViewById(R.id.popup_container) != null)) {
                    label = getString(R.string.btn_cancel);
                    leftItems.add(
                            new ToolbarMenuItem(R.id.action_cancel, label, null, "cancel")
                    );
                }
                break;
            // Ordinal 2 keeps the normal title and adds only Done, built without the trailing
            // boolean argument used in ordinal 1.
            case 2:
                title = getTitle();
                label = getString(R.string.btn_done_android);
                rightItems.add(
                        new ToolbarMenuItem(R.id.action_done, label, null, "done")
                );
                break;
            // Ordinals 3 and 4 share one toolbar: Cancel on the left and two icon-only items on
            // the right, a folder-add icon under action_done and a plus icon under
            // action_selection.
            case 3:
            case 4:
                title = getString(R.string.lamps_selectLamps);
                label = getString(R.string.btn_cancel);
                leftItems.add(
                        new ToolbarMenuItem(R.id.action_cancel, label, null, "cancel")
                );
                Context context = requireContext();
                byte[] bytes = UiUtils.EMPTY_BYTES;
                Drawable folderIcon = UiUtils.getDrawable(context.getResources(), R.drawable.icon_folder_add);
                rightItems.add(new ToolbarMenuItem(R.id.action_done, null, folderIcon, "done", false));
                Drawable plusIcon = UiUtils.getDrawable(requireContext().getResources(), R.drawable.icon_plus);
                rightItems.add(new ToolbarMenuItem(R.id.action_selection, null, plusIcon, "select"));
                break;
            default:
                title = getTitle();
        }

        Context context = requireContext();
        byte[] bytes = UiUtils.EMPTY_BYTES;
        // Every mode gets the same actionbarbg background; only the title and the item lists vary.
        background = UiUtils.getDrawable(context.getResources(), R.drawable.actionbarbg);
        Collections.emptyList();
        Collections.emptyList();

        return new ToolbarData(
                background,
                title,
                this,
                leftItems,
                rightItems
        );
    }

    @Override
    public void onItemClick(View view, int id) {
        switch (id) {
            // These ids are accepted but do nothing, which also keeps them out of the unknown-id
            // log.
            case R.id.action_edit:
            case R.id.action_group:
                return;
            // Anchors a popup under the clicked view: its rect is moved into the root view's
            // coordinates, then shifted down by the visible frame's top. For example, a 120x48
            // view at (200,10) with a frame top of 63 gives (200,73)-(320,121), so the popup point
            // is (260,121).
            case R.id.scene_settings:
                Rect rect = new Rect();
                requireActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                Rect rect1 = new Rect();
                view.getDrawingRect(rect1);
                ((ViewGroup) requireView()).offsetDescendantRectToMyCoords(view, rect1);
                rect1.offset(0, rect.top);

                ClassLoader classLoader = DeviceRootFragment.class.getClassLoader();
                Objects.requireNonNull(classLoader);
                // DeviceRootFragment's only constructor takes a factory, so creating the instance
                // depends on the parent manager's FragmentFactory.
                Fragment fragment = getParentFragmentManager().getFragmentFactory().instantiate(classLoader, DeviceRootFragment.class.getName());
                PopupData popupData = new PopupData(rect1.centerX(), rect1.bottom);
                // Existing arguments are kept, so the popup position is added next to them rather
                // than replacing them.
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putParcelable("CasaFragment.ARG_POPUP", popupData);
                fragment.setArguments(args);
                showAsFullscreenDialog(fragment);
                return;
            default:
                Log2.log(this + "Unknown item clicked with id = " + id);
                return;
        }
    }

    @Override
    public ViewModel createViewModel() {
        // A null injected factory falls back to the default one.
        ViewModelProvider.Factory factory = viewModelFactory;
        if (factory == null) {
            factory = getDefaultViewModelProviderFactory();
        }
        // The provider is scoped to this fragment, so repeated calls return the same
        // DeviceViewModel for as long as the fragment's ViewModelStore lives.
        return new ViewModelProvider(this, factory).get(DeviceViewModel.class);
    }

    @Override
    public HelpDialogFragment getHelpDialog() {
        Context context = requireContext();
        FragmentFactory fragmentManager = getParentFragmentManager().getFragmentFactory();

        HelpDialogFragment.Builder builder = new HelpDialogFragment.Builder(context, fragmentManager);
        builder.addItem(R.string.btn_group, R.string.help_lamps_group);
        builder.addItem(R.string.btn_edit_android, R.string.help_lamps_edit);
        builder.items.add(new IconHelpItem(R.drawable.icon_tap, R.color.white, R.string.help_lamps_tap));
        builder.footerShown = true;

        HelpDialogFragment helpDialogFragment = null;

        // When the class loader is null, the method returns null and no dialog is built.
        if (HelpDialogFragment.class.getClassLoader() != null) {
            ClassLoader classLoader = HelpDialogFragment.class.getClassLoader();
            Objects.requireNonNull(classLoader);
            HelpDialogFragment dialogFragment = (HelpDialogFragment) builder.fragmentManager.instantiate(classLoader, HelpDialogFragment.class.getName());

            HelpItemFilter helpItemFilter = new HelpItemFilter(builder);
            // The filter is built from the builder and applied to its own items; the filtered copy
            // replaces builder.items, so only items that pass reach the arguments.
            ImmutableList<HelpItem> helpItems = FluentIterable.from(builder.items).filter(helpItemFilter).toList();
            builder.items = new ArrayList<>(helpItems);

            Bundle bundle = new Bundle();
            bundle.putBoolean("HelpDialogFragment.ARG_SHOW_FOOTER", builder.footerShown);
            // putParcelableArrayList takes an ArrayList, which is why the filtered list was copied
            // into one above.
            bundle.putParcelableArrayList("HelpDialogFragment.ARG_HELP_ITEMS", builder.items);
            dialogFragment.setArguments(bundle);

            helpDialogFragment = dialogFragment;
        }

        return helpDialogFragment;
    }

    public String getTitle() {
        return getString(R.string.tab_lamps_title);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_page;
    }

    public DeviceRootFragment(DeviceViewModelFactory deviceViewModelFactory) {
        this.viewModelFactory = deviceViewModelFactory;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DeviceTouchCallback deviceTouchCallback = new DeviceTouchCallback(this);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deviceTouchCallback);
        this.itemTouchHelper = itemTouchHelper;
        itemTouchHelper.attachToRecyclerView(this.deviceList);

        // The LinkedHashMap keeps registration order; each key is an item class and each value is
        // the renderer class for it.
        Map rendererMap = new LinkedHashMap<>();
        rendererMap.put(AllUnitItem.class, AllUnitRenderer.class);
        rendererMap.put(NearbyUnitItem.class, NearbyUniRenderer.class);
        rendererMap.put(ChildUnitItem.class, SingleUnitRenderer.class);
        rendererMap.put(GroupUnitItem.class, GroupUnitRenderer.class);

        RendererRegistry rendererRegistry = new RendererRegistry<>(rendererMap);

        // The grid starts with a group of four children, two standalone children, an all-units
        // item and a nearby item. Each top-level item gets its own DeviceItemListener, while the
        // group's children use the no-argument constructor.
        List unitItems = Arrays.asList(
                new GroupUnitItem(new DeviceItemListener(this), Arrays.asList(
                        new ChildUnitItem(), new ChildUnitItem(), new ChildUnitItem(), new ChildUnitItem()
                )),
                new ChildUnitItem(new DeviceItemListener(this)),
                new ChildUnitItem(new DeviceItemListener(this)),
                new AllUnitItem(new DeviceItemListener(this)),
                new NearbyUnitItem(new DeviceItemListener(this))
        );

        this.adapter = new RendererAdapter<>(rendererRegistry, unitItems);
        // The empty item's renderer goes into the adapter's own registry after construction, next
        // to the four mappings above, so both are in place before the adapter is set on the grid.
        adapter.emptyItem = new EmptyUnitItem();
        adapter.rendererRegistry.renderers.put(EmptyUnitItem.class, EmptyViewRenderer.class);

        deviceList.setAdapter(adapter);
    }
}
