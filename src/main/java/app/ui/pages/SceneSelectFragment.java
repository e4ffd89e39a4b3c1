/*
 * Shows a list of Displayable items as tappable rows so the user can pick one or several, and
 * hands the picked items to a SelectionCallback when Done is pressed. setItems fills items and
 * selectedItems, and createChildView and onPopupLayoutChanged build the page from them.
 * onPopupLayoutChanged rebuilds the whole list with section headers and, in the ordered modes,
 * drag handles, then refreshCheckmarks marks each row whose tagged item is in selectedItems. Row
 * clicks in onClick change selectedItems and then re-run updateDoneButton and refreshCheckmarks,
 * so the Done button and checkmarks follow the selection.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import veldenia.ambi.ui.Casa;

import app.model.Cell;
import app.model.Displayable;
import app.model.RoundItem;
import app.model.Scene;
import app.model.Unit;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SceneSelectFragment extends BaseFragment implements View.OnTouchListener {
  /**
   * Display order of the rows; setItems puts the selected items first in the ordered modes, and
   * the Done handler reads this order to build its result.
   */
  public final ArrayList<Displayable> items = new ArrayList<Displayable>();
  /**
   * When true, updateNavigation sets the Done button from the current selection instead of leaving
   * it disabled.
   */
  public boolean hasHeaderRows = false;
  public SelectionCallback listener;
  /**
   * Current selection; in setItems it can become a subList view of itself when a OneOrTwo
   * selection is cut to two.
   */
  public List<Displayable> selectedItems = new ArrayList();
  public SceneSelectMode selectMode = SceneSelectMode.SceneSelectModeSingle;
  public String footerText;
  /**
   * Set while building rows in the ordered modes; the last one created also serves the container
   * and onTouch.
   */
  public DragHandler dragHandler;
  /**
   * Swaps label and detail text in createItemView: true shows the description as label and the
   * name as detail.
   */
  public boolean showNames;

  @Override
  public boolean updateNavigation(boolean visible) {
    // Buttons and title are set only when the base class reports that navigation was updated, and
    // Done starts disabled.
    if (super.updateNavigation(visible)) {
      ActionBarHost actionBar = getActionBarController();
      if (actionBar != null) {
        actionBar.resetViews(false, this);
        actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
        actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.valueOf(false));
        actionBar.setTitleResource(R.string.scenelist_title);
      }
      if (this.hasHeaderRows) {
        updateDoneButton();
      }
      return true;
    }
    return false;
  }

  public final LinearLayout createSpacer() {
    LinearLayout spacer = new LinearLayout(Casa.instance);
    spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    // The density is cast to int before the multiply, so a density of 2.75 gives 2 * 30 = 60
    // pixels rather than 82.
    spacer.setMinimumHeight((int) Casa.instance.getResources().getDisplayMetrics().density * 30);
    return spacer;
  }

  public final TextView createHeader(CharSequence title) {
    TextView hdr = new TextView(Casa.instance);
    // Padding scales with density: at 2.0 the sides get 28 px and the bottom 8 px.
    int padding = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 14.0f);
    hdr.setPadding(padding, 0, padding, Math.round(Casa.instance.getResources().getDisplayMetrics().density * 4.0f));
    hdr.setText(title);
    hdr.setTextColor(UiUtils.getColor(Casa.instance, R.color.gray));
    hdr.setTextSize(14.0f);
    ViewGroup.MarginLayoutParams fullwidthLayoutParams = new ViewGroup.MarginLayoutParams(-1, -2);
    hdr.setLayoutParams(new LinearLayout.LayoutParams(fullwidthLayoutParams));
    hdr.setGravity(8388611);

    return hdr;
  }

  public final void updateDoneButton() {
    ActionBarHost actionBar = getActionBarController();
    if (actionBar == null) {
      return;
    }

    boolean enable;
    // In OneOrTwo mode Done is enabled for one or two selections only, so three selected disables
    // it; other modes need at least one.
    if (selectMode == SceneSelectMode.SceneSelectModeOneOrTwo) {
      enable = selectedItems.size() <= 2 && selectedItems.size() >= 1;
    } else {
      enable = !selectedItems.isEmpty();
    }

    actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this,
        Boolean.valueOf(enable));
  }

  public final void refreshCheckmarks() {
    View root = getView();
    if (root == null) {
      return;
    }

    LinearLayout container = (LinearLayout) root.findViewById(R.id.scene_selector);
    if (container == null) {
      return;
    }

    // Only children tagged with a Displayable are item rows; headers and spacers built in this
    // class carry no tag and are skipped.
    for (int i = 0, n = container.getChildCount(); i < n; i++) {
      View child = container.getChildAt(i);
      if (!(child.getTag() instanceof Displayable)) {
        continue;
      }

      Displayable item = (Displayable) child.getTag();
      ImageView selImageView = (ImageView) child.findViewById(R.id.scene_list_item_checkbox);

      if (selectedItems.contains(item)) {
        Drawable checkIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked);
        // mutate gives this row its own drawable state, so the highlight filter does not tint
        // other users of the same resource drawable.
        checkIcon = checkIcon.mutate();
        checkIcon.setColorFilter(UiUtils.highlightFilter);

        selImageView.setImageDrawable(checkIcon);
        selImageView.setVisibility(View.VISIBLE);
      } else {
        selImageView.setImageDrawable(null);
        selImageView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onPopupLayoutChanged() {
    View root = getView();
    if (root == null) {
      return;
    }
    root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

    // With no items the old rows stay as they are; otherwise the container is emptied so that
    // repeated calls do not duplicate rows.
    if (items.isEmpty()) {
      return;
    }

    LinearLayout container = (LinearLayout) root.findViewById(R.id.scene_selector);
    container.removeAllViews();

    if (selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle) {
      root.findViewById(R.id.separator).setVisibility(View.GONE);
    }

    if (footerText != null) {
      TextView footer = (TextView) root.findViewById(R.id.scene_select_footer);
      footer.setVisibility(View.VISIBLE);
      footer.setText(footerText);
    }

    // When the list holds RoundItem entries, Cell items are shown as section headers instead of rows.
    boolean hasElements = (items.get(0) instanceof RoundItem || (items.size() > 1 && items.get(1) instanceof RoundItem));
    Log2.debug("hasElements " + hasElements + " count=" + items.size());
    // hasElements looks at the first two items only: [Cell, RoundItem, ...] gives true, while a
    // RoundItem first found at index 2 gives false. The flags below make each typed header appear
    // once, before the first item of its kind.
    boolean isFirstCell = true;
    boolean isFirstScene = true;
    boolean isFirstLamp = true;

    // item list
    for (Displayable item : items) {
      // separate for better visibility
      if (selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle) {
        if (item instanceof Scene && isFirstScene) {
          isFirstScene = false;
          container.addView(createHeader(UiUtils.getString(Casa.instance, R.string.tab_scenes_title).toUpperCase(Locale.ENGLISH)));
          container.addView(UiUtils.createDivider(Casa.instance));
        }
        if (item instanceof Unit && isFirstLamp) {
          isFirstLamp = false;
          // A spacer separates the lamps header from a scenes section above it, and only when that
          // section was added.
          if (!isFirstScene) {
            container.addView(createSpacer());
          }
          container.addView(createHeader(UiUtils.getString(Casa.instance, R.string.tab_lamps_title).toUpperCase(Locale.ENGLISH)));
          container.addView(UiUtils.createDivider(Casa.instance));
        }
        if (item instanceof Cell && isFirstCell) {
          isFirstCell = false;
          if (!isFirstLamp || !isFirstScene) {
            container.addView(createSpacer());
          }
          container.addView(createHeader(UiUtils.getString(Casa.instance, R.string.btn_controlGroup).toUpperCase(Locale.ENGLISH)));
          container.addView(UiUtils.createDivider(Casa.instance));
        }
      }

      // Cells become rows unless hasElements is set, in which case each Cell is turned into a
      // section header with its name.
      if (!(hasElements && item instanceof Cell)) {
        View view = createItemView(Casa.instance, item, this, showNames, true);

        container.addView(view);

        if ((selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered) || selectMode == SceneSelectMode.SceneSelectModeOneOrTwo) {
          // A new handler is created for every row and replaces the field, so the container ends
          // up with the one from the last row.
          dragHandler = new DragHandler() {
            @Override
            public int getHandleId() {
              return R.id.scene_list_item_move;
            }

            @Override
            public LinearLayout getContainer() {
              return (LinearLayout) root.findViewById(R.id.scene_selector);
            }

            @Override
            public Casa getCasa() {
              return Casa.instance;
            }

            @Override
            public List<? extends Displayable> getItems() {
              return items;
            }

            @Override
            public void setItems(List<? extends Displayable> newItems) {
              ActionBarHost actionBar = getActionBarController();
              if (actionBar != null) {
                actionBar.setRightText(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, SceneSelectFragment.this,
                    Boolean.valueOf(true));
              }
            }
          };
          view.setOnDragListener(dragHandler);

          View handle = view.findViewById(R.id.scene_list_item_move);
          handle.setVisibility(View.VISIBLE);
          handle.setOnTouchListener(this);
        }
      } else {
        // Outside SceneOrUnitSelectModeSingle the first Cell header gets no spacer and each later
        // one does; in that mode the typed-header step has already cleared isFirstCell, so a
        // spacer precedes the first one too.
        if (!isFirstCell) {
          container.addView(createSpacer());
        }
        isFirstCell = false;
        container.addView(createHeader(item.name().toUpperCase(Locale.ENGLISH)));
        container.addView(UiUtils.createDivider(Casa.instance));
        Log2.debug("added header: " + item.name());
      }
    }

    /* set drag on container */
    if ((selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered) || selectMode == SceneSelectMode.SceneSelectModeOneOrTwo) {
      // If no row was added in these modes, dragHandler keeps whatever it held before this call.
      container.setOnDragListener(dragHandler);
    }

    // Rows are freshly inflated without checkmarks, so the selection is applied last.
    refreshCheckmarks();
  }

  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log2.debug(this + "onCreateView");

    // The last argument tells inflatePage whether setItems has supplied any items.
    return UiUtils.inflatePage(Casa.instance, inflater, container, R.layout.scene_select_page, !items.isEmpty());
  }

  @Override
  public void onClick(View view) {
    if (view.getTag() == "back") {
      UiUtils.closePage(Casa.instance, parentPage, this);
    } else if (view.getTag() == "done") {
      ArrayList<Displayable> result = new ArrayList<Displayable>();
      // Ordered modes return the selection in display order: items [A, B, C] with selectedItems
      // [C, A] yield [A, C]; other modes keep the order of selection.
      if (selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || selectMode == SceneSelectMode.SceneSelectModeOneOrTwo) {
        // Preserve order in which items are displayed:
        for (Displayable item : items) {
          if (selectedItems.contains(item)) {
            result.add(item);
          }
        }
      } else {
        result.addAll(selectedItems);
      }
      // listener is the callback given to setItems; the page closes after it returns.
      listener.onSelectionChanged(result);
      UiUtils.closePage(Casa.instance, parentPage, this);
    } else if (view.getTag() instanceof Displayable) {
      Displayable clickedItem = (Displayable) view.getTag();

      if (selectedItems.contains(clickedItem)) {
        selectedItems.remove(clickedItem);
      } else {
        // Single modes replace the previous pick, so at most one item stays selected; other modes
        // just add, and OneOrTwo leaves it to the Done button to refuse a third.
        if (selectMode == SceneSelectMode.SceneSelectModeSingle || selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle) {
          selectedItems.clear();
        }
        selectedItems.add(clickedItem);
      }
      updateDoneButton();
      refreshCheckmarks();
    }
  }

  /**
   * Inflates one row and tags it with its item, which is how refreshCheckmarks, onClick and
   * onTouch map a view back to its Displayable.
   */
  public static View createItemView(Casa casa, Displayable item, View.OnClickListener listener, boolean showNames, boolean addColorCircles) {

    View view = casa.getLayoutInflater().inflate(R.layout.scene_list_item, null);
    view.setTag(item);

    RoundedImageView image = (RoundedImageView) view.findViewById(R.id.scene_list_item_icon);
    Bitmap bitmap = item.getBitmap();
    if (bitmap != null) {
      image.setImageBitmap(bitmap);

      // The background is mutated so each row can take its own item color without changing the
      // shared drawable.
      GradientDrawable drawable = (GradientDrawable) image.getBackground().mutate();
      drawable.setColor(item.getColor());
      drawable.setStroke(1, UiUtils.getColor(casa, R.color.lightgray));
      // For unit or RoundItem round edge:
      if (item instanceof Unit || item instanceof RoundItem) {
        // Zero padding and a large corner radius round the icon for units and round items.
        image.setPadding(0, 0, 0, 0);
        image.setCornerRadius(300f);
      }

    } else
      image.setVisibility(View.GONE);

    TextView labelView = (TextView) view.findViewById(R.id.scene_list_item_label);
    labelView.setText(showNames ? item.getDescription() : item.name());

    view.setOnClickListener(listener);

    String detail = showNames ? item.name() : item.getDescription();
    // The detail line appears only when text exists and addColorCircles is true; otherwise the
    // layout's own visibility stands.
    if (detail != null && addColorCircles) {
      TextView detailView = (TextView) view.findViewById(R.id.scene_list_item_detail);
      detailView.setVisibility(View.VISIBLE);
      detailView.setText(detail);
    }

    // Second detail line, shown when the item has an identifier
    String addr = item.getIdentifier();
    if (addr != null) {

    TextView detailView2 = (TextView) view.findViewById(R.id.scene_list_item_detail2);
    detailView2.setVisibility(View.VISIBLE);
    detailView2.setText(addr);
    }

    return view;
  }

  public void setItems(Iterable<? extends Displayable> items, List<? extends Displayable> selected, SceneSelectMode selectMode,
      boolean hasHeaderRows, boolean showNames, SelectionCallback listener) {
    // Resets all state; the items parameter shadows the field, so the field is reached through
    // this.items.
    this.listener = listener;
    this.selectMode = selectMode;
    this.hasHeaderRows = hasHeaderRows;
    this.showNames = showNames;

    selectedItems.clear();
    this.items.clear();

    if (!(selected == null || selected.isEmpty())) {
      // Single modes keep only the first preselected item; other modes drop duplicates in order,
      // and OneOrTwo cuts at two: [A, B, A, C] becomes [A, B, C], then [A, B].
      if (this.selectMode == SceneSelectMode.SceneSelectModeSingle || this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle) {
        selectedItems.add(selected.get(0));
      } else {
        for (Displayable item : selected) {
          if (!selectedItems.contains(item)) {
            selectedItems.add(item);
          }
        }

        if (this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo && selectedItems.size() > 2) {
          // subList returns a view backed by the deduplicated list, and later adds and removes go
          // through that view.
          selectedItems = selectedItems.subList(0, 2);
        }
      }
    }

    if (this.selectMode == SceneSelectMode.SceneSelectModeMultipleOrdered || this.selectMode == SceneSelectMode.SceneSelectModeOneOrTwo) {
      // Add selected items first, in their order:
      this.items.addAll(selectedItems);
    }

    // Add remaining items:
    for (Displayable item : items) {
      // contains uses equals, so duplicates in the input, and items already placed as selections,
      // appear once.
      if (!this.items.contains(item)) {
        this.items.add(item);
      }
    }
  }

  // Move in list:
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only a press on a move handle starts a drag, and only after a DragHandler was created.
    if (v.getId() == R.id.scene_list_item_move && event.getAction() == MotionEvent.ACTION_DOWN && dragHandler != null) {
      // Get view with scene tag (skip the move view which has no tag):
      while (!(v.getTag() instanceof Displayable)) {
        // Climbs parents up to the row root tagged by createItemView, since the handle itself has
        // no Displayable tag.
        v = (View) v.getParent();
      }
      dragHandler.startDrag(v);
    }

    // Returning false leaves the event unconsumed so other handling of the touch still runs.
    return false;
  }
}
