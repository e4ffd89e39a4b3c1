/*
 * Shows a two-row page for choosing a unit's startup mode. createChildView wraps the layout in a
 * filling ScrollView, onPopupLayoutChanged wires both rows, gathers the check icons and marks the
 * current mode, and updateNavigation sets the title and back button. Tapping a row or its check
 * icon sets StartupMode.VALUES[0] or [1] on the unit, refreshes the icons and closes the page.
 */
package app.ui.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.model.StartupMode;
import app.model.Unit;

import app.util.Log2;
import app.util.UiUtils;

/**
 * Lets the user pick the startup mode of a unit.
 */
public class StartupStateFragment extends BaseFragment
{
    /**
     * Unit whose mode is edited; must be set before onPopupLayoutChanged, since updateCheckIcons
     * reads its startupMode.
     */
    public Unit photo;
    /**
     * Indexed by StartupMode ordinal: icon k belongs to row k.
     */
    public ImageView[] checkIcons;

    @Override
    public boolean updateNavigation(boolean visualOnly)
    {
        // Sets up the action bar only when the base class accepts the update.
        if (super.updateNavigation(visualOnly))
        {
            ActionBarHost actionBar = getActionBarController();
            if (actionBar != null)
            {
                actionBar.setTitleResource(R.string.lamp_startupModeTitle);

                actionBar.resetViews(false, this);

                String msg = UiUtils.getString(Casa.instance, R.string.btn_back);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                actionBar.setLeftText(msg, "back", back, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getTag() == "back")
        {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }

        switch(v.getId())
        {
            case R.id.startupstatepage0:
            case R.id.startupstatepage1:
            case R.id.startupstatepage_cb0:
            case R.id.startupstatepage_cb1:
                Unit photo = this.photo;
                // Row 0 or its icon gives 0, anything else in this case list gives 1; an index
                // outside StartupMode.VALUES would set null.
                int id = v.getId() == R.id.startupstatepage0 || v.getId() == R.id.startupstatepage_cb0 ? 0 : 1;
                photo.setStartupMode(id >= 0 && id < StartupMode.VALUES.length ? StartupMode.VALUES[id] : null);
                updateCheckIcons();
                UiUtils.closePage(Casa.instance, parentPage, this);
                break;
        }
    }

    @Override
    public void onPopupLayoutChanged()
    {
        View view = getView();
        // No view yet means nothing to wire.
        if (view == null) return;

        Casa activity = Casa.instance;
        view.setBackgroundColor(UiUtils.getColor(activity, R.color.lightbackground));

        View b0 = view.findViewById(R.id.startupstatepage0);
        View b1 = view.findViewById(R.id.startupstatepage1);

        b0.setOnClickListener(this);
        b1.setOnClickListener(this);

        checkIcons = new ImageView[2];

        checkIcons[0] = (ImageView) view.findViewById(R.id.startupstatepage_cb0);
        checkIcons[1] = (ImageView) view.findViewById(R.id.startupstatepage_cb1);

        Casa.instance.mainUi.applyColorFilters(new View[] {view.findViewById(R.id.startupstatepage_icon0), view.findViewById(R.id.startupstatepage_icon1) }, true, false);

        updateCheckIcons();
    }

    public final void updateCheckIcons()
    {
        // Example: with ordinal 1, icon 0 shows the arrow and icon 1 the highlighted check. The
        // check drawable is mutated before its colour filter so the filter stays on this instance.
        for(int k = 0; k < checkIcons.length; k++)
        {
            Drawable icon = photo.startupMode.ordinal() == k ? UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate() : UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow);

            if (photo.startupMode.ordinal() == k)
            {
                icon.setColorFilter(UiUtils.highlightFilter);
            }

            checkIcons[k].setImageDrawable(icon);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup group, Bundle instance)
    {
        Log2.debug(this + "onCreateView");
        // fillViewport lets short content stretch to the full height while longer content scrolls.
        ScrollView sv = new ScrollView(Casa.instance);
        View result = inflater.inflate(R.layout.startup_state_page, group, false);
        sv.addView(result);
        sv.setFillViewport(true);
        return sv;
    }
}
