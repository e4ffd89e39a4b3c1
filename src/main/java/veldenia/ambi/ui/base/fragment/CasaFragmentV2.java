/*
 * Base fragment that builds its screen through MainLayout, showing the primary toolbar and help
 * icon only when a subclass supplies toolbar data or a help dialog, and optionally wrapping that
 * screen in a popup anchored to a point. onCreateContentView decides what the layout contains and,
 * when the arguments carry PopupData, places the content in a full-screen FrameLayout at a
 * computed offset with a rotated arrow image aimed at the anchor. onViewCreated then fills the
 * toolbar and stores the help dialog in helpDialog. The generated binding's help click passes that
 * dialog to showAsFullscreenDialog.
 */
package veldenia.ambi.ui.base.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindBool;
import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.core.view.popup.PopupData;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;
import veldenia.ambi.ui.help.view.HelpDialogFragment;

import app.ui.layout.MainLayout;
import app.ui.layout.PopupListeners;
import app.ui.layout.PopupPositioner;
import app.core.ui.fragment.base.BaseCasaFragment;
import app.core.ui.toolbar.ToolbarData;
import app.common.ui.views.toolbar.ToolbarMenuItem;
import app.util.UiUtils;

import com.google.common.base.Optional;
import com.google.common.math.IntMath;

import androidx.lifecycle.ViewModel;

import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

/**
 * Subclasses must supply getLayoutId and may override getToolbarData and getHelpDialog. Each of
 * those overrides is queried both when the layout is built and again in onViewCreated, so it
 * should give the same answer both times.
 */
public abstract class CasaFragmentV2 <T extends ViewModel> extends BaseCasaFragment<T> {

    /**
     * The three views below are assigned by CasaFragmentV2_ViewBinding, not by this class.
     */
    @BindView(R.id.toolbarPrimary)
    public PrimaryToolbar primaryToolbar;

    @BindView(R.id.toolbarSecondary)
    public SecondaryToolbar secondaryToolbar;

    @BindView(R.id.helpIcon)
    public ImageView help;

    @Nullable
    public ToolbarData getToolbarData() {
        return null;
    }

    @Nullable
    public HelpDialogFragment getHelpDialog() {
        return null;
    }

    public abstract int getLayoutId();

    @BindBool(R.bool.is_tablet)
    public boolean isTablet;

    /**
     * Set in onViewCreated. The binding's help click reads this field, so it is this instance, not
     * a fresh getHelpDialog result, that gets shown.
     */
    public HelpDialogFragment helpDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ToolbarData toolbarData = this.getToolbarData();

        if (toolbarData != null) {

            // Toolbar content is applied only when the primary toolbar is visible.
            // onCreateContentView requested it visible exactly when getToolbarData was non-null,
            // so a subclass that answers consistently reaches this branch.
            if (this.primaryToolbar.getVisibility() == View.VISIBLE) {
                this.primaryToolbar.setToolbarBackground(toolbarData.background);
                this.primaryToolbar.setToolbarTitle(toolbarData.title);
                PrimaryToolbar toolbar = this.primaryToolbar;
                List<ToolbarMenuItem> leftItems = toolbarData.leftMenuItems;
                List<ToolbarMenuItem> rightItems = toolbarData.rightMenuItems;
                PrimaryToolbar.populateMenu(toolbar.toolbarLeftMenu, leftItems);
                PrimaryToolbar.populateMenu(toolbar.toolbarRightMenu, rightItems);

                // The click listener is optional; when it is null the toolbar's current listener
                // is left untouched.
                if (Optional.fromNullable(toolbarData.itemClickListener).isPresent()) {
                    this.primaryToolbar.setOnItemClickListener((ToolbarMenu.OnItemClickListener) Optional.fromNullable(toolbarData.itemClickListener).orNull());
                }
            }
        }

        // An absent help dialog hides the icon entirely (GONE, not INVISIBLE), so it takes no
        // space in the layout.
        this.helpDialog = this.getHelpDialog();
        this.help.setVisibility(this.helpDialog != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        //Build MainLayout
        MainLayout.Builder layoutBuilder = new MainLayout.Builder(this.getLayoutId());
        // These flags must agree with onViewCreated, which re-queries the same two methods to fill
        // the toolbar and pick the help dialog.
        layoutBuilder.primaryVisible = this.getToolbarData() != null;
        layoutBuilder.secondaryVisible = false;
        layoutBuilder.helpVisible = this.getHelpDialog() != null;
        layoutBuilder.helpColor = R.color.helpicon;

        MainLayout mainLayout = new MainLayout(layoutBuilder);

        //Wrap MainView with popup
        Bundle args = this.getArguments();
        // With no arguments, or no parcelable under this key, the plain layout is returned
        // unwrapped.
        PopupData popupData = args != null ? args.getParcelable("CasaFragment.ARG_POPUP") : null;
        Context context = inflater.getContext();
        View v;

        if (popupData != null) {

            FrameLayout popupWindow = new FrameLayout(context);
            popupWindow.setId(R.id.popup_window);
            popupWindow.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            //Calculate popup size, limited to the display

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The popup size arrives in dp, is converted to pixels, then clamped to the display on
            // each axis separately. For example, 1200 px wide on a 1080 px display becomes 1080,
            // while its height is checked on its own.
            int popupFullWidth = UiUtils.dpToPx(context, popupData.width);
            int popupFullHeight = UiUtils.dpToPx(context, popupData.height);
            int displayWidth = metrics.widthPixels;
            if (popupFullWidth > displayWidth) {
                popupFullWidth = displayWidth;
            }
            int displayHeight = metrics.heightPixels;
            if (popupFullHeight > displayHeight) {
                popupFullHeight = displayHeight;
            }

            //Pick the first side with room for the popup and its arrow
            int arrowDim = UiUtils.dpToPx(context, 30.0F);
            // The anchor is in pixels. The spaces and needs below include arrowDim because the
            // popup sits one arrow length away from the anchor.
            int anchorX = popupData.anchorX;
            int anchorY = popupData.anchorY;
            int spaceRight = displayWidth - anchorX;
            int spaceBelow = displayHeight - anchorY;
            int neededWidth = popupFullWidth + arrowDim;
            int neededHeight = arrowDim + popupFullHeight;

            PopupPositioner.PopupDirection direction;
            // Sides are tried in order: below, right, above, left. Example: display 1080x1920,
            // anchor (200,1700), popup 600x600, arrowDim 90. neededHeight is 690 and spaceBelow is
            // 220, so below fails; spaceRight is 880, which is at least neededWidth 690, so RIGHT
            // is chosen.
            if (spaceBelow >= neededHeight) {
                direction = PopupPositioner.PopupDirection.DOWN;
            } else if (spaceRight >= neededWidth) {
                direction = PopupPositioner.PopupDirection.RIGHT;
            } else if (anchorY >= neededHeight) {
                direction = PopupPositioner.PopupDirection.UP;
            } else if (anchorX >= neededWidth) {
                direction = PopupPositioner.PopupDirection.LEFT;
            } else {
                direction = PopupPositioner.PopupDirection.NO_DIRECTION;
            }

            if (direction != PopupPositioner.PopupDirection.NO_DIRECTION) {
                // Same size as arrowDim, so the arrow image fills exactly the gap left between the
                // anchor and the popup.
                int arrowSize = UiUtils.dpToPx(context, 30.0F);

                //Prepare arrow bitmap
                BitmapDrawable originalBitmapDrawable = (BitmapDrawable) UiUtils.getDrawable(context, R.drawable.popover_arrow);
                // The cast requires the popover_arrow drawable to be a BitmapDrawable; any other
                // drawable type throws ClassCastException.
                Bitmap originalBitmap = originalBitmapDrawable.getBitmap();

                //Calculate arrow view position
                int halfArrow = IntMath.divide(arrowSize, 2, RoundingMode.CEILING);
                // halfArrow rounds up, for example 91 px gives 46, and centres the arrow on the
                // anchor along the axis it does not point in.
                Point arrowViewPos = new Point();
                // Cases follow the enum's declaration order. NO_DIRECTION is excluded by the check
                // above, and an ordinal outside 0–3 would leave the arrow at (0,0).
                switch (direction.ordinal()) {
                    case 0:
                        // above the anchor
                        arrowViewPos.x = anchorX - halfArrow;
                        arrowViewPos.y = anchorY - arrowSize;
                        break;
                    case 1:
                        // below the anchor
                        arrowViewPos.x = anchorX - halfArrow;
                        arrowViewPos.y = anchorY;
                        break;
                    case 2:
                        // left of the anchor
                        arrowViewPos.x = anchorX - arrowSize;
                        arrowViewPos.y = anchorY - halfArrow;
                        break;
                    case 3:
                        // right of the anchor
                        arrowViewPos.x = anchorX;
                        arrowViewPos.y = anchorY - halfArrow;
                        break;
                }

                //Place arrow view
                FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(arrowSize, arrowSize);
                // The margins serve as absolute offsets from the top-left of popupWindow, because
                // the arrow uses the default FrameLayout gravity.
                arrowLayoutParams.setMargins(arrowViewPos.x, arrowViewPos.y, 0, 0);

                //Rotate arrow
                Matrix matrix = new Matrix();
                // Each direction carries its own rotation. createBitmap returns the rotated copy,
                // and filter=false rotates without smoothing.
                matrix.postRotate(direction.rotation);
                Bitmap resultPopupArrow = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);

                //Place arrow holder
                ImageView arrowView = new ImageView(context);
                arrowView.setLayoutParams(arrowLayoutParams);
                arrowView.setImageBitmap(resultPopupArrow);

                popupWindow.addView(arrowView);
            }

            //calculate main view menu position
            Point popupMenuPosition = new Point();
            // In cases 0 and 1 the popup sits arrowDim above or below the anchor, with its x
            // chosen by alignToAnchor. Cases 2 and 3 do the same sideways, with y chosen by
            // alignToAnchor.
            switch (direction.ordinal()) {
                case 0:
                    popupMenuPosition.x = PopupPositioner.alignToAnchor(anchorX, popupFullWidth, anchorX, spaceRight);
                    // Example: anchorY 1000, arrowDim 90, height 600 gives y 310, so the popup's
                    // bottom edge at 910 meets the top of the arrow.
                    popupMenuPosition.y = anchorY - arrowDim - popupFullHeight;
                    break;
                case 1:
                    popupMenuPosition.x = PopupPositioner.alignToAnchor(anchorX, popupFullWidth, anchorX, spaceRight);
                    popupMenuPosition.y = anchorY + arrowDim;
                    break;
                case 2:
                    popupMenuPosition.x = anchorX - arrowDim - popupFullWidth;
                    popupMenuPosition.y = PopupPositioner.alignToAnchor(anchorY, popupFullHeight, anchorY, spaceBelow);
                    break;
                case 3:
                    popupMenuPosition.x = anchorX + arrowDim;
                    popupMenuPosition.y = PopupPositioner.alignToAnchor(anchorY, popupFullHeight, anchorY, spaceBelow);
                    break;
                case 4:
                    // no side fits: center on the display
                    popupMenuPosition.x = IntMath.divide(displayWidth, 2, RoundingMode.CEILING)
                            - IntMath.divide(popupFullWidth, 2, RoundingMode.CEILING);
                    // Centring subtracts rounded-up halves. With a 1080 px display and a 601 px
                    // popup, x = 540 - 301 = 239.
                    popupMenuPosition.y = IntMath.divide(displayHeight, 2, RoundingMode.CEILING)
                            - IntMath.divide(popupFullHeight, 2, RoundingMode.CEILING);
                    break;
            }

            // The size uses the clamped values, so the popup never exceeds the display, though its
            // offset can still push part of it off-screen.
            FrameLayout.LayoutParams menuFrameLayoutParams = new FrameLayout.LayoutParams(popupFullWidth, popupFullHeight);
            menuFrameLayoutParams.setMargins(popupMenuPosition.x, popupMenuPosition.y, 0, 0);
            FrameLayout popupMenu = new FrameLayout(context);
            popupMenu.setId(R.id.popup_container);
            popupMenu.setLayoutParams(menuFrameLayoutParams);
            // The real content nests inside the positioned frame. popupWindow is returned as the
            // root, so its popup_window id lets the binding attach the dismiss click.
            popupMenu.addView(mainLayout.createView(inflater));
            popupMenu.setOnTouchListener(PopupListeners.TOUCH_LISTENER);

            popupWindow.addView(popupMenu);

            v = popupWindow;
        } else {
            v = mainLayout.createView(inflater);
        }

        return v;
    }

    public void showAsFullscreenDialog(@NonNull Fragment dlg) {
        // Throws ClassCastException unless dlg is a DialogFragment; requireNonNull then guards the
        // cast result.
        DialogFragment fullScreen = (DialogFragment) dlg;
        Objects.requireNonNull(fullScreen);
        // style 0 with the fullscreen dialog theme
        fullScreen.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Veldenia_Dialog_Fullscreen);
        Bundle args = dlg.getArguments();
        // Existing arguments are kept and only the flag is added, so the dialog's own arguments
        // survive.
        if(args == null) args = new Bundle();
        args.putBoolean("BaseFragment.ARG_SHOW_AS_DIALOG", true);
        dlg.setArguments(args);
        FragmentManager manager = getParentFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        UiUtils.applyAnimations(transaction);
        // Container id 0 adds the fragment without placing it in a container view. The tag and
        // back-stack name "popup" are what the binding's popup_window click pops.
        transaction.add(0, dlg, "popup");
        transaction.addToBackStack("popup");
        // Allowing state loss lets this run after the host has saved its state; the transaction
        // may then be missing after a restore.
        transaction.commitAllowingStateLoss();
    }
}
