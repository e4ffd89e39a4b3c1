package veldenia.ambi.ui.main.devices.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.core.view.popup.PopupData;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;
import veldenia.ambi.ui.base.fragment.CasaFragmentV2;
import veldenia.ambi.ui.help.items.IconHelpItem;
import veldenia.ambi.ui.help.view.HelpDialogFragment;
import veldenia.ambi.ui.main.devices.renderer.AllUnitRenderer;
import veldenia.ambi.ui.main.devices.renderer.EmptyViewRenderer;
import veldenia.ambi.ui.main.devices.renderer.GroupUnitRenderer;
import veldenia.ambi.ui.main.devices.renderer.NearbyUniRenderer;
import veldenia.ambi.ui.main.devices.renderer.SingleUnitRenderer;

import f.l.b.l_2;
import f.l.b.x;
import f.o.b0;
import f.o.c0;
import f.o.w;
import f.o.y;
import f.o.z;
import f.r.c.n;

import app.core.base.lifecycle.factory.DeviceViewModelFactory;
import app.core.base.view.list.ItemAdapter;
import app.core.base.view.list.renderer.RendererRegistry;
import app.core.base.view.menu.MenuItem2;
import app.ui.pages.UnitViewMode;
import app.core.ui.help.filter.HelpItemFilter;
import app.core.ui.main.devices.items.AllUnitItem;
import app.core.ui.main.devices.items.ChildUnitItem;
import app.core.ui.main.devices.items.EmptyUnitItem;
import app.core.ui.main.devices.items.GroupUnitItem;
import app.core.ui.main.devices.items.NearbyUnitItem;
import app.core.ui.main.devices.items.UnitItemData;
import app.core.ui.main.devices.presentation.DeviceItemListener;
import app.core.ui.main.devices.presentation.DeviceTouchCallback;
import app.core.ui.main.devices.presentation.DeviceViewModel;
import app.core.ui.toolbar.ToolbarData;
import app.util.Log2;
import app.util.UiUtils;

import i.b.b.b.h_2;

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

    public ItemAdapter<UnitItemData> adapter;

    public n itemTouchHelper;

    public UnitViewMode viewMode = UnitViewMode.UnitViewModeNormal;

    @Override
    public ToolbarData getToolbarData() {
        ArrayList<MenuItem2> leftItems = new ArrayList<>();
        ArrayList<MenuItem2> rightItems = new ArrayList<>();

        String title;
        String label;
        Drawable background;
        // toolbar title and items depend on the current view mode
        switch (viewMode.ordinal()) {
            // Branches follow the declaration order of UnitViewMode. Reordering its constants
            // changes which toolbar a mode gets.
            case 0:
                title = getTitle();
                break;
            case 1:
                title = T0(R.string.tab_lamps_selectionTitle);
                label = T0(R.string.btn_done_android);
                rightItems.add(
                        new MenuItem2(R.id.action_done, label, null, "done", true)
                );

                // Cancel is added only on tablets where a popup_container view is found.
                if (isTablet && (P1().findViewById(R.id.popup_container) != null)) {
                    label = T0(R.string.btn_cancel);
                    leftItems.add(
                            new MenuItem2(R.id.action_cancel, label, null, "cancel")
                    );
                }
                break;
            case 2:
                title = getTitle();
                label = T0(R.string.btn_done_android);
                rightItems.add(
                        new MenuItem2(R.id.action_done, label, null, "done")
                );
                break;
            // Modes 3 and 4 share one toolbar: cancel on the left, and two icon-only buttons on
            // the right, since both have null labels.
            case 3:
            case 4:
                title = T0(R.string.lamps_selectLamps);
                label = T0(R.string.btn_cancel);
                leftItems.add(
                        new MenuItem2(R.id.action_cancel, label, null, "cancel")
                );
                Context context = O1();
                byte[] bytes = UiUtils.EMPTY_BYTES;
                Drawable folderIcon = UiUtils.getDrawable(context.getResources(), R.drawable.icon_folder_add);
                rightItems.add(new MenuItem2(R.id.action_done, null, folderIcon, "done", false));
                Drawable plusIcon = UiUtils.getDrawable(O1().getResources(), R.drawable.icon_plus);
                rightItems.add(new MenuItem2(R.id.action_selection, null, plusIcon, "select"));
                break;
            default:
                // Any later mode gets the plain title with no buttons.
                title = getTitle();
        }

        Context context = O1();
        byte[] bytes = UiUtils.EMPTY_BYTES;
        // The background is the same for every mode, so it is loaded after the switch.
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
            // These ids are accepted and deliberately do nothing.
            case R.id.action_edit:
            case R.id.action_group:
                return;
            case R.id.scene_settings:
                // The popup anchor is the bottom centre of the clicked view in root coordinates,
                // shifted down by the top of the visible frame. For example, a view bottom of 300
                // with a frame top of 72 anchors at y 372.
                Rect rect = new Rect();
                N1().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                Rect rect1 = new Rect();
                view.getDrawingRect(rect1);
                ((ViewGroup) P1()).offsetDescendantRectToMyCoords(view, rect1);
                rect1.offset(0, rect.top);

                ClassLoader classLoader = DeviceRootFragment.class.getClassLoader();
                Objects.requireNonNull(classLoader);
                l_2 fragment = K0().M().a(classLoader, DeviceRootFragment.class.getName());
                PopupData popupData = new PopupData(rect1.centerX(), rect1.bottom);
                // Existing arguments are kept, and only the popup key is added or overwritten.
                Bundle args = fragment.o_2;
                if (args == null) {
                    args = new Bundle();
                }
                args.putParcelable("CasaFragment.ARG_POPUP", popupData);
                fragment.T1(args);
                showAsFullscreenDialog(fragment);
                return;
            default:
                // Unknown ids are only logged and never throw.
                Log2.log(this + "Unknown item clicked with id = " + id);
                return;
        }
    }

    @Override
    public w provideViewModel() {
        // A null injected factory falls back to B0().
        y factory = viewModelFactory;
        if (factory == null) {
            factory = B0();
        }
        c0 store = U();
        String canonicalName = DeviceViewModel.class.getCanonicalName();
        // Local and anonymous classes have no canonical name, so they can't form the store key.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        Class<DeviceViewModel> modelClass = DeviceViewModel.class;
        String key = i.a.a.a.a.c("androidx.lifecycle.ViewModelProvider.DefaultKey:", canonicalName);
        w viewModel = store.a.get(key);
        // An instance already stored under the key is reused, so the model survives as long as the
        // store holds it.
        if (modelClass.isInstance(viewModel)) {
            if (factory instanceof b0) {
                ((b0) factory).b(viewModel);
            }
        } else {
            viewModel = factory instanceof z ? ((z) factory).c(key, DeviceViewModel.class) : factory.a(DeviceViewModel.class);
            // A new instance replaces whatever was stored under the same key.
            w previous = store.a.put(key, viewModel);
            if (previous != null) {
                previous.a();
            }
        }
        return (DeviceViewModel) viewModel;
    }

    @Override
    public HelpDialogFragment getHelpDialog() {
        Context context = O1();
        x fragmentManager = K0().M();

        HelpDialogFragment.Builder builder = new HelpDialogFragment.Builder(context, fragmentManager);
        builder.addItem(R.string.btn_group, R.string.help_lamps_group);
        builder.addItem(R.string.btn_edit_android, R.string.help_lamps_edit);
        builder.items.add(new IconHelpItem(R.drawable.icon_tap, R.color.white, R.string.help_lamps_tap));
        builder.footerShown = true;

        HelpDialogFragment helpDialogFragment = null;

        // This returns null when HelpDialogFragment has no class loader, so callers must handle
        // null.
        if (HelpDialogFragment.class.getClassLoader() != null) {
            ClassLoader classLoader = HelpDialogFragment.class.getClassLoader();
            Objects.requireNonNull(classLoader);
            HelpDialogFragment dialogFragment = (HelpDialogFragment) builder.fragmentManager.a(classLoader, HelpDialogFragment.class.getName());

            i.b.b.b.b itemList = i.b.b.b.b.c(builder.items);
            HelpItemFilter helpItemFilter = new HelpItemFilter(builder);
            Iterable iterable = itemList.h();
            Objects.requireNonNull(iterable);
            i.b.b.b.e_2 helpItems = i.b.b.b.b.c(new h_2(iterable, helpItemFilter)).i();
            // The builder's items are replaced by the filtered copy, and only that copy goes into
            // the arguments.
            builder.items = new ArrayList<>(helpItems);

            Bundle bundle = new Bundle();
            bundle.putBoolean("HelpDialogFragment.ARG_SHOW_FOOTER", builder.footerShown);
            bundle.putParcelableArrayList("HelpDialogFragment.ARG_HELP_ITEMS", builder.items);
            dialogFragment.T1(bundle);

            helpDialogFragment = dialogFragment;
        }

        return helpDialogFragment;
    }

    public String getTitle() {
        return T0(R.string.tab_lamps_title);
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

        // The touch helper is rebuilt on every view creation, and the field always holds the
        // latest one.
        DeviceTouchCallback deviceTouchCallback = new DeviceTouchCallback(this);

        n itemTouchHelper = new n(deviceTouchCallback);
        this.itemTouchHelper = itemTouchHelper;

        // attach the touch helper to the list, detaching it from a previous list first
        RecyclerView recyclerView = this.deviceList;
        RecyclerView attached = itemTouchHelper.r;
        // Nothing happens when the helper is already on this list, so its listeners are never
        // added twice.
        if (attached != recyclerView) {
            // Teardown removes the decoration, the item touch listener and the child attach
            // listener from the old list, then drops selection, the velocity tracker and the
            // gesture detector.
            if (attached != null) {
                attached.f0(itemTouchHelper);
                RecyclerView oldRecyclerView = itemTouchHelper.r;
                RecyclerView.q touchListener = itemTouchHelper.B;
                oldRecyclerView.y_2.remove(touchListener);
                if (oldRecyclerView.z == touchListener) {
                    oldRecyclerView.z = null;
                }
                List<RecyclerView.o> attachListeners = itemTouchHelper.r.L;
                if (attachListeners != null) {
                    attachListeners.remove(itemTouchHelper);
                }
                for (int i = itemTouchHelper.p.size() - 1; i >= 0; i--) {
                    n.f_2 recoverAnimation = itemTouchHelper.p.get(0);
                    itemTouchHelper.m.a(recoverAnimation.e);
                }
                itemTouchHelper.p.clear();
                itemTouchHelper.x = null;
                itemTouchHelper.y = -1;
                VelocityTracker velocityTracker = itemTouchHelper.t;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    itemTouchHelper.t = null;
                }
                n.e_2 gestureListener = itemTouchHelper.A;
                if (gestureListener != null) {
                    gestureListener.j = false;
                    itemTouchHelper.A = null;
                }
                if (itemTouchHelper.z != null) {
                    itemTouchHelper.z = null;
                }
            }
            // The list must be set first, because every step below reads it back from the helper.
            itemTouchHelper.r = recyclerView;
            if (recyclerView != null) {
                Resources resources = recyclerView.getResources();
                // The swipe escape velocities come from dimension resources in pixels, and the
                // touch slop is scaled for the list's display.
                itemTouchHelper.f_3 = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
                itemTouchHelper.g = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
                itemTouchHelper.q = ViewConfiguration.get(itemTouchHelper.r.getContext()).getScaledTouchSlop();
                itemTouchHelper.r.g(itemTouchHelper);
                RecyclerView newRecyclerView = itemTouchHelper.r;
                RecyclerView.q touchListener = itemTouchHelper.B;
                newRecyclerView.y_2.add(touchListener);
                RecyclerView listenerOwner = itemTouchHelper.r;
                if (listenerOwner.L == null) {
                    listenerOwner.L = new ArrayList<>();
                }
                listenerOwner.L.add(itemTouchHelper);
                // The gesture detector is created last, bound to the list's context and the new
                // gesture listener.
                itemTouchHelper.A = itemTouchHelper.new e_2();
                Context context = itemTouchHelper.r.getContext();
                n.e_2 gestureListener = itemTouchHelper.A;
                itemTouchHelper.z = new f.h.j.e_2(context, gestureListener);
            }
        }

        // Each item class is mapped to the renderer class that draws it, and items of an unmapped
        // class have no renderer.
        Map rendererMap = new LinkedHashMap<>();
        rendererMap.put(AllUnitItem.class, AllUnitRenderer.class);
        rendererMap.put(NearbyUnitItem.class, NearbyUniRenderer.class);
        rendererMap.put(ChildUnitItem.class, SingleUnitRenderer.class);
        rendererMap.put(GroupUnitItem.class, GroupUnitRenderer.class);

        RendererRegistry rendererRegistry = new RendererRegistry<>(rendererMap);

        // This is a fixed list. The group's four children are built without a listener, so
        // SingleUnitRenderer gives them no touch handling.
        List unitItems = Arrays.asList(
                new GroupUnitItem(new DeviceItemListener(this), Arrays.asList(
                        new ChildUnitItem(), new ChildUnitItem(), new ChildUnitItem(), new ChildUnitItem()
                )),
                new ChildUnitItem(new DeviceItemListener(this)),
                new ChildUnitItem(new DeviceItemListener(this)),
                new AllUnitItem(new DeviceItemListener(this)),
                new NearbyUnitItem(new DeviceItemListener(this))
        );

        this.adapter = new ItemAdapter<>(rendererRegistry, unitItems);
        // The empty item's renderer is put into the registry map after the adapter exists, so it
        // must come before the list shows.
        adapter.emptyItem = new EmptyUnitItem();
        adapter.rendererRegistry.renderers.put(EmptyUnitItem.class, EmptyViewRenderer.class);

        // The adapter is attached last, once the empty item and every renderer are registered.
        deviceList.setAdapter(adapter);
    }
}
