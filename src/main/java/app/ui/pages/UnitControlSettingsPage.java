/*
 * Edits one control action of a unit on a popup page. setControl stores the given action as
 * originalControl and takes editedControl from that action's getParent(). The page then shows one
 * row for the action type and one row for each parameter of that type. Tapping a row opens a
 * picker page or flips a yes/no value. The unit picker writes its result into editedControl and
 * calls checkChanged, which decides the Done button's state. Done copies the edit into
 * originalControl, marks the unit changed and notifies doneListener. Back closes the page and does
 * none of these.
 */
package app.ui.pages;

import static app.model.ControlActionType.*;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.ResultCallback;
import app.model.ActionParameter;
import app.model.ActionParameterType;
import app.model.ControlAction;
import app.model.ControlActionType;
import app.model.Displayable;
import app.model.RoundItem;
import app.model.Scene;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class UnitControlSettingsPage extends BaseFragment {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * When non-null, this replaces the formatted default title in the bar and is also passed on to
     * the type picker.
     */
    public String customTitle;
    /**
     * Selects the row of controlActionTypes offered by the type picker, and is the index
     * bindControlTypeView uses for title, info and icon.
     */
    public int controlTypeIndex;
    /**
     * Five rows, so controlTypeIndex must lie in 0 to 4. The chosen row is handed unchanged to
     * UnitControlPage, null entries included.
     */
    public final ControlActionType[][] controlActionTypes = new ControlActionType[][]{
            new ControlActionType[]{ControlActionTypeNone, null, ControlActionTypeDimAndSave, ControlActionTypeCycleModes, null, ControlActionTypeControlScenes, ControlActionTypeCycleScenes, ControlActionTypeActiveStandby, ControlActionTypeEmergency, null, ControlActionTypePresence, ControlActionTypePresenceAndAbsence, ControlActionTypeAbsence, null, ControlActionTypeResumeAutomationGroup, ControlActionTypeResumeAutomationNetwork},
            new ControlActionType[]{ControlActionTypeNone, null, ControlActionTypeControlUnit, ControlActionTypeControlUnitElement, ControlActionTypeControlGroup, ControlActionTypeControlScene, ControlActionTypeControlNetwork, null, ControlActionTypeControlUnitTemperature, ControlActionTypeControlGroupColorTemperature, ControlActionTypeControlNetworkColorTemperature, null, ControlActionTypeCycleScenes, ControlActionTypeActiveStandby, null, ControlActionTypePresence, ControlActionTypePresenceAndAbsence, ControlActionTypeAbsence, null, ControlActionTypeResumeAutomationGroup, ControlActionTypeResumeAutomationNetwork, null, ControlActionTypeCycleModes},
            new ControlActionType[]{ControlActionTypeNone, null, ControlActionTypePresence, ControlActionTypePresenceAndAbsence, ControlActionTypeAbsence, null, ControlActionTypeResumeAutomationGroup, ControlActionTypeResumeAutomationNetwork},
            new ControlActionType[]{ControlActionTypeNone, null, ControlActionTypeControlUnit, ControlActionTypeControlUnitElement, ControlActionTypeControlGroup, ControlActionTypeControlScene, ControlActionTypeControlNetwork, null, ControlActionTypeControlUnitTemperature, ControlActionTypeControlGroupColorTemperature, ControlActionTypeControlNetworkColorTemperature, null, ControlActionTypeCycleScenes, ControlActionTypeActiveStandby, null, ControlActionTypeResumeAutomationGroup, ControlActionTypeResumeAutomationNetwork, null, ControlActionTypeCycleModes},
            new ControlActionType[]{ControlActionTypeNone, null, ControlActionTypeControlUnit, ControlActionTypeControlUnitElement, ControlActionTypeControlGroup, ControlActionTypeControlScene, ControlActionTypeControlNetwork, null, ControlActionTypeResumeAutomationGroup, ControlActionTypeResumeAutomationNetwork}
    };
    /**
     * Receives every change made on this page; checkChanged compares it against originalControl.
     */
    public ControlAction editedControl;
    /**
     * Left alone until Done, which copies editedControl into it.
     */
    public ControlAction originalControl;
    /**
     * Within this class it is called, with true, only after Done.
     */
    public ResultCallback doneListener;
    /**
     * First child of the scroll view built in createChildView. While it is null,
     * onPopupLayoutChanged does nothing.
     */
    public ViewGroup contentGroup;
    /**
     * Set to false by setControl and recomputed by checkChanged. It decides the Done button's
     * state and is also passed to the scene picker.
     */
    public boolean modified;
    public Unit unit;
    /**
     * Format argument for the default title; setControl also writes it into editedControl.index.
     */
    public int unitIndex;
    public int titleResId;


    /**
     * The bar is set up only when the superclass reports that it handled navigation. Back and Done
     * use this page as click target, with the tags "back" and "done" that onClick checks for.
     */
    @Override
    public boolean updateNavigation(boolean z) {
        if (super.updateNavigation(z)) {
            ActionBarHost bar = getActionBarController();
            if (bar != null) {
                String str = this.customTitle;
                if (str == null) {
                    // Default title: titleResId formatted with unitIndex as its single argument.
                    str = UiUtils.formatString(Casa.instance, this.titleResId, Integer.valueOf(this.unitIndex));
                }
                bar.setTitle(str);
                bar.resetViews(false, this);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            updateDoneButton();
            return true;
        }
        return false;
    }

    /**
     * Recomputes modified and refreshes Done. A difference from the original counts only if every
     * parameter of the edited type has a value; a null value or an empty list turns modified off
     * again. Example: a type with two parameters whose second is an empty scene list gives false,
     * so Done stays off until a scene is chosen.
     */
    public void checkChanged() {
        // Relies on ControlAction's equals; two null actions count as equal.
        boolean changed = !Objects.equals(this.originalControl, this.editedControl);
        this.modified = changed;
        if (changed) {
            ActionParameter[] parameters = this.editedControl.getType().parameters;
            if (parameters != null && parameters.length > 0) {
                for (ActionParameter param : parameters) {
                    Object obj = this.editedControl.getValue(param);
                    if (obj == null || ((obj instanceof List) && ((Collection) obj).isEmpty())) {
                        this.modified = false;
                        break;
                    }
                }
            }
            // Changing the type to ControlUnit, or to ControlUnitTemperature when
            // unit.getKelvinRange(null) holds, counts as modified even while a parameter is still
            // missing.
            if (!this.modified && this.editedControl.getType() != this.originalControl.getType() && (this.editedControl.getType() == ControlActionTypeControlUnit || (this.editedControl.getType() == ControlActionTypeControlUnitTemperature && this.unit.getKelvinRange(null)))) {
                this.modified = true;
            }
        }
        updateDoneButton();
    }

    /**
     * Passes modified as the last argument of the bar's Done button each time it runs. Without a
     * bar it does nothing.
     */
    public final void updateDoneButton() {
        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, this.modified);
        }
    }

    /**
     * Must run before the views are built, because onPopupLayoutChanged and onClick read unit,
     * editedControl and controlTypeIndex. Resetting modified means Done starts off.
     */
    public void setControl(Unit unit, ControlAction controlAction, int unitIndex, int titleResId, String customTitle, int controlTypeIndex) {
        this.unit = unit;
        this.unitIndex = unitIndex;
        this.editedControl = controlAction.getParent();
        this.originalControl = controlAction;
        this.titleResId = titleResId;
        this.customTitle = customTitle;
        this.controlTypeIndex = controlTypeIndex;
        this.modified = false;
        // unitIndex is stored as the index only when the edited action is non-null.
        if (this.editedControl != null) {
            this.editedControl.index = unitIndex;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onPopupLayoutChanged() {
        if (this.contentGroup != null) {
            this.contentGroup.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
            View unitControlType = this.contentGroup.findViewById(R.id.unit_control_type);
            // The type row is inflated once and inserted as the third child, at index 2. Later
            // calls find it by id and only rebind it, so repeated layout changes add no duplicate
            // row.
            if (unitControlType == null) {
                unitControlType = Casa.instance.getLayoutInflater().inflate(R.layout.unit_control_type, null);
                this.contentGroup.addView(unitControlType, 2);
                unitControlType = unitControlType.findViewById(R.id.unit_control_type);
                unitControlType.setOnClickListener(this);
                View iconView = unitControlType.findViewById(R.id.unit_control_type_icon);
                Casa.instance.mainUi.applyBrandColorFilter(iconView, true, false);
            }
            // No check type is passed, so the check mark is not touched, and the row is shown
            // enabled.
            bindControlTypeView(Casa.instance, unitControlType, this.editedControl.getType(), this.controlTypeIndex, null, true);
            ViewGroup frame = this.contentGroup.findViewById(R.id.parameter_container);
            // Clearing first means only the current type's parameters appear, with no rows left
            // over from an earlier type.
            frame.removeAllViews();
            ActionParameter[] parameters = this.editedControl.getType().parameters;
            if (parameters != null && parameters.length > 0) {
                for (ActionParameter param : parameters) {
                    // child stays null for a parameter that is skipped, so no row is added for it.
                    View child = null;
                    // below session version 3, cycling scenes has no include-off-units parameter
                    if (this.unit.session.protocolVersion >= 3 || this.editedControl.getType() != ControlActionTypeCycleScenes || param != ActionParameter.ActionParameterIncludeOffUnits) {
                        ActionParameterType type = param.type;
                        View paramLayout = Casa.instance.getLayoutInflater().inflate(R.layout.action_parameter, null);
                        child = paramLayout;
                        View paramView = paramLayout.findViewById(R.id.action_parameter);
                        paramView.setTag(param);
                        paramView.setOnClickListener(this);
                        ImageView icon = paramLayout.findViewById(R.id.action_parameter_icon);
                        TextView title = paramLayout.findViewById(R.id.action_parameter_title);
                        TextView detail = paramLayout.findViewById(R.id.action_parameter_detail);
                        TextView detail2 = paramLayout.findViewById(R.id.action_parameter_detail2);
                        TextView info = paramLayout.findViewById(R.id.action_parameter_info);
                        ToggleButton toggle = paramLayout.findViewById(R.id.action_parameter_toggle);
                        ImageView arrow = paramLayout.findViewById(R.id.action_parameter_arrow);
                        title.setText(param.titleRes);
                        icon.setImageDrawable(UiUtils.getDrawable(Casa.instance, param.iconRes));
                        Casa.instance.mainUi.applyBrandColorFilter(icon, true, false);
                        // An infoRes of 0 or less hides the info line.
                        if (param.infoRes > 0) {
                            info.setText(param.infoRes);
                        } else {
                            info.setVisibility(View.GONE);
                        }
                        Object value = this.editedControl.getValue(param);
                        String string = null;
                        String string2 = null;
                        // A null value leaves both detail lines hidden. Single items go into
                        // detail, and collections go into detail2 as one string joined by
                        // Scene.joinNames.
                        if (value != null) {
                            // cases follow the ActionParameterType ordinals
                            switch (type.ordinal()) {
                                case 0:
                                case 1:
                                case 3:
                                    string = ((Displayable) value).name();
                                    break;
                                case 2:
                                    string = value.toString();
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    string2 = Scene.joinNames((Iterable) value);
                                    break;
                                case 7:
                                    int intValue = (Integer) this.editedControl.getValue(param);
                                    // Splits the integer into quotient and remainder by 60: 125
                                    // gives "2:05", and 59 gives "0:59".
                                    string = String.format(Locale.US, "%d:%02d", intValue / 60, intValue % 60);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // An empty string hides the line just as null does.
                        if (string == null || string.isEmpty()) {
                            detail.setVisibility(View.GONE);
                        } else {
                            detail.setVisibility(View.VISIBLE);
                            detail.setText(string);
                        }
                        if (string2 == null || string2.isEmpty()) {
                            detail2.setVisibility(View.GONE);
                        } else {
                            detail2.setVisibility(View.VISIBLE);
                            detail2.setText(string2);
                        }
                        // A yes/no row shows a toggle instead of the arrow. The cast unboxes
                        // value, so such a parameter needs a non-null Boolean here.
                        if (type == ActionParameterType.ActionParameterTypeYesNo) {
                            arrow.setVisibility(View.GONE);
                            toggle.setVisibility(View.VISIBLE);
                            toggle.setChecked((Boolean) value);
                            // The listener is attached after setChecked, so setting the starting
                            // state does not fire it.
                            toggle.setOnCheckedChangeListener(new ParameterToggleListener(this, param, paramView));
                        } else {
                            toggle.setVisibility(View.GONE);
                        }
                    }
                    if (child != null) {
                        frame.addView(child);
                    }
                }
            }
        }
    }

    /**
     * Fills a control-type row from the type's resources. The title uses
     * getTitleResource(controlIndex). Indexes 3 and 4 share entries: info uses index 1 for 4, and
     * the icon uses index 1 for both 3 and 4. For example, controlIndex 3 reads infos[3] but
     * icons[1], while controlIndex 2 reads both at index 2.
     */
    public static void bindControlTypeView(Casa casa, View view, ControlActionType controlActionType, int controlIndex, ControlActionType checkType, boolean isEnabled) {
        View controlTypeView = view.findViewById(R.id.unit_control_type);
        TextView title = controlTypeView.findViewById(R.id.unit_control_type_title);
        title.setText(controlActionType.getTitleResource(controlIndex));
        TextView info = controlTypeView.findViewById(R.id.unit_control_type_info);
        int infoIndex = controlIndex == 4 ? 1 : controlIndex;
        info.setText(controlActionType.infos[infoIndex]);
        ImageView icon = controlTypeView.findViewById(R.id.unit_control_type_icon);
        int iconIndex = controlIndex == 3 || controlIndex == 4 ? 1 : controlIndex;
        int iconResId = controlActionType.icons[iconIndex];
        icon.setImageDrawable(UiUtils.getDrawable(casa.getResources(), iconResId));
        casa.mainUi.applyBrandColorFilter(icon, true, false);
        // With a checkType, only a matching type shows the highlighted check; any other type sets
        // the mark to no image, which clears an earlier check.
        if (checkType != null) {
            ImageView check = controlTypeView.findViewById(R.id.unit_control_type_mark);
            Drawable checkMark = null;
            if (checkType == controlActionType) {
                // mutate() gives this drawable its own state, so the color filter does not reach
                // other users of the same drawable resource.
                checkMark = UiUtils.getDrawable(casa.getResources(), R.drawable.icon_checked).mutate();
            }
            if (checkMark != null) {
                checkMark.setColorFilter(UiUtils.highlightFilter);
            }
            check.setImageDrawable(checkMark);
        }
        // A disabled row has its title, info and icon drawn at half alpha.
        if (!isEnabled) {
            title.setAlpha(0.5f);
            info.setAlpha(0.5f);
            icon.setAlpha(0.5f);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        ScrollView scrollView = UiUtils.inflateScrollView(Casa.instance, inflater, container, R.layout.unit_control_settings_page, true);
        this.contentGroup = (ViewGroup) scrollView.getChildAt(0);
        return scrollView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The tags are compared by reference against the same string literals that
        // updateNavigation passes.
        if (view.getTag() == "back") {
            // Back closes without copying into originalControl, without marking the unit changed
            // and without calling doneListener.
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        if (view.getTag() == "done") {
            this.editedControl.assignId(this.unit);
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            // This runs before copyFrom, while originalControl still has the starting type.
            // Leaving the emergency type stops the gateway link's runner, if there is one.
            if (this.originalControl.getType() == ControlActionTypeEmergency && this.editedControl.getType() != this.originalControl.getType()) {
                ActionRunner active = this.unit.session.gatewayLink.runner;
                if (active != null) {
                    active.stop();
                }
            }
            // The edit reaches the unit's own action only on Done.
            this.originalControl.copyFrom(this.editedControl);
            // The unit is marked changed only after the original holds the edit.
            this.unit.markChanged(true, false);
            if (this.doneListener != null) {
                this.doneListener.onResult(true);
                return;
            }
            return;
        } else if (view.getId() == R.id.unit_control_type) {
            // Opens the type picker with this page's row of controlActionTypes, the edited control
            // and a reference back to this page. controlTypeIndex goes into the picker's unitId
            // field and unitIndex into its title argument.
            PopupFragment unitControlPage = PopupFragment.create(UnitControlPage.class.getName(), this.parentPage, null, null);
            UI.showPage(unitControlPage, "ControlActionTypePage", true, true);
            UnitControlPage controlTypePage = (UnitControlPage) unitControlPage;
            ControlActionType[] types = this.controlActionTypes[this.controlTypeIndex];
            controlTypePage.titleResId = this.titleResId;
            controlTypePage.title = this.customTitle;
            controlTypePage.unitId = this.controlTypeIndex;
            controlTypePage.titleArg = this.unitIndex;
            controlTypePage.controlTypes = types;
            controlTypePage.control = this.editedControl;
            controlTypePage.controlPage = this;
            return;
        } else if (view.getTag() instanceof ActionParameter) {
            ActionParameter param = (ActionParameter) view.getTag();
            ActionParameterType paramType = param.type;
            Object value = this.editedControl.getValue(param);
            // cases follow the ActionParameterType ordinals
            switch (paramType.ordinal()) {
                case 1:
                    // Ordinal 1 opens a single-select unit grid over the unit's session, with the
                    // current value preselected.
                    UnitGridPage unitPage = (UnitGridPage) PopupFragment.create(UnitGridPage.class.getName(), this.parentPage, null, null);
                    unitPage.applyViewMode(UnitViewMode.UnitViewModeSelectSingle);
                    unitPage.setNetworkSite(this.unit.session, null, this.unit.session.cellRoot);
                    // The handler depends on the edited type's ordinal: 0 and 6 each get a fixed
                    // handler, and any other ordinal gets none.
                    switch (this.editedControl.getType().ordinal()) {
                        case 0:
                            unitPage.actionHandler = DefaultActionHandler.INSTANCE;
                            break;
                        case 6:
                            unitPage.actionHandler = AlternateActionHandler.INSTANCE;
                            break;
                        default:
                            unitPage.actionHandler = null;
                            break;
                    }
                    unitPage.m_parent = new SelectionHandler() {
                        @Override
                        public void unitSelected(Unit unit) {
                            if (unit != null) {
                                UnitControlSettingsPage.this.editedControl.setValue(param, unit);
                                UnitControlSettingsPage.this.checkChanged();
                            }
                        }

                        @Override
                        public void unitDeselected(Unit unit) {
                        }
                    };
                    unitPage.setSelectedUnit((Unit) value);
                    UI.showPage(unitPage, "UnitGridPageForPushButton", true, true);
                    break;
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // The current value becomes the preselection: one item for ordinals 0, 2 and
                    // 3, and every element of the collection for 4 to 6. A null value preselects
                    // nothing.
                    ArrayList<Displayable> selectedValues = new ArrayList<>();
                    if (value != null) {
                        switch (paramType.ordinal()) {
                            case 0:
                            case 2:
                            case 3:
                                selectedValues.add((Displayable) value);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                selectedValues.addAll((Collection) value);
                                break;
                        }
                    }
                    // Single selection unless the ordinal is 4 (ordered multiple), 5 (one or two)
                    // or 6 (multiple).
                    SceneSelectMode selectMode = SceneSelectMode.SceneSelectModeSingle;
                    switch (paramType.ordinal()) {
                        case 4:
                            selectMode = SceneSelectMode.SceneSelectModeMultipleOrdered;
                            break;
                        case 5:
                            selectMode = SceneSelectMode.SceneSelectModeOneOrTwo;
                            break;
                        case 6:
                            selectMode = SceneSelectMode.SceneSelectModeMultiple;
                            break;
                    }
                    // The choices are the unit's groups for a group parameter, the diff computed
                    // from the current RoundItem for a unit attribute, and otherwise the session's
                    // local scenes.
                    ArrayList<Displayable> items = new ArrayList<>();
                    if (paramType == ActionParameterType.ActionParameterTypeGroup) {
                        UiUtils.collectGroups(items, this.unit);
                    } else if (paramType == ActionParameterType.ActionParameterTypeUnitAttribute) {
                        RoundItem.computeDisplayableDiff(this.unit.session, (RoundItem) value, items);
                    } else {
                        items.addAll(this.unit.session.getLocalScenes(true));
                    }
                    // The picker gets the current modified flag and a SceneSelectListener that
                    // holds this page, the parameter and the mode.
                    PopupFragment fragment = PopupFragment.create(SceneSelectFragment.class.getName(), this.parentPage, null, null);
                    UI.showPage(fragment, "SceneSelectPage", true, true);
                    ((SceneSelectFragment) fragment).setItems(items, selectedValues, selectMode, this.modified, false, new SceneSelectListener(this, param, selectMode));
                    break;
                case 7:
                    // Minute-second interval picker titled with the parameter's title. It starts
                    // from the current Integer value and reports to an IntervalPickedListener for
                    // this page and parameter.
                    PopupFragment pickerPage = PopupFragment.create(IntervalPickerPage.class.getName(), this.parentPage, null, null);
                    UI.showPage(pickerPage, "IntervalPickerPage", true, true);
                    ((IntervalPickerPage) pickerPage).configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(Casa.instance, param.titleRes), 0, 0xe4b, (Integer) value, false, null, new IntervalPickedListener(this, param));
                    break;
                case 8:
                    // Tapping the row flips the Boolean, which must already be non-null. It then
                    // syncs the toggle found in the row and runs checkChanged again.
                    this.editedControl.setValue(param, !((Boolean) this.editedControl.getValue(param)).booleanValue());
                    ((ToggleButton) view.findViewById(R.id.action_parameter_toggle)).setChecked(((Boolean) this.editedControl.getValue(param)).booleanValue());
                    checkChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // Adds the edited control to the superclass text; the log line in createChildView prints
        // this string.
        return super.toString() + "{control=" + this.editedControl + "} ";
    }
}
