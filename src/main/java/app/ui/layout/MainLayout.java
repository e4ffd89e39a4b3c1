/*
 * Builds the main screen in code: a ConstraintLayout that stacks the primary toolbar, the
 * secondary toolbar and the inflated content, with a help icon pinned to the bottom-end corner.
 * The layout resource, each part's visibility and the icon tint come from a Builder, whose values
 * MainLayout copies once in its constructor. Each call to createView builds a new view tree.
 */
package app.ui.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import veldenia.ambi.R;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;

import app.util.UiUtils;

public class MainLayout
{
	public final int layoutRes;
	public final boolean primaryVisible;
	public final boolean secondaryVisible;
	public final boolean helpVisible;
	public final int helpColor;

	public MainLayout(MainLayout.Builder builder)
	{
		this.layoutRes = builder.layoutRes;
		this.primaryVisible = builder.primaryVisible;
		this.secondaryVisible = builder.secondaryVisible;
		this.helpVisible = builder.helpVisible;
		this.helpColor = builder.helpColor;
	}

	public View createView(LayoutInflater inflater)
	{
		Context context = inflater.getContext();

		ConstraintLayout container = new ConstraintLayout(context);
		container.setId(R.id.main_container);
		container.setLayoutParams(new ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.MATCH_PARENT));

		PrimaryToolbar primaryToolbar = new PrimaryToolbar(context);
		primaryToolbar.setId(R.id.toolbarPrimary);
		primaryToolbar.setLayoutParams(new ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.WRAP_CONTENT));

		SecondaryToolbar secondaryToolbar = new SecondaryToolbar(context);
		secondaryToolbar.setId(R.id.toolbarSecondary);
		secondaryToolbar.setLayoutParams(new ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.WRAP_CONTENT));

		// Inflating with attachToRoot false still gives the content ConstraintLayout params, which
		// addView then replaces with contentParams. Height 0 means match constraints, so the
		// content fills the space from the secondary toolbar's bottom to the container's bottom.
		View content = inflater.inflate(layoutRes, container, false);
		ConstraintLayout.LayoutParams contentParams = new ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			0);

		// The 24 dp value is used as the icon's width and height, and the 16 dp value as its
		// margin on every side.
		int padding = UiUtils.dpToPx(context, 24);
		int margin = UiUtils.dpToPx(context, 16);

		ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(padding, padding);
		layoutParams.setMargins(margin, margin, margin, margin);

		ImageView helpIcon = new ImageView(context);
		helpIcon.setId(R.id.helpIcon);
		helpIcon.setLayoutParams(layoutParams);
		helpIcon.setImageDrawable(UiUtils.getDrawable(context, R.drawable.icon_help));
		// helpColor is a color resource id resolved through ContextCompat, not a color value.
		helpIcon.setColorFilter(ContextCompat.getColor(context, helpColor));
		helpIcon.setBackground(UiUtils.getDrawable(context, R.drawable.helpmarkbg));

		container.addView(primaryToolbar);
		container.addView(secondaryToolbar);
		container.addView(content, contentParams);
		container.addView(helpIcon);

		ConstraintSet set = new ConstraintSet();
		// clone has to run after every child is added, because it copies the constraints of the
		// children already present.
		set.clone(container);
		set.connect(primaryToolbar.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP);
		set.connect(secondaryToolbar.getId(), ConstraintSet.TOP, primaryToolbar.getId(), ConstraintSet.BOTTOM);
		set.connect(content.getId(), ConstraintSet.TOP, secondaryToolbar.getId(), ConstraintSet.BOTTOM);
		set.connect(content.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM);

		set.connect(helpIcon.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM);
		set.connect(helpIcon.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END);
		set.applyTo(container);

		// A GONE toolbar collapses in ConstraintLayout, so the views constrained below it move up;
		// hiding both toolbars lets the content start at the top.
		primaryToolbar.setVisibility(primaryVisible ? View.VISIBLE : View.GONE);
		secondaryToolbar.setVisibility(secondaryVisible ? View.VISIBLE : View.GONE);
		helpIcon.setVisibility(helpVisible ? View.VISIBLE : View.GONE);

		return container;
	}

	/**
	 * Fields are set directly; everything except layoutRes defaults to false or 0. The filled
	 * builder is passed to the MainLayout constructor.
	 */
	public static class Builder
	{
		public final int layoutRes;
		public boolean primaryVisible;
		public boolean secondaryVisible;
		public boolean helpVisible;
		public int helpColor;

		public Builder(int layoutRes)
		{
			this.layoutRes = layoutRes;
		}
	}
}
