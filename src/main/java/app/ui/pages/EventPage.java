/*
 * Edits a schedule event on the object returned by event.copy(). setup must run before the layout
 * is bound, because every handler dereferences event. onPopupLayoutChanged binds the rows, and
 * onClick dispatches on view tags and ids. Some clicks open a time, scene, fade or control page
 * whose callback writes into event, sets changed and re-evaluates the done button. Done passes the
 * edited object to listener.onEventSaved, and cancel closes without it. A long click selects a row
 * and offers a remove item whose click comes back through onClick.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bluetooth.device.ResultCallback;
import app.model.DateType;
import app.model.Displayable;
import app.model.Event;
import app.core.model.Unit;
import app.model.Scene;
import app.model.SceneRef;
import app.model.Site;
import app.model.StepWrapper;
import app.model.TimeSchedule;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Schedule event edit page
 */
public class EventPage extends BaseFragment implements View.OnLongClickListener, NumberPicker.OnValueChangeListener, MenuListener {
    public Unit network;
    public Site group;
    public Event event;
    public String title;
    public SchedulePage.EventCallback listener;
    /**
     * Set by every edit path. The done button stays disabled until it is true, even when the event
     * is otherwise complete.
     */
    public boolean changed;
    /**
     * The row chosen by a long click. Remove acts on it, and clearSelection resets it.
     */
    public View selectedView;
    public View rootView;
    public LinearLayout turnsOffRow;
    public LinearLayout turnsOnRow;
    public TextView turnsOffSubtitle;
    public TextView turnsOnSubtitle;

    @Override
    public boolean updateNavigation(boolean refresh) {
        if (!super.updateNavigation(refresh)) {
            return false;
        }
        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            bar.setTitle(title);
            bar.resetViews(false, this);
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
        }
        updateDoneButton();
        return true;
    }

    public final void updateDoneButton() {
        List<SceneRef> sceneRefs = event.getTargets();
        // Done needs an edit, at least one target, and a start or end time. A duration with
        // neither time set does not enable it.
        boolean done = changed && !sceneRefs.isEmpty() && (event.startTime != null || event.endTime != null || (event.startTime != null && event.duration > 0));
        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null,this, done);
        }
    }

    public final String describeTime(TimeSchedule time, Boolean turnsOff) {
        String text;
        if (time != null) {
            text = time.describe() + " " + time.formatTime();
        } else {
            // With no time set, only the turns-off row may show a duration. For example, duration
            // 90 passes 1 and 30 to the event_turnsOffAfter format.
            if (event.duration <= 0 || !turnsOff) {
                text = UiUtils.getString(Casa.instance, R.string.event_timeNotSet);
            } else {
                text = UiUtils.formatString(Casa.instance, R.string.event_turnsOffAfter, event.duration/60, event.duration%60);
            }
        }
        return text;
    }
    
	/**
	 * Sets the event to show (prior to UI setup)
	 * @param event
	 */
	public void setup(String title, Event event, SchedulePage.EventCallback cb) {
		this.title = title;
		this.network = event.network;
		this.group = event.getSite();
		this.listener = cb;
		// Edits go to the copy, and the caller's event object is handed nothing until done or copy
		// calls onEventSaved.
		this.event = event.copy();
	}
	
    @Override
    public void onPopupLayoutChanged() {
        // Called before the view exists, this does nothing. createChildView assigns rootView.
        if (rootView == null) return;
       
        TextView addControlButton = (TextView)rootView.findViewById(R.id.event_page_add_scene);
        addControlButton.setOnClickListener(this);
        
        turnsOnRow = (LinearLayout)rootView.findViewById(R.id.event_turns_on);
        turnsOnRow.setOnClickListener(this);
        turnsOnRow.setOnLongClickListener(this);
        // The row tags hold the current TimeSchedule objects. onClick dispatches these rows by id,
        // so the tags are not used for routing.
        turnsOnRow.setTag(event.startTime);

        turnsOnSubtitle = (TextView)rootView.findViewById(R.id.event_turns_on_subtitle);
  		turnsOnSubtitle.setText(describeTime(event.startTime, false));
        
  		turnsOffRow = (LinearLayout)rootView.findViewById(R.id.event_turns_off);
        turnsOffRow.setOnClickListener(this);
        turnsOffRow.setOnLongClickListener(this);
        turnsOffRow.setTag(event.endTime);

        turnsOffSubtitle = (TextView)rootView.findViewById(R.id.event_turns_off_subtitle);
        turnsOffSubtitle.setText(describeTime(event.endTime, true));
        
        refreshScenes();
        
		TextView fadeTimeText = (TextView) rootView.findViewById(R.id.fadeTime);
		fadeTimeText.setText(UiUtils.formatDuration(event.fadeTime, null));
		
		View fadeView = rootView.findViewById(R.id.fade_picker);
		fadeView.setOnClickListener(this);

        View enabledView = rootView.findViewById(R.id.event_enabled);
        enabledView.setOnClickListener(this);
        ToggleButton enabledToggle = (ToggleButton) rootView.findViewById(R.id.event_enabled_toggle);
        enabledToggle.setChecked(event.enabled);
        enabledToggle.setOnCheckedChangeListener(new EnabledToggleListener(this, enabledView));

        View allowOverrideContainer = rootView.findViewById(R.id.event_page_allow_override_container);
        // The allow-override row is shown only when the network exists and reports control
        // enabled. showHelp applies the same condition.
        if(network != null && network.isControlEnabled()) {
        	allowOverrideContainer.setVisibility(View.VISIBLE);
        	View enabledOverrideView = allowOverrideContainer.findViewById(R.id.event_page_allow_override);
        	enabledOverrideView.setOnClickListener(this);
        	ToggleButton allowOverrideToggle = (ToggleButton) allowOverrideContainer.findViewById(R.id.event_page_allow_override_toggle);
        	allowOverrideToggle.setChecked(event.overridePresence);
        	allowOverrideToggle.setOnCheckedChangeListener(new AllowOverrideToggleListener(this, enabledOverrideView));
        } else{
        	allowOverrideContainer.setVisibility(View.GONE);
        }

        Casa.instance.mainUi.setCurrentPage(this);

        int colorArray[] = {R.id.event_page_add_scene, R.id.event_on_image, R.id.event_off_image, R.id.fade_picker_icon, R.id.event_copy};

        // Two labels fill slots 0 and 1, and the five ids in colorArray fill slots 2 to 6, so all
        // seven slots are used.
        View[] iconsToColorFilter = new View[7];
        iconsToColorFilter[0] = rootView.findViewById(R.id.event_enabled_label);
        iconsToColorFilter[1] = rootView.findViewById(R.id.event_page_allow_override_title);
        for(int i = 0; i < colorArray.length; i++){
        	iconsToColorFilter[2 + i] = rootView.findViewById(colorArray[i]);
        }
        Casa.instance.mainUi.applyColorFilters(iconsToColorFilter, true, false);

        View copyView = rootView.findViewById(R.id.event_copy);
        // The copy row appears and gets a click listener only when the event has a non-zero
        // copySource.
        MorePage.setRowVisibility(copyView, event.copySource != 0, 1);
        if(event.copySource != 0) {
	        copyView.setOnClickListener(this);
        }
    }


    public final void showPercent(SceneRef ref, TextView detail){
        float refLevel = ref.level;
        // The level is a fraction: 0.5 rounds to 50 and shows as "50%". A network below protocol
        // version 5 shows an empty detail, while a null network still shows the percentage.
        int percent = Math.round(refLevel * 100f);
        String detailtext = network != null && network.protocolVersion < 5 ? "" : String.format(Locale.US,"%d%%", percent);
        detail.setText(detailtext);
    }
    
    public final void refreshScenes() {
        if (rootView == null) return;
       
        ViewGroup scenesView = (ViewGroup)rootView.findViewById(R.id.event_page_scenes);
        // The list is rebuilt from event.getTargets() on each call. Refs whose scene is null are
        // skipped and get no row.
        scenesView.removeAllViews();
        
        List<SceneRef> items = event.getTargets();
        for (SceneRef ref: items) {
            Scene scene = ref.scene;
            if (scene == null) continue;
            View itemView = SceneSelectFragment.createItemView(Casa.instance, scene, this, false, true);
            itemView.setTag(ref);
            itemView.setOnLongClickListener(this);
            
            // mutate() gives each row its own drawable state, so changes on one arrow don't reach
            // the shared resource.
            Drawable selectionArrowDrawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow).mutate();

            ImageView selectionCheckbox = (ImageView)itemView.findViewById(R.id.scene_list_item_checkbox);
            selectionCheckbox.setImageDrawable(selectionArrowDrawable);
            selectionCheckbox.setAdjustViewBounds(true);
            selectionCheckbox.setVisibility(View.VISIBLE);
            
            scenesView.addView(itemView);
        }
        
        // Details are filled in a second pass over the children, using the SceneRef stored as each
        // row's tag.
        for (int i = 0; i < scenesView.getChildCount(); i++) {
            View itemView = scenesView.getChildAt(i);
            TextView itemDetail = (TextView)itemView.findViewById(R.id.scene_list_item_detail);
            Object tagObj = itemView.getTag();
            if(tagObj instanceof SceneRef && itemDetail != null) {
            	SceneRef ref = (SceneRef) tagObj;
            	showPercent(ref, itemDetail);
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        rootView = UiUtils.inflate(Casa.instance, li, R.layout.event_page, container);
        return rootView;
    }
    
	/**
	 * Non-static so it can write the outer page's event and subtitle. It receives the time chosen
	 * in TimePage.
	 */
	private class TurnsOnCallback implements TimeSelectionListener {
		@Override
		public void onTimeSelected(TimeSchedule time) {
			event.startTime = time;
			turnsOnSubtitle.setText(describeTime(time, false));
            changed = true;
            updateDoneButton();
		}		
	}

	private class TurnsOffCallback implements TimeSelectionListener {
		@Override
		public void onTimeSelected(TimeSchedule time) {
			event.endTime = time;
			turnsOffSubtitle.setText(describeTime(time, true));
            changed = true;
            updateDoneButton();
		}		
	}
    
	/**
	 * Opened from a scene row click. It remembers the level before the controls opened.
	 */
	private static class SceneDetailCallback implements ResultCallback {
		private EventPage outerInstance;
		private float oldLevel;
		private SceneRef ref;
		private View refView;

		SceneDetailCallback(EventPage outerInstance, float oldLevel, SceneRef ref, View refView) {
			this.outerInstance = outerInstance;
			this.oldLevel = oldLevel;
			this.ref = ref;
			this.refView = refView;
		}
		
		@Override
		public void onResult(boolean waschanged) {
			TextView detail = (TextView)refView.findViewById(R.id.scene_list_item_detail);
			// The page is marked changed only when the controls report a change and the level
			// really differs from oldLevel.
			if (detail != null && waschanged && oldLevel != ref.level) {
				outerInstance.showPercent(ref, detail);
				outerInstance.changed = true;
				outerInstance.updateDoneButton();
			}
		}
	}

	private static class SceneSelectCallback implements SelectionCallback {
		private EventPage outerInstance;

		SceneSelectCallback(EventPage outerInstance) {
			this.outerInstance = outerInstance;
		}
		
		@Override
		public void onSelectionChanged(ArrayList<Displayable> result) {
			// A null result leaves the event untouched. Each selected item is cast to SceneRef and
			// added before the list is rebuilt.
			if (result != null) {
				for (Displayable item: result) {
					outerInstance.event.addSceneRef((SceneRef) item);
				}
				outerInstance.refreshScenes();
				outerInstance.changed = true;
				outerInstance.updateDoneButton();
			}
		}
	}

	private static class ButtonAction implements ValueCallback {
		private EventPage outerInstance;

		ButtonAction(EventPage outerInstance) {
			this.outerInstance = outerInstance;
		}
		
		@Override
		public void onValueSet(int value) {
			// The value comes from IntervalPickerPage, configured with the range 1 to 60 * 60 +
			// 59.
			outerInstance.event.fadeTime = value;
			TextView fadeTime = outerInstance.rootView.findViewById(R.id.fadeTime);
			fadeTime.setText(UiUtils.formatDuration(value, null));
			outerInstance.changed = true;
			outerInstance.updateDoneButton();
		}		
   }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        Log2.debug(this + "onClick " + view);
        if (view.getTag() == "cancel") {
        	UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() == "done") {
        	if (listener != null) listener.onEventSaved(event);
        	UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getId() == R.string.btn_remove && selectedView != null) {
			if (selectedView == turnsOnRow) {
				event.startTime = null;
				turnsOnSubtitle.setText(UiUtils.getString(Casa.instance, R.string.event_timeNotSet));
				changed = true;
				updateDoneButton();
			} else if (selectedView == turnsOffRow) {
				event.endTime = null;
				// Clearing the end time also resets the copy source to 0.
				event.setCopySource(0);
				turnsOffSubtitle.setText(UiUtils.getString(Casa.instance, R.string.event_timeNotSet));
				changed = true;
				updateDoneButton();
			} else if (selectedView.getTag() instanceof SceneRef) {
				SceneRef ref = (SceneRef)selectedView.getTag();
				event.removeSceneRef(ref);
				refreshScenes();
				changed = true;
				updateDoneButton();
			}
        } else if (view.getId() == R.id.event_page_add_scene) {
        	BaseFragment page = BaseFragment.create(SceneSelectFragment.class.getName(), parentPage, null, null);
        	UI.showPage(page, "SceneSelectPage", true, true);

			SceneSelectFragment sceneSelect = (SceneSelectFragment)page;
        	// Candidate scenes come from the network if present, else from the site, else an empty
        	// list.
        	List<SceneRef> items = network != null ? network.getUnassignedScenes(true) : group != null ? group.getUnassignedScenes(true) : new ArrayList<SceneRef>();
			sceneSelect.setItems(items, null, SceneSelectMode.SceneSelectModeSingle, false, false, new SceneSelectCallback(this));
        } else if (view.getId() == R.id.event_turns_on) {
        	Rect animRect = BaseFragment.createRect(400, 500);
        	BaseFragment page = BaseFragment.create(TimePage.class.getName(), this, view, animRect);
        	UI.showPage(page, "TimePage", true, true);

			((TimePage)page).configure(event.startTime, UiUtils.getString(Casa.instance, R.string.event_turnsOnAt), new TurnsOnCallback(), TimeSelectionMode.TimeSelectionAfterNotAllowed);
		} else if (view.getId() == R.id.event_turns_off) {
			TimeSchedule time = event.endTime;
			// With no end time but a positive duration and a start time, a relative "after"
			// schedule with offset = duration is built, so the picker opens on the duration.
			if (time == null && event.duration > 0 && event.startTime != null) {
				time = new TimeSchedule(Casa.instance);
				time.offset = event.duration;
				time.dateType = DateType.DateTypeAfter;
			}
			Rect animRect = BaseFragment.createRect(400, 500);
			BaseFragment page = BaseFragment.create(TimePage.class.getName(), this, view, animRect);
			UI.showPage(page, "TimePage", true, true);

			((TimePage)page).configure(time, UiUtils.getString(Casa.instance, R.string.event_turnsOffAt), new TurnsOffCallback(), event.startTime != null ? TimeSelectionMode.TimeSelectionAfterAllowed : TimeSelectionMode.TimeSelectionAfterNotAllowed);
        } else if(view.getId() == R.id.fade_picker) {
			BaseFragment page = BaseFragment.create(IntervalPickerPage.class.getName(), parentPage, null, null);
			UI.showPage(page, "IntervalPickerPage", true, true);

			((IntervalPickerPage)page).configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(Casa.instance, R.string.time_fadeInOutDuration),1, 60 * 60 + 59, event.fadeTime, false, null, new ButtonAction(this));
        } else if(view.getId() == R.id.event_enabled) {
            // The row and its toggle both flip the flag. Here the toggle is synced by hand to the
            // new value.
            event.enabled = !event.enabled;
            changed = true;
            if (rootView != null) {
                ToggleButton enabledToggle = (ToggleButton) rootView.findViewById(R.id.event_enabled_toggle);
                enabledToggle.setChecked(event.enabled);
            }
            updateDoneButton();
        } else if(view.getId() == R.id.event_page_allow_override) {
        	event.overridePresence = !event.overridePresence;
            changed = true;
            if (rootView != null) {
            	ToggleButton allowOverrideToggle = (ToggleButton) rootView.findViewById(R.id.event_page_allow_override_toggle);
            	allowOverrideToggle.setChecked(event.overridePresence);
            }
            updateDoneButton();
        } else if(view.getTag() instanceof SceneRef) {
        	// Scene level editing stops here when UI.showUpgradeIfNeeded reports true for version
        	// 5. This matches the version-5 cutoff in showPercent.
        	if(UI.showUpgradeIfNeeded(network, this, view, 5)) {
        		return;
        	}

			SceneRef ref = (SceneRef) view.getTag();
			float oldLevel = ref.level;
			StepWrapper wrapper = new StepWrapper(ref);
			Casa.instance.mainUi.openControls(wrapper, false, new SceneDetailCallback(this, oldLevel, ref, view));
        } else if (view.getId() == R.id.event_copy) {
			// Copy saves the event with copySource cleared to 0 and closes the page, without
			// checking the done conditions.
			event.copySource = 0;
			if (listener != null) {
				listener.onEventSaved(event);
			}
			UiUtils.closePage(Casa.instance, parentPage, this);
		}
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the two time rows and scene rows offer the remove menu. Other views return false,
        // so the long click is not consumed.
        if (view.getId() == R.id.event_turns_off || view.getId() == R.id.event_turns_on || view.getTag() instanceof SceneRef) {
        	selectedView = view;
        	selectedView.setSelected(true);
            ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
            menu.addItem(veldenia.ambi.R.string.btn_remove, this);
            menu.showMenu(this, "Time", view);
            return true;
        }
        return false;
    }
    
	@Override
	public void showHelp() {
        HelpDialogFragment2 dialogFragment = HelpDialogFragment2.create(Casa.instance, parentPage);
        dialogFragment.addTextRow(R.string.btn_cancel, R.string.help_event_cancel);
        dialogFragment.addTextRow(R.string.btn_done_android, R.string.help_event_done);
        LightingColorFilter iconFilter = UiUtils.highlightFilter;
        dialogFragment.addIconRow(R.drawable.icon_toggle_switch, R.string.help_event_enable, iconFilter);
        dialogFragment.addIconRow(R.drawable.icon_scene, R.string.help_event_controlled_scenes, iconFilter);
        dialogFragment.addIconRow(R.drawable.icon_arrow_left, R.string.help_event_turns_on, iconFilter);
        dialogFragment.addIconRow(R.drawable.icon_arrow_right, R.string.help_event_turns_off, iconFilter);
        dialogFragment.addIconRow(R.drawable.icon_hold, R.string.help_event_time_remove_android, iconFilter);
        dialogFragment.addIconRow(R.drawable.icon_timer, R.string.help_event_fadetime, iconFilter);
		if(network != null && network.isControlEnabled()) {
			dialogFragment.addIconRow(R.drawable.icon_presence, R.string.help_event_overridePresence, iconFilter);
		}
        dialogFragment.showHelp(Casa.instance.getSupportFragmentManager(), "EventPageHelp");
	}

	@Override
    public void clearSelection() {
        if (selectedView != null) {
        	selectedView.setSelected(false);
            selectedView = null;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        changed = true;
        updateDoneButton();
    }
}
