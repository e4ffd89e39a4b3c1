/*
 * Click handler for a UnitGridPage's resume-automation control. When the domain is active, it
 * resumes automation at once. Otherwise it first asks with a yes/cancel dialog.
 */
package app.ui.pages;

import android.view.View;

import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class ResumeAutomationClickListener implements View.OnClickListener {
    public final UnitGridPage page;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        UnitGridPage unitGridPage = this.page;
        Objects.requireNonNull(unitGridPage);
        Casa casa = Casa.instance;
        // The state is read from the app-wide Casa instance at click time, not when the listener
        // was built.
        if (casa.domain.active) {
            unitGridPage.resumeAutomation();
        } else {
            // the same listener handles both dialog buttons
            ResumeConfirmListener listener = new ResumeConfirmListener(unitGridPage);
            UiUtils.showDialog(casa, "ResumeHint", R.string.lamps_resumeAutomation, R.string.lamps_resumeAutomationMessage, R.string.btn_yes, listener, R.string.btn_cancel, listener);
        }
    }

    public ResumeAutomationClickListener(UnitGridPage unitGridPage) {
        this.page = unitGridPage;
    }
}
