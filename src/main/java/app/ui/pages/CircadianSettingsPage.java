/*
 * Lets the user pick, add, copy, rename, delete or import the circadian profile of a scene hosted
 * by ScenePage, and draws the selected profile's curve on a graph. bindHost must run first: it
 * fills the scene, network, selection and the two axis settings that the graph code reads.
 * onPopupLayoutChanged then binds the views and calls refreshProfiles, which rebuilds the list and
 * redraws the graph. Taps, toolbar import and action menu rows all go through one onClick. A long
 * press records the row and opens an ActionMenuDialog whose rows call back into onClick.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.model.AxisSettings;
import app.model.CircadianProfile;
import app.model.ControlPointGraph;
import app.model.Scene;
import app.model.Unit;

import app.util.Log2;
import app.util.UiUtils;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CircadianSettingsPage extends BaseFragment implements View.OnLongClickListener
{
	public ScenePage parent;
	
	public ViewGroup profileList;
	public View graphContainer;
	public TextView noProfileLabel;
	
	public GraphView graphView;
	
	/**
	 * The scene's network, which supplies the profile list, the scenes that reference profiles and
	 * profile lookup by id.
	 */
	public app.core.model.Unit      profileManager;
	public Scene         scene;
	/**
	 * Kept paired with selectedCurve, which is set to the profile's graph on selection; both are
	 * null when the scene has no profile.
	 */
	public CircadianProfile selectedProfile;
	public ControlPointGraph    selectedCurve;
	public AxisSettings  timeAxis;
	public AxisSettings  temperatureAxis;
	
	/**
	 * Only when the base call returns true does this refresh the toolbar, add an Import button
	 * tagged "list" that leads to onClick's import branch, and redraw. It returns false either
	 * way.
	 */
	@Override
	public boolean updateNavigation(boolean stepBack)
	{
		if(super.updateNavigation(stepBack))
		{
			ActionBarHost toolbar = getActionBarController();
			parent.updateToolbar(toolbar);
			toolbar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_import), "list", null, this, Boolean.TRUE);
			updateGraph();
		}
		return false;
	}
	
	/**
	 * Counts the scenes from getScenes that use the profile; if any do and the call is
	 * unconfirmed, it shows a confirmation with that count and returns. For example, two using
	 * scenes give a dialog showing 2, and nothing is removed. Otherwise it removes the profile
	 * while holding the list's monitor. Only if the profile was in the list does it set id 0 on
	 * each scene from getScenesAll that used it, mark each scene changed and notify the network.
	 */
	public void deleteProfile(CircadianProfile p, boolean confirmed)
	{
		int instanceCount = 0;
		List<Scene> scenes = profileManager.getScenes();
		for(Scene s : scenes)
		{
			if(s.getProfileId() == p.id)
			{
				++instanceCount;
			}
		}
		if(instanceCount > 0 && !confirmed)
		{
			UiUtils.showDialog(Casa.instance, "deleteProfile", UiUtils.formatString(Casa.instance, R.string.circadian_profileDeleteConfirm, instanceCount), R.string.btn_ok, new ProfileDeleteConfirmListener(this, p), R.string.btn_cancel, null);
			return;
		}
		app.core.model.Unit network = profileManager;
		if(p != null)
		{
			boolean removed;
			synchronized(network.circadianProfiles)
			{
				removed = network.circadianProfiles.remove(p);
			}
			if(removed)
			{
				// Iterates a copy, not the network's own collection.
				ArrayList<Scene> allScenes = new ArrayList<>(network.getScenesAll());
				for(Scene s : allScenes)
				{
					Log2.debug(network + " removeProfile " + p + " check scene " + s);
					if(s.getProfileId() == p.id)
					{
						s.setProfileId(0);
						s.markChanged();
					}
				}
				network.notifyChanged();
			}
		}
		if(selectedProfile == p)
		{
			selectedProfile = null;
			selectedCurve = null;
			scene.setProfileId(0);
		}
		refreshProfiles();
	}
	
	/**
	 * Fills scene, network and selection from the host's scene, builds both axes and derives the
	 * temperature range.
	 */
	public void bindHost(ScenePage host)
	{
		parent = host;
		scene = parent.scene;
		profileManager = scene.network;
		selectedProfile = profileManager.findCircadianProfileById(scene.getProfileId());
		selectedCurve = selectedProfile != null ? selectedProfile.graph : null;
		
		timeAxis = new AxisSettings() {
            @Override
            public String formatLabel(float value) {
                // Turns fractional hours into H:MM: 13.25 gives 13 and round(0.25 × 60) = 15, so
                // "13:15".
                int minutes = Math.round((value - (float)Math.floor(value)) * 60.0f);
                int hours = Math.round((float)Math.floor(value));
                return String.format(Locale.US, "%d:%02d", hours, minutes);
            }
        };
		timeAxis.title = UiUtils.getString(Casa.instance, R.string.graph_timeOfDay);
		timeAxis.format = "%.0f:00";
		timeAxis.min = 0;
		timeAxis.max = 24;
		timeAxis.tickCount = 9;

        temperatureAxis = new AxisSettings() {
            @Override
            public String formatLabel(float value) {
                // Snaps to the nearest 50 K before the base formatting, so 2730 becomes 2750.
                int v = 50 * Math.round(value / 50.0f);
                return super.formatLabel((float)v);
            }
        };
		temperatureAxis.title = UiUtils.getString(Casa.instance, R.string.control_temperature);
		temperatureAxis.format = "%.0f K";
		temperatureAxis.tickCount = 6;

        computeAxisRange();
	}

	/**
	 * Serves three cases, as onClick uses it: a null profile for a new one, a profile with rename
	 * false for a copy, and rename true for renaming. The field starts with the profile's name or
	 * the default title.
	 */
	public final void showProfileNameDialog(CircadianProfile profileToUse, final boolean rename)
	{
		LayoutInflater inflater = Casa.instance.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_scene_name, null);
		final EditText editText = (EditText)view.findViewById(R.id.scene_name);
		UiUtils.styleEditText(Casa.instance, editText);
		editText.setText((profileToUse != null) ? profileToUse.name : UiUtils.getString(Casa.instance, R.string.circadian_title));
		ProfileNameListener buttonClickListener = new ProfileNameListener(this, editText, rename, profileToUse);
		
		AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, R.string.circadian_enterProfileName, null, R.string.btn_ok, buttonClickListener, R.string.btn_cancel, null);
		builder.setView(view);
		UiUtils.showDialog(Casa.instance, "profileName", builder, true);
	}
	
	@Override
	public void onPopupLayoutChanged()
	{
		View v = getView();
		ScrollView content = (ScrollView)v;
		View inner = content == null ? null : content.getChildAt(0);
		if (inner == null) {
			return;
		}
		
		inner.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

		graphContainer = inner.findViewById(R.id.scene_circadian_graph_container);
		graphView = (GraphView)inner.findViewById(R.id.scene_circadian_graph);
		graphView.setOnClickListener(this);
		profileList = (ViewGroup)inner.findViewById(R.id.scene_circadian_profiles);
		noProfileLabel = (TextView)inner.findViewById(R.id.scene_circadian_no);
		noProfileLabel.setOnClickListener(this);
		View newButton = inner.findViewById(R.id.scene_circadian_add);
		newButton.setOnClickListener(this);
		refreshProfiles();
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this+"onCreateView ");
		return inflater.inflate(R.layout.scene_circadian_settings_page, container, false);
	}

	/**
	 * Rebuilds every row from the network's current list. It then shows the checkmark only on the
	 * row whose tag is the selected profile, compared by identity.
	 */
	public void refreshProfiles()
	{
		graphContainer.setVisibility(selectedProfile != null ? View.VISIBLE : View.GONE);
		profileList.removeAllViews();
		ArrayList<CircadianProfile> profiles = profileManager.getCircadianProfiles();
		for(CircadianProfile p : profiles)
		{
			View v = SceneSelectFragment.createItemView(Casa.instance, p, this, false, false);
			v.setOnLongClickListener(this);
			profileList.addView(v);
		}

		Drawable checkmarkIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked);
		// Calling mutate gives this drawable its own state, so the color filter does not tint
		// other uses of the same resource.
		checkmarkIcon = checkmarkIcon.mutate();
		checkmarkIcon.setColorFilter(UiUtils.highlightFilter);
		for(int i = 0, childCount = profileList.getChildCount(); i < childCount; ++i)
		{
			View view = profileList.getChildAt(i);
			ImageView checkBox = (ImageView)view.findViewById(R.id.scene_list_item_checkbox);
			if(view.getTag() == selectedProfile) {
				checkBox.setImageDrawable(checkmarkIcon);
				checkBox.setAdjustViewBounds(true);
				checkBox.setVisibility(View.VISIBLE);
			}
			else {
				checkBox.setVisibility(View.GONE);
			}
		}

		Drawable[] drawables = noProfileLabel.getCompoundDrawablesRelative();
		// Keeps the label's other three drawables and puts the checkmark at its end only when no
		// profile is selected.
		noProfileLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], selectedProfile != null ? null : checkmarkIcon, drawables[3]);
		updateGraph();
	}

	/**
	 * Draws nothing until both a curve and the graph view exist. It then recomputes the range,
	 * pins the viewport to both axes and hides the graph's own labels before adding one series.
	 */
	public void updateGraph()
	{
		if(selectedCurve != null && graphView != null)
		{
            computeAxisRange();
			graphView.removeAllSeries();
			Viewport viewport = graphView.getViewport();
			viewport.setYAxisBoundsManual(true);
			viewport.setXAxisBoundsManual(true);
			viewport.setMinY(temperatureAxis.min);
			viewport.setMaxY(temperatureAxis.max);
			viewport.setMinX(timeAxis.min);
			viewport.setMaxX(timeAxis.max);
			ControlPointSeries.setAxes(graphView, timeAxis, temperatureAxis);

            ArrayList points = selectedCurve.getPoints();
            if(!points.isEmpty()) {
				PointF lastPoint = selectedCurve.getLastPoint();
				// A curve ending before the day's end gets a point past the right edge at the same
				// level: a last point (22, 3000) adds (25, 3000), while a last point at exactly 24
				// adds nothing.
				if(lastPoint.x != timeAxis.max) {
					points.add(new ControlPoint(timeAxis.max + 1.0f, lastPoint.y));
				}
			}

			GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
			gridLabelRenderer.setNumVerticalLabels(temperatureAxis.tickCount);
			gridLabelRenderer.setNumHorizontalLabels(timeAxis.tickCount);
			gridLabelRenderer.setHumanRounding(false);

			gridLabelRenderer.setVerticalLabelsVisible(false);
			gridLabelRenderer.setHorizontalLabelsVisible(false);

			// The shared zero-length array gives toArray the element type, so it allocates a
			// ControlPoint array of the right size.
			ControlPointSeries data = new ControlPointSeries((ControlPoint[]) points.toArray(EMPTY_POINTS));
			DisplayMetrics displayMetrics = Casa.instance.getResources().getDisplayMetrics();
			// At density 3 the line is 6 px, the point radius 12 px and the label padding 48 px.
			int lineWidth = Math.round(displayMetrics.density * 2.0f);
            int textSize = Math.round(displayMetrics.density * 16.0f);

            gridLabelRenderer.setPadding(textSize);

			data.setThickness(lineWidth);
			data.setDataPointsRadius(lineWidth * 2);
			data.setDrawDataPoints(true);
			data.setColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
			data.graphType = selectedCurve.graphType;
			graphView.addSeries(data);
			
			selectedProfile.setGraph(selectedCurve);
		}
	}
	
	@Override
	@SuppressLint("ResourceType")
	public void onClick(View v)
	{
		if(v.getId() == R.id.scene_circadian_graph)
		{
			Log2.debug(this+" openGraphEditor");
			// Opens the editor with a fresh unattached view as anchor and passes it the curve, its
			// copyPoints result, both axes and a callback holding this page.
			GraphFragment p = (GraphFragment)BaseFragment.create(GraphFragment.class.getName(), this, new View(Casa.instance), BaseFragment.createRect(800, 600));
			String title = scene.name;
			ControlPointGraph curve = selectedCurve;
			AxisSettings xAxis = timeAxis;
			AxisSettings yAxis = temperatureAxis;
			GraphEditCallback callback = new GraphEditCallback(this);
			
			p.title = title;
			p.editedSeries = curve;
			p.pointSeries = curve.copyPoints();
			p.xAxis = xAxis;
			p.yAxis = yAxis;
			p.callback = callback;
			p.cursorEnabled = true;
			UI.showPage(p, "GraphPage", true, true);
		}
		else if(v.getId() == R.id.scene_circadian_no)
		{
			// Profile id 0 marks the scene as having no profile, the same value deleteProfile
			// writes.
			selectedProfile = null;
			selectedCurve = null;
			scene.setProfileId(0);
			refreshProfiles();
		}
		else if(v.getTag() instanceof CircadianProfile)
		{
			CircadianProfile profile = (CircadianProfile)v.getTag();
			selectedProfile = profile;
			selectedCurve = profile.graph;
			scene.setProfileId(profile.id);
			refreshProfiles();
		}
		else if(v.getTag() == "list")
		{
			// Lists the profiles of every import-source network, plus this network's own profiles
			// when it includes them, with the current profile preselected for a single choice
			// reported to ProfileImportCallback. The page is shown before setItems fills it.
			BaseFragment page = parentPage;
			String title = UI.previousNetworkName;
			BaseFragment createdPage = BaseFragment.create(SceneSelectFragment.class.getName(), page, null, null);
			
			UI.showPage(createdPage, "SceneSelectPage", true, true);
			SceneSelectFragment p = (SceneSelectFragment)createdPage;
			ArrayList items = new ArrayList();

			ArrayList<app.core.model.Unit> networks = Casa.instance.domain.getNetworks();
			for(int i = 0, count = networks.size(); i < count; ++i)
			{
				app.core.model.Unit n = networks.get(i);
				if(n.isImportSource())
				{
					ArrayList<CircadianProfile> profiles = n.getCircadianProfiles();
					items.addAll(profiles);
				}
			}
			
			if(profileManager != null && profileManager.includesOwnProfiles())
			{
				ArrayList<CircadianProfile> profiles = profileManager.getCircadianProfiles();
				items.addAll(profiles);
			}
			ArrayList currentSelection = new ArrayList();
			if(selectedProfile != null)
			{
				currentSelection.add(selectedProfile);
			}
			
			ProfileImportCallback callback = new ProfileImportCallback(this);
			
			p.setItems(items, currentSelection, SceneSelectMode.SceneSelectModeSingle, true, false, callback);
		}
		else if(v.getId() == R.id.scene_circadian_add)
		{
			showProfileNameDialog(null, false);
		}
		else if(longClickedView != null)
		{
			// The profile comes from the long-pressed row; v is the menu row, whose id is the
			// chosen string resource.
			CircadianProfile profile = (CircadianProfile)longClickedView.getTag();
			final int viewId = v.getId();
			
			if(viewId == R.string.btn_copy)
			{
				showProfileNameDialog(profile, false);
			}
			else if(viewId == R.string.btn_rename)
			{
				showProfileNameDialog(profile, true);
			}
			else if(viewId == R.string.btn_delete)
			{
				deleteProfile(profile, false);
			}
		}
	}
	
	/**
	 * Set on long press and cleared by onDestroyOptionsMenu, which the action menu calls once it is done.
	 */
	public View longClickedView;
	
	@Override
	public boolean onLongClick(View v)
	{
		// Only profile rows open the menu. The row stays selected until the menu's onDetach
		// deselects its anchor.
		if(v.getTag() instanceof CircadianProfile)
		{
			longClickedView = v;
			ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
			
			menu.addItem(R.string.btn_copy, this);
			menu.addItem(R.string.btn_rename, this);
			menu.addItem(R.string.btn_delete, this);
			
			v.setSelected(true);
			menu.showMenu(this, "CircatdianProfile", v);
			return true;
		}
		return false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		scene = null;
	}

	@Override
	public void onDestroyOptionsMenu()
	{
		longClickedView = null;
	}
	
	public final static ControlPoint[] EMPTY_POINTS = new ControlPoint[0];
    /**
     * Starting minimum; a minimum still equal to this afterwards means no source lowered it.
     */
    public final static int MIN_MAX_TEMPERATURE = 10000;

    /**
     * Takes the extremes over each unit whose getKelvinRange returns true, then widens them with
     * every point's y from the selected curve, truncated to int. Units spanning 2700–6500 and a
     * curve from 2200 to 5000 give 2200–6500. With no units and no curve the fallback gives
     * 1500–6500, and each end falls back on its own.
     */
    public final void computeAxisRange()
    {
        int[] temperatureRange = new int[] {0, 0};
        int minTemperature = MIN_MAX_TEMPERATURE;
        int maxTemperature = 0;

        for (Unit unit : scene.getUnits()) {
            if (unit.getKelvinRange(temperatureRange)) {
                if (temperatureRange[0] < minTemperature) {
                    minTemperature = temperatureRange[0];
                }
                if (temperatureRange[1] > maxTemperature) {
                    maxTemperature = temperatureRange[1];
                }
            }
        }

        ControlPointGraph curve = selectedCurve;
        if (curve != null) {
            ArrayList points = curve.getPoints();
            for(Object entry : points)
            {
                ControlPoint point = (ControlPoint)entry;
                if(point.y < minTemperature)
                {
                    minTemperature = (int)point.y;
                }
                if(point.y > maxTemperature)
                {
                    maxTemperature = (int)point.y;
                }
            }
        }

        // Fall back to a default range when neither units nor the curve provide one
        if(minTemperature == MIN_MAX_TEMPERATURE) {
            minTemperature = 1500;
        }

        if(maxTemperature == 0) {
            maxTemperature = 6500;
        }

        temperatureAxis.min = minTemperature;
        temperatureAxis.max = maxTemperature;
    }
}
