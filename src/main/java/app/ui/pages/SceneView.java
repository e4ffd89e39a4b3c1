/*
 * Drives one scene tile in a scene grid. It fills the tile's label, icon, badges and background
 * color from a Scene, and turns touches into actions. Touches pass through onTouch into a
 * GestureDetector. A tap toggles the scene, or opens the scene page in edit mode. A scroll drives
 * the shared dimmer, or starts a reordering drag in edit mode. Double taps and long clicks first
 * check the manager role. bind must run before any handler, because the handlers use the views it
 * looks up. bind also stores this object as the container's tag, which is what fromView reads.
 */
package app.ui.pages;

import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.DimmerView;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ResultCallback;
import app.model.Cell;
import app.model.ColorPoint;
import app.model.LevelListener;
import app.core.model.Unit;
import app.core.model.Unit;
import app.model.Role;
import app.model.Scene;
import app.model.SceneEntry;
import app.model.SceneType;
import app.model.Site;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Locale;

public class SceneView extends BaseControlView implements View.OnClickListener, View.OnTouchListener, View.OnLayoutChangeListener, View.OnDragListener, View.OnLongClickListener {
    public final Casa app;
    /**
     * Edit mode: the delete button and count badge are shown, taps open the scene page, and
     * scrolls start drags instead of dimming.
     */
    public boolean controlsVisible;
    public GestureDetector gestureDetector;
    public TextView labelView;
    public SceneGridFragment parentPage;
    public ImageView iconView;
    public ViewGroup unitView;
    public Scene scene;
    /**
     * Non-null only while this tile drives the shared dimmer from a scroll. It is cleared every
     * time the dimmer is hidden.
     */
    public DimmerView dimmer;
    public ImageButton deleteButton;
    public TextView countView;
    public TextView durationView;
    public ImageView repeatIcon;
    /**
     * 12 dp converted to pixels in bind. Half of it offsets each arc entry in onLayoutChange.
     */
    public int padding;
    /**
     * True from drag start until drag end. While set, it blocks clicks, long clicks and new drags.
     */
    public boolean dragActive;
    /**
     * Set when a drop lands on this tile, so that only this tile reports the finished drag to the
     * page.
     */
    public boolean dragAccepted;
    public boolean touchActive; // Set on touch down and cleared by other gestures; a long click acts only while it is set

    public SceneView(Casa app) {
        this.app = app;
    }

    /**
     * Returns null for a null view, or for a view whose tag is not a SceneView.
     */
    public static SceneView fromView(View view) {
        if (view != null && view.getTag() instanceof SceneView) {
            return (SceneView) view.getTag();
        }
        return null;
    }

    public static void openScenePage(Scene scene, Casa c, BaseFragment hostPage) {
        // The page edits a copy of the scene. The original stays in sceneList, and dirty starts
        // out false.
        ScenePage np = (ScenePage) BaseFragment.create(ScenePage.class.getName(), hostPage, null, null);
        np.scenePage = np;
        np.sceneList = scene;
        np.scene = scene.copy();
        // A scene that belongs to a site counts as embedded. Its cell tree then comes from the
        // site, and setModels receives no network.
        np.isEmbedded = scene.getSite() != null;
        np.group = scene.network;
        np.dirty = false;
        boolean newScene = false;
        np.scene.ensureUniqueName(newScene);

        // Regular scenes open on the select segment; every other type opens on settings.
        if (scene.getType() == SceneType.SceneTypeRegular) {
            np.segment = SceneSegment.SegmentSelect;
        } else {
            np.segment = SceneSegment.SegmentSettings;
        }

        Cell rc = np.isEmbedded ? scene.getSite().getCells() : scene.network.cellRoot;
        np.currentCell = rc;
        np.rootCell = rc;
        Unit n = np.isEmbedded ? null : scene.network;
        np.setModels(n, scene.getSite());

        // On large screens, non-regular scenes are added straight into the root container with a
        // back stack entry. In every other case UI.showPage is used.
        if (c.isLargeScreen() && scene.getType() != SceneType.SceneTypeRegular) {
            FragmentTransaction fm = UiUtils.beginTransaction(np.getRootFragmentManager());
            fm.add(np.getContainerId(), np, "ScenePage");
            fm.addToBackStack("ScenePage");
            fm.commit();
        } else {
            UI.showPage(np, "ScenePage", true, false);
        }
    }

    @Override
    public void onSceneChanged(Scene scene) {
        // Events for other scenes are ignored; isSameScene decides what counts as the same scene.
        if (!isSameScene(scene)) {
            return;
        }

        labelView.setText(scene.name);
        iconView.setImageBitmap(scene.getIconBitmap());

        // Setting color on background drawable to avoid alpha
        GradientDrawable gd = (GradientDrawable) ((View) iconView.getParent()).getBackground();
        // With the easy brand, the background keeps the color that bind set.
        if (!app.mainUi.isEasyBrand()) {
            // The OR forces full alpha. Example: 0x3366CC becomes 0xFF3366CC.
            gd.setColor(scene.color | 0xff000000);
        }
        updateColors();

       countView.setText(String.valueOf(this.scene.getUnitCount()));
       unitView.requestLayout();

    }

    /**
     * Disables clipping on the delete button's parent so the button can draw past it. It also puts
     * away any dimmer and clears the drag flag.
     */
    public void showControls() {
        controlsVisible = true;
        updateButtonAlpha();
        UiUtils.setClipping((ViewGroup) deleteButton.getParent(), false, false);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.bringToFront();
        deleteButton.getParent().requestLayout();
        app.mainUi.hideDimmer();
        dimmer = null;
        dragActive = false;

        countView.setVisibility(View.VISIBLE);
    }

    public void bind(Scene s, ViewGroup parent, SceneGridFragment page, boolean controls) {
        // reuse is true only when scene, container, page and edit mode all match the previous
        // bind. In that case the view lookups, listeners and control state are skipped. Event
        // registration, the dimmer reset and padding still run.
        boolean reuse = s == scene && unitView == parent && parentPage == page && controlsVisible == controls;
        scene = s;
        unitView = parent;
        unitView.setTag(this);

        EventDispatcher ed = app.domain.eventDispatcher;
        if (ed != null) {
            // Registration happens on every bind, whether or not the binding is reused.
            ed.register(this, null, -1L);
        }

        parentPage = page;
        // Only a dimmer this cell opened is put away: the grid binds its first cell again on every
        // measure, also while another cell is being dimmed.
        if (dimmer != null) {
            app.mainUi.hideDimmer();
        }
        dimmer = null;
        Context c = unitView.getContext();
        // Example: a density of 2.0 gives 24 px.
        padding = Math.round(c.getResources().getDisplayMetrics().density * 12.0f);

        if (!reuse) {
            controlsVisible = controls;
            if (unitView != null && scene != null) {
                deleteButton = unitView.findViewById(R.id.unit_delete);
                deleteButton.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
                unitView.setOnClickListener(this);
                unitView.setOnLongClickListener(this);
                unitView.setOnTouchListener(this);
                deleteButton.setOnClickListener(this);

                countView = unitView.findViewById(R.id.unit_count);
                int bkColor = UiUtils.getColor(app, R.color.bubleSceneColorInfo);
                LightingColorFilter filter = new LightingColorFilter(0, bkColor);
                countView.getBackground().setColorFilter(filter);
                countView.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
                // -1 is opaque white and -16777216 is opaque black, so a white badge gets black
                // text.
                if (bkColor == -1) {countView.setTextColor(-16777216);}

                iconView = unitView.findViewById(R.id.unit_image);
                labelView = unitView.findViewById(R.id.unit_label);

                durationView = unitView.findViewById(R.id.unit_duration);
                repeatIcon = unitView.findViewById(R.id.unit_repeat);

                // Badge rules: animations show their duration, and the repeat icon only while
                // active. Conditional scenes show a clock. Scenes without a daylight mode show a
                // circadian icon only when they have circadian entries. Daylight scenes always
                // show an icon, plus a lux value in closed-loop or basic mode.
                if (scene.getType() == SceneType.SceneTypeAnimation) {
                    repeatIcon.setVisibility(scene.isSceneActive() ? View.VISIBLE : View.INVISIBLE);
                    filter = new LightingColorFilter(0, UiUtils.getColor(app, R.color.sceneiconcolor));
                    repeatIcon.setColorFilter(filter);

                    durationView.setVisibility(View.VISIBLE);
                    String durationStr = UiUtils.formatDuration(scene.getDuration(), null);
                    durationView.setText(durationStr);

                } else if (scene.getType() == SceneType.SceneTypeConditional) {
                    repeatIcon.setVisibility(View.VISIBLE);

                    // Mutated copy so the color filter does not affect the shared drawable
                    Drawable icon = UiUtils.getDrawable(this.app, R.drawable.icon_clock).mutate();
                    repeatIcon.setImageDrawable(icon );
                    filter = new LightingColorFilter(0, UiUtils.getColor(app, R.color.sceneiconcolor));
                    repeatIcon.setColorFilter(filter);

                    durationView.setVisibility(View.GONE);
                } else if (scene.getDaylightMode() == ColorPoint.DaylightModeNone) {
                    durationView.setVisibility(View.GONE);
                    if (scene.getCircadianCount() > 0) {
                        repeatIcon.setVisibility(View.VISIBLE);
                        Drawable icon = UiUtils.getDrawable(this.app, R.drawable.icon_circadian).mutate();
                        repeatIcon.setImageDrawable(icon);
                        filter = new LightingColorFilter(0, UiUtils.getColor(app, R.color.sceneiconcolor));
                        repeatIcon.setColorFilter(filter);
                    } else {
                        repeatIcon.setVisibility(View.GONE);
                    }
                }
                else {  // Daylight mode
                    repeatIcon.setVisibility(View.VISIBLE);
                    int repeatIconRes = scene.getCircadianCount() > 0 ? R.drawable.icon_daylight_circadian : R.drawable.icon_dayligth;
                    Drawable icon = UiUtils.getDrawable(this.app, repeatIconRes).mutate();
                    repeatIcon.setImageDrawable(icon );
                    filter = new LightingColorFilter(0, UiUtils.getColor(app, R.color.sceneiconcolor));
                    repeatIcon.setColorFilter(filter);

                    if (scene.getDaylightMode() == ColorPoint.DaylightModeClosedLoop || scene.getDaylightMode() == ColorPoint.DaylightModeBasic ) {
                        durationView.setVisibility(View.VISIBLE);
                        // Closed loop shows the target lux and basic shows the switch-on lux, for
                        // example "500 lux". Locale.US keeps the digits ASCII.
                        int value = scene.getDaylightMode() == ColorPoint.DaylightModeClosedLoop ? scene.getTargetLux() : scene.getSwitchOnLux();
                        String modeStr = String.format(Locale.US, "%d lux", value);
                        durationView.setText(modeStr);
                    }
                    else {
                        durationView.setVisibility(View.GONE);
                    }

                }
                iconView.setImageBitmap(Scene.loadIcon(app, scene.icon));
                filter = new LightingColorFilter(0, UiUtils.getColor(app, R.color.sceneiconcolor));
                iconView.setColorFilter(filter);

                // Setting color on background drawable to avoid alpha
                GradientDrawable gd = (GradientDrawable) ((View) iconView.getParent()).getBackground();
                if (app.mainUi.isEasyBrand())
                {
                    gd.setColor(UiUtils.getColor(app, R.color.tabbackground));
                    // Draws a 2 px white ring. updateColors then recolors this stroke to the
                    // enabled or disabled text color.
                    gd.setStroke(2, 0xFFFFFFFF);
                }
                else {
                    gd.setColor(scene.color | 0xff000000);
                }

                // The detector calls back into this object for taps, double taps and scrolls, fed
                // from onTouch.
                gestureDetector = new GestureDetector(unitView.getContext(), this);
                // The listener goes on the first child, which onLayoutChange treats as the
                // container of the scene entries.
                unitView.getChildAt(0).addOnLayoutChangeListener(this);
                unitView.setOnDragListener(this);
                labelView.setText(scene.name);
                countView.setText(String.valueOf(this.scene.getUnitCount()));
                updateColors();
                if (controlsVisible) {
                    deleteButton.bringToFront();
                    countView.bringToFront();
                }

                // Clears the flag so no long click counts until the next touch down.
                touchActive = false;
            }

            // Applies the edit-mode state on every bind that is not reused.
            if (controlsVisible) {
                showControls();
            } else {
                hideControls();
            }
        }
    }

    /**
     * Takes effect only with a lighting partner. It styles the count badge and sets the delete
     * button's alpha to 0.4, or to 0 (fully transparent) for one vendor variant.
     */
    public final void updateButtonAlpha() {
        if (app.mainUi.hasLightingPartner())
        {
            UiUtils.applyPartnerStyle(countView);
            float alpha = 0.4f;
            if ( app.domain.isVendor(VariantConfig.Variant.Centrsvet)) {
                alpha = 0.f;
            }
            UiUtils.setViewAlpha(deleteButton, alpha);
        }

    }

    public void hideControls() {
        controlsVisible = false;
        updateButtonAlpha();
        UiUtils.setClipping((ViewGroup) deleteButton.getParent(), true, true);
        deleteButton.setVisibility(View.INVISIBLE);

        countView.setVisibility(View.INVISIBLE);

        deleteButton.getParent().requestLayout();
        app.mainUi.hideDimmer();
        dimmer = null;
        dragActive = false;
    }

    /**
     * Matches when the bound scene has a positive siteSceneId equal to the given one, or when both
     * are the same object. Example: two separate objects with siteSceneId 7 match, while two
     * copies with siteSceneId 0 do not. Returns false before bind or for null.
     */
    public final boolean isSameScene(Scene scene) {
        boolean result = false;
        Scene currentScene = this.scene;
        if (unitView != null && scene != null && currentScene != null) {
            if (currentScene.siteSceneId > 0 && currentScene.siteSceneId == scene.siteSceneId) {
                result = true;
            } else if (scene == currentScene) { // Same in-memory instance
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onSceneActivated(Scene scene) {
        if (isSameScene(scene)) {
            updateColors();
        }
    }

    /**
     * With the easy brand, the icon, label, duration, repeat icon and stroke all take a highlight
     * color when the scene is enabled, and a label color otherwise. Without it, an enabled scene
     * fills the background with its color at full alpha. A disabled scene keeps hue and saturation
     * but sets value to 0.7 for three vendor variants, or 0.5 otherwise. Example: pure red at 0.5
     * becomes a dark red.
     */
    public final void updateColors() {
        if (this.scene == null || this.unitView == null) {
            return;
        }
        if (this.iconView != null) {
            GradientDrawable gd = (GradientDrawable) ((View) this.iconView.getParent()).getBackground();
            // Leaves the colors unchanged when the icon's parent has no background.
            if (gd == null) {
                return;
            }

            if (this.app.mainUi.isEasyBrand()) {
                int colorId = this.scene.isEnabled() ? R.color.highlightColor : R.color.itemlabelcolor;
                int textColor = UiUtils.getColor(this.app, colorId);
                LightingColorFilter filter = new LightingColorFilter(0, textColor);
                this.iconView.setColorFilter(filter);
                this.labelView.setTextColor(textColor);
                this.durationView.setTextColor(textColor);
                this.repeatIcon.setColorFilter(filter);
                gd.setStroke(2, textColor);
            } else {
                int color;
                if (this.scene.isEnabled()) {
                    color = this.scene.color | 0xff000000;
                } else {
                    float[] hsv = new float[3];
                    Color.colorToHSV(this.scene.color, hsv);
                    if (this.app.domain.isVendor(VariantConfig.Variant.Tridonic, VariantConfig.Variant.Zumtobel, VariantConfig.Variant.Schreder)) {
                        hsv[2] = 0.7f;
                    } else {
                        hsv[2] = 0.5f;
                    }
                    color = Color.HSVToColor(hsv);
                }

                gd.setColor(color);
            }

        }
    }

    /**
     * Site scenes (with a positive siteSceneId) are decided at once from the site role. Network
     * scenes are passed to network.requestAccess with a ManagerRoleCallback that wraps cb. A scene
     * with neither is refused with false.
     */
    public final void checkManagerRole(final ResultCallback cb) {
        boolean accessGranted = false;
        Scene current = this.scene;
        if (current.siteSceneId > 0) {
            // check site manager rights
            Site site = current.getSite();
            if (site != null && site.getRole().includes(Role.RoleManager)) {
                accessGranted = true;
            }

            cb.onResult(accessGranted);

        } else if (current.network != null) {
            // now check the network manager role
            current.network.requestAccess(Role.RoleManager, new ManagerRoleCallback(this, current,
                    this.unitView, this.parentPage, cb));
        } else {
            cb.onResult(false);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if (unitView != null && scene != null) {
            Log2.debug(this + "onDoubleTap");
            touchActive = false;
            // The ids are read now and passed to the action together with this view.
            final int sceneId = scene.sceneId;
            final int siteSceneId = scene.siteSceneId;
            final Casa app = this.app;
            checkManagerRole(new SceneDoubleTapAction(this, siteSceneId, app, sceneId));
        }

        return true;
    }

    @Override
    public boolean onLongClick(View v)
    {
        Log2.debug(this + " onLongClick");
        boolean result = false;

        // A long click counts only if the touch that began it is still active, meaning no tap,
        // scroll, double tap or move has cleared it. Edit mode must also be on and no drag
        // running.
        if (touchActive) {
            if (scene != null && v != null && unitView != null)
            {
                if (unitView == v) {
                    if ((!dragActive) && (controlsVisible )) {
                        touchActive = false;
                        final int sceneId =  scene.sceneId;
                        final int siteSceneId = scene.siteSceneId;
                        final Casa app = this.app;
                        checkManagerRole(new SceneLongClickAction(this, siteSceneId, app, sceneId));
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return handleDrag(v, event, event.getAction(), event.getResult());
    }

    /**
     * Handles only drags that target this tile and carry a Scene as local state. Hover feedback
     * through setDragState is given only when the dragged scene is a different one, not when a
     * tile is dragged over itself.
     */
    public boolean handleDrag(View v, DragEvent event, int action, boolean result) {
        Object localState = UiUtils.getDragLocalState(this.app, event);
        if (v == this.unitView && this.scene != null && localState instanceof Scene) {
            switch (action) {
                // Returning true on start is what keeps this view receiving the rest of the drag's
                // events.
                case DragEvent.ACTION_DRAG_STARTED:
                    this.dragActive = true;
                    this.dragAccepted = false;
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (localState != this.scene) {
                        UiUtils.setDragState(this.app, this.unitView, 1);
                        return false;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (localState != this.scene) {
                        UiUtils.setDragState(this.app, this.unitView, -1);
                        return false;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (localState != this.scene) {
                        UiUtils.setDragState(this.app, this.unitView, 2);
                        return false;
                    }
                    return false;
                case DragEvent.ACTION_DROP:
                    this.dragAccepted = true;
                    // moveItem moves the dragged scene within the page's list relative to this
                    // scene, and its result becomes the drop result.
                    return UiUtils.moveItem(this.parentPage.getScenes(), (LevelListener) localState, this.scene);
                case DragEvent.ACTION_DRAG_ENDED:
                    this.dragActive = false;
                    UiUtils.setDragState(this.app, this.unitView, 2);
                    // Only the tile that took the drop, and only when the drop succeeded, asks the
                    // page to update.
                    if (this.dragAccepted && result) {
                        this.parentPage.updateDrag(event);
                        this.dragAccepted = false;
                        return false;
                    }
                    return false;
                default:
                    return false;
            }
        }
        Log2.debug(this + "got wrong onDrag");
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clearing the flag keeps a pending long click from also firing.
        touchActive = false;

        if (this.unitView != null && !this.dragActive && this.scene != null && v != null) {
            // Check for "delete" button click
            if (v.getId() == R.id.unit_delete) {
                UiUtils.showDialog(this.app, "sceneRemoveAlert", R.string.scenes_reallyRemove, R.string.btn_ok, new RemoveSceneAction(this), R.string.btn_cancel, null);
            } else if (v == this.unitView) {
                if (this.controlsVisible) {
                    SceneView.openScenePage(this.scene, this.app, getHostPage());
                } else {
                    // Outside edit mode a tap toggles the scene: an enabled scene is set to level
                    // 0 and a disabled one to level 1.
                    boolean level = !this.scene.isEnabled();
                    this.scene.setLevel(level ? 1f : 0f);
                }
            }
        }
    }

    /**
     * Returns the grid's own parent page, or null before bind.
     */
    public final BaseFragment getHostPage() {
       BaseFragment hostPage = null;
       if (parentPage != null) {
           hostPage = parentPage.parentPage;
       }
       return hostPage;
    }

    /**
     * Gesture handling
     */

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        Log2.debug(this + "onSingleTapConfirmed ");
        if (unitView != null) {
            // A single tap confirmed not to be part of a double tap is handled as a click on the
            // tile.
            onClick(unitView);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        Log2.debug(this + "onSingleTapUp");
        touchActive = false;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Check for active dialogs
        touchActive = false;
        // While a page is open, scrolls are not taken.
        if (app.mainUi.hasOpenPage()) {
            return false;
        }

        Scene scene = this.scene;
        if (unitView != null && scene != null) {
            // Outside edit mode a scroll dims the scene; animations are skipped there
            if (controlsVisible || scene.getType() != SceneType.SceneTypeAnimation) {
                // Both the gesture's start event and its current event are fed to the dimmer.
                // Disallowing intercept stops the parent grid from scrolling while the scene is
                // dimmed.
                if (!controlsVisible) {
                    dimmer = app.mainUi.getDimmer();
                    dimmer.handleTouch(this.scene, e1);
                    dimmer.handleTouch(this.scene, e2);
                    unitView.requestDisallowInterceptTouchEvent(true);
                    return true;
                } else if (parentPage == null || dragActive) {
                    // In edit mode with no page, or while a drag is running, the base class
                    // handles the scroll.
                    return super.onScroll(e1, e2, distanceX, distanceY);
                } else {
                    // Initiate drag-drop operation
                    if (unitView != null && scene != null) {
                        View.DragShadowBuilder builder = new View.DragShadowBuilder(unitView);
                        // The scene becomes the drag's local state, which handleDrag checks on
                        // every tile.
                        if (UiUtils.startDrag(app, unitView, null, builder, this.scene, 0)) {
                            UiUtils.setDragState(app, unitView, 0);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    @android.annotation.SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View v, MotionEvent event) {
        // Handle touch events
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            return false;
        }

        if (unitView != null && scene != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Keeps the parent from intercepting, so the detector receives the whole gesture.
                unitView.requestDisallowInterceptTouchEvent(true);
                touchActive = true;
            }

            // While a dimmer is active, moves go to the dimmer and a finger lift hides it. Without
            // a dimmer, every event goes to the gesture detector.
            if (dimmer == null || (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_POINTER_UP)) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (dimmer == null) {
                        return gestureDetector.onTouchEvent(event);
                    }

                    dimmer.handleTouch(scene, event);
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            } else {
                app.mainUi.hideDimmer();
                dimmer = null;
            }
            // Reached only after a dimmer move or a dimmer hide; both end the long-click window.
            touchActive = false;

        }

        return false;
    }

    /**
     * Layout handling
     */

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Counts the children of the first child that are tagged SceneEntry. When there are none,
        // the listener removes itself and re-applies the edit-mode state through a runnable posted
        // to Unit.handler.
        if (this.unitView != null && this.scene != null) {
            ViewGroup parent = (ViewGroup) this.unitView.getChildAt(0);
            if (v == parent) {
                int count = parent.getChildCount();
                int realCount = 0;

                for (int i = 0; i < count; ++i) {
                    if (parent.getChildAt(i).getTag() instanceof SceneEntry) {
                        ++realCount;
                    }
                }

                if (realCount == 0) {
                    v.removeOnLayoutChangeListener(this);

                    Unit.handler.post(new Runnable() {
                        boolean posted;

                        @Override
                        public void run() {
                            SceneView view = SceneView.this;
                            if (view.scene == null) {
                                return;
                            }

                            // The runnable's first run reposts it onto the UI thread, and its
                            // second run applies the controls there.
                            if (!this.posted) {
                                this.posted = true;
                                view.app.runOnUiThread(this);
                            } else if (view.controlsVisible) {
                                view.showControls();
                            } else {
                                SceneView.this.hideControls();
                            }
                        }
                    });
                } else {
                    // Entries are placed on an arc around the center of the view
                    float center = (float) v.getWidth() / 2.0F;
                    // The radius is 75% of half the width. Example: a width of 200 gives center
                    // 100 and radius 75.
                    float r = 0.75F * center;
                    // Neighbouring entries sit 0.50265485 rad apart. The run starts half the total
                    // spread before 1.5π, which points straight up on screen, so the entries are
                    // centered at the top. Example: three entries lie at 1.5π − 0.503, 1.5π and
                    // 1.5π + 0.503.
                    double spread = (float) (realCount - 1) * 0.50265485F / 2.0F;
                    float angle = (float) (Math.PI * 1.5 - spread);
                    // realCount now holds half the padding, which shifts each entry up and left.
                    // Example: padding 24 gives an offset of 12 px.
                    realCount = this.padding / 2;

                    for (int i = 0; i < count; ++i) {
                        View cv = parent.getChildAt(i);
                        if (cv.getTag() instanceof SceneEntry) {
                            cv.setX((float) (Math.cos((double) angle) * r + center) - (float) realCount);
                            cv.setY((float) (Math.sin((double) angle) * r + center) - (float) realCount);
                            angle += 0.50265485F;
                        }
                    }

                    if (this.controlsVisible) {
                        this.deleteButton.bringToFront();
                        countView.bringToFront();
                    }

                    this.updateColors();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Serves as the prefix in debug logs; the hash code tells tiles apart.
        return "SceneView(" + hashCode() + "): ";
    }
}
