/*
 * Shows a list of help rows with an optional footer and close icon. onViewCreated reads the items
 * and a footer flag from the fragment arguments, maps each item class to its renderer class for a
 * RendererAdapter, and then shows or hides the footer and cancel icon. The view fields it uses are
 * assigned by HelpDialogFragment_ViewBinding. The nested Builder collects text help items in order
 * and measures each label's pixel width with a TextPaint, keeping the widest width in maxWidth.
 */
package veldenia.ambi.ui.help.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.ui.base.fragment.CasaFragmentV2;
import veldenia.ambi.ui.help.items.HelpItem;
import veldenia.ambi.ui.help.items.IconHelpItem;
import veldenia.ambi.ui.help.items.TextHelpItem;
import veldenia.ambi.ui.help.renderer.IconHelpRenderer;
import veldenia.ambi.ui.help.renderer.TextHelpRender;

import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.model.VariantConfig;
import app.core.feature.help.HelpViewModel;
import app.core.ui.list.adapter.RendererAdapter;
import app.core.ui.list.adapter.renderer.RendererRegistry;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class HelpDialogFragment extends CasaFragmentV2 {
    /**
     * These are the Bundle keys for the footer flag and the parcelable item list that
     * onViewCreated reads.
     */
    private static final String ARG_SHOW_FOOTER = "HelpDialogFragment.ARG_SHOW_FOOTER";
    private static final String ARG_HELP_ITEMS = "HelpDialogFragment.ARG_HELP_ITEMS";

    @BindView(R.id.cancel_icon)
    public ImageView cancelView;

    @BindView(R.id.help_list_items)
    public RecyclerView listView;

    @BindView(R.id.footer)
    public FrameLayout footer;

    /**
     * Set at construction; onViewCreated compares its key to decide whether the cancel icon is
     * shown.
     */
    public final VariantConfig.VariantEntry variant;

    // Looks up the help view model in this fragment's store, creating it when absent.
    @Override
    public ViewModel createViewModel() {
        return new ViewModelProvider(this, getDefaultViewModelProviderFactory()).get(HelpViewModel.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_help;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = this.getArguments();
        // The fragment cannot build its list without arguments, so a missing Bundle fails here
        // with NullPointerException.
        Objects.requireNonNull(arguments);

        // The items must be stored as a parcelable ArrayList under ARG_HELP_ITEMS; if the key is
        // absent this returns null, and null is what the adapter receives.
        ArrayList<HelpItem> items = arguments.getParcelableArrayList(ARG_HELP_ITEMS);

        // Each item class listed here selects the renderer class that draws it, and LinkedHashMap
        // keeps these pairs in insertion order.
        Map<Class, Class> viewMapping = new LinkedHashMap<>();
        viewMapping.put(TextHelpItem.class, TextHelpRender.class);
        viewMapping.put(IconHelpItem.class, IconHelpRenderer.class);
        RendererRegistry registry = new RendererRegistry<>(viewMapping);
        RendererAdapter adapter = new RendererAdapter<>(registry, items);
        listView.setAdapter(adapter);

        // The default is false, so a Bundle without the flag hides the footer.
        boolean showFooter = arguments.getBoolean(ARG_SHOW_FOOTER, false);
        if (showFooter) {
            footer.setVisibility(View.VISIBLE);

        } else {
            footer.setVisibility(View.GONE);
        }

        // The cancel icon appears only when the footer is shown and the variant key matches this
        // one variant, and it is then tinted white. Example: showFooter true with any other
        // variant still hides it.
        if (showFooter && variant.key == VariantConfig.Variant.Occhio) {
            cancelView.setColorFilter(UiUtils.getColor(requireContext(), R.color.white));
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }
    }

    /**
     * The only constructor needs the variant, so the system can re-create this fragment only
     * through a FragmentFactory that passes one in.
     */
    public HelpDialogFragment(VariantConfig.VariantEntry variant) {
        this.variant = variant;
    }


    /**
     * Collects TextHelpItem entries in the order they are added and tracks the widest label in
     * pixels.
     */
    public static class Builder {
        public final FragmentFactory fragmentManager;
        public final Context context;
        /**
         * Reused for every label measurement; the constructor sets the body2 text size, the
         * default typeface and fill style, so each measurement uses that text style.
         */
        public final Paint paint = new TextPaint();
        /**
         * Scratch rectangle that each getTextBounds call overwrites.
         */
        public final Rect bounds = new Rect();
        /**
         * Starts at the help_item_icon_size dimension and only grows, so it holds the larger of
         * that size and the widest label measured.
         */
        public int maxWidth;
        public ArrayList<HelpItem> items = new ArrayList<>();
        public boolean footerShown;

        public Builder(Context context, FragmentFactory fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.maxWidth = context.getResources().getDimensionPixelSize(R.dimen.help_item_icon_size);

            Resources resources = this.context.getResources();
            this.paint.setTextSize(resources.getDimensionPixelSize(R.dimen.material_text_body2));
            this.paint.setTypeface(Typeface.DEFAULT);
            this.paint.setStyle(Paint.Style.FILL);
        }

        public Builder addItem(int labelRes, int descriptionRes) {
            this.items.add(new TextHelpItem(labelRes, descriptionRes));

            String label = this.context.getString(labelRes);
            // getTextBounds gives the tight pixel box around the label's glyphs. Example: with
            // maxWidth 48 and a label 120 px wide, maxWidth becomes 120; a later 90 px label
            // leaves it at 120.
            this.paint.getTextBounds(label, 0, label.length(), bounds);
            if (this.bounds.width() > this.maxWidth) {
                this.maxWidth = this.bounds.width();
            }

            // Returns this so that calls can be chained.
            return this;
        }

    }
}
