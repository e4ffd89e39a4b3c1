/*
 * Shows one photo with the cells and scenes placed on it, in a view mode and an edit mode toggled
 * from the action bar. createChildView supplies an empty vertical layout, which
 * onPopupLayoutChanged refills on each call with an optional scrolling strip of those units and
 * scenes and then the photo bound by a PhotoView. Action bar buttons carry string tags that
 * onClick dispatches on, and refreshActionBar rebuilds the bar when the mode changes. The
 * orientation request is replaced while the page shows and is restored in onStop unless
 * rotatedAway is set.
 */
package app.ui.pages;

import androidx.fragment.app.Fragment;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.Cell;
import app.model.NetworkEvent;
import app.model.Photo;
import app.model.Role;
import app.model.Scene;
import app.model.Unit;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class PhotoPage extends BaseFragment implements MenuListener, SelectionListener, GalleryListener {
    /**
     * Orientation request in force before this page replaced it; -1 means nothing was saved, and
     * onStop then leaves the orientation alone.
     */
    public int savedOrientation = -1;
    public Fragment pageMenuListener;
    /**
     * Gallery this photo was opened from; back navigation, the add popup and page hosting all go
     * through it, so it must be set before those paths run.
     */
    public GalleryPage pageStack;
    /**
     * When set, the action bar shows only a close button, and navigation is refreshed on this page
     * instead.
     */
    public ScenePage parentGallery;
    /**
     * Scene whose units the popup callbacks edit; while it is null those callbacks do nothing.
     */
    public Scene sceneSelector;
    public Photo photo;
    /**
     * Cell to focus after the next rebuild; it is cleared once applied.
     */
    public PhotoCell pendingState;

    public PhotoView photoView;

    /**
     * When set, the next onPopupLayoutChanged requests a reload instead of rebuilding, and only
     * once.
     */
    public boolean reloadPending;
    public Unit selectedItem;
    /**
     * Set when the page is left rotated or is being reloaded, so that onStop keeps the current
     * orientation request.
     */
    public boolean rotatedAway;
    public boolean editMode;

    /**
     * Shows the add hint only the first time for a domain; the flag is saved before the dialog
     * opens, so a dismissed dialog does not come back.
     */
    public final void showAddHelp() {
        Domain d = Casa.instance.domain;
        if (d.photoViewAddHintShown)
            return;
        if (!d.photoViewAddHintShown) {
            d.photoViewAddHintShown = true;
            d.save();
        }

        HelpDialogFragment2 f = HelpDialogFragment2.create(Casa.instance, parentPage);
        f.addIconRow(R.drawable.icon_add, R.string.help_photo_edit_add, UiUtils.highlightFilter);
        f.showHelp(Casa.instance.getSupportFragmentManager(), "BigPhotoShortHelp");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restoring is skipped while rotatedAway is set, for example during a reload started by
        // dismiss.
        if (!rotatedAway) {
            if (savedOrientation != -1)
                Casa.instance.setRequestedOrientation(savedOrientation);
        }
        // The PhotoView is disposed and dropped, so the next rebuild creates a new one.
        if (photoView != null) {
            photoView.dispose();
            photoView = null;
        }
    }

    public final void refreshActionBar() {
        ActionBarHost actionBar = getActionBarController();
        if (actionBar == null)
            return;

        // A page opened from a scene gallery gets only a close button tagged "back"; the gallery
        // handles the rest of its navigation.
        if (parentGallery != null) {
            parentGallery.updateNavigation(false);
            actionBar.resetViews(false, this);
            actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_close), "back", null, this, Boolean.TRUE);
            return;
        }

        actionBar.resetViews(false, this);
        actionBar.setTitle(photo.name);
        if (editMode) {
            actionBar.setLeftIconButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, Boolean.TRUE);
            // Trash is enabled only while an item is selected.
            actionBar.setLeftSecondIconButton("", "trash", UiUtils.getDrawable(Casa.instance, R.drawable.icon_trash), this, selectedItem != null);
            actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);

            ((TextView) actionBar.rootBar.getCustomView().findViewById(R.id.actionBarLeft)).setTag("back");
            actionBar.setNavigationAction(this, "back");

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable ed) {
                    // Renames only when the text differs, so the setText below, which echoes the
                    // current name, triggers no update or event.
                    Photo current = photo;
                    String newName = ed.toString();
                    if (!Objects.equals(newName, current.name)) {
                        current.name = newName;
                        current.network.notifyChanged();
                        current.network.dispatchEvent(NetworkEvent.photoWasUpdated, current);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {}
            };

            // Swap the title label for the editable title field
            if (actionBar.titleView == null) {
                actionBar.titleView = (TextView) actionBar.rootBar.getCustomView().findViewById(R.id.actionBarTitle);
            }
            actionBar.titleView.setVisibility(View.GONE);
            if (actionBar.editTitleView == null) {
                actionBar.editTitleView = (EditText) actionBar.rootBar.getCustomView().findViewById(R.id.actionBarEditTitle);
            }
            actionBar.editTitleView.setVisibility(View.VISIBLE);
            actionBar.editTitleView.getBackground().setColorFilter(UiUtils.highlightFilter);
            // Watchers recorded by earlier refreshes are detached first, so repeated refreshes
            // leave only the new watcher on the field.
            for (TextWatcher watcher : actionBar.textWatchers) {
                actionBar.editTitleView.removeTextChangedListener(watcher);
            }
            actionBar.textWatchers.add(textWatcher);
            actionBar.editTitleView.addTextChangedListener(textWatcher);
            actionBar.editTitleView.setText(photo.name);
        } else {
            actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_close), "back", null, this, Boolean.TRUE);
            // Leaving edit mode clears both left icon buttons with null arguments and disables
            // them.
            actionBar.setLeftIconButton(null, null, null, null, Boolean.FALSE);
            actionBar.setLeftSecondIconButton(null, null, null, null, Boolean.FALSE);
            // The edit button appears only for a photo whose network exists and reports isManager.
            if (photo.network != null && photo.network.isManager()) {
                actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, Boolean.TRUE);
            }
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        // A pending reload takes the place of the rebuild; passing null keeps
        // onConfigurationChanged from calling its superclass.
        if (reloadPending) {
            reloadPending = false;
            onConfigurationChanged(null);
            return;
        }
        int requestedOrientation = Casa.instance.getRequestedOrientation();
        // The current request is saved only when it differs from 4, so a second rebuild does not
        // overwrite the saved value with 4.
        if (requestedOrientation != 4) {
            savedOrientation = requestedOrientation;
            Casa.instance.setRequestedOrientation(4);
        }
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout layout = (LinearLayout) view;
        // The whole content is rebuilt on each call.
        layout.removeAllViews();
        rotatedAway = false;

        // The strip of units and scenes placed on the photo is shown only in the natural rotation
        boolean hasItems = false;
        // With no display or a rotation other than 0, rotatedAway is set and the strip is left
        // out; the strip is also left out when the gallery has parentPage4 set.
        if (view.getDisplay() != null && view.getDisplay().getRotation() == 0) {
            if (pageStack.parentPage4 == null) {
                // These loops only test whether any cell or scene qualifies; the same tests repeat
                // below to build the views.
                for (Cell item : photo.network.cellRoot.getChildren()) {
                    if (item.overlapsScene(photo)) {
                        hasItems = true;
                        break;
                    }
                }
                if (!hasItems) {
                    for (Scene scene : photo.network.getLocalScenes(false)) {
                        if (scene.hasMatchingUnit(photo)) {
                            hasItems = true;
                            break;
                        }
                    }
                }
            }
        } else {
            rotatedAway = true;
        }

        if (hasItems) {
            // Sizes are multiples of an 8dp unit. For density 2: unit 16, padding 48, divider 48
            // by 160, and a base tile 176 wide by 8 + 224 = 232 tall.
            int unit = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 8.0F);
            HorizontalScrollView scrollView = new HorizontalScrollView(Casa.instance);
            LinearLayout strip = new LinearLayout(Casa.instance);
            strip.setOrientation(LinearLayout.HORIZONTAL);
            int padding = unit * 3;
            strip.setPadding(padding, padding, padding, padding);
            scrollView.setFillViewport(false);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scrollView.addView(strip);
            layout.addView(scrollView);
            strip.setDividerPadding(unit);
            GradientDrawable divider = new GradientDrawable();
            divider.setShape(GradientDrawable.RECTANGLE);
            divider.setColor(0);
            divider.setSize(padding, unit * 10);
            strip.setDividerDrawable(divider);
            strip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            int extraSize;
            // The integer arithmetic runs left to right, so for unit 16 a large screen adds
            // 16*5/4*3 = 60 pixels to every tile.
            if (Casa.instance.isLargeScreen()) {
                extraSize = unit * 5 / 4 * 3;
            } else {
                extraSize = 0;
            }
            int unitExtraSize;
            // When isEasilite() is true, unit tiles get 24 extra pixels for unit 16 on large
            // screens and 20 otherwise. Unless isOcchio() is true, that extra moves into
            // extraSize, so scene tiles grow as well.
            if (Casa.instance.mainUi.isEasilite()) {
                if (Casa.instance.isLargeScreen()) {
                    unitExtraSize = padding / 2;
                } else {
                    unitExtraSize = unit * 5 / 4;
                }
                if (!Casa.instance.mainUi.isOcchio()) {
                    extraSize += unitExtraSize;
                    unitExtraSize = 0;
                }
            } else {
                unitExtraSize = 0;
            }
            boolean occhio = Casa.instance.domain.isVendor(VariantConfig.Variant.Occhio);
            for (Cell item : photo.network.cellRoot.getChildren()) {
                if (item.overlapsScene(photo)) {
                    UnitView binder = new UnitView(null, null, Casa.instance, null);
                    ViewGroup group = (ViewGroup) Casa.instance.getLayoutInflater().inflate(R.layout.unit, null);
                    ((ViewGroup.MarginLayoutParams) ((TextView) group.findViewById(R.id.unit_label))
                            .getLayoutParams()).topMargin = occhio ? unit / 8 : -unit / 4;
                    strip.addView(group, unit * 11 + extraSize + unitExtraSize, unit / 2 + unit * 14 + extraSize + unitExtraSize);
                    binder.bindCell(item, group, UnitViewMode.UnitViewModeNormal, null, false, null);
                    // Strip tiles are display-only, so interactive is cleared after binding.
                    binder.interactive = false;
                }
            }
            for (Scene scene : photo.network.getLocalScenes(false)) {
                if (scene.hasMatchingUnit(photo)) {
                    SceneView binder = new SceneView(Casa.instance);
                    ViewGroup group = (ViewGroup) Casa.instance.getLayoutInflater().inflate(R.layout.scene, null);
                    strip.addView(group, unit * 11 + extraSize, unit / 2 + unit * 14 + extraSize);
                    binder.bind(scene, group, null, false);
                }
            }
        }
        RelativeLayout photoLayout = (RelativeLayout) Casa.instance.getLayoutInflater().inflate(R.layout.photo, null);
        // An existing PhotoView is reused across rebuilds and is recreated only after onStop
        // disposes of it.
        if (photoView == null) {
            photoView = new PhotoView(Casa.instance);
        }
        photoView.bind(photo, photoLayout, layout, null, editMode, this);
        layout.addView(photoLayout);
        // The layout is left invisible here, with a PhotoLayoutListener registered on it.
        layout.setVisibility(View.INVISIBLE);
        layout.addOnLayoutChangeListener(new PhotoLayoutListener(this, layout));
        // Pending focus and selection are applied after bind, once the PhotoView holds the photo's
        // cells.
        if (pendingState != null) {
            photoView.setFocusedCell(photoView.findCell(pendingState.ref));
            pendingState = null;
        }
        if (selectedItem != null) {
            photoView.setSelectedItem(selectedItem);
        }
        // Each rebuild in edit mode calls the add hint, which shows itself only once.
        if (editMode) {
            showAddHelp();
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        LinearLayout root = new LinearLayout(Casa.instance);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        return root;
    }

    @Override
    public void dismiss() {
        Log2.log(this + "createViews");
        if (isVisible()) {
            // rotatedAway is set before the reload, so onStop does not restore the saved
            // orientation.
            rotatedAway = true;
            UiUtils.reloadPage(this);
        }
    }

    @Override
    public void onClick(View button) {
        final Object buttonTag = button.getTag();
        // Tags are the string literals set in refreshActionBar and are compared by reference.
        if (buttonTag == "back") {
            rotatedAway = false;
            GalleryPage parent = pageStack;
            // Back acts only while the gallery still has a big photo page: it clears the gallery's
            // host and that page, then either shows the gallery in its parentPage4 or closes the
            // gallery.
            if (parent.bigPhotoPage != null) {
                parent.setPageHost(null);
                parent.bigPhotoPage = null;
                if (parent.parentPage4 != null) {
                    parent.parentPage4.showPage(parent, "SceneGalleryPage", false);
                } else {
                    UiUtils.closePage(Casa.instance, parent.parentPage, parent);
                }
            }
        } else if (button.getTag() == "edit") {
            Log2.log(this + "onEdit");
            // Edit mode is not entered here; RequestAccessCallback receives the outcome of the
            // manager access request.
            photo.network.requestAccess(Role.RoleManager, new RequestAccessCallback(this));
        } else if (button.getTag() == "add") {
            // Add opens a 400 by 600 single-selection unit grid on the root of the photo's
            // network, linked to photoView, and makes it the gallery's page host.
            UnitGridPage selector = (UnitGridPage) PopupFragment.create(UnitGridPage.class.getName(), this, button, PopupFragment.createRect(400, 600));
            selector.applyViewMode(UnitViewMode.UnitViewModeSelectSingle);
            selector.setNetworkSite(photo.network, null, photo.network.cellRoot);
            selector.m_parent = photoView;
            UI.showPage(selector, "UnitGridPageSelect", true, false);
            pageStack.setPageHost(selector);
        } else if (button.getTag() == "trash") {
            // Trash removes the focused cell's reference; with no PhotoView or no focused cell it
            // does nothing.
            PhotoCell cell = null;
            if (photoView != null) {
                cell = photoView.focusedCell;
            }
            if (cell != null) {
                cell.ref.remove();
            }
        } else if (button.getTag() == "done") {
            // Done hides the keyboard, leaves edit mode, rebuilds the bar and hides the photo
            // controls.
            UiUtils.hideKeyboard(getView(), Casa.instance, parentPage);
            editMode = false;
            refreshActionBar();
            if (photoView != null) {
                photoView.hideControls();
            }
        }
    }

    @Override
    public void showHelp() {
        int hint;

        HelpDialogFragment2 f = HelpDialogFragment2.create(Casa.instance, parentPage);
        // Help rows follow the current mode: edit controls and gestures in edit mode, and close,
        // edit and gallery gestures otherwise.
        if (editMode) {
            f.addTextRow(R.string.btn_done_android, R.string.help_photo_edit_done);
            f.addIconRow(R.drawable.icon_add, R.string.help_photo_edit_add, UiUtils.highlightFilter);
            UiUtils.getDrawable(Casa.instance, android.R.drawable.ic_menu_delete).setColorFilter(null);
            f.addIconRow(R.drawable.icon_trash, R.string.help_photo_edit_trash, UiUtils.highlightFilter);
            f.addIconRow(R.drawable.icon_tap, R.string.help_photo_edit_tap, UiUtils.highlightFilter);
            f.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_photo_edit_drag, UiUtils.highlightFilter);
            hint = R.drawable.icon_pinch;

            f.addIconRow(hint, R.string.help_photo_edit_pinch, UiUtils.highlightFilter);
            f.showHelp(Casa.instance.getSupportFragmentManager(), "BigPhotoHelp");
        } else {
            f.addTextRow(R.string.btn_close, R.string.help_photo_back);
            f.addTextRow(R.string.btn_edit_android, R.string.help_photo_edit);
            f.addIconRow(R.drawable.icon_gallery, R.string.help_photo_gestures, UiUtils.highlightFilter);

            hint = R.drawable.icon_control;

            f.addIconRow(hint, R.string.help_photo_control_gestures, UiUtils.highlightFilter);
            f.showHelp(Casa.instance.getSupportFragmentManager(), "BigPhotoHelp");
        }
    }

    @Override
    public void onSelectionRemoved(Unit removed) {
        // Only a matching selection is cleared; removing any other unit leaves the selection
        // unchanged.
        if (selectedItem == removed) {
            selectedItem = null;
        }
    }

    @Override
    public boolean updateNavigation(boolean forceUpdate) {
        // The bar is rebuilt only when the superclass reports a navigation change.
        if (super.updateNavigation(forceUpdate)) {
            refreshActionBar();
            return true;
        }
        return false;
    }

    @Override
    public void setSelectedItem(Unit selected) {
        this.selectedItem = selected;
    }

    @Override
    public void setPageHost(Fragment menu) {
        pageMenuListener = menu;
        // The host is recorded here and also forwarded to the gallery.
        pageStack.setPageHost(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        if (cfg != null) {
            super.onConfigurationChanged(cfg);
        }
        // A hidden page ignores the change; a visible one starts a ReloadRunnable on a new thread.
        if (!isVisible()) {
            return;
        }
        new Thread(new ReloadRunnable(this)).start();
    }

    @Override
    public Fragment getPageHost() {
        return pageMenuListener;
    }

    @Override
    public boolean canNavigateBack() {
        return true;
    }

    @Override
    public void onPopupShown() {
        if (sceneSelector == null) {
            return;
        }
        // Adds every unit collected from the photo to the scene.
        ArrayList<Unit> units = photo.collectUnits();
        Iterator<Unit> it = units.iterator();
        while (it.hasNext()) {
            Unit unit = it.next();
            sceneSelector.addUnit(unit);
        }
    }

    @Override
    public void onPopupReady() {
        if (sceneSelector == null) {
            return;
        }
        ArrayList<Unit> units = photo.collectUnits();
        Iterator<Unit> it = units.iterator();
        while (it.hasNext()) {
            Unit unit = it.next();
            // Each unit the scene already contains goes to addUnit, and every other unit goes to
            // removeUnit.
            if (sceneSelector.containsUnit(unit)) {
                sceneSelector.addUnit(unit);
            } else {
                sceneSelector.removeUnit(unit);
            }
        }
    }

    @Override
    public void onPopupStarted() {
        if (sceneSelector == null) {
            return;
        }
        ArrayList<Unit> units = photo.collectUnits();
        Iterator<Unit> it = units.iterator();
        while (it.hasNext()) {
            Unit unit = it.next();
            // Removes every unit collected from the photo from the scene.
            sceneSelector.removeUnit(unit);
        }
    }
}
