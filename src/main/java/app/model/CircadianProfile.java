/*
 * Keeps a named colour-temperature schedule for a network as a control-point graph, filled from
 * the kelvinPoints table whenever the graph is missing or has fewer than two points. setGraph
 * swaps in a new graph, raises the revision and tells the network. copy builds a separate instance
 * with the same id, revision and name and a copy of the points.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.R;
import veldenia.ambi.model.ControlPoint;

public class CircadianProfile implements Displayable {
	public int id;
	public String name;
	public ControlPointGraph graph;
	public app.core.model.Unit network;
	public int revision;

	// pairs of (hour of day, colour temperature in kelvin)
	public static final float[] kelvinPoints = new float[] { 0.0f, 2700.0f, 7.0f, 2700.0f, 8.0f, 3350.0f, 8.5f, 4000.0f, 9.0f, 5200.0f, 10.5f, 6000.0f, 13.0f, 6000.0f, 14.0f, 5200.0f, 15.0f, 4200.0f, 16.0f, 3400.0f, 18.0f, 2700.0f, 24.0f, 2700.0f };
	
	public CircadianProfile(app.core.model.Unit network) {
		this.network = network;
		this.revision = 1;
		this.resetGraph();
	}
	
	/**
	 * Leaves an existing graph of two or more points untouched; otherwise it builds one point per
	 * pair, twelve from the table, with the hour as the first value and kelvin as the second.
	 */
	public final void resetGraph() {
		if (graph==null || graph.size()<2) {
			this.graph = new ControlPointGraph();
			for (int i = 0; i < kelvinPoints.length; i+=2) {
				graph.addPoint(new ControlPoint(kelvinPoints[i], kelvinPoints[i+1]));
			}
		}
	}

	public CircadianProfile copy() {
		CircadianProfile copy = new CircadianProfile(network);
		copy.id = id;
		copy.revision = revision;
		copy.name = name;
		copy.graph = graph.copyPoints();
		return copy;
	}
	
	/**
	 * Once the revision reaches 2000, every later call also calls bumpGeneration on the network.
	 */
	public void setGraph(ControlPointGraph graph) {
		this.graph = graph;
		this.revision++;
		if (this.revision>=2000) {
			network.bumpGeneration();
		}
		this.network.notifyChanged();
	}
	
	@Override
	public String getIdentifier() {
		return null;
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String getSubtitle() {
		return this.network.name;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public Bitmap getIcon() {
		return BitmapFactory.decodeResource(this.network.domain.casa.getResources(), R.drawable.icon_circadian);
	}

	@Override
	public String toString() {
		return "CircadianProfile(id=" + id + ", rev=" + revision + ", name=" + name + ", graph=" + graph;
	}
}
