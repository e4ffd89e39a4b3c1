/*
 * Runs a settings page where the user builds a time schedule: a date rule (a set of weekdays, one
 * calendar date, or a delay "after" something), plus a clock time or an offset before or after
 * sunrise or sunset. configure must run first: it picks a location unit, works on a copy of the
 * given schedule or a noon, every-day default, and records the selection mode.
 * onPopupLayoutChanged then binds the inflated views, fills the weekday row and the year spinner,
 * and restores the pickers from that schedule. Taps in onClick switch modes by updating the
 * schedule and toggling view visibility, and updateSunTimes shows the computed sun time for the
 * location. Only the "done" tap reads the pickers back into the schedule and hands it to the
 * listener.
 */
package app.ui.pages;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.model.DateType;
import app.core.model.Unit;
import app.model.TimeSchedule;
import app.model.TimeType;
import app.model.Weekday;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Page for time and date settings. */
public class TimePage extends BaseFragment implements NumberPicker.OnValueChangeListener, DatePicker.OnDateChangedListener, MenuListener {
	/**
	 * Working schedule; taps change its date and time types and weekday bits at once, while picker
	 * values are copied in only on "done".
	 */
	public TimeSchedule setting;
	public String title;
	public TimeSelectionListener listener;
	public TimeSelectionMode selectionMode;

	public LinearLayout clockSelector;
	public LinearLayout beforeAfterSelector;
	public LinearLayout weekdayPicker;
	public LinearLayout delayPicker;
	public TextView weekdaysOption;
	public TextView dateOption;
	public TextView durationOption;
	public TextView timeOption;
	public TextView sunriseOption;
	public TextView sunsetOption;
	public TextView beforeOption;
	public TextView afterOption;
	public DatePicker datePicker;
	public TimePicker timePicker;
	public TextView timeSunInfo;
	public NumberPicker hourSelector;
	public NumberPicker minuteSelector;
	/**
	 * Chooses the sign of a sunrise or sunset offset on "done": true makes the offset negative.
	 */
	public boolean isBefore;
    public boolean is24Hour;
	/**
	 * Lowest value of the date picker's year spinner, shown as "****" for "no year"; it stays 0
	 * when that spinner is not found, and both the year setup and "done" then use plain years.
	 */
	public int minYear;
	public int currentYear;
	/**
	 * Unit whose longitude, latitude and time zone feed the sun-time calculation and the default
	 * date.
	 */
	public Unit location;
	
    public void configure(TimeSchedule setting, String title, TimeSelectionListener listener, TimeSelectionMode mode) {
    	this.is24Hour = DateFormat.is24HourFormat(Casa.instance);
    	this.title = title;
    	this.listener = listener;
    	this.isBefore = true;

		// Uses the current network, or else the current place's first network with non-zero
		// coordinates, falling back to its first network when none has any.
		this.location = Casa.instance.domain.currentNetwork;
    	if(this.location == null && Casa.instance.domain.currentPlace != null && Casa.instance.domain.currentPlace.networks != null && !Casa.instance.domain.currentPlace.networks.isEmpty()) {
    		this.location = Casa.instance.domain.currentPlace.networks.get(0);
    		for(Unit z : Casa.instance.domain.currentPlace.networks) {
    			if(z.longitude != 0 || z.latitude != 0) {
    				this.location = z;
    				break;
    			}
    		}
    	}

    	// Edits go to the object returned by copy(), and the listener gets that object on "done";
    	// without a setting the default is every weekday at 12:00.
    	if(setting != null)
            this.setting = setting.copy();
        else {
        	this.setting = new TimeSchedule(Casa.instance);
        	this.setting.setDateType(DateType.DateTypeWeekdays);
        	this.setting.setTimeType(TimeType.TimeTypeHourMinute);
        	this.setting.setWeekdays(TimeSchedule.ALL_DAYS_MASK);
        	this.setting.setHour(12);
        	this.setting.setMinute(0);
        }
    	// Weekday schedules still get today's date, taken in the location's time zone when it has
    	// one, so the date picker and the sun calculation have a real day to start from; this is
    	// skipped without a location.
    	if(this.setting.getDateType() != DateType.DateTypeDate && location != null) {
    		// Assign current time values as default
        	Calendar calendar = Calendar.getInstance();
        	if(this.location.timeZone != null) {
        		calendar.setTimeZone(this.location.timeZone);
        	}
        	this.setting.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        	this.setting.setMonth(calendar.get(Calendar.MONTH) + 1);
        	this.setting.setYear(calendar.get(Calendar.YEAR));
    	}
    	this.selectionMode = mode;
    }
    
	@Override
	public void onPopupLayoutChanged() {
		// The view is cast to ScrollView because createChildView wraps the inflated layout in one;
		// before a view exists there is nothing to bind, so the method returns.
		ScrollView scrollPane = (ScrollView)this.getView();

		if (scrollPane == null) {
			return;
		}

	    weekdaysOption = (TextView)scrollPane.findViewById(R.id.weekdays_option);
	    weekdaysOption.setOnClickListener(this);

	    weekdayPicker = (LinearLayout)scrollPane.findViewById(R.id.weekday_picker);

		// Calendar's first day of week for the locale decides the order of the weekday buttons,
		// and the same calendar is reused below to compute the date picker's min and max dates.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		currentYear = calendar.get(Calendar.YEAR);
	    
	    final boolean useMondayFirst = (firstDayOfWeek == Calendar.MONDAY);
		// Clears old buttons so a repeated layout callback does not add a second row.
		weekdayPicker.removeAllViews();
		Weekday[] weekdays = Weekday.values();
		for (int i = 0; i < 7; i++) {
			// In Monday-first order the loop starts at the enum's second constant and, on the last
			// of seven slots, adds the first constant instead, so it ends up at the end of the
			// row.
			if (i == weekdays.length - 1 && useMondayFirst) {
				TextView button = createWeekdayButton(weekdays[0]);
				weekdayPicker.addView(button);
				break; // The first weekday goes last
			}
			TextView button = createWeekdayButton(weekdays[i + (useMondayFirst ? 1 : 0)]);
			weekdayPicker.addView(button);
			
		}
		
	    dateOption = (TextView)scrollPane.findViewById(R.id.date_option);
	    dateOption.setOnClickListener(this);
	    
		durationOption = (TextView)scrollPane.findViewById(R.id.duration_option);
		durationOption.setOnClickListener(this);
		// The delay option appears only in the mode that allows it; the weekday-only mode hides
		// both the weekday and the date options.
		if (selectionMode == TimeSelectionMode.TimeSelectionAfterAllowed) {
			durationOption.setVisibility(View.VISIBLE);
		}
	    if (selectionMode == TimeSelectionMode.TimeSelectionOnlyWeekdays) {
			weekdaysOption.setVisibility(View.GONE);
			dateOption.setVisibility(View.GONE);
	    }
		
	    clockSelector = (LinearLayout)scrollPane.findViewById(R.id.clock_selector);
	    beforeAfterSelector = (LinearLayout)scrollPane.findViewById(R.id.beforeafter_selector);
	    timeOption = (TextView)scrollPane.findViewById(R.id.time_option);
	    timeOption.setOnClickListener(this);
	    sunriseOption = (TextView)scrollPane.findViewById(R.id.sunrise_option);
	    sunriseOption.setOnClickListener(this);
	    sunsetOption = (TextView)scrollPane.findViewById(R.id.sunset_option);
	    sunsetOption.setOnClickListener(this);
	    timeSunInfo = (TextView)scrollPane.findViewById(R.id.time_suninfo);
	    
	    beforeOption = (TextView)scrollPane.findViewById(R.id.before_option);
	    beforeOption.setOnClickListener(this);
	    afterOption = (TextView)scrollPane.findViewById(R.id.after_option);
	    afterOption.setOnClickListener(this);
	    
	    datePicker = (DatePicker)scrollPane.findViewById(R.id.date_picker);
	    // Looks up the platform DatePicker's internal year spinner by its resource name; every
	    // relabelling below depends on finding it.
	    int yearSpinnerId = Casa.instance.getResources().getIdentifier("year", "id", "android");
	    if(yearSpinnerId > 0) {
		    NumberPicker yearSpinner = (NumberPicker)datePicker.findViewById(yearSpinnerId);
		    Log2.log(this + "year picker id=" + yearSpinnerId + " spinner=" + yearSpinner);
		    if(yearSpinner != null) {
		    	int thisYear = currentYear;
		    	// Slot layout: with no past year stored the spinner runs from current-1 to
		    	// current+10, 12 values shown as "****" then the current year onward; with a
		    	// stored past year F it starts at current-2, and the second slot shows F.
		    	minYear = thisYear - ((setting.getYear() > 0 && setting.getYear() < thisYear) ? 2 : 1);	// No fixation
		    	yearSpinner.setMinValue(minYear);
		    	yearSpinner.setMaxValue(currentYear + 10);
		    	final int yearCount = yearSpinner.getMaxValue() - yearSpinner.getMinValue() + 1;
		    	String[] dispValues = new String[yearCount];
		    	// The lowest slot always reads "****"; on "done" picking it stores year 0.
		    	dispValues[0] = "****";
		    	int injectedYear = 1;
		    	if(setting.getYear() > 0 && setting.getYear() < thisYear) {
		    		// Fixed year
			    	dispValues[1] = String.valueOf(setting.getYear());
			    	injectedYear = 2;
		    	}
		    	int realYear = 0;
		    	// Labels from here are real years starting at the current year, so the value
		    	// current+1 under a fixed year still shows the current year.
		    	for(int i = injectedYear; i < yearCount; i++) {
		    		dispValues[i] = String.valueOf(thisYear + realYear++);
		    	}
		    	yearSpinner.setDisplayedValues(dispValues);
		    	// Keeps the date picker's own min and max dates in line with the spinner range:
		    	// the first of January of minYear up to the first of January ten years ahead.
		    	calendar.set(minYear, 0, 1);
		    	long minDate = calendar.getTimeInMillis();
		    	datePicker.setMinDate(minDate);
		    	calendar.set(thisYear + 10, 0, 1);
		    	long maxDate = calendar.getTimeInMillis();
		    	datePicker.setMaxDate(maxDate);
		    }
	    }
	    
	    final int year;
	    if(minYear > 0) {
	    	// Maps the stored year onto a spinner value: 0 picks the "****" slot, a past fixed
	    	// year picks the slot just above it that displays that year, and any other year is
	    	// used as is.
	    	year = (setting.getYear() == 0) ? minYear : ((setting.getYear() < currentYear) ? minYear + 1 : setting.getYear()); 
	    }
	    else {
	    	year = (setting.getYear() == 0) ? currentYear : setting.getYear();
	    }
	    // The month is stored from 1 to 12 while DatePicker counts from 0, hence the minus one;
	    // this page becomes the date-change listener.
	    datePicker.init(year, setting.getMonth() - 1, setting.getDay(), this);
	    
	    timePicker = (TimePicker)scrollPane.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(is24Hour);
	    timePicker.setCurrentHour(setting.getHour());
	    timePicker.setCurrentMinute(setting.getMinute());
	    
	    delayPicker = (LinearLayout)scrollPane.findViewById(R.id.delay_picker);
	    
	    hourSelector = (NumberPicker)scrollPane.findViewById(R.id.hour_selector);
        hourSelector.setOnValueChangedListener(this);
        hourSelector.setMinValue(0);
        // The delay mode allows hour values up to 23 here, other modes up to 12.
        hourSelector.setMaxValue(setting.getDateType() == DateType.DateTypeAfter ? 23 : 12);
        hourSelector.setValue(0);
	    
        minuteSelector = (NumberPicker)scrollPane.findViewById(R.id.minute_selector);
        minuteSelector.setOnValueChangedListener(this);
        minuteSelector.setMinValue(0);
        minuteSelector.setMaxValue(60);
        minuteSelector.setValue(1);

	    // Initialize state
	    switch(setting.getDateType()) {
	    case DateTypeWeekdays:
	    	setSelectedStyle(weekdaysOption);
	    	datePicker.setVisibility(View.GONE);
		    updateTypeViews();
	    	break;
	    case DateTypeDate:
	    	setSelectedStyle(dateOption);
	    	weekdayPicker.setVisibility(View.GONE);
		    updateTypeViews();
	    	break;
	    case DateTypeAfter:
	    	setSelectedStyle(durationOption);
	    	datePicker.setVisibility(View.GONE);
	    	weekdayPicker.setVisibility(View.GONE);
    		timePicker.setVisibility(View.GONE);
    		clockSelector.setVisibility(View.GONE);
    		beforeAfterSelector.setVisibility(View.GONE);
    		delayPicker.setVisibility(View.VISIBLE);
	    	break;
	    }
	    // Pickers hold the absolute offset in minutes; the sign is shown through the before/after
	    // buttons, for example an offset of -95 becomes 1 hour and 35 minutes.
	    int offset = setting.getOffset();
	    if(offset < 0)
	    	offset *= -1;
	    int hours = offset / 60;
	    hourSelector.setValue(hours);
	    minuteSelector.setValue(offset - 60 * hours);
	}
    
	@Override
    public View createChildView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	// The page is a ScrollView filling the viewport around the inflated time layout, which
    	// onPopupLayoutChanged later searches for its views.
    	ScrollView layout = new ScrollView(Casa.instance);
    	layout.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        layout.addView(inflater.inflate(R.layout.time_page, container, false));
        layout.setFillViewport(true);
        return layout;
    }

	@Override
    public void onClick(View v) {
    	// The "back" and "done" tags come from the action bar buttons set in updateNavigation.
    	if(v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
    	}
    	// Each option branch sets the schedule's type, swaps the selected background and shows
    	// only the views that type uses, then returns.
    	if(v == weekdaysOption) {
    		setting.setDateType(DateType.DateTypeWeekdays);
    		setSelectedStyle(weekdaysOption);
    		setUnselectedStyle(dateOption);
    		setUnselectedStyle(durationOption);
    		weekdayPicker.setVisibility(View.VISIBLE);
    		datePicker.setVisibility(View.GONE);
    		clockSelector.setVisibility(View.VISIBLE);
		    updateTypeViews();
    		return;
    	}
    	if(v == dateOption) {
    		setting.setDateType(DateType.DateTypeDate);
    		setSelectedStyle(dateOption);
    		setUnselectedStyle(weekdaysOption);
    		setUnselectedStyle(durationOption);
    		clockSelector.setVisibility(View.VISIBLE);
    		datePicker.setVisibility(View.VISIBLE);
    		weekdayPicker.setVisibility(View.GONE);
		    updateTypeViews();
    		return;
    	}
    	// Picking the delay resets the pickers to 0 hours 1 minute so the done button is not
    	// greyed out by the zero check in onValueChange.
    	if(v == durationOption) {
    		setting.setDateType(DateType.DateTypeAfter);
    		setSelectedStyle(durationOption);
    		setUnselectedStyle(weekdaysOption);
    		setUnselectedStyle(dateOption);
    		clockSelector.setVisibility(View.GONE);
    		beforeAfterSelector.setVisibility(View.GONE);
    		timePicker.setVisibility(View.GONE);
    		delayPicker.setVisibility(View.VISIBLE);
		    datePicker.setVisibility(View.GONE);
    		weekdayPicker.setVisibility(View.GONE);
    		timeSunInfo.setVisibility(View.GONE);
		    hourSelector.setMaxValue(24);
		    hourSelector.setValue(0);
		    minuteSelector.setValue(1);
    		return;
    	}
    	if(v == timeOption) {
    		setting.setTimeType(TimeType.TimeTypeHourMinute);
    		setSelectedStyle(timeOption);
    		setUnselectedStyle(sunriseOption);
    		setUnselectedStyle(sunsetOption);
    		beforeAfterSelector.setVisibility(View.GONE);
    		delayPicker.setVisibility(View.GONE);
    		timePicker.setVisibility(View.VISIBLE);
    		timeSunInfo.setVisibility(View.GONE);
    		return;
    	}
    	// The selected style is applied last, after the type is set, because setSelectedStyle on a
    	// sun option calls updateSunTimes, which reads that type.
    	if(v == sunriseOption) {
    		setting.setTimeType(TimeType.TimeTypeSunrise);
    		setUnselectedStyle(timeOption);
    		setUnselectedStyle(sunsetOption);
    		beforeAfterSelector.setVisibility(View.VISIBLE);
    		delayPicker.setVisibility(View.VISIBLE);
    		timePicker.setVisibility(View.GONE);
    		timeSunInfo.setVisibility(View.VISIBLE);
    		hourSelector.setMaxValue(12);
    		hourSelector.setValue(0);
    		minuteSelector.setValue(0);
    		setSelectedStyle(sunriseOption);
    		return;
    	}
    	if(v == sunsetOption) {
    		setting.setTimeType(TimeType.TimeTypeSunset);
    		setUnselectedStyle(timeOption);
    		setUnselectedStyle(sunriseOption);
    		beforeAfterSelector.setVisibility(View.VISIBLE);
    		delayPicker.setVisibility(View.VISIBLE);
    		timePicker.setVisibility(View.GONE);
    		timeSunInfo.setVisibility(View.VISIBLE);
    		hourSelector.setMaxValue(12);
    		hourSelector.setValue(0);
    		minuteSelector.setValue(0);
    		setSelectedStyle(sunsetOption);
    		return;
    	}
    	if(v == beforeOption) {
    		isBefore = true;
    		setSelectedStyle(beforeOption);
    		setUnselectedStyle(afterOption);
    		return;
    	}
    	if(v == afterOption) {
    		isBefore = false;
    		setSelectedStyle(afterOption);
    		setUnselectedStyle(beforeOption);
    		return;
    	}
    	// Weekday buttons carry their Weekday as tag; each tap flips that day's bit in the mask,
    	// for example clearing it with AND NOT when it is set.
    	if(v.getTag() instanceof Weekday) {
    		Weekday clicked = (Weekday)v.getTag();
    		boolean isSelected = (setting.getWeekdays() & clicked.getOffset()) != 0;
    		if(isSelected) {
    			setUnselectedStyle(v);
    			setting.setWeekdays(setting.getWeekdays() & ~clicked.getOffset());
    		}
    		else {
    			setSelectedStyle(v);
    			setting.setWeekdays(setting.getWeekdays() | clicked.getOffset());
    		}
    		return;
    	}
    	// Only clickable while coordinates are missing; it opens the network settings page for the
    	// same location so they can be entered.
    	if(v == timeSunInfo) {
    		BaseFragment parent = parentPage;
			BaseFragment page = BaseFragment.create(NetworkPage.class.getName(), parent, null, null);
	        UI.showPage(page, "NetworkPage", true, true);
	        NetworkPage np = (NetworkPage)page;
	        np.configure(location, location.grade, NetworkPage.PageMode.NetworkPageModeSettings, null);
			return;
    	}
    	if(v.getTag() == "done") {
    		// Date values are read from the pickers only now, so an abandoned page leaves the
    		// schedule's date unchanged.
    		switch(setting.getDateType()) {
    		case DateTypeWeekdays:
    			break;
    		case DateTypeDate:
    			setting.setDay(datePicker.getDayOfMonth());
    			setting.setMonth(datePicker.getMonth() + 1);
    			int year = datePicker.getYear();
    			// The "****" slot becomes year 0; a value below the current year can only be the
    			// fixed-year slot, so the stored fixed year is kept.
    			if(minYear > 0) {
    				// Real or fixed year
    				if(year == minYear) {
    					// Special value for NO YEAR
    					year = 0;
    				}
    				else {
        				if(year < currentYear) {
        					// Restore fixation
        					year = setting.getYear();
        				}
    				}
    			}
    			if(setting.getYear() != year) {
				    setting.setYear(year);
    			}
    			break;
    		case DateTypeAfter:
    			// A delay is saved as whole minutes, for example 2 hours and 5 minutes gives 125.
    			int offset = hourSelector.getValue() * 60 + minuteSelector.getValue();
    		    setting.setOffset(offset);
    			break;
    		}
    		// Only weekday and date settings carry a time of day
    		if(setting.getDateType() == DateType.DateTypeWeekdays || setting.getDateType() == DateType.DateTypeDate) {
	    		switch(setting.getTimeType()) {
	    		case TimeTypeHourMinute:
	    			setting.setHour(timePicker.getCurrentHour());
					setting.setMinute(timePicker.getCurrentMinute());
	    			break;
			    case TimeTypeSunrise:
			    case TimeTypeSunset:
	    			int offset = hourSelector.getValue() * 60 + minuteSelector.getValue();
		    		// "Before" makes the offset negative, so 1 hour 30 minutes before sunrise is
		    		// stored as -90.
		    		offset = isBefore ? offset * -1 : offset;
		    		setting.setOffset(offset);
		    		break;	
	    		}
    		}
    		// The edited schedule goes to the listener before the page closes.
    		listener.onTimeSelected(setting);
            UiUtils.closePage(Casa.instance, parentPage, this);
    	}
    }

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Disables "done" only in the delay mode when the hour or minute picker has just changed
		// and both read zero; any other change enables it.
		updateDoneButton((picker == minuteSelector || picker == hourSelector) && setting.getDateType() == DateType.DateTypeAfter && minuteSelector.getValue() == 0 && hourSelector.getValue() == 0 ? false : true);
	}
	
    @Override
	public boolean updateNavigation(boolean forward) {
		// When the base navigation update succeeds, sets the title and the back and done buttons
		// whose tags onClick checks.
		if(super.updateNavigation(forward)) {
			ActionBarHost actionbarController = getActionBarController();
			if(actionbarController != null) {
				actionbarController.setTitle(title);
				actionbarController.resetViews(false, this);
	            actionbarController.setLeftText(UiUtils.getString(Casa.instance, R.string.event_title), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
	            actionbarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
			}
			return true;
		}
		return false;
	}
  
	public final TextView createWeekdayButton(Weekday weekday) {
		TextView button = new TextView(Casa.instance);
		// Sizes the button to a 38 dp square, scaled by screen density.
		int controlHeight = Math.round(38 * Casa.instance.getResources().getDisplayMetrics().density);
		button.setMinHeight(controlHeight);
		button.setMaxHeight(controlHeight);
		button.setMinWidth(controlHeight);
		button.setMaxWidth(controlHeight);
		button.setTextColor(UiUtils.getColor(Casa.instance, R.color.white));
		button.setBackground(UiUtils.getDrawable(Casa.instance, R.drawable.datebackground));
		button.setGravity(Gravity.CENTER);
		int padding = Math.round(4 * Casa.instance.getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding, padding, padding);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// onClick reads this tag to know which weekday bit to toggle.
		button.setTag(weekday);
		String text = TimeSchedule.getShortWeekdayName(weekday);
		button.setText(text != null ? text : "");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
	            1f);
		int margin = Math.round(4 * Casa.instance.getResources().getDisplayMetrics().density);
		layoutParams.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(layoutParams);
		button.setOnClickListener(this);
		
		// Starts highlighted when the schedule's mask already has this day's bit.
		boolean isSelected = (setting.getWeekdays() & weekday.getOffset()) != 0;
		if(isSelected) {
			setSelectedStyle(button);
		}

		return button;
	}
	
	public final void setSelectedStyle(View v) {
		v.setBackground(UiUtils.getDrawable(Casa.instance, R.drawable.datebackground_selected));
		// Selecting a sun option also refreshes the sun-time text, which may disable "done".
		if(v == sunriseOption || v == sunsetOption) {
			updateSunTimes();
		}
	}

	public final void setUnselectedStyle(View v) {
		v.setBackground(UiUtils.getDrawable(Casa.instance, R.drawable.datebackground));
		// Unselecting a sun option re-enables "done", undoing a disable set by updateSunTimes when
		// coordinates were missing.
		if(v == sunriseOption || v == sunsetOption) {
			updateDoneButton(true);
		}
	}
	
	public final void updateDoneButton(boolean enabled) {
		ActionBarHost actionbarController = getActionBarController();
		if(actionbarController != null) {
			actionbarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, enabled);
		}
	}
	
	public final void updateSunTimes() {
		// As there's a new value by the user/code put the hour/minutes into the calculation
	  	if(location == null)
	   		return;
		if(setting.getTimeType() != TimeType.TimeTypeSunrise && setting.getTimeType() != TimeType.TimeTypeSunset)
			return;
		// Coordinates of exactly zero count as unknown: the text becomes a link to the network
		// page, the offset pickers hide and "done" is disabled.
		if(location.longitude == 0 && location.latitude == 0) {
			timeSunInfo.setText(R.string.time_suninfo_missing);
			timeSunInfo.setOnClickListener(this);
			timeSunInfo.setTextColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
			beforeAfterSelector.setVisibility(View.GONE);
			delayPicker.setVisibility(View.GONE);
			updateDoneButton(false);
			return;
		}
    	// Works on a copy so the computed hour and minute never overwrite the schedule; a date
    	// schedule takes the date currently in the picker rather than the saved one.
    	TimeSchedule dateTimeInfo = setting.copy();
    	if(setting.getDateType() == DateType.DateTypeDate) {
    		dateTimeInfo.setDay(datePicker.getDayOfMonth());
    		dateTimeInfo.setMonth(datePicker.getMonth() + 1);
    		dateTimeInfo.setYear(datePicker.getYear());
    	}
    	
    	if(location != null) {
    		// Adapt time for known location
    		boolean isRise = dateTimeInfo.getTimeType() == TimeType.TimeTypeSunrise;
    		// Day of the year from month, day and year: for March 1 in a year with remainder 3 mod
    		// 4, 275*3/9 = 91, (3+9)/12 = 1, the leap term is 1+(3+2)/3 = 2, and 91 - 2 + 1 - 30 =
    		// 60.
    		int n = (275 * dateTimeInfo.getMonth()) / 9 - ((dateTimeInfo.getMonth() + 9) / 12) * (1 + ((dateTimeInfo.getYear() - 4 * (dateTimeInfo.getYear() / 4) + 2) / 3)) + dateTimeInfo.getDay() - 30;
    		// Longitude in degrees divided by 15 gives a time offset in hours.
    		double lngHour = location.longitude / 15;
    		double t = (n + ((isRise ? 6 : 18) - lngHour) / 24);
    		double m = (0.9856 * t - 3.289);
    		double l = (m + (1.916 * Math.sin(Math.toRadians(m))) + (0.020 * Math.sin(Math.toRadians(2 * m))) + 282.634) % 360;
    		// atan returns only -90 to 90 degrees, so the next lines move the angle into the same
    		// 90-degree quadrant as l and then turn degrees into hours.
    		double ra = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))) % 360;
    		double lq = (Math.floor(l / 90) * 90);
    		double raq = (Math.floor(ra / 90) * 90);
    		ra = ra + (lq - raq);
    		ra = ra / 15;
    		double sinDec = 0.39782 * Math.sin(Math.toRadians(l));
    		double cosDec = Math.cos(Math.asin(sinDec));
    		double angleH = Math.toRadians(90 + 0.83);
    		double cosH = (Math.cos(angleH) - (sinDec * Math.sin(Math.toRadians(location.latitude)))) / (cosDec * Math.cos(Math.toRadians(location.latitude)));
    		// When the cosine is out of range there is no rise or set that day; the copy is
    		// switched to the clock type as a marker, which is checked further down to pick the
    		// "none" message.
    		if(Math.abs(cosH) > 1) {
    			dateTimeInfo.setTimeType(TimeType.TimeTypeHourMinute);
    			dateTimeInfo.setHour(0);
    			dateTimeInfo.setMinute(0);
    		}
    		else {
	    		double h = Math.toDegrees(Math.acos(cosH));
	    		h = (isRise ? 360 - h : 360 + h) / 15;
	    		double t2 = h + ra - (0.06571 * t) - 6.622;
	    		// Java's % keeps the sign of a negative operand, so u can be negative until 24 is
	    		// added below.
	    		double u = (t2 - lngHour) % 24;
	    		double utcDistance = 0;
                Calendar calendar = Calendar.getInstance();
            	if(this.location.timeZone != null) {
            		calendar.setTimeZone(this.location.timeZone);
            	}
	    		// The location's time zone offset is taken for the target date, so daylight saving
	    		// on that day is included.
	    		calendar.set(dateTimeInfo.getYear(), dateTimeInfo.getMonth() - 1, dateTimeInfo.getDay());
	    		TimeZone timeZone = calendar.getTimeZone();
	    		// Offset in whole minutes, converted to hours
	    		utcDistance = (timeZone.getOffset(calendar.getTimeInMillis()) / 60000) / 60.0;
	    		u += utcDistance;
	    		if(u < 0)
	    			u += 24;
	    		// Fractional hours become a clock time by flooring, so 6.75 gives 6:45.
	    		int hour = (int)Math.floor(u);
	    		int minute = (int)Math.floor((u - hour) * 60);
	    		dateTimeInfo.setHour(hour);
	    		dateTimeInfo.setMinute(minute);
    		}
    	}
    	// A known position is shown as plain text again, no longer a link to the network page.
    	timeSunInfo.setOnClickListener(null);
		timeSunInfo.setTextColor(UiUtils.getColor(Casa.instance, R.color.pickerTextColor));
    	
    	if(dateTimeInfo.getTimeType() == TimeType.TimeTypeHourMinute) {
    		timeSunInfo.setText(setting.getDateType() == DateType.DateTypeDate ? (setting.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_norise_date : R.string.time_suninfo_noset_date) : (setting.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_norise : R.string.time_suninfo_noset));
    		return;
    	}
    	// The copy is set to the clock type before formatting, so formatTime prints the computed
    	// hour and minute.
    	dateTimeInfo.setTimeType(TimeType.TimeTypeHourMinute);
    	timeSunInfo.setText(setting.getDateType() == DateType.DateTypeDate ? UiUtils.formatString(Casa.instance, setting.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_rise_date : R.string.time_suninfo_set_date, dateTimeInfo.formatTime()) : UiUtils.formatString(Casa.instance, setting.getTimeType() == TimeType.TimeTypeSunrise ? R.string.time_suninfo_rise : R.string.time_suninfo_set, dateTimeInfo.formatTime()));
	}

	public final void updateTypeViews() {
		// Shows the views for the stored time type; selecting a sun option here also triggers
		// updateSunTimes.
		switch(setting.getTimeType()) {
		case TimeTypeHourMinute:
			setSelectedStyle(timeOption);
    		timePicker.setVisibility(View.VISIBLE);
    		beforeAfterSelector.setVisibility(View.GONE);
    		delayPicker.setVisibility(View.GONE);
    		timeSunInfo.setVisibility(View.GONE);
    		break;
		case TimeTypeSunrise:
			timePicker.setVisibility(View.GONE);
    		beforeAfterSelector.setVisibility(View.VISIBLE);
    		delayPicker.setVisibility(View.VISIBLE);
    		timeSunInfo.setVisibility(View.VISIBLE);
			setSelectedStyle(sunriseOption);
			break;
		case TimeTypeSunset:
			timePicker.setVisibility(View.GONE);
    		beforeAfterSelector.setVisibility(View.VISIBLE);
    		delayPicker.setVisibility(View.VISIBLE);
    		timeSunInfo.setVisibility(View.VISIBLE);
			setSelectedStyle(sunsetOption);
			break;
		}

	    // Before/after is depending on offset for sunrise/set
		if(setting.getOffset() <= 0) {
			isBefore = true;
			setSelectedStyle(beforeOption);
			setUnselectedStyle(afterOption);
		}
		else {
			isBefore = false;
			setSelectedStyle(afterOption);
			setUnselectedStyle(beforeOption);
		}
	}

	@Override
	public void showHelp() {
		// The delay row is added only when the selection mode shows the delay option.
		HelpDialogFragment2 dlg = HelpDialogFragment2.create(Casa.instance, parentPage);
		dlg.addTextRow(R.string.btn_done_android, R.string.help_time_done);
		dlg.addTextRow(R.string.time_dateTypeWeekdays, R.string.help_time_weekdays);
		dlg.addTextRow(R.string.time_dateTypeDate, R.string.help_time_date);
		if (selectionMode == TimeSelectionMode.TimeSelectionAfterAllowed) {
			dlg.addTextRow(R.string.time_after, R.string.help_time_after);
		}
		dlg.addTextRow(R.string.time_hhmm, R.string.help_time_hhmm);
		dlg.addTextRow(R.string.time_sunrise, R.string.help_time_sunrise);
		dlg.addTextRow(R.string.time_sunset, R.string.help_time_sunset);
		dlg.showHelp(Casa.instance.getSupportFragmentManager(), "TimePageHelp");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties both number pickers of child views as the view is destroyed.
		hourSelector.removeAllViews();
		minuteSelector.removeAllViews();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// A new date changes the day number used in the sun calculation, so the shown time is
		// redone.
		updateSunTimes();
	}
}
