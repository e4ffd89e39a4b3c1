/*
 * Binds the empty page's button and label to the renderer and installs a debounced click listener
 * on the button. unbind clears both fields, detaches the listener and throws if the bindings were
 * already cleared.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.ambi.R;

import java.util.Objects;

public class EmptyViewRenderer_ViewBinding implements Unbinder {
    public EmptyViewRenderer target;

    public View buttonView;

    /**
     * target is final because the anonymous click listener captures it.
     */
    public EmptyViewRenderer_ViewBinding(final EmptyViewRenderer target, View source) {
        this.target = target;

        // A single lookup serves both the field and the click listener, and it throws if the id is
        // missing.
        View view = Utils.findRequiredView(source, R.id.unit_empty_button, "field 'button' and method 'onButtonClicked'");
        target.button = Utils.castView(view, R.id.unit_empty_button, "field 'button'", TextView.class);
        buttonView = view;
        buttonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                Objects.requireNonNull(target);
            }
        });

        target.label = Utils.castView(Utils.findRequiredView(source, R.id.unit_empty_label, "field 'label'"), R.id.unit_empty_label, "field 'label'", TextView.class);
    }

    @Override
    public void unbind() {
        EmptyViewRenderer target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.button = null;
            target.label = null;

            // Detaching the listener drops the button's reference to the captured renderer.
            buttonView.setOnClickListener(null);
            buttonView = null;
        }
    }
}
