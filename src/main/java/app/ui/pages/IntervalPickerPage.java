/*
 * Picks a duration with hour, minute and second number pickers. When a scene is given, it also
 * shows a dimmer control for that scene's level. configure runs before the view is built, and
 * onPopupLayoutChanged then sets the picker ranges and the recently used list. Every picker
 * change, scene change or recent-item click goes through applyValue, which clamps the value and
 * rewrites the pickers. Done copies the working level back, reports the seconds to resultListener
 * and records them among the domain's recent intervals.
 */
package app.ui.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import app.model.FixtureControl;
import app.model.ObservableModel;
import app.model.Scene;
import app.model.SceneRef;
import app.model.StepWrapper;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class IntervalPickerPage extends BaseFragment implements NumberPicker.OnValueChangeListener
{
  /**
   * Picks which pickers are shown: minute-second hides the hour picker, and hour-minute hides the
   * seconds picker.
   */
  public static enum IntervalType
  {
    IntervalTypeMinuteSecond,
    IntervalTypeHourMinute,
    IntervalTypeHourMinuteSecond
  }
  
  public IntervalType intervalType = IntervalType.IntervalTypeMinuteSecond;
  
  public int currentSeconds;
  public int minSeconds;
  public int maxSeconds;
  public String title;
  public boolean modified;
  public ValueCallback resultListener;
  public View pageView;
  
  /**
   * originalSetting is the caller's scene reference, and workingSetting is a copy that receives
   * all edits until Done.
   */
  public SceneRef originalSetting;
  public SceneRef workingSetting;
  
  public NumberPicker hourPicker;
  public NumberPicker minutePicker;
  public NumberPicker secondsPicker;

  public View recentlyUsedHolder;
  
  @Override
  public boolean updateNavigation(boolean transition)
  {
    if (!super.updateNavigation(transition)) return false;
    
    ActionBarHost controller = getActionBarController();
    if (controller!=null)
    {
      controller.setTitle(title);
      controller.resetViews(false,this);
      controller.setLeftText(UiUtils.getString(Casa.instance,R.string.btn_cancel),"cancel", null,this,true);
      controller.setRightText(UiUtils.getString(Casa.instance,R.string.btn_done_android),"done", null,this,modified);
    }
    return true;
  }
  
  /**
   * Enables the Done button now and sets the flag that updateNavigation uses when it rebuilds the
   * action bar.
   */
  public void markModified()
  {
    ActionBarHost controller = getActionBarController();
    if (controller!=null) controller.setRightText(UiUtils.getString(Casa.instance,R.string.btn_done_android),"done", null,this,true);
    modified = true;
  }
  
  @Override
  public void onPopupLayoutChanged()
  {
    if (pageView==null) return;
    
    TextView header = (TextView)pageView.findViewById(R.id.interval_picker_header);

    if (workingSetting!=null)
    {
      header.setText(title);
      // Level changes from the dimmer go to the working copy and its scene, not to
      // originalSetting, and they enable Done.
      StepWrapper stepWrapper = new StepWrapper(workingSetting) {
        @Override
        public void setLevel(float level)
        {
          sceneRef.level = level;
          if (sceneRef.scene!=null) sceneRef.scene.setLevel(level);
          IntervalPickerPage.this.markModified();
        }
      };

      JSONObject template;
      try
      {
        // A minimal dimmer template lets FixtureControl build a standard dimmer control with no
        // real fixture behind it.
        template = new JSONObject("{\"type\":\"dimmer\"}");
      }
      catch (Exception e)
      {
        Log2.error(this+" buildView: fake "+e,e);
        return;
      }
      FixtureControl control = FixtureControl.fromJson(Casa.instance,template);
      LinearLayout groupContainer = (LinearLayout)Casa.instance.getLayoutInflater().inflate(control.getLayout()[0],null);
      new FixtureControlView(null,control,groupContainer,stepWrapper,false,Casa.instance);
      // Each insert goes in at or just after the header's index, which pushes the header down, so
      // the final order is spacer, dimmer, divider, header.
      ViewGroup contentLayout = (ViewGroup)header.getParent();
      int headerPosition = contentLayout.indexOfChild(header);
      LinearLayout dividerHolder = UiUtils.createSpacer(Casa.instance);
      contentLayout.addView(dividerHolder,headerPosition);
      contentLayout.addView(groupContainer,headerPosition+1);
      contentLayout.addView(UiUtils.createDivider(Casa.instance),headerPosition+2);
      groupContainer.setBackgroundColor(Color.WHITE);

      // register this page for updates of the edited scene
      ObservableModel model = Casa.instance.domain;
      EventDispatcher dispatcher = model.eventDispatcher;
      // Registers for events on the working scene so that onSceneChanged can react to its changes.
      if (dispatcher!=null) dispatcher.register(this,new Object[] {workingSetting.scene},131072L);
    }

    hourPicker = (NumberPicker)pageView.findViewById(R.id.hour_selector);
    minutePicker = (NumberPicker)pageView.findViewById(R.id.minute_selector);
    secondsPicker = (NumberPicker)pageView.findViewById(R.id.seconds_selector);

    if (intervalType == IntervalType.IntervalTypeMinuteSecond)
    {
      hourPicker.setVisibility(View.GONE);
      pageView.findViewById(R.id.hour_label).setVisibility(View.GONE);
    }
    else
    {
      hourPicker.setOnValueChangedListener(this);
      hourPicker.setMinValue(0);
      // Only whole hours count here: for example, a maxSeconds of 7200 gives a range of 0 to 2.
      hourPicker.setMaxValue(maxSeconds/3600);
    }
    

    minutePicker.setOnValueChangedListener(this);
    minutePicker.setMinValue(0);
    // Up to one hour, the minute picker runs to the full maximum (3600 gives 0 to 60). Above one
    // hour it stops at 59 and the hour picker takes over.
    minutePicker.setMaxValue(maxSeconds<=3600 ? maxSeconds/60 : 59);

    if (intervalType == IntervalType.IntervalTypeHourMinute)
    {
      secondsPicker.setVisibility(View.GONE);
      pageView.findViewById(R.id.seconds_label).setVisibility(View.GONE);
    }
    else
    {
      secondsPicker.setOnValueChangedListener(this);
      secondsPicker.setMinValue(0);
      secondsPicker.setMaxValue(59);
    }
    
    // The ranges must be set first, because NumberPicker limits setValue to its current range.
    applyValue(currentSeconds);
    
    recentlyUsedHolder = pageView.findViewById(R.id.interval_recently_used_holder);
    if (recentlyUsedHolder==null)
    {
      return;
    }
    ArrayList<Integer> recentlyUsedIntervals = null;
    // While the app is closing, no recent intervals are offered.
    Domain domain = Casa.instance.isClosing() ? null : Casa.instance.domain;
    if (domain!=null)
    {
      int maxInterval = maxSeconds;
      recentlyUsedIntervals = new ArrayList<Integer>();
      for (int interval : domain.recentIntervals)
      {
        // Only values up to maxSeconds are listed. A value below minSeconds is raised by
        // applyValue when it is clicked.
        if (interval<=maxInterval) recentlyUsedIntervals.add(interval);
      }
    }
    if (recentlyUsedIntervals==null || recentlyUsedIntervals.isEmpty())
    {
      recentlyUsedHolder.setVisibility(View.GONE);
      return;
    }

    recentlyUsedHolder.setVisibility(View.VISIBLE);
    LinearLayout recentIntervals = (LinearLayout)recentlyUsedHolder.findViewById(R.id.interval_recently_used);
    recentIntervals.removeAllViews();
    for (int interval : recentlyUsedIntervals)
    {
      View item = Casa.instance.getLayoutInflater().inflate(R.layout.interval_picker_item,null);
      TextView intervalText = (TextView)item.findViewById(R.id.interval_picker_item_label);

      // For example, 3725 splits into 1 hour, 2 minutes and 5 seconds. Zero parts are left out,
      // and the parts are joined by two spaces.
      int seconds = interval%60;
      int totalMinutes = interval/60;
      int minutes = totalMinutes%60;
      int hours = totalMinutes/60;

      String hourStr = UiUtils.getString(Casa.instance,R.string.time_hours);
      String minutesStr = UiUtils.getString(Casa.instance,R.string.time_minutesShort);
      String secondsStr = UiUtils.getString(Casa.instance,R.string.time_secondsShort);

      StringBuilder sb = new StringBuilder(20);
      if (hours>0)
      {
        sb.append(String.format(Locale.US,"%d %s",hours,hourStr));
      }
      if (minutes>0)
      {
        if (sb.length()>0) sb.append("  ");
        sb.append(String.format(Locale.US,"%d %s",minutes,minutesStr));
      }
      if (seconds>0)
      {
        if (sb.length()>0) sb.append("  ");
        sb.append(String.format(Locale.US,"%d %s",seconds,secondsStr));
      }
      intervalText.setText(sb.toString());
      // The Integer tag lets onClick tell a recent item from the cancel and done buttons.
      item.setTag(interval);
      item.setOnClickListener(this);
      recentIntervals.addView(item);
    }
  }
  
  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    pageView = UiUtils.inflate(Casa.instance,inflater,R.layout.interval_picker_page,container);
    return pageView;
  }

  @Override
  public void onSceneChanged(Scene scene)
  {
    if (workingSetting!=null && workingSetting.scene==scene) onValueChange(null,0,0);
  }
  
  @Override
  public void onClick(View view)
  {
    Log2.debug(this+"onClick "+view);

    if (view.getTag()=="cancel") {
      // workingSetting is only a copy, so originalSetting stays untouched.
    } else if (view.getTag()=="done") {
      // Only the level is copied back, and Cancel leaves originalSetting as it was.
      if (workingSetting!=null) originalSetting.level = workingSetting.level;
      if (resultListener!=null)
      {
        // The value is rebuilt from the pickers and clamped through applyValue before it is
        // reported.
        int newValue = hourPicker.getValue()*3600+minutePicker.getValue()*60+secondsPicker.getValue();
        applyValue(newValue);
        resultListener.onValueSet(currentSeconds);
        
        // remember this as recently used.
        Domain domain = Casa.instance.domain;
        int interval = currentSeconds;
        // Moves the value to the front, removing any earlier copy of it, then trims the list to
        // seven entries and saves.
        domain.recentIntervals.remove( Integer.valueOf(interval));
        domain.recentIntervals.add(0,Integer.valueOf(interval));
        final int HistorySize = 7;
        while (domain.recentIntervals.size()>HistorySize) domain.recentIntervals.remove(domain.recentIntervals.size()-1);
        domain.save();
      }
    } else {
      // A recent-item click applies its value and marks the page modified through onValueChange,
      // and the page stays open.
      if (view.getTag() instanceof Integer) {
        applyValue( (Integer)view.getTag());
        onValueChange(null,0,0);
      }
      return;
    }

    UiUtils.closePage(Casa.instance,parentPage,this);
  }
  
  /**
   * A null scene leaves both settings unset, so no dimmer control is built.
   */
  public void configure(IntervalType type, String title, int minSeconds, int maxSeconds, int currentInterval, boolean modified, SceneRef scene, ValueCallback listener)
  {
    this.title = title;
    this.maxSeconds = maxSeconds;
    this.minSeconds = minSeconds;
    this.currentSeconds = currentInterval;
    this.modified = modified;
    resultListener = listener;
    if (scene!=null)
    {
      originalSetting = scene;
      workingSetting = scene.copy();
    }
    intervalType = type;
  }
  
  public final void applyValue(int interval)
  {
    // Clamps the value into [minSeconds, maxSeconds]. For example, with a range of 10 to 3600, an
    // input of 5 becomes 10 and 4000 becomes 3600.
    currentSeconds = Math.min(Math.max(minSeconds,interval),maxSeconds);

    // without an hour picker the maximum may be shown as 60 minutes
    int numberOfMinutes;
    if (intervalType==IntervalType.IntervalTypeMinuteSecond)
    {
      // At the maximum of 3600, 60 % 61 keeps 60 minutes on the picker instead of wrapping to 0.
      // Otherwise 60 is used, so 125 shows as 2 minutes and 5 seconds.
      numberOfMinutes = currentSeconds==maxSeconds ? 60+1 : 60;
    }
    else
    {
      // In the hour modes, minutes wrap at 60: for example, 3725 shows as hour 1, minute 2, second
      // 5.
      hourPicker.setValue(currentSeconds/3600);
      numberOfMinutes = 60;
    }
    minutePicker.setValue(currentSeconds/60 % numberOfMinutes );
    
    secondsPicker.setValue(currentSeconds%60);
  }
  
  @Override
  public void onValueChange(NumberPicker picker, int oldValue, int newValue)
  {
    Log2.debug(this+" picker "+picker+" old "+oldValue+" new "+newValue);
    markModified();
    // Writing the combined picker value back through applyValue keeps all pickers consistent and
    // in range after each change.
    applyValue(hourPicker.getValue()*3600+minutePicker.getValue()*60+secondsPicker.getValue());
  }
}
