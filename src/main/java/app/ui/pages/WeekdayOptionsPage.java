/*
 * Edits one weekday entry of a schedule: its start and end hours and its day and night timeouts.
 * createChildView() wraps the layout in a ScrollView and keeps the inner layout in pageView, which
 * onPopupLayoutChanged() needs in order to bind the inputs. Hour edits are written straight into
 * weekdayOptions through applyInput(). The timeout rows open an IntervalPickerPage whose
 * WeekdayTimeListener receives the choice. The copy button applies this entry's four values to
 * every entry of weekdayGroup and closes the page.
 */
package app.ui.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.SignalInfo;
import app.model.TimeSchedule;
import app.model.Weekday;
import app.model.WeekdayEntry;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Objects;

public class WeekdayOptionsPage extends BaseFragment {
    /**
     * The entry is edited in place: there is no separate save step, and changes land on it as they
     * are typed.
     */
    public WeekdayEntry weekdayOptions;

    public ViewGroup pageView;

    public EditText startInput;
    public EditText endInput;

    /**
     * Holds the weekday entries that the copy button overwrites with this entry's values.
     */
    public SignalInfo weekdayGroup;

    @Override
    public boolean updateNavigation(boolean active) {
        if (super.updateNavigation(active)) {
            ActionBarHost supportActionBar = getActionBarController();
            if (supportActionBar != null) {
                supportActionBar.resetViews(false, this);
                Weekday weekday = this.weekdayOptions.weekday;
                int allDays = TimeSchedule.ALL_DAYS_MASK;
                // The title is the current locale's name for this weekday, taken from the
                // DateFormatSymbols weekday names.
                supportActionBar.setTitle(TimeSchedule.getWeekdayName(DateFormatSymbols.getInstance().getWeekdays(), weekday));
                supportActionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    /**
     * The changed field is identified by comparing the Editable with each input's own text object.
     * Unparseable text, such as an empty field, leaves the entry unchanged. A negative number
     * becomes its absolute value, so "-7" stores 7, while "30" stores 23.
     */
    public final void applyInput(Editable editable) {
        int abs;
        String text = editable.toString();
        try {
            abs = Math.abs(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return;
        }
        // Hours are limited to 23
        if (editable == this.startInput.getText()) {
            if (abs > 23) {
                abs = 23;
            }
            this.weekdayOptions.startTime = abs;
        } else if (editable == this.endInput.getText()) {
            if (abs > 23) {
                abs = 23;
            }
           this.weekdayOptions.endTime = abs;
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        ViewGroup viewGroup = this.pageView;
        if (viewGroup == null) {
            return;
        }
        this.startInput = (EditText) viewGroup.findViewById(R.id.weekday_start);
        this.endInput = (EditText) this.pageView.findViewById(R.id.weekday_end);
        // Locale.US gives the same digit form whatever the device locale. The text is set before
        // the listeners are added, so filling in the stored values does not call applyInput().
        this.startInput.setText(String.format(Locale.US, "%d", Integer.valueOf(this.weekdayOptions.startTime)));
        this.endInput.setText(String.format(Locale.US, "%d", Integer.valueOf(this.weekdayOptions.endTime)));
        this.startInput.addTextChangedListener(this);
        this.endInput.addTextChangedListener(this);
        this.startInput.setOnEditorActionListener(this);
        this.endInput.setOnEditorActionListener(this);
        UiUtils.styleEditText(Casa.instance, this.startInput);
        UiUtils.styleEditText(Casa.instance, this.endInput);
        View findViewById = this.pageView.findViewById(R.id.weekday_start_label);
        View findViewById2 = this.pageView.findViewById(R.id.weekday_end_label);
        View findViewById3 = this.pageView.findViewById(R.id.weekday_day_timeout);
        View findViewById4 = this.pageView.findViewById(R.id.weekday_night_timeout);
        View findViewById5 = this.pageView.findViewById(R.id.weekday_copy);
        findViewById3.setOnClickListener(this);
        findViewById4.setOnClickListener(this);
        findViewById5.setOnClickListener(this);
        // Only the two labels and the two timeout rows get the colour filter; the copy row is left
        // as it is.
        Casa.instance.mainUi.applyColorFilters(new View[]{findViewById, findViewById2, findViewById3, findViewById4}, true, false);
        ((TextView) this.pageView.findViewById(R.id.weekday_day_timeout_detail)).setText(UiUtils.formatMinutes(weekdayOptions.dayTimeout, "\u221e"));
        ((TextView) this.pageView.findViewById(R.id.weekday_night_timeout_detail)).setText(UiUtils.formatMinutes(weekdayOptions.nightTimeout, "\u221e"));
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        ViewGroup frameLayout = (ViewGroup) layoutInflater.inflate(R.layout.network_weekday_options_page, viewGroup, false);
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        scrollView.addView(frameLayout);
        // pageView keeps the inner layout for later lookups, while the returned ScrollView is what
        // gets attached.
        this.pageView = frameLayout;
        return scrollView;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        boolean dayTime = false;

        switch (view.getId()) {
            case R.id.weekday_day_timeout:
                // There is no break here: the day row sets dayTime and falls through into the
                // night row's code, so both rows share one picker setup that differs only in
                // title, initial value and listener flag.
                dayTime = true;
            case R.id.weekday_night_timeout:
                // The picker's initial value is the chosen stored timeout multiplied by 60, and
                // WeekdayTimeListener is told which of the two timeouts it updates.
                BaseFragment fragment = BaseFragment.create(IntervalPickerPage.class.getName(), this.parentPage, null, null);
                UI.showPage(fragment, "IntervalPickerPage", true, true);
                ((IntervalPickerPage) fragment).configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinute,
                        UiUtils.getString(Casa.instance, dayTime ? R.string.network_control_dayTimeTimeout : R.string.network_control_nightTimeTimeout),
                        0,46740,
                        60*(dayTime ? weekdayOptions.dayTimeout : weekdayOptions.nightTimeout),
                        false, null,
                        new WeekdayTimeListener(this, dayTime));
                return;
            case R.id.weekday_copy:
                SignalInfo weekdayGroup = this.weekdayGroup;
                WeekdayEntry weekdayOptions = this.weekdayOptions;
                // Every entry in the group receives all four values; a null entry throws before
                // any later entries are changed.
                for (WeekdayEntry weekdayOption : weekdayGroup.weekdays) {
                    Objects.requireNonNull(weekdayOption);
                    weekdayOption.dayTimeout = weekdayOptions.dayTimeout;
                    weekdayOption.nightTimeout = weekdayOptions.nightTimeout;
                    weekdayOption.startTime = weekdayOptions.startTime;
                    weekdayOption.endTime = weekdayOptions.endTime;
                }
                UiUtils.closePage(Casa.instance, this.parentPage, this);
                return;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        applyInput(editable);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Action id 6 is IME_ACTION_DONE; since afterTextChanged already applies each edit, this
        // applies the current text once more when the done key is pressed.
        if (actionId == 6) {
            applyInput(view.getEditableText());
        }
        return false;
    }

}
