/*
 * Shows the events of the current network, or of the current place when no network is current, as
 * a scrollable list of rows, and lets managers add, open, delete, reorder and resynchronize them.
 * loadEvents fills the events list lazily. createChildView wraps either the empty layout or the
 * list layout in a ScrollView, and onPopupLayoutChanged fills that layout with one row per event,
 * each tagged with its Event. The layout has to change whenever the event count moves to or from
 * zero, so the page then calls dismiss. dismiss clears the cached view and state and reloads the
 * page, or only sets refreshPending while another page is on top. In edit mode, deletions and
 * order stay in the events list until Done writes them back.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.bluetooth.device.ResultCallback;
import app.model.Displayable;
import app.model.Event;
import app.core.model.Unit;
import app.core.model.Unit;
import app.model.Role;
import app.model.SceneRef;
import app.model.Site;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SchedulePage extends BaseFragment implements View.OnLongClickListener, MenuListener, View.OnTouchListener {
    /**
     * Told by EventPage when an edited or new event is saved.
     */
    public interface EventCallback {
        void onEventSaved(Event event);
    }

    /**
     * Number of events the current view was built for, where -1 means not counted yet.
     * createChildView counts again whenever it sees -1.
     */
    public int eventCount = -1;
    /**
     * Cached list from loadEvents, where null means it must be reloaded. In edit mode, deletions
     * are applied to this list only.
     */
    public List<? extends Event> events;
    public Site site;
    /**
     * Shown network. loadEvents prefers it over site, while canEdit and withRoleCheck check site
     * first.
     */
    public Unit schedule;
    public View scrollView;
    public LinearLayout eventContainer;
    public String title;
    public View selectedView;
    /**
     * Index of an event to scroll to after the next layout pass, or -1 for none.
     */
    public int pendingScrollPosition = -1;
    /**
     * Set when a refresh was requested while this page was not on top. updateNavigation then
     * passes true to the superclass even if animate is false.
     */
    public boolean refreshPending;
    public boolean editMode;
    /**
     * Built in onPopupLayoutChanged for a non-empty list and null when the list is empty. onTouch
     * starts drags only when it is set.
     */
    public DragHandler dragHandler;

    /**
     * Reloads only when events is null. It takes the current network's local events, else the
     * place's collected slots, else an empty list.
     */
    public final void loadEvents() {
        if (events == null) {
            schedule = Casa.instance.domain.currentNetwork;
            site = Casa.instance.domain.currentPlace;
            events = schedule != null ? schedule.getLocalEvents() : site != null ? site.collectSlots() : new ArrayList<>();
            // A pending scroll position survives only if it points at the last event. With 5
            // events, position 4 is kept and position 2 is dropped.
            if (pendingScrollPosition != -1) {
                if (pendingScrollPosition != events.size() - 1) {
                    pendingScrollPosition = -1;
                }
            }
        }
    }

    /**
     * Rebuilds the action bar for the current mode: Add, Refresh and Done in edit mode, otherwise
     * Back plus Edit for managers. It then shows each event row's drag handle only in edit mode.
     * Rows are recognised by their Event tag, so other children of the container are left alone.
     */
    public final void updateActions() {
        ActionBarHost actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setTitle(this.title);
            actionBar.resetViews(false, this);

            if (editMode) {
                actionBar.setLeftIconButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
                actionBar.setLeftSecondIconButton("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, true);
                actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
            } else {
                actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);

                if (canEdit()) {
                    actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, true);
                }
            }
        }

        if (eventContainer != null) {
            for (int i = 0, cnt = eventContainer.getChildCount(); i < cnt; i++) {
                View view = eventContainer.getChildAt(i);

                if (view.getTag() instanceof Event) {
                    View moveView = view.findViewById(R.id.event_move);
                    moveView.setVisibility(editMode ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        refreshPending = false;

        View view = getView();
        if (view == null) return;

        // A view other than the cached scroll view means the page was rebuilt elsewhere, so
        // dismiss reloads it.
        if (view != scrollView) {
            dismiss();
            return;
        }

        loadEvents();
        int newSize = events.size();
        int oldSize = eventCount;
        eventCount = newSize;

        if (oldSize != newSize) {
            // The empty and non-empty layouts differ, so a count change to or from zero needs a
            // fresh view. Going from 0 to 2 gives a minimum of 0, so the page dismisses and
            // createChildView inflates schedule_page next time. Going from 3 to 5 keeps the
            // current view.
            if (Math.min(oldSize, newSize) <= 0) {
                eventCount = -1;
                dismiss();
                return;
            }
        }

        // In the empty layout, only the add button is wired, and only for managers.
        if (events.isEmpty()) {
            dragHandler = null;
            UiUtils.tintImage(Casa.instance, view.findViewById(R.id.empty_schedule_image), true);
            TextView addEvent = view.findViewById(R.id.empty_schedule_button);
            addEvent.setTextColor(UiUtils.getColor(Casa.instance, Casa.instance.mainUi.isSpecialVendor() ? R.color.highlightColorDark : R.color.highlightColor));
            if (canEdit()) {
                addEvent.setOnClickListener(this);
                addEvent.setVisibility(View.VISIBLE);
            } else {
                addEvent.setVisibility(View.GONE);
            }
        } else {
            // The drag handler reads rows from eventContainer and items from events. Its handle is
            // the event_move view inside each row.
            dragHandler = new DragHandler() {
                @Override
                public Casa getCasa() {
                    return Casa.instance;
                }

                @Override
                public LinearLayout getContainer() {
                    return eventContainer;
                }

                @Override
                public List<? extends Displayable> getItems() {
                    return events;
                }

                @Override
                public void setItems(List<? extends Displayable> items) {
                }

                @Override
                public int getHandleId() {
                    return R.id.event_move;
                }
            };
            eventContainer = view.findViewById(R.id.schedule_event_container);
            // Rows are rebuilt from scratch on every pass, so stale rows never remain after edits
            // or deletions.
            eventContainer.removeAllViews();
            for (Event event : events) {
                View eventView = Casa.instance.getLayoutInflater().inflate(R.layout.event_item, null);

                ViewGroup eventItem = eventView.findViewById(R.id.event_item);
                Casa.instance.mainUi.applyBrandColorFilter(eventItem.getChildAt(0), true, false);

                TextView title = eventView.findViewById(R.id.event_item_title);
                List<SceneRef> sceneRefs = event.getTargets();
                String sceneRefsS;
                // The title lists each target scene as name@percent, so a scene named Hall at
                // level 0.75 gives Hall@75%. A blank name shows as ???, and an empty target list
                // shows the no-scenes string instead.
                if (!sceneRefs.isEmpty()) {
                    StringBuilder sb = new StringBuilder(80);
                    for (SceneRef sr : sceneRefs) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        if (sr.scene != null) {
                            String name = sr.scene.name;
                            if (!UiUtils.hasText(name)) {
                                name = "???";
                            }
                            sb.append(name).append(String.format(Locale.US, "@%d%%", Math.round(sr.level * 100)));
                        }
                    }
                    sceneRefsS = sb.toString();
                } else {
                    sceneRefsS = UiUtils.getString(event.network.domain.casa, R.string.event_noScenesSelected);
                }
                title.setText(sceneRefsS);

                TextView subtitle = eventView.findViewById(R.id.event_item_subtitle);
                StringBuilder sb = new StringBuilder();
                // The subtitle starts with the start description and time, or with the empty-set
                // sign when there is no start.
                if (event.startTime != null) {
                    sb.append(event.startTime.describe()).append(' ').append(event.startTime.formatTime());
                } else {
                    sb.append('\u2205');
                }

                if (event.endTime != null) {
                    sb.append(" \u2794 ");

                    // The end description is printed only when there is no start, or on a new line
                    // when it differs from the start description. The end time itself is always
                    // printed.
                    String endTimeS = event.endTime.describe();
                    if (event.startTime == null || event.startTime.describe().equals(endTimeS)) {
                        if (event.startTime == null) {
                            sb.append(endTimeS).append(' ');
                        }
                    } else {
                        sb.append('\n').append(endTimeS).append(' ');
                    }

                    sb.append(event.endTime.formatTime());
                } else {
                    // Without an end time, a positive duration is split by 60, so 90 shows as
                    // [1:30]. Otherwise an arrow to the empty-set sign is shown.
                    if (event.duration > 0) {
                        sb.append(String.format(Locale.US, " [%d:%02d]", event.duration / 60, event.duration % 60));
                    } else {
                        sb.append(" \u2794 \u2205");
                    }
                }

                subtitle.setText(sb.toString());
                // The Event tag is what updateActions, onClick, onTouch and the scroll runnable
                // use to recognise event rows.
                eventView.setTag(event);
                // Only managers get the click, long-click, drag and handle-touch listeners;
                // everyone else sees a read-only list.
                if (canEdit()) {
                    eventView.setOnClickListener(this);
                    eventView.setOnLongClickListener(this);
                    eventView.setOnDragListener(dragHandler);
                    View moveView = eventView.findViewById(R.id.event_move);
                    moveView.setOnTouchListener(this);
                }

                // Disabled events keep their row, but its first two children are dimmed to half
                // opacity.
                if (!event.enabled) {
                    LinearLayout e = eventView.findViewById(R.id.event_item);
                    e.getChildAt(0).setAlpha(0.5f);
                    e.getChildAt(1).setAlpha(0.5f);
                }

                eventContainer.addView(eventView);
            }
        }

        Casa.instance.mainUi.setCurrentPage(this);
        if (Casa.instance.domain.eventDispatcher != null) {
            Casa.instance.domain.eventDispatcher.register(this, null, -1);
        }

        // The pending scroll position is consumed once. The runnable is posted to Unit.handler
        // with a 100 ms delay, and its first run only hands itself to runOnUiThread. The second
        // run scrolls to the row tagged with that event, checking bounds because events may have
        // changed in the meantime.
        final int pos = pendingScrollPosition;
        if (pos != -1) {
            pendingScrollPosition = -1;
            Unit.handler.postDelayed(new Runnable() {
                boolean started;

                @Override
                public void run() {
                    if (!started) {
                        started = true;
                        Casa.instance.runOnUiThread(this);
                        return;
                    }

                    if (events != null && events.size() > pos && pos >= 0) {
                        View view = scrollView.findViewWithTag(events.get(pos));
                        if (view != null) {
                            scrollView.scrollTo(0, view.getTop());
                            Log2.debug(SchedulePage.this + " moved to pos " + pos + " view.top=" + view.getTop());
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Counts events on first creation, then reuses the cached scroll view if it has no parent. A
     * view that is already attached cannot be added to a second parent, so otherwise a new
     * ScrollView is built. The inner layout is empty_schedule for a count of 0 and schedule_page
     * otherwise, which is why onPopupLayoutChanged dismisses when the count crosses zero.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + " onCreateView");
        refreshPending = false;

        if (eventCount == -1) {
            loadEvents();
            eventCount = events.size();
        }

        if (scrollView != null && scrollView.getParent() == null) return scrollView;

        ScrollView sv = new ScrollView(Casa.instance);
        sv.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        sv.addView(inflater.inflate(eventCount == 0 ? R.layout.empty_schedule : R.layout.schedule_page, container, false));
        sv.setFillViewport(true);
        scrollView = sv;
        return scrollView;
    }

    /**
     * Rebuilds immediately only when this page is on top, clearing the cached view, count, events
     * and scroll target so the reload starts fresh. Otherwise it only sets refreshPending, which
     * updateNavigation uses when the page comes back.
     */
    @Override
    public void dismiss() {
        if (isTopOfStack()) {
            scrollView = null;
            eventCount = -1;
            events = null;
            pendingScrollPosition = -1;

            Log2.debug(this + " createViews");
            UiUtils.reloadPage(this);
        } else {
            refreshPending = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Casa.instance.domain.removeListener(this);
        scrollView = null;
        events = null;
        eventCount = -1;
        pendingScrollPosition = -1;
    }

    /**
     * Dispatches on the clicked view's tag or id, in order: action bar tags, the empty-list
     * button, the Delete menu item and finally event rows. Tags are compared with ==, which is
     * reference equality, so a tag matches only when it is the same String instance as the
     * literal.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onClick(View view) {
        Log2.debug(this + " onClick " + view);

        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            editMode = false;
            return;
        }

        if (view.getTag() == "edit") {
            withRoleCheck(new EditCallback(this));
            return;
        }

        if (view.getTag() == "done") {
            if (events != null) {
                if (schedule != null) {
                    // The network's site events (positive site id) are kept. The edited list of
                    // its own events is appended in its displayed order.
                    List<Event> eventsArray = new ArrayList<>();
                    for (Event e : schedule.getEvents()) {
                        if (e.siteId > 0) {
                            eventsArray.add(e);
                        }
                    }

                    eventsArray.addAll(events);
                    schedule.setEvents(eventsArray);
                } else if (site != null) {
                    for (Unit network : site.networks) {
                        List<Event> eventsArray = new ArrayList<>(network.getLocalEvents());
                        for (Event siteEvent : events) {
                            Event eventObj = network.findEventById(siteEvent.id);
                            if (eventObj != null) {
                                eventsArray.add(eventObj);
                            } else {
                                Log2.error(this + " onDone siteEvent=" + siteEvent, null);
                            }
                        }

                        network.setEvents(eventsArray);
                    }
                }
            }

            // Leaving edit mode hides the drag handles again through updateActions.
            editMode = false;
            updateActions();
            return;
        }

        if (view.getTag() == "refresh") {
            // Refresh asks every network of the place, or else the single shown network, to
            // synchronize.
            if (site != null) {
                for (Unit network : site.networks) {
                    network.synchronize(null);
                }
            } else if (schedule != null) {
                schedule.synchronize(null);
            }
            return;
        }

        // The add action and the empty-list button both go through the role check, but only when a
        // network or place is shown.
        if (view.getTag() == "add" || view.getId() == R.id.empty_schedule_button) {
            if (schedule != null || site != null) {
                withRoleCheck(new app.ui.pages.EventCallback(this));
            }
            return;
        }

        // Handles the Delete entry of the long-press menu, which acts on selectedView rather than
        // on the clicked view.
        if (view.getId() == R.string.btn_delete && selectedView != null && (schedule != null || site != null)) {
            if (selectedView.getTag() instanceof Event && events != null) {
                Event tag = (Event) selectedView.getTag();
                if (canEdit()) {
                    // Site events are matched by id, local events by their local id
                    int tagId = tag.getSite() != null ? tag.siteId : tag.id;

                    // The search clears child at the end of each non-matching iteration, so after
                    // the loop it is null unless a row matched and the loop broke.
                    View child = null;
                    if (eventContainer != null) {
                        for (int i = 0, cnt = eventContainer.getChildCount(); i < cnt; i++) {
                            child = eventContainer.getChildAt(i);
                            if (child.getTag() instanceof Event) {
                                Event childTag = (Event) child.getTag();
                                int childId = childTag.getSite() != null ? childTag.siteId : childTag.id;
                                if (childId == tagId) {
                                    break;
                                }
                            }

                            child = null;
                        }

                        if (child != null) {
                            eventContainer.removeView(child);
                            if (eventContainer.getChildCount() == 0 && !editMode) {
                                dismiss();
                            }
                        }
                    }

                    // In edit mode, the deletion stays in events until Done writes the list back.
                    // Otherwise the event is deleted at once and events is reloaded, and an empty
                    // result dismisses the page so the empty layout appears.
                    if (editMode) {
                        events.remove(tag);
                    } else {
                        tag.delete();
                        events = null;
                        loadEvents();
                    }

                    if (events.isEmpty() && !editMode) {
                        dismiss();
                    }
                }
            }
        }

        // A click on an event row opens that event after the role check.
        if (view.getTag() instanceof Event && (schedule != null || site != null)) {
            Event event = (Event) view.getTag();
            withRoleCheck(new EventPageOpener(this, event));
        }
    }

    /**
     * Marks the long-pressed row as selected and offers a Delete menu, whose click returns to
     * onClick with the btn_delete id; clearSelection undoes the mark. It returns true only for
     * event rows, consuming the long press.
     */
    @Override
    public boolean onLongClick(View view) {
        Log2.debug(this + "onLongClick " + view);

        if (view.getTag() instanceof Event) {
            selectedView = view;
            view.setSelected(true);

            ActionMenuDialog amd = ActionMenuDialog.create(Casa.instance);
            amd.addItem(R.string.btn_delete, this);
            amd.showMenu(this, "Event", view);
            return true;
        }

        return false;
    }

    /**
     * Help rows mirror the visible controls. Edit-mode buttons and drag ordering appear only in
     * edit mode, and the edit and remove hints only for managers.
     */
    @Override
    public void showHelp() {
        HelpDialogFragment2 dialog = HelpDialogFragment2.create(Casa.instance, parentPage);
        if (editMode) {
            dialog.addIconRow(R.drawable.icon_plus, R.string.help_schedule_add, UiUtils.highlightFilter);
            dialog.addIconRow(R.drawable.icon_sync, R.string.help_schedule_activate, UiUtils.highlightFilter);
            dialog.addTextRow(R.string.btn_done_android, R.string.help_schedule_done);
        } else {
            if (canEdit()) {
                dialog.addTextRow(R.string.btn_edit_android, R.string.help_schedule_edit);
            }
        }

        dialog.addIconRow(R.drawable.icon_info, R.string.help_schedule_info1, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_info, R.string.help_schedule_info2, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_clock, R.string.help_schedule_timesync, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_marker, R.string.help_schedule_location, UiUtils.highlightFilter);
        if (canEdit()) {
            dialog.addIconRow(R.drawable.icon_hold, R.string.help_schedule_remove_android, UiUtils.highlightFilter);
        }
        if (editMode) {
            dialog.addIconRow(R.drawable.icon_vertical_drag, R.string.help_schedule_order, UiUtils.highlightFilter);
        }

        dialog.showHelp(Casa.instance.getSupportFragmentManager(), "SchedulePageHelp");
    }

    /**
     * When the page is not on top, it only remembers that a refresh is needed. Changes to networks
     * that are neither the shown network nor part of the shown place are ignored.
     */
    @Override
    public void onNetworkChanged(Unit network2) {
        if (!isTopOfStack()) {
            refreshPending = true;
            return;
        }

        if (this.schedule == null || network2 != this.schedule) {
            if (site == null || !this.site.networks.contains(network2)) {
                return;
            }
        }

        // Closes pages until the back stack holds one entry on the activity's fragment manager, or
        // none on any other manager, and then rebuilds this page. The loop relies on closePage
        // shrinking the back stack.
        FragmentManager fm = getRootFragmentManager();
        int popCond = fm == Casa.instance.getSupportFragmentManager() ? 1 : 0;
        while (fm.getBackStackEntryCount() > popCond) {
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
        dismiss();
    }

    @Override
    public boolean updateNavigation(boolean animate) {
        if (super.updateNavigation(animate || refreshPending)) {
            // The action bar is rebuilt only when the superclass reports that navigation was
            // updated.
            updateActions();
            return true;
        }
        return false;
    }

    /**
     * When a place is set, its manager role decides, even if a network is also set. Otherwise the
     * network's isManager decides, and with neither set nothing is editable.
     */
    public final boolean canEdit() {
        if (site != null) return site.getRole().includes(Role.RoleManager);
        if (schedule != null) return schedule.isManager();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        events = null;
    }

    /**
     * Uses the same precedence as canEdit. The place's role answers directly, a network answers
     * through requestAccess, which receives the callback, and with neither set the callback gets
     * false.
     */
    public final void withRoleCheck(ResultCallback callback) {
        if (this.site != null) {
            callback.onResult(this.site.getRole().includes(Role.RoleManager));
        } else if (this.schedule != null) {
            this.schedule.requestAccess(Role.RoleManager, callback);
        } else {
            callback.onResult(false);
        }
    }

    @Override
    public void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }

    /**
     * Pressing a row's drag handle in edit mode starts a drag on the enclosing row, found by
     * walking up the parents to the view tagged with an Event. It returns false so the touch is
     * not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.event_move && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (editMode && canEdit() && dragHandler != null) {
                while (!(view.getTag() instanceof Event)) {
                    view = (View) view.getParent();
                }

                dragHandler.startDrag(view);
            }
        }
        return false;
    }

    public interface EventSelectedListener {
        void onEventSelected(Event event);
    }
}
