/*
 * Lists the control types one unit's control action may take, one row per entry of controlTypes.
 * Types that the unit or its session cannot support are drawn without a click listener. The caller
 * fills the title fields, unitId, control, controlTypes and controlPage before display.
 * createChildView keeps the scroll view's first child as container, and onPopupLayoutChanged
 * inserts the rows into it. Tapping an enabled row writes its type into control, asks controlPage
 * to check for changes, and closes the page.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.CellBase;
import app.model.Event;
import app.model.ControlAction;
import app.model.ControlActionType;
import app.model.FirmwareGrade;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Page for unit control settings list.
 */
public class UnitControlPage extends BaseFragment {

    public int titleResId;

    public int titleArg;

    /**
     * When non-null, this is used as the bar title as it stands. Otherwise titleResId is formatted
     * with titleArg.
     */
    public String title;

    public int unitId;

    public ControlAction control;

    public ViewGroup container;

    /**
     * A null entry marks a section break, which becomes a spacer plus a divider instead of a row.
     */
    public ControlActionType controlTypes[];

    /**
     * Receives checkChanged after a type is picked, so it must be set before any row is tapped.
     */
    public UnitControlSettingsPage controlPage;

    @Override
    public boolean updateNavigation(boolean updateViews) {
        if (super.updateNavigation(updateViews)) {
            ActionBarHost actionBar = getActionBarController();
            if (actionBar != null) {
                actionBar.setTitle(title == null ? UiUtils.formatString(Casa.instance, titleResId, titleArg) : title);
                actionBar.resetViews(false, this);
                actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }

            return true;
        }
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onPopupLayoutChanged() {
        // Container is only set once createChildView has run, so an earlier layout callback adds
        // nothing.
        if (container == null) {
            return;
        }

        container.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        // Rows start at child index 2, after the layout's first two children, and each added view
        // takes the next index. For example, entries {A, null, B} put A at 2, the spacer at 3, the
        // divider at 4 and B at 5.
        int index = 2;

        Unit unit = control.owner;
        boolean isSwitchable = unit != null && unit.fixtureType != null && unit.isSwitchable();

        // Every session flag below falls back to false when the unit or its session is missing,
        // which disables every case that depends on them.
        app.core.model.Unit n = unit == null ? null : unit.session;
        boolean hasAutomation = n != null && n.hasAutomation(null);
        boolean hasSwitchableUnits = n != null && n.hasSwitchableUnits();
        boolean hasScenes =  n != null && n.hasScenes();
        boolean hasScenesUnassigned =  n != null && !n.getLocalScenes(true).isEmpty();
        boolean hasTimers =  n != null && !n.getEvents().isEmpty();
        boolean profileRegular = n != null && n.grade == FirmwareGrade.FirmwareGradeRegular;

        for (ControlActionType type : controlTypes) {
            if (type == null) {
                // Section header and divider.
                container.addView(UiUtils.createSpacer(Casa.instance), index++);
                container.addView(UiUtils.createDivider(Casa.instance), index++);
                continue;
            }

            // Determine if the type is enabled; cases are ControlActionType ordinals.
            boolean enabled;
            switch (type.ordinal()) {
                case 1:
                case 9:
                    enabled = isSwitchable;
                    break;
                case 2:
                case 3:
                case 4:
                case 10:
                    enabled = hasScenesUnassigned;
                    break;
                case 6:
                case 16:
                    enabled = hasAutomation;
                    break;
                case 7:
                    enabled = hasTimers;
                    break;
                case 11:
                case 12:
                case 13:
                    enabled = hasSwitchableUnits && hasScenesUnassigned;
                    break;
                case 14:
                    enabled = hasScenes;
                    break;
                case 15:
                    // Enabled only when automation exists and at least one event reports
                    // isAutomated(null). The scan stops at the first match.
                    enabled = false;
                    if (hasAutomation) {
                        for (Event timer : n.getEvents()) {
                            if (timer.isAutomated(null)) {
                                enabled = true;
                                break;
                            }
                        }
                    }
                    break;
                case 17:
                    enabled = hasSwitchableUnits;
                    break;
                case 18:
                    enabled = hasSwitchableUnits && hasTimers;
                    break;
                case 19:
                    if (profileRegular) {
                        // Not offered on regular firmware.
                        continue;
                    }
                    enabled = hasScenesUnassigned;
                    break;
                // Ordinals not listed above are always enabled, and case 19 is the only one that
                // can drop its row entirely.
                default:
                    enabled = true;
            }

            LayoutInflater li = Casa.instance.getLayoutInflater();
            View view = li.inflate(R.layout.unit_control_type, null);
            container.addView(view, index++);
            View controlType = view.findViewById(R.id.unit_control_type);
            // Disabled rows are still added and bound, but with no listener a tap on them does
            // nothing.
            if (enabled) {
                controlType.setOnClickListener(this);
            }
            // The tag carries the type so that onClick can read it back from the tapped view.
            controlType.setTag(type);

            // Style icon.
            Casa.instance.mainUi.applyBrandColorFilter(controlType.findViewById(R.id.unit_control_type_icon), true, false);

            // Set unit footer.
            if (!hasSwitchableUnits && type == ControlActionType.ControlActionTypeAbsence) {
                // For the Absence type the footer explains the disabled state when the session has
                // no switchable units. Whether the row is enabled still comes from the switch
                // above.
                TextView footer = (TextView)view.findViewById(R.id.unit_control_type_footer);
                footer.setVisibility(View.VISIBLE);
                footer.setText(R.string.presenceSensor_config_footer_disabled);
            }

            // Binding receives the type currently in control along with the enabled flag, and
            // UnitControlSettingsPage sets the rest of the row's appearance.
            UnitControlSettingsPage.bindControlTypeView(Casa.instance, controlType, type, unitId, control.getType(), enabled);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        ScrollView scroller = UiUtils.inflateScrollView(Casa.instance, inflater, container, R.layout.unit_control_settings_page, true);
        // Rows go into the scroll view's first child, not into the scroll view, which can hold
        // only one direct child.
        this.container = (ViewGroup)scroller.getChildAt(0);
        return scroller;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }

        if (v.getId() == R.id.unit_control_type) {
            ControlActionType type = (ControlActionType)v.getTag();
            // The type is set before checkChanged so that controlPage sees the new value. Only
            // then does the page close.
            control.setType(type);
            controlPage.checkChanged();
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{control=" + control + "} ";
    }
}
