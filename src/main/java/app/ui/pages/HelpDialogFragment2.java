/*
 * Builds a help overlay shown as a dialog fragment, in one of two forms. create() builds a
 * vertical list inside a scroll view, optionally wrapped with a help link and, for one variant, a
 * close icon; callers then add rows with addIconRow or addTextRow and call showHelp. createForView
 * instead shows a supplied view that is positioned against an anchor. Whether scrollView is set
 * tells the two forms apart throughout: only the list form takes the static helpVisible flag and
 * the activity's mainUi.helpDialog slot, which showHelp claims and onStop or onDetach release.
 * Layout-change callbacks measure the rows, then pad the list so it sits centred on screen.
 */
package app.ui.pages;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.model.Unit;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class HelpDialogFragment2 extends DialogFragment implements View.OnLayoutChangeListener, View.OnClickListener {
    /**
     * Page the list is laid out against in updatePadding; when it is null on a large screen, the
     * list gets a centred 60% width instead.
     */
    public PopupFragment anchorPage;
    public Casa activity;
    public ScrollView scrollView;
    public LinearLayout itemContainer;
    public View contentView;
    /**
     * Margin in pixels around each cell of a row, 6dp rounded: density 2.0 gives 12 px, density
     * 2.625 gives 15.75, rounded to 16. onLayoutChange also counts it four times per row, for the
     * start and end margins of both cells.
     */
    public int itemSpacing;
    /**
     * Grows to the widest first-cell width reported to onLayoutChange and is then applied to every
     * first cell, so the text column starts at the same x in all rows.
     */
    public int itemMinWidth;
    /**
     * When nonzero, onLayoutChange turns off the window dim and paints the content with this
     * colour; the default zero keeps the dim.
     */
    public int backgroundColor;
    /**
     * The three anchor fields are set only by createForView, and onLayoutChange positions the
     * dialog only when all three are non-null.
     */
    public View anchorView;
    public PopupFragment anchorFragment;
    public Rect anchorRect;

    // prevents showing more than one help at a time
    public static boolean helpVisible;

    public static HelpDialogFragment2 create(Casa activity, PopupFragment anchorPage) {
        HelpDialogFragment2 ret = new HelpDialogFragment2();
        ret.activity = activity;
        ret.anchorPage = anchorPage;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int radius = Math.round(6 * metrics.density);
        ret.itemSpacing = radius;
        ret.itemContainer = new LinearLayout(ret.activity);
        ret.itemContainer.setOrientation(LinearLayout.VERTICAL);

        ret.scrollView = new ScrollView(ret.activity);
        ret.scrollView.setPadding(0, 0, 0, 0);
        ret.scrollView.addView(ret.itemContainer);
        // Stretches itemContainer to at least the scroll view's height, so a tap on the empty area
        // below short content still lands on the container.
        ret.scrollView.setFillViewport(true);
        ret.scrollView.setBackgroundColor(Color.TRANSPARENT);
        ret.scrollView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        ret.scrollView.setClipToPadding(false);

        // A tap on the background of either view cancels the dialog through onClick.
        ret.scrollView.setOnClickListener(ret);
        ret.itemContainer.setOnClickListener(ret);

        // Must run after scrollView and itemContainer exist, because it returns early without a
        // scroll view. It also registers the container's layout listener that centres the rows.
        ret.updatePadding();

        // MATCH_PARENT in both directions with zero margins; the same parameters are reused for
        // the container, the scroll view and the optional wrapper.
        ViewGroup.MarginLayoutParams layoutParamsWrap = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParamsWrap.setMargins(0, 0, 0, 0);
        ret.itemContainer.setLayoutParams(new FrameLayout.LayoutParams(layoutParamsWrap));
        ret.scrollView.setLayoutParams(new FrameLayout.LayoutParams(layoutParamsWrap));

        // With the help-link setting on, the scroll view goes into a RelativeLayout that pins a
        // tappable help title to the bottom centre, handled by HelpClickListener.
        if( ret.activity.appMode.settings.helpLink )
        {
            RelativeLayout content = new RelativeLayout(ret.activity);
            content.setLayoutParams(new FrameLayout.LayoutParams(layoutParamsWrap));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParamsWrap);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The scroll view's FrameLayout parameters are replaced because its parent is now a
            // RelativeLayout.
            ret.scrollView.setLayoutParams(params);

            content.addView(ret.scrollView);

            TextView tv = new TextView(ret.activity);
            tv.setTextColor(UiUtils.getColor(ret.activity, R.color.helpLinkColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setText(R.string.app_help_title);
            tv.setOnClickListener( new HelpClickListener(ret) );

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int padding = Math.round(16 * metrics.density);
            tv.setPadding(padding, padding, padding, padding);
            tv.setLayoutParams(params1);

            content.addView(tv);

            if (ret.activity.appMode.key == VariantConfig.Variant.Occhio) {
                int buttonPadding = Math.round(8 * metrics.density);

                ImageView closeIcon = new ImageView(ret.activity);
                // mutate() gives this ImageView its own drawable state, so the colour filter does
                // not reach other users of the same resource.
                Drawable d = UiUtils.getDrawable(ret.activity, R.drawable.icon_close).mutate();
                d.setColorFilter(UiUtils.highlightFilter);
                closeIcon.setImageDrawable(d);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Pushes the close icon down by the top of the visible display frame, so it clears
                // whatever the system draws there.
                params2.topMargin = getVisibleTop(ret.activity);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params2.addRule(RelativeLayout.ALIGN_PARENT_END);
                closeIcon.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                closeIcon.setLayoutParams(params2);

                content.addView(closeIcon);
            }

            ret.contentView = content;
        }
        else
            ret.contentView = ret.scrollView;

        return ret;
    }

    /**
     * Shows the supplied view directly. scrollView and itemContainer stay null, so this form skips
     * the single-help check and, in onLayoutChange, takes the anchor-positioning path. The layout
     * listener is added to the view itself.
     */
    public static HelpDialogFragment2 createForView(Casa activity, View view, View anchorView,
                                                    PopupFragment anchorFragment, Rect anchorRect) {
        HelpDialogFragment2 ret = new HelpDialogFragment2();
        ret.activity = activity;

        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));

        ret.contentView = view;
        ret.anchorView = anchorView;
        ret.anchorFragment = anchorFragment;
        ret.anchorRect = anchorRect;

        view.setBackgroundColor(Color.TRANSPARENT);
        ret.contentView.addOnLayoutChangeListener(ret);

        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the list form holds the single-help flag and slot, so only it releases them.
        if( scrollView != null )
        {
            helpVisible = false;
            activity.mainUi.helpDialog = null;
        }
    }

    @Override
    public Dialog onCreateDialog( final Bundle savedInstanceState ) {
        Log2.debug( this +" onCreateDialog" );

        // A view can have only one parent, and adding one that still has a parent throws. The
        // content is detached first because the dialog can be created again for the same fragment.
        ViewParent vp = contentView.getParent();

        if( vp instanceof ViewGroup )
        {
            ViewGroup vg = (ViewGroup)contentView.getParent();
            vg.removeView(contentView);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.myHelpDialog);
        // Back presses do not close the dialog; it closes through the dialog's cancel() call in
        // onClick, which still works on a non-cancelable dialog.
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.setView(contentView, 0, 0, 0, 0);

        Window w = alertDialog.getWindow();

        if( w != null )
            w.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );

        // Only the anchored-view form gets the menu animation and pans for the soft keyboard,
        // which starts hidden.
        if( scrollView == null )
        {
            alertDialog.getWindow().setWindowAnimations(R.style.tabletMenuAnimation);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // touches outside the dialog do not cancel it
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    // saved state is not restored
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(null);
    }

    /**
     * The drawable is mutated before the optional filter; a null filter leaves its colours
     * untouched. The wrapping layout aligns the icon to the end, next to the text column.
     */
    public void addIconRow(int resId, int textId, ColorFilter cf )
    {
        ImageView iv = new ImageView(activity);
        Drawable d = UiUtils.getDrawable(activity, resId).mutate();
        if( cf != null )
            d.setColorFilter(cf);
        iv.setImageDrawable(d);

        LinearLayout layout = new LinearLayout(activity);
        layout.addView(iv);
        layout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        addRow(layout, textId);
    }

    /**
     * Adds one horizontal row to itemContainer: the given view, then the string as HTML text. It
     * needs a list-form instance, since createForView leaves itemContainer null. Both cells share
     * one set of parameters: wrap width, match height, itemSpacing margins. Each row is at least
     * 50dp tall.
     */
    public final void addRow( View view, int textId )
    {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        int rowHeight = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        row.setMinimumHeight(rowHeight);

        int itemsSpacing = itemSpacing;

        ViewGroup.MarginLayoutParams textParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textParams.setMargins(itemsSpacing, itemsSpacing, itemsSpacing, itemsSpacing);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(textParams);
        view.setLayoutParams(layoutParams);

        TextView helpText = new TextView(activity);
        helpText.setText(Html.fromHtml(UiUtils.getString( activity, textId )));
        helpText.setLayoutParams(layoutParams);
        helpText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Reports the first cell's width to onLayoutChange, which raises itemMinWidth from it.
        view.addOnLayoutChangeListener(this);

        row.addView(view);
        row.addView(helpText);

        itemContainer.addView(row);
    }

    /**
     * Puts the text in white, aligned to the end of the first cell, and passes it to addRow.
     */
    public void addTextRow(int contentTextId, int descriptionId )
    {
        TextView contentText= new TextView(activity);
        contentText.setText( contentTextId );
        contentText.setTextColor(Color.WHITE);
        contentText.setAllCaps(false);

        contentText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addRow(contentText, descriptionId );
    }

    /**
     * Sets the list container's padding from the screen and the anchor page, and does nothing in
     * the anchored-view form. Re-adding the layout listener on each call means the next layout
     * re-centres the rows once more.
     */
    public void updatePadding()
    {
        if( scrollView != null )
        {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            itemContainer.addOnLayoutChangeListener( this );

            if( activity.isLargeScreen() )
            {
                if( anchorPage != null && anchorPage.getView() != null)
                {
                    // A MorePage anchor pads the start by the anchor's width and the top by its
                    // on-screen top, placing the list beside it. An anchor of any other kind that
                    // is not a popup leaves the padding unchanged.
                    if( anchorPage instanceof MorePage )
                    {
                        View view = anchorPage.getView();
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect( rect );

                        itemContainer.setPadding( view.getWidth(), rect.top, 0, 0 );
                    }
                    else if( anchorPage.isPopup() )
                    {
                        View view = anchorPage.getView();
                        if( view != null ) {
                            Rect r = new Rect();
                            view.getGlobalVisibleRect(r);
                            // Fits the list inside the popup's visible rectangle. On a 1200x1000
                            // screen, a rectangle (100,50,700,950) gives padding 100, 50, 500, 50.
                            itemContainer.setPadding(r.left, r.top, metrics.widthPixels - r.right, metrics.heightPixels - r.bottom);
                        }
                    }
                }
                else
                {
                    final float WIDTH_RATIO = 0.6f;

                    // Centres a 60% wide column: with 1000 px, round(600) leaves 400, so 200 px on
                    // each side.
                    int padding = (metrics.widthPixels - Math.round(metrics.widthPixels * WIDTH_RATIO)) / 2;
                    itemContainer.setPadding(padding, getTopSpace(activity), padding, 0);
                }
            }
            else
                itemContainer.setPadding( 0, getTopSpace(activity), 0, 0 );
        }
    }

    /**
     * Returns without showing while the activity is closing. In the list form it also refuses when
     * the flag or the slot is already taken; otherwise it claims both before the dialog is shown.
     */
    public void showHelp( FragmentManager fm, String dialogName )
    {
        if( activity.isClosing() )
            return;

        Log2.debug( this +" show" );

        if( scrollView != null )
        {
            // allow only one
            if( helpVisible )
                return;

            if( activity.mainUi.helpDialog != null )
                return;

            helpVisible = true;
            activity.mainUi.helpDialog = this;
        }

        UiUtils.prepareFragmentManager(fm);
        UiUtils.showDialog(this, fm, dialogName);
    }

    @Override
    public void onClick(View view) {
        Log2.debug( this +" onClick view=" +view );
        // The dialog may still be null before it exists. Any click on the list background then
        // does nothing.
        Dialog dlg = getDialog();
        if( dlg != null )
            dlg.cancel();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);
        // update the padding after a delay, then again on the UI thread
        Unit.handler.postDelayed(new Runnable() {
            private boolean posted;

            @Override
            public void run() {
                if( posted )
                    updatePadding();
                else
                {
                    posted = true;
                    activity.runOnUiThread(this);
                }
            }
        }, 100 );
    }

    /**
     * Each view stops listening after its first report. The dialog window is adjusted on every
     * report.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);

        final Dialog dlg = getDialog();
        UiUtils.adjustDialogWindow(dlg, this);

        if( backgroundColor != 0 )
        {
            dlg.getWindow().setDimAmount(0.0f);
            contentView.setBackgroundColor(backgroundColor);
        }

        if( itemContainer == null )
        {
            if( anchorFragment != null && anchorView != null && anchorRect != null && contentView instanceof ViewGroup )
            {
                // Positioning needs the anchor fields and a ViewGroup content; this form returns
                // without the centring below.
                activity.runOnUiThread( new DialogPositionRunnable( this ) );
            }
            return;
        }

        if( view == itemContainer )
        {
            // check if we could center elements
            final int count = itemContainer.getChildCount();
            int columnWidth = 0;

            for( int i = 0; i < count; i++ )
            {
                LinearLayout itemRow = (LinearLayout) itemContainer.getChildAt(i);
                // The new minimum applies on the next layout pass; the width read just below is
                // still the current one.
                itemRow.getChildAt(0).setMinimumWidth(itemMinWidth);

                int width = itemRow.getChildAt(0).getWidth();
                width += itemRow.getChildAt(1).getWidth();
                width += itemSpacing * 4;

                columnWidth = Math.max(columnWidth, width);
            }

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            int height = metrics.heightPixels;
            int contentHeight = itemContainer.getHeight();

            int paddingTop = itemContainer.getPaddingTop();
            int paddingBottom = itemContainer.getPaddingBottom();

            // The unused left and right parameters are reused to hold the container's start and
            // end padding.
            left = itemContainer.getPaddingStart();
            right = itemContainer.getPaddingEnd();

            int padding = 0;
            ViewParent p = itemContainer;

            // sum the horizontal padding of the container and its parents
            while( p instanceof View )
            {
                // The walk stops at the first parent that is not a View, which is the root of the
                // window.
                padding += ((View)p).getPaddingStart() + ((View)p).getPaddingEnd();
                p = p.getParent();
            }
            int parentWidth = metrics.widthPixels - padding;

            // Any free width is split evenly. With parentWidth 1080 and a column of 568, 256 px is
            // added to each side.
            if( columnWidth < parentWidth )
            {
                int widthSpace = (parentWidth - columnWidth) / 2;

                left += widthSpace;
                right += widthSpace;
            }

            // Centres vertically on the screen height. With 1920 and a content height of 1200, 360
            // is added to the top and taken from the bottom. The clamps stop either side below
            // zero, for example when the content is taller than the screen.
            int heightSpace = (height - contentHeight) / 2;
            paddingTop += heightSpace;
            paddingBottom -= heightSpace;

            paddingTop = Math.max( paddingTop, 0 );
            paddingBottom = Math.max( paddingBottom, 0 );
            itemContainer.setPaddingRelative(left, paddingTop, right, paddingBottom);
            itemContainer.invalidate();
        }
        else
        {
            // store new width for further calculation
            if( view.getWidth() > itemMinWidth )
                itemMinWidth = view.getWidth();

            if( view.getWidth() > 0 )
                view.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onDetach()
    {
        Log2.debug( this +" onDetach" );

        super.onDetach();

        // The single-help slot is released here as well as in onStop; either path alone clears it.
        if( scrollView != null )
        {
            helpVisible = false;
            activity.mainUi.helpDialog = null;
        }
        else if( contentView.getTag() instanceof View.OnClickListener )
        {
            // Without a scroll view this is an overlay for a view: call the click listener stored in
            // the view's tag later, on the UI thread.
            Runnable r = new Runnable() {
                private boolean posted;

                @Override
                public void run() {
                    if( posted )
                    {
                        if( contentView.getTag() instanceof View.OnClickListener )
                        {
                            Log2.debug( HelpDialogFragment2.this + " onDetach call onClick of " +contentView.getTag() +" with " +contentView );
                            ((View.OnClickListener)contentView.getTag()).onClick(contentView);
                        }
                    }
                    else
                    {
                        posted = true;
                        activity.runOnUiThread(this);
                    }
                }
            };
            // The first run only marks itself and reposts to the UI thread; the listener is called
            // on the second run.
            UiUtils.runDelayed(activity, r, 1 );
        }
    }

    /**
     * Returns the top edge, in pixels, of the decor view's visible display frame, which leaves out
     * the area taken by system decorations.
     */
    public static int getVisibleTop( Casa activity )
    {
        Rect r = new Rect();
        Window w = activity.getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        Log2.debug("DecorViewRect: " +r );

        return r.top;
    }

    /**
     * When the activity has an action bar, its height is added to the visible top.
     */
    public static int getTopSpace( Casa activity )
    {
        int base = 0;
        // With an action bar 168 px tall and a visible top of 63, the result is 231.
        if( activity.getSupportActionBar() == null )
            base = getVisibleTop(activity);
        else
            base = activity.getSupportActionBar().getHeight() + getVisibleTop(activity);

        Log2.debug("getTopSpace: " +base );
        return base;
    }
}
