/*
 * Lists one row per push button of a switch unit, a row for its rotary knob when the fixture type
 * has one, and a battery row when the fixture reports sensor control. createChildView builds an
 * empty scroll list and onPopupLayoutChanged refills it from unit, so unit must be set before that
 * call for any rows to appear. Each action row carries its index as tag; onClick maps the tag back
 * to a push button or the rotary knob and opens UnitControlSettingsPage, whose done callback
 * redraws the list.
 */
package app.ui.pages;

import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.bluetooth.device.ResultCallback;
import app.model.BatteryInfo;
import app.model.ControlAction;
import app.model.ControlActionDimmer;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.Locale;

/**
 * A switch's push buttons and rotary knob, each with its assigned action; a row opens the action
 * editor. Also shows the switch's battery state.
 */
public class SwitchDetailPage extends BaseFragment {
    /**
     * Set by UnitPage before the page is shown; while null the list stays empty and row taps are
     * ignored.
     */
    public Unit unit;
    /**
     * Created in createChildView and null before it, which onPopupLayoutChanged checks.
     */
    public LinearLayout rows;

    /**
     * Battery icon of a switch, tinted red below 20 %; the optional text shows the level.
     */
    public static void showBatteryState(Casa casa, Unit unit, ImageView icon, TextView text) {
        BatteryInfo battery = unit.fixtureType.getSensorControl();
        // With no battery info on the fixture type or no state on the unit yet, the level defaults
        // to 1.0, so the icon shows full and untinted.
        float level = battery != null && unit.getState() != null ? battery.toNormalized(battery.readBits(unit.getState())) : 1.0f;
        // mutate gives this icon its own drawable state, so the color filter below does not tint
        // other users of the same drawable.
        icon.setImageDrawable(UiUtils.getDrawable(casa, R.drawable.icon_battery_full).mutate());
        // Passing null clears a red tint left from an earlier low reading. Example: level 0.15 is
        // below 0.2 and turns red, while 0.2 itself stays plain.
        icon.setColorFilter(level < 0.2f ? new LightingColorFilter(0, UiUtils.redColor) : null);
        if (text != null) {
            // Rounded to a whole percent: a level of 0.456 shows as 46 %, and %% prints a literal
            // percent sign.
            text.setText(String.format(Locale.US, "%d %%", Math.round(level * 100)));
        }
    }

    @Override
    public boolean updateNavigation(boolean force) {
        // Title and back button are set only when the base class reports the navigation was
        // updated; the back button is tagged "back", which onClick checks first.
        if (super.updateNavigation(force)) {
            ActionBarHost bar = getActionBarController();
            if (bar != null) {
                bar.resetViews(false, this);
                bar.setTitle(unit != null ? unit.name() : "");
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        rows = new LinearLayout(Casa.instance);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows);
        return scrollView;
    }

    @Override
    public void onPopupLayoutChanged() {
        // Before the view exists or before a unit is set there is nothing to draw into or from.
        if (rows == null || unit == null) {
            return;
        }
        // The list is rebuilt from scratch on every call, so calling it again after an edit does
        // not duplicate rows.
        rows.removeAllViews();
        int count = unit.fixtureType.pushButtonCount;
        for (int i = 0; i < count; i++) {
            // Labels count from 1 while the tag index counts from 0: the third button is labelled
            // 3 and tagged 2.
            addRow(UiUtils.getString(Casa.instance, R.string.pushButton_config) + " " + (i + 1), unit.getPushButton(i), i);
        }
        if (unit.fixtureType.hasRotarySwitch) {
            // The rotary row is tagged -1, which onClick reads as the knob rather than a push
            // button.
            addRow(UiUtils.getString(Casa.instance, R.string.switch_config), unit.getRotarySwitch(), -1);
        }
        if (unit.fixtureType.getSensorControl() != null) {
            // The battery row gets no tag and no click listener, so taps on it do nothing.
            LinearLayout row = UiUtils.createListRow(Casa.instance, 50, 2);
            ImageView icon = new ImageView(Casa.instance);
            TextView level = new TextView(Casa.instance);
            level.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.addView(icon);
            row.addView(level);
            showBatteryState(Casa.instance, unit, icon, level);
            rows.addView(row);
        }
    }

    /**
     * index is the push button, -1 the rotary knob; the row is tagged with it.
     */
    public final void addRow(String label, ControlAction action, int index) {
        LinearLayout row = UiUtils.createListRow(Casa.instance, 50, 2);
        TextView text = new TextView(Casa.instance);
        // Zero width with weight 1 lets the label take all spare width, pushing the action title
        // to the right edge.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
        text.setText(label);
        row.addView(text);
        TextView detail = new TextView(Casa.instance);
        detail.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // A slot with no action shows an empty detail; onClick then ignores a tap on it.
        detail.setText(action != null ? action.getTitle() : "");
        row.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.setTag(index);
        row.setOnClickListener(this);
        rows.addView(row);
        // Every action row is followed by a divider; the battery row is not.
        UiUtils.addDivider(Casa.instance, rows);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }
        // Taps from views without an Integer tag, or with no unit set, are ignored.
        if (!(view.getTag() instanceof Integer) || unit == null) {
            return;
        }
        int index = (Integer) view.getTag();
        // The action is fetched again from the unit at tap time rather than kept from when the row
        // was drawn.
        ControlAction action = index >= 0 ? unit.getPushButton(index) : unit.getRotarySwitch();
        if (action == null) {
            return;
        }
        UnitControlSettingsPage page = (UnitControlSettingsPage) BaseFragment.create(UnitControlSettingsPage.class.getName(), parentPage, null, null);
        UI.showPage(page, "UnitControlSettingsPage", true, true);
        // Type rows: 1 holds the push button actions, 3 the rotary ones.
        page.setControl(unit, action, Math.max(index, 0), index >= 0 ? R.string.pushButton_config : R.string.switch_config, null, index >= 0 ? 1 : 3);
        // Runs once the editor finishes; it captures this tap's index and action.
        page.doneListener = new ResultCallback() {
            @Override
            public void onResult(boolean done) {
                // An empty push button slot gave a fresh action: the edited one is kept there.
                if (done && index >= 0) {
                    unit.buttons[index] = (ControlActionDimmer) action;
                }
                // Redrawn whether or not the edit was confirmed, so each row shows its action's
                // current title.
                onPopupLayoutChanged();
            }
        };
    }
}
