package app.ui.pages;

import android.widget.TextView;

import veldenia.ambi.R;

/**
 * Updates sync label with given message.
 * 
 */
public final class SyncLabelUpdater implements Runnable {
	public SyncLabelUpdater(SyncFeedback sf, CharSequence msg) {
		this.feedback = sf;
		this.message = msg;
	}

	@Override
	public final void run() {
		// This touches views, so it must run on the UI thread. The label is set before the
		// feedback view is shown.
		SyncFeedback feedback = this.feedback;
		CharSequence msg = this.message;
		TextView tv = ((TextView) feedback.view.findViewById(R.id.sync_label));
		tv.setText(msg);
		feedback.showFeedback(feedback.view, true, 0);

	}
		
		/** Feedback holding the label view. */
		public final SyncFeedback feedback;

		/** Message to be displayed. */
		public final CharSequence message;

}
