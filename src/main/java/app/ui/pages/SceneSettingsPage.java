/*
 * Scene settings page that shows one of three sections depending on the scene type: animation
 * steps, time conditions, or circadian and daylight options for regular scenes. It also shows the
 * name, hidden flag, color and icon settings that every scene has. attachSceneEditor must run
 * first because createChildView and every later step read `scene`. createChildView only inflates
 * the layout and picks which section is visible; onPopupLayoutChanged then builds the rows, the
 * drag handler, the name field and the icon grid. Taps go through onClick, which picks a branch by
 * view id or tag and opens picker pages whose callbacks receive this page. A long press stores the
 * row in longPressedView and opens a delete menu, and that menu's item comes back through onClick.
 */
package app.ui.pages;

import static app.model.SceneType.SceneTypeAnimation;
import static app.model.SceneType.SceneTypeConditional;
import static app.model.SceneType.SceneTypeRegular;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.CircadianProfile;
import app.model.DateType;
import app.model.Displayable;
import app.model.FixtureControl;
import app.model.Scene;
import app.model.SceneCondition;
import app.model.SceneRef;
import app.model.SceneType;
import app.model.Site;
import app.model.StepWrapper;
import app.model.TimeSchedule;
import app.model.TimeType;
import app.model.VariantConfig;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SceneSettingsPage extends BaseFragment implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, MenuListener {

	public static final int DEFAULT_FLAG = 0;
	/**
	 * Replaced in onPopupLayoutChanged for animation and conditional scenes, and set to null when
	 * an animation scene has no steps; step rows use it as their drag listener and onTouch checks
	 * it before starting a drag.
	 */
	public DragHandler dragHandler;
	/**
	 * Taken from the editor in attachSceneEditor; almost every method dereferences it without a
	 * null check.
	 */
	public Scene scene;
	public ListAdapter iconAdapter;
	/**
	 * Icon grid cell that currently wears selectedBackground; the adapter's getView sets it for
	 * the scene's current icon, and onItemClick moves it.
	 */
	public View selectedIconView;
	public ScenePage sceneEditor;
	/**
	 * White item drawable used for every unselected icon cell; built in onPopupLayoutChanged.
	 */
	public GradientDrawable normalBackground;
	/**
	 * Rounded rectangle filled with the scene color, or transparent with a lighting partner,
	 * marking the chosen icon.
	 */
	public GradientDrawable selectedBackground;
	public EditText nameField;
	/**
	 * Row picked by the last long press; the delete branch of onClick acts on it, and
	 * clearSelection resets it.
	 */
	public View longPressedView;
	/**
	 * Grid cell at position 3, kept as a sample whose measured height the delayed sizing runnable
	 * uses to size the whole grid.
	 */
	public View fourthIconView;
	/**
	 * True when the scene belongs to a site; the add-step and add-scene pickers then take their
	 * candidates from that site and not from the network.
	 */
	public boolean hasParentScene;
	/**
	 * Set in onPause and cleared in onPopupLayoutChanged; while it is set the grid-sizing runnable
	 * stops rescheduling itself.
	 */
	public boolean isPaused;

	@Override
	public void onSceneChanged(Scene n) {
		if (scene == n && selectedIconView != null) {
			// OR-ing in 0xFF000000 makes the color fully opaque, so 0x3366CC becomes 0xFF3366CC.
			selectedBackground.setColor(0xFF000000 | n.color);
			selectedIconView.setBackground(normalBackground);
			selectedIconView.setBackground(selectedBackground);
		}

	}

	/**
	 * Must be called before the view is created. hasParentScene is fixed here from whether the
	 * scene has a site at this moment.
	 */
	public void attachSceneEditor(ScenePage editor) {
		scene = editor.scene;
		sceneEditor = editor;
		hasParentScene = scene.getSite() != null;
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + "onCreateView");
		View contentView = inflater.inflate(R.layout.scene_settings, container, false);

		contentView.findViewById(R.id.scene_setting_animation).setVisibility(scene.getType() == SceneTypeAnimation ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.scene_setting_condition).setVisibility(scene.getType() == SceneTypeConditional ? View.VISIBLE : View.GONE);

		int regularVisibility = View.VISIBLE;

		if (scene.getType() != SceneTypeRegular || (scene.getSite() != null)) {
			regularVisibility = View.GONE;
		}

		contentView.findViewById(R.id.scene_setting_regular).setVisibility(regularVisibility);

		ScrollView scrollView = new ScrollView(Casa.instance);
		scrollView.addView(contentView);
		scrollView.setFillViewport(true);
		return scrollView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops domain updates from reaching onSceneChanged once the page is gone.
		Casa.instance.domain.removeListener(this);

		// A null adapter is one of the conditions that ends the delayed grid-sizing loop.
		iconAdapter = null;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the name text before leaving, in case the user paused without pressing done.
		if (scene != null && nameField != null)
			scene.setName(nameField.getText().toString());
		UiUtils.hideKeyboard(getSceneContentView(), Casa.instance, parentPage);
		// Stops the grid-sizing runnable until onPopupLayoutChanged clears the flag again.
		isPaused = true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.scene_setting_repeat) {
			scene.setRepeat(isChecked);
			// The stays row is looked up from the repeat toggle's grandparent and is shown only
			// while scene.isSceneActive() is false, the same rule onPopupLayoutChanged uses when
			// it first binds the toggles.
			View containerView = ((View)buttonView.getParent().getParent()).findViewById(R.id.scene_setting_stays_container);
			MorePage.setRowVisibility(containerView, !scene.isSceneActive(), 0);
		} else if (buttonView.getId() == R.id.scene_setting_hidden) {
			scene.hidden = isChecked;
		} else if (buttonView.getId() == R.id.scene_setting_stays) {
			scene.setStays(isChecked);
		}

	}

	@SuppressLint("ResourceType")
	@Override
	public void onClick(View v) {
		SceneSelectMode sceneSelectMode = SceneSelectMode.SceneSelectModeSingle;
		IntervalPickerPage.IntervalType hourMinuteSecond = IntervalPickerPage.IntervalType.IntervalTypeHourMinuteSecond;
		if (v != nameField) {
			nameField.clearFocus();
			UiUtils.hideKeyboard(getSceneContentView(), Casa.instance, parentPage);
		}
		// The delete item is added by onLongClick with the string resource id R.string.btn_delete
		// as its id, which is why that id is compared here and why the ResourceType lint warning
		// is suppressed.
		if (v.getId() == R.string.btn_delete) {
			if (longPressedView != null) {
				Object tag = longPressedView.getTag();
				if (tag instanceof SceneRef) {
					SceneRef stepToRemove = (SceneRef) tag;
					// levelCurve holds the SceneType that tells animation steps, which addStep
					// marks as SceneTypeAnimation, apart from condition steps.
					SceneType type = stepToRemove.levelCurve;
					if (type == SceneTypeAnimation) {
						scene.removeSceneRef(stepToRemove);

						// Removes the row by hand rather than rebuilding the list. When the last
						// row goes, the list and its header are hidden, the same way
						// onPopupLayoutChanged shows an empty animation.
						View contentView = getSceneContentView();
						LinearLayout stepContainer = null;
						if (contentView != null) {
							stepContainer = (LinearLayout) contentView.findViewById(R.id.scene_setting_steps_list);
						}

						if (longPressedView != null && stepContainer != null) {
							stepContainer.removeView(longPressedView);

							if (stepContainer.getChildCount() == 0) {
								stepContainer.setVisibility(View.GONE);
								contentView.findViewById(R.id.scene_setting_steps_list_first).setVisibility(View.GONE);
							}
						}
						// The toolbar is refreshed after the step count changes.
						sceneEditor.updateToolbar(getActionBarController());
					} else if (type == SceneTypeConditional) {
						// A condition step row sits in the scenes list that rebuildConditions tags
						// with its SceneCondition, so the parent's tag tells which condition owns
						// the step.
						ViewGroup actionContainer = (ViewGroup) longPressedView.getParent();
						SceneCondition condition = (SceneCondition) actionContainer.getTag();
						// Removes the step from the list the condition returns, which is cast to
						// ArrayList, then hands that list back through setSteps before the
						// condition's rows are redrawn.
						List steps = condition.getSteps();
						((ArrayList) steps).remove(stepToRemove);
						condition.setSteps(steps);
						rebuildConditionSteps(actionContainer);
					}
				} else if (tag instanceof SceneCondition) {
					SceneCondition conditionToRemove = (SceneCondition) tag;
					scene.removeCondition(conditionToRemove);
					// A condition is long-pressed on its time row, and two levels above that row
					// is taken to be the list that rebuildConditions refills.
					ViewGroup conditionList = (ViewGroup) longPressedView.getParent().getParent();
					rebuildConditions(conditionList);
				}
			}
		} else if (v.getId() == R.id.scene_setting_add_step) {
			// Opens a single-choice scene picker for a new animation step. Only regular scenes are
			// offered: from the site's controls when the scene has a site, otherwise the network's
			// regular scenes. StepSelectCallback receives the choice.
			BaseFragment sceneSelectPage = create(SceneSelectFragment.class.getName(),
					parentPage, null, null);
			UI.showPage(sceneSelectPage, "SceneSelectPage", true, true);
			List items;
			if (hasParentScene) {
				Site site = scene.getSite();
				ArrayList regularScenes = new ArrayList<>();
				for (Scene candidate : (ArrayList<Scene>) (ArrayList) site.collectControls(true)) {
					if (candidate.getType() == SceneTypeRegular) {
						regularScenes.add(candidate);
					}
				}
				items = regularScenes;
			} else {
				items = scene.network.getRegularScenes();
			}
			((SceneSelectFragment) sceneSelectPage).setItems(items, null,
					sceneSelectMode,
					true, false, new StepSelectCallback(this));
		} else if (v.getId() == R.id.scene_setting_add_wait) {
			// Adds a wait step through an hour-minute-second picker. The picker starts at the last
			// step's duration, or 60 when there are no steps.
			BaseFragment intervalPickerPage = create(IntervalPickerPage.class.getName(), parentPage, null, null);
			UI.showPage(intervalPickerPage, "IntervalPickerPage", true, true);
			int defaultDuration = getLastStepFade();
			((IntervalPickerPage) intervalPickerPage).configure(hourMinuteSecond, UiUtils.getString(Casa.instance, R.string.time_waitFor), 1, 46799, defaultDuration, true, null, new WaitPickedCallback(this));
		} else if (v.getTag() instanceof SceneRef) {
			SceneRef step = (SceneRef) v.getTag();
			SceneType type = step.levelCurve;
			if (type == SceneTypeAnimation) {
				BaseFragment intervalPickerPage = create(IntervalPickerPage.class.getName(), parentPage, null, null);
				UI.showPage(intervalPickerPage, "IntervalPickerPage", true, true);
				String title = (step.scene != null ? UiUtils.getString(Casa.instance, R.string.time_fadeInDuration) : UiUtils.getString(Casa.instance, R.string.time_waitFor));
				// The picker gets the step for level editing only when it has a scene and the
				// network is missing or at protocol 5 or above; with protocol 4 it gets null, and
				// bindStepDetail shows only the duration in that case too.
				SceneRef sceneRef = (scene.network != null && scene.network.protocolVersion < 5) || step.scene == null ? null : step;
				((IntervalPickerPage) intervalPickerPage).configure(hourMinuteSecond, title, 1, 46799, step.duration, false, sceneRef, new SceneDetailUpdater(this, step, v));
			} else if (type == SceneTypeConditional) {
				StepWrapper stepWrapper = new StepWrapper(step);
				Casa.instance.mainUi.openControls(stepWrapper, false, new SceneItemCallback(this, step, v));
			}
		} else if (v.getId() == R.id.scene_setting_condition_time) {
			// The time and fade rows carry their SceneCondition as a tag, set in
			// rebuildConditions. The time picker is limited to weekday selection.
			SceneCondition condition = (SceneCondition) v.getTag();
			BaseFragment timePage = create(TimePage.class.getName(), parentPage, null, null);
			UI.showPage(timePage, "TimePage", true, true);
			((TimePage) timePage).configure(condition.schedule, UiUtils.getString(Casa.instance, R.string.scene_condition), new TimePickedCallback(condition, v), TimeSelectionMode.TimeSelectionOnlyWeekdays);
		} else if (v.getId() == R.id.scene_setting_condition_fade) {
			// Fade picker in minute-second format, starting at the condition's current
			// fadeDuration; FadePickedCallback gets the tapped row so it can refresh its text.
			SceneCondition condition = (SceneCondition) v.getTag();

			BaseFragment intervalPickerPage = create(IntervalPickerPage.class.getName(), parentPage, null, null);
			UI.showPage(intervalPickerPage, "IntervalPickerPage", true, true);
			((IntervalPickerPage) intervalPickerPage).configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond,
					UiUtils.getString(Casa.instance, R.string.time_fadeInDuration), 1, 3659, condition.fadeDuration, false, null, new FadePickedCallback(condition, v));
		} else if (v.getId() == R.id.scene_setting_condition_add_scene) {
			// Offers regular and animation scenes for the condition. Inside a site they come from
			// the site's controls; otherwise they come from all network scenes whose ownerId is 0.
			SceneCondition condition = (SceneCondition) v.getTag();

			BaseFragment sceneSelectPage = create(SceneSelectFragment.class.getName(),
					parentPage, null, null);
			UI.showPage(sceneSelectPage, "SceneSelectPage", true, true);
			ArrayList items;
			if (hasParentScene && scene.getSite() != null) {
				Site site = scene.getSite();
				items = new ArrayList<>();
				for (Scene candidate : (ArrayList<Scene>) (ArrayList) site.collectControls(true)) {
					if (candidate.getType() != SceneTypeRegular && candidate.getType() != SceneTypeAnimation) {
						continue;
					}
					items.add(candidate);
				}
			} else {
				items = new ArrayList<>();
				for (Scene candidate : (ArrayList<Scene>) (ArrayList) scene.network.getScenesAll()) {
					// && binds tighter than ||, so a candidate is skipped when it is neither
					// regular nor animation, or when its ownerId is non-zero.
					if (candidate.getType() != SceneTypeRegular && candidate.getType() != SceneTypeAnimation || candidate.ownerId != 0) {
						continue;
					}
					items.add(candidate);
				}
			}
			((SceneSelectFragment) sceneSelectPage).setItems(items, null,
					sceneSelectMode, true, false, new SceneConditionAdder(this, condition, v));
		} else if (v.getId() == R.id.scene_setting_condition_add) {
			// A new condition defaults to every weekday at 08:00 in hour-minute form. It is
			// appended to the scene, and the whole condition list, found from the add button's
			// parent, is rebuilt.
			SceneCondition condition = new SceneCondition(Casa.instance);
			TimeSchedule schedule = condition.schedule;
			DateType dateType = DateType.DateTypeWeekdays;
			schedule.dateType = dateType;
			schedule.weekdays = TimeSchedule.ALL_DAYS_MASK;
			schedule.hour = 8;
			schedule.timeType = TimeType.TimeTypeHourMinute;
			schedule.minute = 0;
			scene.addCondition(condition);
			View actionContainer = (View) v.getParent();
			ViewGroup conditionList = (ViewGroup) actionContainer.findViewById(R.id.scene_setting_condition_list);
			rebuildConditions(conditionList);
		} else if (v.getId() == R.id.scene_setting_circadian) {
			ScenePage scenePage = sceneEditor;
			// The circadian page opens only when showUpgradeIfNeeded returns false for level 5.
			// The editor's segment is set before the page is shown.
			if (!UI.showUpgradeIfNeeded(scenePage.scene.network, scenePage, v, 5)) {
				Rect screenBounds = createRect(400, 700);
				CircadianSettingsPage circadianSettingsPage = (CircadianSettingsPage) create(CircadianSettingsPage.class.getName(), scenePage.parentPage, v, screenBounds);
				circadianSettingsPage.bindHost(scenePage);

				scenePage.segment = SceneSegment.SegmentSettingsCircadian;

				UI.showPage(circadianSettingsPage, "SceneCircadianSettings", true, true);
			}
		} else if (v.getId() == R.id.scene_setting_daylight) {
			ScenePage scenePage = sceneEditor;
			// Same flow as the circadian branch, but it checks level 4 and opens the daylight
			// page.
			if (!UI.showUpgradeIfNeeded(scenePage.scene.network, scenePage, v, 4)) {
				Rect screenBounds = createRect(400, 700);
				DaylightSettingsPage daylightSettingsPage = (DaylightSettingsPage) create(DaylightSettingsPage.class.getName(), scenePage.parentPage, v, screenBounds);
				daylightSettingsPage.bindScene(scenePage);

				scenePage.segment = SceneSegment.SegmentSettingsDaylight;

				UI.showPage(daylightSettingsPage, "SceneDaylightSettings", true, true);
			}
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		scene.setName(nameField.getText().toString());
	}

	/**
	 * Does nothing unless the container's tag is a SceneCondition. Otherwise it clears the
	 * container and adds one row per step, in list order, so calling it again never duplicates
	 * rows.
	 */
	public final void rebuildConditionSteps(ViewGroup actionContainer) {
		if (actionContainer != null && actionContainer.getTag() instanceof SceneCondition) {
			SceneCondition condition = (SceneCondition) actionContainer.getTag();
			List steps = condition.getSteps();
			ArrayList stepList = (ArrayList) steps;
			actionContainer.removeAllViews();
			for (int i = 0; i < stepList.size(); i++) {
				SceneRef step = (SceneRef) stepList.get(i);
				View listItem = createStepView(step);
				actionContainer.addView(listItem);
			}
		}
	}

	/**
	 * Clears the list and inflates one view per condition; a null condition list leaves it empty.
	 * Each clickable part is tagged with its condition so onClick and onLongClick can find it.
	 * Only the time part reacts to a long press, which is why deleting a condition starts from
	 * that view.
	 */
	public final void rebuildConditions(ViewGroup conditionList) {
		List<SceneCondition> conditions = scene.getConditions();
		conditionList.removeAllViews();
		if (conditions != null) {
			for (SceneCondition condition : conditions) {
				View conditionView = Casa.instance.getLayoutInflater().inflate(R.layout.scene_setting_condition, null);
				conditionView.setTag(condition);

				View timeComponent = conditionView.findViewById(R.id.scene_setting_condition_time);
				timeComponent.setOnClickListener(this);
				timeComponent.setOnLongClickListener(this);
				timeComponent.setTag(condition);
				bindTimeValue(timeComponent);

				View fadeComponent = conditionView.findViewById(R.id.scene_setting_condition_fade);
				fadeComponent.setOnClickListener(this);
				fadeComponent.setTag(condition);
				bindFadeValue(fadeComponent);

				LinearLayout scenesList = conditionView.findViewById(R.id.scene_setting_condition_list);
				scenesList.setTag(condition);
				rebuildConditionSteps(scenesList);

				View addSceneComponent = conditionView.findViewById(R.id.scene_setting_condition_add_scene);
				addSceneComponent.setTag(condition);
				addSceneComponent.setOnClickListener(this);

				View addSceneContainer = conditionView.findViewById(R.id.scene_setting_condition_add_scene_container);
				// The add-scene area takes drops, and its tag is the condition's ownRef. The
				// conditional drag handler leaves any ref equal to ownRef out when it regroups
				// steps, so this marker never becomes a step.
				addSceneContainer.setOnDragListener(dragHandler);
				addSceneContainer.setTag(condition.ownRef);
				conditionList.addView(conditionView);
			}
		}
	}


	@Override
	public boolean onLongClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof SceneRef || tag instanceof SceneCondition) {
			longPressedView = v;
			longPressedView.setSelected(true);
			ActionMenuDialog actionMenu = ActionMenuDialog.create(Casa.instance);

			actionMenu.addItem(R.string.btn_delete, this);

			actionMenu.showMenu(this, "SceneRef", v);
			return true;
		}
		return false;
	}

	@Override
	public void clearSelection() {
		if (longPressedView != null) {
			longPressedView.setSelected(false);
			longPressedView = null;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.scene_list_item_move && event.getAction() == MotionEvent.ACTION_DOWN && dragHandler != null && dragHandler.getItems().size() > 1) {
			// Walk up to the view that carries the dragged item
			View current = v;
			while (current != null && !(current.getTag() instanceof Displayable)) {
				current = (View) current.getParent();
			}
			if (current != null) {
				dragHandler.startDrag(current);
			}
		}
		return false;
	}

	/**
	 * Returns null before the view exists or after it is gone, and otherwise the inflated layout
	 * that createChildView put as the ScrollView's only child.
	 */
	public View getSceneContentView() {
		ScrollView scrollView = (ScrollView) getView();
		if (scrollView == null) {
			return null;
		}
		return scrollView.getChildAt(0);
	}

	/**
	 * Uses the duration of the last step, or 60 when the scene has no steps. With steps of 5 and
	 * 30, it returns 30.
	 */
	public final int getLastStepFade() {
		List<SceneRef> steps = scene.getRefs();
		int last = 60;
		if (steps != null && !steps.isEmpty()) {
			SceneRef sceneStep = steps.get(steps.size() - 1);
			last = sceneStep.duration;
		}
		return last;
	}

	public final void addStep(Scene addedScene, int duration) {
		SceneRef ref = new SceneRef(Casa.instance, addedScene);
		// A zero duration is stored as 1, so a new step never has zero length. The ref is marked
		// as an animation step.
		ref.duration = (duration == 0 ? 1 : duration);
		ref.levelCurve = SceneTypeAnimation;
		scene.addSceneRef(ref);
		sceneEditor.updateToolbar(getActionBarController());
	}

	/**
	 * Scene steps show values by type. Animation steps show level and duration as in "50% ~
	 * <duration>", or only the duration below protocol 5. Condition steps show only the level, and
	 * other types only the duration. Wait steps, which have no scene, always show the duration. A
	 * level of 0.456 rounds to 46%. Locale.US keeps the digits ASCII.
	 */
	public final void bindStepDetail(SceneRef step, TextView detailView) {
		if (step != null && detailView != null) {
			String value = null;
			if (step.scene != null) {
				switch (step.levelCurve) {
					default:
						value = UiUtils.formatDuration(step.duration, null);
						break;
					case SceneTypeAnimation:
						if (scene.network != null && scene.network.protocolVersion < 5) {
							value = UiUtils.formatDuration(step.duration, null);
						} else {
							value = String.format(Locale.US, "%d%% ~ %s", Math.round(step.level * 100f), UiUtils.formatDuration(step.duration, null));
						}
						break;
					case SceneTypeConditional:
						value = String.format(Locale.US, "%d%%", Math.round(step.level * 100f));
						break;
				}
			} else {
				value = UiUtils.formatDuration(step.duration, null);
			}
			detailView.setText(value);
		}
	}

	/**
	 * Builds one step row tagged with its SceneRef. Click, long-press, drag and handle-touch
	 * listeners all point at this page or its drag handler, and the checkbox is hidden.
	 */
	public final View createStepView(SceneRef step) {

		View listItem = Casa.instance.getLayoutInflater().inflate(R.layout.scene_list_item, null);
		listItem.setTag(step);

		ImageView iconView = listItem.findViewById(R.id.scene_list_item_icon);
		TextView nameView = listItem.findViewById(R.id.scene_list_item_label);
		iconView.setImageBitmap(step.getIconBitmap());
		nameView.setText(step.name());
		// A wait step has no scene, so its label is grayed. With the easy brand its icon is
		// dimmed, given a transparent fill and a zero-width stroke; otherwise the icon is hidden.
		if (step.scene == null) {
			nameView.setTextColor(UiUtils.lightGrayColor);
			if (Casa.instance.mainUi.isEasyBrand()) {
				iconView.setAlpha(0.5f);
				GradientDrawable iconBg = (GradientDrawable) iconView.getBackground().mutate();
				iconBg.setColor(0x00000000);
				iconBg.setStroke(0, UiUtils.getColor(Casa.instance, R.color.lightgray));
				Casa.instance.mainUi.applyBrandColorFilter(iconView, false, false);
			} else {
				iconView.setVisibility(View.GONE);
			}
		} else {
			// mutate() gives this row its own drawable, so filling it with the scene color does
			// not change rows that share the same background resource.
			GradientDrawable iconBg = (GradientDrawable) iconView.getBackground().mutate();
			iconBg.setColor(0xFF000000 | step.scene.color);
			iconBg.setStroke(1, UiUtils.getColor(Casa.instance, R.color.lightgray));
		}
		listItem.setOnClickListener(this);
		listItem.setOnLongClickListener(this);
		listItem.setOnDragListener(dragHandler);
		listItem.findViewById(R.id.scene_list_item_checkbox).setVisibility(View.GONE);
		View moveView = listItem.findViewById(R.id.scene_list_item_move);
		moveView.setVisibility(View.VISIBLE);

		moveView.setOnTouchListener(this);
		TextView detailView = listItem.findViewById(R.id.scene_list_item_detail);
		detailView.setVisibility(View.VISIBLE);
		bindStepDetail(step, detailView);
		return listItem;
	}

	/**
	 * Expects the view's tag to be a SceneCondition already, as rebuildConditions sets before
	 * calling it. It fills the date and time labels from the condition's schedule.
	 */
	public static void bindTimeValue(View timeView) {
		SceneCondition condition = (SceneCondition) timeView.getTag();
		TimeSchedule schedule = condition.schedule;
		TextView dateView = timeView.findViewById(R.id.scene_setting_condition_time_date);
		TextView timeLabelView = timeView.findViewById(R.id.scene_setting_condition_time_time);
		dateView.setText(schedule.describe());
		timeLabelView.setText(schedule.formatTime());
	}

	/**
	 * Also reads the condition from the view's tag and shows its fadeDuration as a formatted
	 * duration.
	 */
	public static void bindFadeValue(View fadeView) {
		SceneCondition condition = (SceneCondition) fadeView.getTag();
		TextView valueView = fadeView.findViewById(R.id.scene_setting_condition_fade_value);
		String formatted = UiUtils.formatDuration(condition.fadeDuration, null);
		valueView.setText(formatted);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isAdded()) {
			UiUtils.reloadPage(this);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		Log2.debug(this + "onEditorAction " + view + " i=" + actionId + " key=" + keyEvent);
		if (view == nameField) {
			scene.setName(nameField.getText().toString());
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log2.debug(this + "onItemClick " + view);
		UiUtils.hideKeyboard(getSceneContentView(), Casa.instance, parentPage);
		if (selectedIconView != null) {
			selectedIconView.setBackground(normalBackground);
		}
		view.setBackground(selectedBackground);
		selectedIconView = view;
		if (position != scene.icon) {
			scene.icon = position;
		}

	}

	@Override
	public boolean updateNavigation(boolean animated) {
		if (super.updateNavigation(animated)) {
			sceneEditor.updateToolbar(getActionBarController());
		}
		return false;
	}

	@Override
	public void showHelp() {
		if (sceneEditor != null) {
			sceneEditor.showHelp();
		}
	}

	@Override
	public void onPopupLayoutChanged() {
		View contentView;
		EditText nameView;
		isPaused = false;
		EventDispatcher eventDispatcher = Casa.instance.domain.eventDispatcher;
		if (eventDispatcher != null) {
			eventDispatcher.register(this, null, -1L);
		}
		contentView = getSceneContentView();
		if (contentView == null) {
			return;
		}

		String networkName;
		if (scene.getType() == SceneTypeAnimation) {
			List<SceneRef> steps = scene.getRefs();
			LinearLayout stepsList = contentView.findViewById(R.id.scene_setting_steps_list);
			// With no steps there is no drag handler, so onTouch never starts a drag, and the list
			// and its header are hidden.
			if (steps.isEmpty()) {
				dragHandler = null;
				stepsList.setVisibility(View.GONE);
				View stepsListHeader = contentView.findViewById(R.id.scene_setting_steps_list_first);
				stepsListHeader.setVisibility(View.GONE);
			} else {
				// Drag handler for animation steps: the items are the scene's refs, a reorder is
				// written back with setRefs, and the steps list is the drop container.
				dragHandler = new DragHandler() {
					@Override
					public Casa getCasa() {
						return Casa.instance;
					}

					@Override
					public void setItems(List<? extends Displayable> items) {
						scene.setRefs((List) items);
					}

					@Override
					public List<? extends Displayable> getItems() {
						return scene.getRefs();
					}

					@Override
					public LinearLayout getContainer() {
						View contentView = getSceneContentView();
						if (contentView == null) {
							return null;
						}
						return contentView.findViewById(R.id.scene_setting_steps_list);
					}

					@Override
					public int getHandleId() {
						return R.id.scene_list_item_move;
					}
				};
				// Rows are rebuilt from scratch, so repeated layout changes do not stack
				// duplicates.
				stepsList.removeAllViews();
				for (SceneRef step : steps) {
					View stepView = createStepView(step);
					stepsList.addView(stepView);
				}
			}

			TextView addStepButton = contentView.findViewById(R.id.scene_setting_add_step);
			TextView addWaitButton = contentView.findViewById(R.id.scene_setting_add_wait);
			addStepButton.setOnClickListener(this);
			addWaitButton.setOnClickListener(this);
			Casa.instance.mainUi.applyColorFilters(new View[]{addStepButton, addWaitButton}, true, false);

			ToggleButton repeatButton = contentView.findViewById(R.id.scene_setting_repeat);
			// The stays row below uses the same visibility rule as onCheckedChanged, so it matches
			// the repeat toggle's starting state.
			repeatButton.setChecked(scene.isSceneActive());
			repeatButton.setOnCheckedChangeListener(this);

			ToggleButton staysButton = contentView.findViewById(R.id.scene_setting_stays);
			staysButton.setChecked(scene.isStaying());
			staysButton.setOnCheckedChangeListener(this);

			View staysContainer = contentView.findViewById(R.id.scene_setting_stays_container);
			MorePage.setRowVisibility(staysContainer, !scene.isSceneActive(), 0);
		} else if (scene.getType() == SceneTypeConditional) {
			ViewGroup conditionList = contentView.findViewById(R.id.scene_setting_condition_list);
			contentView.findViewById(R.id.scene_setting_condition_add).setOnClickListener(this);

			// Drag handler for conditions. Its items are the steps of all conditions together, and
			// its container is the whole condition section, so a step can be dragged into another
			// condition.
			dragHandler = new DragHandler() {
				@Override
				public Casa getCasa() {
					return Casa.instance;
				}

				@Override
				public void setItems(List<? extends Displayable> items) {

					// Regroups the dragged order by owner: each condition keeps, in order, the
					// refs whose fadeCurve is that condition, skipping its own ownRef marker.
					// Items [A of c1, c1.ownRef, B of c2] give c1 [A] and c2 [B].
					List<SceneCondition> conditions = scene.getConditions();
					if (conditions == null) return;

					for (SceneCondition condition : conditions) {
						List stepList = new ArrayList<SceneRef>();
						for (Object value : items) {
							SceneRef step = (SceneRef) value;
							if (step.fadeCurve == condition && condition.ownRef != step) {
								stepList.add(step);
							}
						}
						condition.setSteps(stepList);
					}
				}

				@Override
				public List<? extends Displayable> getItems() {
					return scene.getConditionItems();
				}

				@Override
				public LinearLayout getContainer() {
					View contentView = getSceneContentView();
					if (contentView == null) {
						return null;
					}
					return contentView.findViewById(R.id.scene_setting_condition);
				}

				@Override
				public int getHandleId() {
					return R.id.scene_list_item_move;
				}
			};
			rebuildConditions(conditionList);
		} else {
			// Regular scenes show circadian and daylight rows. The circadian label is the matching
			// profile's name, or the not-in-use text when there is no network or no profile.
			LinearLayout circadianView = contentView.findViewById(R.id.scene_setting_circadian);
			circadianView.setOnClickListener(this);

			LinearLayout daylightView = contentView.findViewById(R.id.scene_setting_daylight);
			daylightView.setOnClickListener(this);

			CircadianProfile circadianProfile = null;
			if (scene.network != null) {
				circadianProfile = scene.network.findCircadianProfileById(scene.getProfileId());
			}
			if (circadianProfile != null) {
				networkName = circadianProfile.name;
			} else {
				networkName = UiUtils.getString(Casa.instance, R.string.circadian_notInUse);
			}

			TextView circadianLabelView = circadianView.findViewById(R.id.scene_setting_circadian_detail);
			circadianLabelView.setText(networkName);

			TextView daylightLabelView = daylightView.findViewById(R.id.scene_setting_daylight_detail);
			daylightLabelView.setText(DaylightSettingsPage.daylightModeTitle(Casa.instance, this.scene.getDaylightMode()));
		}

		contentView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		// mutate() keeps the stroke and fill changes below from affecting other users of the
		// itembg drawable.
		normalBackground = (GradientDrawable) UiUtils.getDrawable(Casa.instance, R.drawable.itembg).mutate();

		// The item border is removed for lighting-partner builds and for the two named vendor
		// variants.
		if (Casa.instance.mainUi.hasLightingPartner() || Casa.instance.domain.isVendor(VariantConfig.Variant.OktaLite, VariantConfig.Variant.Schreder)) {
			normalBackground.setStroke(0, 0);
		}
		normalBackground.setColor(0xFFFFFFFF);
		// With a lighting partner the selected fill is transparent; otherwise it is the opaque
		// scene color.
		int background = Casa.instance.mainUi.hasLightingPartner() ? 0x00 : 0xFF000000 | this.scene.color;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// A radius of 100 density-scaled pixels rounds the rectangle's short sides fully; the
		// stroke below is 1 dp wide.
		drawable.setCornerRadius(Casa.instance.getResources().getDisplayMetrics().density * 100.0f);
		drawable.setColor(background);
		drawable.setStroke(Math.round(Casa.instance.getResources().getDisplayMetrics().density * 1.0f),
				UiUtils.getColor(Casa.instance, R.color.lightgray));
		selectedBackground = drawable;
		nameField = contentView.findViewById(R.id.scene_setting_name);
		nameView = nameField;
		// Text is set before the text watcher is added, so filling the field does not trigger
		// afterTextChanged.
		nameView.setText(this.scene.name);
		nameField.setOnEditorActionListener(this);
		// 6 is EditorInfo.IME_ACTION_DONE, so the keyboard shows a done key that raises
		// onEditorAction.
		nameField.setImeOptions(6);
		UiUtils.styleEditText(Casa.instance, nameField);
		nameField.addTextChangedListener(this);

		ToggleButton hiddenButton = (ToggleButton) contentView.findViewById(R.id.scene_setting_hidden);
		hiddenButton.setChecked(this.scene.hidden);
		hiddenButton.setOnCheckedChangeListener(this);

		View colorFigure = contentView.findViewById(R.id.scene_setting_color);
		ViewGroup colorContainer = (ViewGroup) colorFigure.getParent();
		// When the color row is visible, it and the label after it are hidden. An RGB color wheel
		// bound to the scene is inserted at the row's old index, but only when there is no
		// lighting partner. If anything here throws, the row stays hidden and no wheel is added.
		if (colorContainer.getVisibility() != View.GONE) {
			ViewGroup grandParent = (ViewGroup) colorContainer.getParent();
			int index = grandParent.indexOfChild(colorContainer);
			View labelView = grandParent.getChildAt(index + 1);
			labelView.setVisibility(View.GONE);
			colorContainer.setVisibility(View.GONE);
			Object colorControl = null;

			try {
				JSONObject json = new JSONObject("{\"type\":\"rgb\"}");
				colorControl = FixtureControl.fromJson(Casa.instance, json);
				ViewGroup sceneItemView = (ViewGroup) Casa.instance.getLayoutInflater().inflate(((FixtureControl) colorControl).getLayout()[2], null);
				sceneItemView.setBackgroundColor(0xFFFFFFFF);
				new ColorWheelController(sceneItemView, this.scene, Casa.instance, (FixtureControl) colorControl);
				if (!Casa.instance.mainUi.hasLightingPartner()) {
					grandParent.addView(sceneItemView, index);
				}
			} catch (Exception ex1) {
			}
		}

		GridView iconGrid = (GridView) contentView.findViewById(R.id.scene_setting_icons);
		// Fixed grid of 20 icons; a cell's position is its icon index. LightingColorFilter(0, c)
		// multiplies the source color by zero and adds c, so each icon is drawn in that single
		// color with its alpha kept.
		iconAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return 20;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = null;

				if (convertView instanceof ImageView) {
					imageView = (ImageView) convertView;
				} else {
					imageView = new ImageView(Casa.instance);
				}

				imageView.setImageBitmap(Scene.loadIcon(Casa.instance, position));
				LightingColorFilter colorFilter = new LightingColorFilter(0, UiUtils.getColor(Casa.instance, R.color.sceneiconcolor));
				imageView.setColorFilter(colorFilter);
				int padding = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 16.0f);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setTag(position);
				imageView.setAdjustViewBounds(true);

				// The cell for the current icon gets the normal-then-selected background swap, as
				// in onSceneChanged, and becomes selectedIconView.
				if (position == SceneSettingsPage.this.scene.icon) {
					imageView.setBackground(SceneSettingsPage.this.normalBackground);
					imageView.setBackground(SceneSettingsPage.this.selectedBackground);
					SceneSettingsPage.this.selectedIconView = imageView;
				} else {
					imageView.setBackground(SceneSettingsPage.this.normalBackground);
				}

				if (position == 3) {
					SceneSettingsPage.this.fourthIconView = imageView;
				}

				return imageView;
			}

		};

		iconGrid.setOnItemClickListener(this);
		iconGrid.setAdapter(iconAdapter);

		// Size the grid to fit all icon rows once an icon has been measured
		UiUtils.runDelayed(Casa.instance, new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms until the sample cell has a non-zero height and, for a popup,
				// the popup layout exists and its arrow is positioned. Polling stops for good once
				// the adapter is null or the page is paused.
				boolean canGetRects = false;
				if (iconAdapter != null && !isPaused) {
					if (fourthIconView != null && (fourthIconView.getHeight() != 0) && (!isPopup() || (popupLayout != null && arrowPositioned))) {
						canGetRects = true;
					}

					if (canGetRects) {
						int count = iconAdapter.getCount();
						int iconHeight = fourthIconView.getHeight();
						int numColumns = iconGrid.getNumColumns();
						// The row count rounds up: 20 icons in 5 columns gives (20+4)/5 = 4 rows,
						// and in 3 columns gives 22/3 = 7. With an icon height of 120, spacing of
						// 10 and padding of 8 + 8, four rows give 480 + 30 + 16 = 526.
						int gridSpace = (count + numColumns - 1) / numColumns;
						ViewGroup.LayoutParams params = iconGrid.getLayoutParams();
						params.height = (iconHeight * gridSpace) + (iconGrid.getVerticalSpacing() * (gridSpace - 1)) + iconGrid.getPaddingTop() + iconGrid.getPaddingBottom();
						iconGrid.setLayoutParams(params);
						iconGrid.invalidateViews();
						Log2.debug("count=" + count + " h=" + iconHeight + " columns=" + numColumns + " rows=" + gridSpace + " height=" + params.height);
						return;
					}

					// Not ready yet, so the same runnable is scheduled again in 100 ms.
					UiUtils.runDelayed(Casa.instance, (Runnable) this, 100);
				}
			}

		}, 100);

	}
}
