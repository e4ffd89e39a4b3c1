/*
 * Shows a scrollable list of fixtures chosen by id and hands the tapped one to a listener.
 * initialize has to run before the view is created: it looks each id up in the domain to fill
 * items, optionally sorts them, and stores the selected fixture, the title resource and the
 * listener. onPopupLayoutChanged registers the page with the event dispatcher, then rebuilds one
 * cell per item and marks the selected one. onClick closes the page before passing the fixture on.
 * onFixtureChanged rebuilds only for fixtures in the list, and onStop removes the page from the
 * domain's listeners.
 */
package app.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.model.Fixture;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppearancePage extends BaseFragment {
    /**
     * Filled only by initialize, in the order of the given ids unless sorting is requested; a
     * repeated id gives a repeated row.
     */
    public final List<Fixture> items = new ArrayList();
    public ItemSelectListener listener;
    /**
     * Used as a string resource id for the action bar title.
     */
    public int mode;
    /**
     * Compared by reference while building rows, so it must be the same instance the domain
     * returns for that id or nothing is highlighted.
     */
    public Fixture selectedItem;

    public interface ItemSelectListener {
        void onItemSelected(Fixture fixture);
    }

    @Override
    public boolean updateNavigation(boolean enabled) {
        // If the superclass refuses the update, the action bar is left alone and the refusal is
        // passed on.
        if (!super.updateNavigation(enabled)) {
            return false;
        }
        ActionBarHost getActionBarController = this.getActionBarController();
        if (getActionBarController != null) {
            getActionBarController.resetViews(false, this);
            getActionBarController.setTitleResource(this.mode);
            // The "back" tag given here is the value onClick compares against to close the page.
            getActionBarController.setLeftText(UiUtils.getString((Context)Casa.instance, (int)R.string.btn_back), "back", UiUtils.getDrawable((Context)Casa.instance, (int)R.drawable.icon_back), (View.OnClickListener)this, true);
        }
        return true;
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup parent, Bundle state) {
        Log2.debug(this + "onCreateView");
        // The last argument is whether any fixtures were loaded, which is why initialize must come
        // first.
        return UiUtils.inflatePage((Activity)Casa.instance, (LayoutInflater)layoutInflater, (ViewGroup)parent, (int)R.layout.empty, !this.items.isEmpty());
    }

    /**
     * Appends to items rather than replacing them, so a second call adds to the existing list;
     * sorting uses Fixture's natural order.
     */
    public void initialize(Fixture fixture, int mode, Iterable<Integer> iterable, ItemSelectListener itemSelectListener, boolean sort) {
        for (Integer num : iterable) {
            this.items.add(Casa.instance.domain.getFixture(num.intValue()));
        }
        if (sort) {
            Collections.sort(this.items);
        }
        this.selectedItem = fixture;
        this.mode = mode;
        this.listener = itemSelectListener;
    }

    @Override
    public void onClick(View view) {
        // Reference comparison against the same string literal passed to setLeftText in
        // updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage((Activity)Casa.instance, this.parentPage, this);
            return;
        }
        // Any other tapped view is treated as a row; a null cell means the tap is ignored.
        DeviceCell fromView = DeviceCell.fromView(view);
        if (fromView != null) {
            // The page is closed before the listener runs, so the listener acts after this page is
            // already leaving.
            UiUtils.closePage((Activity)Casa.instance, this.parentPage, this);
            ItemSelectListener itemSelectListener = this.listener;
            if (itemSelectListener != null) {
                itemSelectListener.onItemSelected(fromView.fixture);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onFixtureChanged(Fixture fixture) {
        // Changes to fixtures not shown here cause no rebuild.
        if (this.items.contains(fixture)) {
            onPopupLayoutChanged();
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        EventDispatcher eventDispatcher = Casa.instance.domain.eventDispatcher;
        if (eventDispatcher != null) {
            // Registration happens on every rebuild, not once.
            eventDispatcher.register(this, null, -1);
        }
        ScrollView scrollView = (ScrollView) this.getView();
        // No view before creation or after it is destroyed, so there is nothing to rebuild.
        if (scrollView == null) {
            return;
        }
        scrollView.setBackgroundColor(UiUtils.getColor((Context)Casa.instance, (int)R.color.lightbackground));
        ViewGroup child = (ViewGroup)scrollView.getChildAt(0);
        if (child == null) {
            return;
        }
        // Rows live in the scroll view's first child; clearing it first keeps each rebuild from
        // stacking duplicate rows.
        child.removeAllViews();
        for (Fixture fixture : this.items) {
            ViewGroup child2 = (ViewGroup)Casa.instance.getLayoutInflater().inflate(R.layout.appearance_item,(ViewGroup)null);
            DeviceCell deviceCell = new DeviceCell(Casa.instance, child2);
            deviceCell.fixture = fixture;
            // No device is attached, so the cell shows only fixture data.
            deviceCell.device = null;
            deviceCell.updateHeader();
            if (fixture.isDolphinFaceplate()) {
                TextView textView = (TextView)child2.findViewById(R.id.lamp_label);
                // The resource name is built from the faceplate ordinal, e.g. ordinal 2 gives
                // "enocean_switch_style2"; getIdentifier returns 0 when no such string exists, and
                // then the label keeps what updateHeader set.
                int identifier = Casa.instance.getResources().getIdentifier(new StringBuilder().append("enocean_switch_style").append(fixture.getFaceplate().ordinal()).toString(), "string", "veldenia.ambi");
                if (identifier > 0) {
                    textView.setText(identifier);
                }
            }
            // Highlight the currently selected item with a thicker border.
            if (this.selectedItem == fixture) {
                RoundedImageView roundedImageView = (RoundedImageView)child2.findViewById(R.id.lamp_icon);
                // Doubles whatever border width the row layout defines.
                roundedImageView.setBorderWidth(2.f * roundedImageView.getBorderWidth());
                roundedImageView.setBorderColor(UiUtils.getColor((Context)Casa.instance, (int)R.color.secondaryhighlight));
            }
            // Every row reports to onClick, which recovers its cell from the view.
            child2.setOnClickListener((View.OnClickListener)this);
            child.addView((View)child2);
        }
    }
}
