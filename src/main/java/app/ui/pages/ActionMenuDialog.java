/*
 * Builds a popup menu of text rows entirely in code and shows it as a dialog fragment on behalf of
 * a PopupFragment target. Call createMenu or create first, then addItem or addLabeledItem, then
 * showMenu, which stores the target and anchor and shows the dialog. Each row click passes through
 * this class's onClick. That method cancels the dialog, runs the row's listener and then calls the
 * target's onDestroyOptionsMenu. When no click did that clean-up, onDetach does it instead. All
 * instances share the static dialogShowing flag.
 */
package app.ui.pages;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class ActionMenuDialog extends DialogFragment implements View.OnLayoutChangeListener, View.OnClickListener {

    /**
     * Set true only when showMenu actually shows a menu. It is cleared by onStop, onDetach and
     * onClick, so it may be reset more than once for a single menu.
     */
    public static boolean dialogShowing = false;

    public View anchor;
    public Casa activity;
    public LinearLayout itemContainer;
    /**
     * Gets onDestroyOptionsMenu and is nulled right after that call, so between them onClick and
     * onDetach call it at most once per shown menu.
     */
    public PopupFragment target;
    public RelativeLayout root;

    /**
     * Sets the activity, which every view here uses as its context, and builds itemContainer and
     * root. A null or empty title adds no header. Otherwise a gray header with 8 dp padding comes
     * first, which is 16 px at density 2.
     */
    public static ActionMenuDialog createMenu(Casa activity, CharSequence title) {
        ActionMenuDialog menu = new ActionMenuDialog();
        menu.activity = activity;

        menu.itemContainer = new LinearLayout(menu.activity);
        menu.itemContainer.setOrientation(LinearLayout.VERTICAL);
        // A tap on the container outside any row reaches onClick. Because a LinearLayout is not a
        // TextView, that tap only cancels the dialog.
        menu.itemContainer.setOnClickListener(menu);
        // Works once: onLayoutChange removes itself on its first call, so window sizing and arrow
        // placement follow only the first layout.
        menu.itemContainer.addOnLayoutChangeListener(menu);

        MarginLayoutParams itemParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, 0);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(itemParams);
        relativeLayoutParams.addRule(12);
        menu.itemContainer.setLayoutParams(relativeLayoutParams);
        if (!TextUtils.isEmpty(title)) {
            int padding = Math.round(menu.activity.getResources().getDisplayMetrics().density * 8.0f);
            TextView textView = new TextView(menu.activity);
            textView.setText(title);
            textView.setTextSize(1, 20.0f);
            textView.setTextColor(UiUtils.lightGrayColor);
            textView.setPadding(padding, padding, padding, padding);
            menu.itemContainer.addView(textView);
        }
        menu.root = new RelativeLayout(menu.activity);
        menu.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu.root.addView(menu.itemContainer);
        return menu;
    }

    /**
     * The string resource id is both the label source and the row's view id, so one shared
     * listener can tell rows apart by v.getId().
     */
    public void addItem(int id, View.OnClickListener listener) {
        addLabeledItem(id, UiUtils.getString(this.activity, id), listener);
    }

    /**
     * Each row is a horizontal LinearLayout holding one TextView, with an 8 dp bottom gap.
     * onLayoutChange later sums these gaps and zeroes the last one.
     */
    public void addLabeledItem(int id, CharSequence label, View.OnClickListener listener) {
        LinearLayout horizontalLayout = new LinearLayout(this.activity);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        int gap = Math.round(this.activity.getResources().getDisplayMetrics().density * 8.0f);
        MarginLayoutParams margins = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, 0, 0, gap);
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(margins));

        TextView action = new TextView(this.activity);
        int padding = Math.round(this.activity.getResources().getDisplayMetrics().density * 8.0f);
        action.setBackground(UiUtils.getDrawable(this.activity, R.drawable.action_item_background));
        action.setPadding(padding, padding, padding, padding);
        action.setText(label);
        MarginLayoutParams marginParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(marginParams);
        action.setLayoutParams(params);

        action.setGravity(17);
        // Only the ignore and delete-icon ids get the red color; every other row uses the
        // highlight color.
        action.setTextColor(id == R.string.btn_ignore || id == R.string.lamp_deleteIcon ? UiUtils.getColor(this.activity, R.color.ignorered) : UiUtils.highlightColor);
        // The caller's listener is kept in the tag while this dialog handles the click itself.
        // That lets it cancel the dialog before the listener runs and clean up the target
        // afterwards.
        action.setTag(listener);
        action.setOnClickListener(this);
        action.setId(id);
        action.setTextSize(1, 20.0f);
        horizontalLayout.addView(action);
        this.itemContainer.addView(horizontalLayout);
    }

    /**
     * Does nothing while the main UI has an open page or the activity is closing; then target and
     * anchor stay unset and the flag stays down. Help views removed here are put back only where a
     * target is set.
     */
    public void showMenu(PopupFragment target, String tag, View anchor) {
        if (!this.activity.mainUi.hasOpenPage() && !this.activity.isClosing()) {
            ActionMenuDialog.dialogShowing = true;
            this.target = target;
            this.anchor = anchor;
            this.activity.mainUi.removeHelpViews();
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            UiUtils.prepareFragmentManager(fragmentManager);
            UiUtils.showDialog(this, fragmentManager, tag);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionMenuDialog.dialogShowing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog d = new AlertDialog.Builder(this.activity, R.style.myActionMenuDialog).create();
        d.setView(this.root, 0, 0, 0, 0);
        d.setCancelable(true);
        d.getWindow().setFlags(2048, 2048);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ActionMenuDialog.dialogShowing = false;
        Fragment actionView = this.target;
        // The target's onDestroyOptionsMenu runs here only if no item click has already handled it,
        // since a click nulls target.
        if (actionView != null) {
            actionView.onDestroyOptionsMenu();
            this.activity.mainUi.reattachHelpViews();
            this.target = null;
        }
        // The anchor is deselected on every detach, whether or not a row was clicked.
        if (this.anchor != null) {
            this.anchor.setSelected(false);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        Dialog dialog = getDialog();
        UiUtils.adjustDialogWindow(dialog, this);
        if (this.activity.isLargeScreen()) {
            int childCount = this.itemContainer.getChildCount();
            int heightAdjusment = 0;
            for (int i = 0; i < childCount; i++) {
                heightAdjusment += ((MarginLayoutParams) this.itemContainer.getChildAt(i).getLayoutParams()).bottomMargin;
            }
            // With no children, getChildAt(-1) returns null, which the check covers. The last gap
            // is zeroed only after the sum, so the sum still includes it.
            View margins = this.itemContainer.getChildAt(childCount - 1);
            if (margins != null) {
                MarginLayoutParams margins2 = (MarginLayoutParams) margins.getLayoutParams();
                margins2.bottomMargin = 0;
                margins.setLayoutParams(margins2);
            }
            this.target.positionArrow(this.root, this.anchor, BaseFragment.createRect(400, Math.round(((float) (heightAdjusment + this.itemContainer.getHeight())) / this.activity.getResources().getDisplayMetrics().density)));
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(R.style.tabletMenuAnimation);
            }
        }
    }

    public static ActionMenuDialog create(Casa activity) {
        return createMenu(activity, null);
    }

    @Override
    public void onClick(View v) {
        ActionMenuDialog.dialogShowing = false;
        if (getDialog() != null) {
            getDialog().cancel();
        }
        if ((v instanceof TextView) && (v.getTag() instanceof View.OnClickListener)) {
            ((View.OnClickListener) v.getTag()).onClick(v);
            // onDestroyOptionsMenu runs after the listener, so the target keeps its long-press state
            // during the callback.
            if (this.target != null) {
                this.activity.mainUi.reattachHelpViews();
                this.target.onDestroyOptionsMenu();
                this.target = null;
            }
        }
    }
}
