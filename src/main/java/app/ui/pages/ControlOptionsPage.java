/*
 * Edits a SignalInfo of manual-control settings in place and writes it back to the device settings
 * when the user taps done. createChildView inflates the page into a ScrollView and keeps the inner
 * layout in pageLayout. onPopupLayoutChanged then wires each row to onClick, rebuilds the weekday
 * rows and inserts three duration sliders once. onClick flips toggles, applies behaviour menu
 * picks, opens sub-pages, and handles cancel and done. The layout callbacks dereference
 * controlOptions, so it must be set before they run.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.CellBase;
import app.model.ControlBehaviour;
import app.model.DeviceInfo;
import app.model.FixtureControl;
import app.core.model.Unit;
import app.model.SignalInfo;
import app.model.TimeSchedule;
import app.model.WeekdayEntry;
import app.util.Log2;
import app.util.UiUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class ControlOptionsPage extends BaseFragment {

	/**
	 * Indexed by ControlBehaviour ordinal. onClick also compares clicked view ids against these
	 * entries, so their order must match the ordinals that ControlBehaviour.fromIndex expects.
	 */
	public static final int[] behaviourLabels = { R.string.network_control_manualControlBehaviour0, R.string.network_control_manualControlBehaviour1, R.string.network_control_manualControlBehaviour2, R.string.network_control_manualControlBehaviour3 };
	/**
	 * Offers the first four ControlBehaviour values, skipping ManualControlBehaviourDefault when
	 * excludeDefault is set. Each label is found by a name built from the ordinal, so ordinal 2
	 * gives "network_control_manualControlBehaviour2", the same string that behaviourLabels[2]
	 * names.
	 */
	public static ActionMenuDialog createBehaviourMenu(Casa context, BaseFragment parent, boolean excludeDefault, View anchor) {
		ActionMenuDialog menu = ActionMenuDialog.create(context);
		ControlBehaviour[] values = ControlBehaviour.values();
		for (int i = 0; i < 4; i++) {
			ControlBehaviour behaviour = values[i];
			if (excludeDefault && behaviour == ControlBehaviour.ManualControlBehaviourDefault) {
				continue;
			}
			int resId = context.getResources().getIdentifier("network_control_manualControlBehaviour" + behaviour.ordinal(), "string", "veldenia.ambi");
			menu.addItem(resId, parent);
		}
		menu.showMenu(parent, "SelectBehaviour", anchor);
		return menu;
	}

	/**
	 * The options object being edited. Row clicks, sliders and sub-pages all write straight into
	 * it.
	 */
	public SignalInfo controlOptions;
	/**
	 * Supplies the DeviceInfo that receives controlOptions on done; when null, done closes the
	 * page without saving.
	 */
	public Unit networkPage;
	/**
	 * Non-null once the behaviour menu has been opened, which makes onClick check later clicks
	 * against the behaviour label ids.
	 */
	public ActionMenuDialog behaviourMenu;
	/**
	 * The inflated page inside the scroll view, not the view returned to the fragment; every
	 * lookup and slider insertion uses it.
	 */
	public ViewGroup pageLayout;

	/**
	 * The "cancel" and "done" tags set here are the same literals that onClick tests with ==,
	 * which matches because Java interns string literals.
	 */
	@Override
	public boolean updateNavigation(boolean force) {
		if (!super.updateNavigation(force)) {
			return false;
		}
		ActionBarHost actionBar = getActionBarController();
		if (actionBar != null) {
			actionBar.setTitleResource(R.string.more_network_setup_control);
			actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
			actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
		}
		return true;
	}

	/**
	 * Hides the whole network_controls group while control is disabled and keeps the toggle in
	 * step with the flag.
	 */
	public final void updateEnabledState() {
		this.pageLayout.findViewById(R.id.network_controls).setVisibility(this.controlOptions.enabled ? View.VISIBLE : View.GONE);
		((Checkable) this.pageLayout.findViewById(R.id.control_options_enabled_toggle)).setChecked(this.controlOptions.enabled);
	}

	public final void updateBehaviourInfo() {
		((TextView) this.pageLayout.findViewById(R.id.control_options_behaviour_info)).setText(behaviourLabels[this.controlOptions.behaviour.ordinal()]);
	}
	/**
	 * Both the toggle and the footer wording follow useLastLevels, so call this after every change
	 * to the flag.
	 */
	public final void updateUseLastLevels() {
		((Checkable) this.pageLayout.findViewById(R.id.control_options_useLastLevels_toggle)).setChecked(this.controlOptions.useLastLevels);
		((TextView) this.pageLayout.findViewById(R.id.control_options_useLastLevels_footer)).setText(this.controlOptions.useLastLevels ? R.string.network_control_useLastLevelsFooter_on : R.string.network_control_useLastLevelsFooter_off);
	}


	/**
	 * May run more than once; listeners are simply reset, and the weekday and slider sections
	 * below guard against duplicating views.
	 */
	@Override
	public void onPopupLayoutChanged() {
		ViewGroup layout = this.pageLayout;
		if (layout == null) {
			return;
		}
		final View useLastLevelsRow = layout.findViewById(R.id.control_options_useLastLevels);
		useLastLevelsRow.setEnabled(true);
		useLastLevelsRow.setOnClickListener(this);
		((CompoundButton) layout.findViewById(R.id.control_options_useLastLevels_toggle)).setOnCheckedChangeListener(new UseLastLevelsListener(this, useLastLevelsRow));

		// Collects the clickable rows so they get the shared colour filter in a single call.
		ArrayList<View> liftInputs = new ArrayList<View>();
		liftInputs.add(useLastLevelsRow);
		this.updateUseLastLevels();

		final View enabledRow = layout.findViewById(R.id.control_options_enabled);
		enabledRow.setEnabled(true);
		enabledRow.setOnClickListener(this);
		((CompoundButton) layout.findViewById(R.id.control_options_enabled_toggle)).setOnCheckedChangeListener(new EnabledListener(this, enabledRow));
		liftInputs.add(enabledRow);

		final View infoRow = layout.findViewById(R.id.control_options_info);
		infoRow.setEnabled(true);
		infoRow.setOnClickListener(this);
		liftInputs.add(infoRow);

		final View activateTimersRow = layout.findViewById(R.id.control_options_activateTimers);
		activateTimersRow.setEnabled(true);
		activateTimersRow.setOnClickListener(this);
		liftInputs.add(activateTimersRow);
		((CompoundButton) layout.findViewById(R.id.control_options_activateTimers_toggle)).setOnCheckedChangeListener(new ActivateTimersListener(this, activateTimersRow));

		final View behaviourRow = layout.findViewById(R.id.control_options_behaviour);
		behaviourRow.setEnabled(true);
		behaviourRow.setOnClickListener(this);
		liftInputs.add(behaviourRow);
		this.updateBehaviourInfo();

		final View fadeRow = layout.findViewById(R.id.network_control_fade);
		fadeRow.setEnabled(true);
		fadeRow.setOnClickListener(this);
		liftInputs.add(fadeRow);

		Casa.instance.mainUi.applyColorFilters(liftInputs.toArray(EMPTY_VIEWS), true, false);
		((TextView) layout.findViewById(R.id.network_control_fade_detail)).setText(UiUtils.formatDuration(this.controlOptions.fadeout, null));

		// Cleared before filling so a repeated layout pass doesn't duplicate rows. Each row
		// carries its WeekdayEntry as tag, which onClick uses to open that day's editor.
		final ViewGroup weekdayGroup = (ViewGroup) layout.findViewById(R.id.network_control_weekdays);
		weekdayGroup.removeAllViews();
		for (final WeekdayEntry entry : this.controlOptions.weekdays) {
			final View row = Casa.instance.getLayoutInflater().inflate(R.layout.network_control_weekday_item, null);
			row.setTag(entry);
			row.setOnClickListener(this);
			TextView label = (TextView) row.findViewById(R.id.weekday_label);
			label.setText(String.format(Locale.US, "%s (%d - %d)", TimeSchedule.getWeekdayName(DateFormatSymbols.getInstance().getWeekdays(), entry.weekday), entry.startTime, entry.endTime));
			TextView detail = (TextView) row.findViewById(R.id.weekday_detail);
			// Shows day and night timeouts side by side, passing the infinity sign to
			// formatDuration as its alternative text.
			detail.setText(String.format(Locale.US, "%s / %s", UiUtils.formatDuration(entry.dayTimeout, "\u221E"), UiUtils.formatDuration(entry.nightTimeout, "\u221E")));
			weekdayGroup.addView(row);
		}
		// add sliders
		if (!(this.pageLayout.getChildAt(2) instanceof ViewGroup)) {
			// Stored values are in hundredths of the displayed seconds. Integer division gives the
			// slider ranges 0–3 s, 0–3 s and 3–20 s, while the raw ranges stay 0–300, 0–300 and
			// 300–2000.
			int[] sliderLabels = {R.string.network_control_startupDuration, R.string.network_control_tapDuration, R.string.network_control_dimDuration};
			int[] sliderMax = {300, 300, 2000};
			final int[] sliderMin = {0, 0, 300};
			for (int i = 0, offset = 2; i < 3; ++i, ++offset) {
				JSONObject params = null;
				try {
					params = new JSONObject("{\"type\":\"slider\", \"name\":\"" + UiUtils.getString(Casa.instance, sliderLabels[i]) + "\",\"unit\":\"s\",\"min\":" + sliderMin[i] / 100 + ",\"max\":" + sliderMax[i] / 100 + "}");
				} catch (Exception e) {
					Log2.error("fake " + e, e);
				}
				FixtureControl signal = FixtureControl.fromJson(Casa.instance, params);
				View control = Casa.instance.getLayoutInflater().inflate(signal.getLayout()[0], null);
				control.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.buttonbackground));
				// A final copy of the loop index lets the anonymous cell know which of the three
				// durations it drives.
				final int index = i;
				new FixtureControlView(null, signal, control, new CellBase() {
					@Override
					public void setLevel(float linearLevel) {
						// Maps the slider's 0..1 level back to the raw range; for example, the dim
						// slider at 0.5 gives round(300 + 0.5 × 1700) = 1150.
						int value = Math.round(sliderMin[index] + linearLevel * (sliderMax[index] - sliderMin[index]));
						if (index == 0) {
							ControlOptionsPage.this.controlOptions.startupDuration = value;
						} else if (index == 1) {
							ControlOptionsPage.this.controlOptions.tapDuration = value;
						} else {
							ControlOptionsPage.this.controlOptions.dimDuration = value;
						}
					}
					@Override
					public float getLevel() {
						// Inverse of setLevel, done in float: 1150 on the dim slider gives (1150 −
						// 300) / 1700 = 0.5. Clamping keeps stored values outside the range on the
						// slider's ends.
						float value = (index == 0) ? ControlOptionsPage.this.controlOptions.startupDuration : ((index == 1) ? ControlOptionsPage.this.controlOptions.tapDuration : ControlOptionsPage.this.controlOptions.dimDuration);
						return UiUtils.clamp((value - sliderMin[index]) / (sliderMax[index] - sliderMin[index]));
					}
				}, false, Casa.instance);
				// The offset advances with i, so the three sliders land in order at positions 2, 3
				// and 4.
				this.pageLayout.addView(control, offset);
			}
		}
		// Synced last so the visibility and toggles reflect controlOptions after all rows exist.
		this.updateEnabledState();
		((Checkable) this.pageLayout.findViewById(R.id.control_options_activateTimers_toggle)).setChecked(this.controlOptions.activateTimersAfterStartup);
	}

		/**
		 * Wraps the page in a ScrollView, since the sliders inserted later can make it taller than
		 * the screen.
		 */
		@Override
		public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log2.debug(this + "onCreateView");
			View layout = inflater.inflate(R.layout.control_options_page, container, false);
			ScrollView scroll = new ScrollView(Casa.instance);
			scroll.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
			scroll.addView(layout);
			pageLayout = (ViewGroup) layout;
			return scroll;
		}

		/**
		 * Typed target for List.toArray when passing the row list to applyColorFilters.
		 */
		public static final View[] EMPTY_VIEWS = new View[0];

	/**
	 * The behaviour check runs first for any click while a menu exists and does not return, so the
	 * tag and id checks below still run for the same view.
	 */
	@Override
	public void onClick(View v) {
		if (behaviourMenu != null) {
			Log2.debug("select behaviour " + v.getId());
			for (int i = 0; i < behaviourLabels.length; ++i) {
				Log2.debug("check " + behaviourLabels[i]);
				if (behaviourLabels[i] == v.getId()) {
					// The label index equals the behaviour ordinal, so fromIndex(i) recovers the
					// chosen value; a null result leaves the old behaviour but still refreshes the
					// label.
					ControlBehaviour behaviour = ControlBehaviour.fromIndex(i);
					if (behaviour != null) {
						this.controlOptions.behaviour = behaviour;
					}
					this.updateBehaviourInfo();
					break;
				}
			}
		}
		// Leaves without writing to DeviceInfo.
		if (v.getTag() == "cancel") {
			UiUtils.closePage(Casa.instance, this.parentPage, this);
			return;
		}
		// Swaps any reversed weekday window before saving, so start 20 and end 6 becomes 6 to 20.
		// Settings are saved only when they differ from what DeviceInfo already holds.
		if (v.getTag() == "done") {
			for (WeekdayEntry weekday : this.controlOptions.weekdays) {
				int start = weekday.startTime;
				int end = weekday.endTime;
				if (start > end) {
					weekday.endTime = start;
					weekday.startTime = end;
				}
			}
			DeviceInfo deviceInfo = (this.networkPage != null) ? this.networkPage.getOrCreateSettings() : null;
			if (deviceInfo != null) {
				SignalInfo controlOptions = this.controlOptions;
				if (!Objects.equals(deviceInfo.controlOptions, controlOptions)) {
					deviceInfo.controlOptions = controlOptions;
					deviceInfo.save();
				}
			}
			UiUtils.closePage(Casa.instance, this.parentPage, this);
			return;
		}
		// The weekday editor gets the same options object and the tapped entry itself, so its
		// edits land directly in the data that done later saves.
		if (v.getTag() instanceof WeekdayEntry) {
			BaseFragment created = create(WeekdayOptionsPage.class.getName(), this.parentPage, null, null);
			UI.showPage(created, "NetworkWeekdayOptionsPage", true, true);
			WeekdayOptionsPage newPage = (WeekdayOptionsPage) created;
			newPage.weekdayGroup = this.controlOptions;
			newPage.weekdayOptions = (WeekdayEntry) v.getTag();
			return;
		}
		switch (v.getId()) {
			// Row clicks flip the flag here and then redraw the matching toggle; the toggles' own
			// change listeners are separate classes.
			case R.id.control_options_activateTimers:
				this.controlOptions.activateTimersAfterStartup = !this.controlOptions.activateTimersAfterStartup;
				((Checkable) this.pageLayout.findViewById(R.id.control_options_activateTimers_toggle)).setChecked(this.controlOptions.activateTimersAfterStartup);
				break;
			case R.id.control_options_useLastLevels:
				this.controlOptions.useLastLevels = !this.controlOptions.useLastLevels;
				this.updateUseLastLevels();
				break;
			case R.id.control_options_enabled:
				this.controlOptions.enabled = !this.controlOptions.enabled;
				this.updateEnabledState();
				break;
			case R.id.control_options_info: {
				BaseFragment created = create(AboutPage.class.getName(), this.parentPage, null, null);
				UI.showPage(created, "AboutPage", true, true);
				((AboutPage) created).pageName = "controlInfo";
			} break;
			// Kept in behaviourMenu so the next click can be matched against behaviour label ids
			// at the top of this method.
			case R.id.control_options_behaviour:
				this.behaviourMenu = createBehaviourMenu(Casa.instance, this, true, v);
				break;
			// The picker works in minutes and seconds, limited to 1..3659, starting from the
			// current fadeout; IntervalListener receives the result.
			case R.id.network_control_fade: {
				BaseFragment created = create(IntervalPickerPage.class.getName(), this.parentPage, null, null);
				UI.showPage(created, "IntervalPickerPage", true, true);
				((IntervalPickerPage) created).configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(Casa.instance, R.string.network_control_manualControlFadeout), 1, 3659, this.controlOptions.fadeout, false, null, new IntervalListener(this));
			} break;
		}
	}

	/**
	 * Dropping the menu reference stops onClick from matching behaviour ids after the view is
	 * gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.behaviourMenu = null;
	}
}
