/*
 * Runs after a feedback send finishes. It restores the fragment's view alpha, then closes the page
 * on ResultOk or shows a long failure toast for any other result code.
 */
package app.ui.pages;

import android.widget.Toast;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.cloud.ResultCode;
import app.util.UiUtils;

public final class FeedbackSendRunnable implements Runnable
{
    public final FeedbackFragment page;
    
    public final ResultCode result;
    
    public FeedbackSendRunnable(final FeedbackFragment _page, final ResultCode _result)
    {
        this.page = _page;
        this.result = _result;
    }
    
    @Override
    public final void run()
    {
        // Restored before branching, so success and failure alike get it.
        this.page.restoreViewAlpha();
        
        if (this.result == ResultCode.ResultOk)
        {
            UiUtils.closePage(Casa.instance, this.page.parentPage, this.page);
        }
        else
        {
            Toast.makeText(Casa.instance, R.string.feedback_sendFailed, Toast.LENGTH_LONG)
                .show();
        }
    }
}
