/*
 * Shows a dialog that asks for a backup description when a network history entry is selected. The
 * field from the inflated layout is styled and passed to a CreateBackupClickListener, which runs
 * on OK. Cancel gets the shared NoOpListener. The dialog is shown under the tag "createBackup".
 */
package app.ui.pages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import app.util.UiUtils;

public final class CreateBackupAction implements NetworkHistoryEntry.HistoryActionListener {

    public final NetworkHistoryPage page;

    public CreateBackupAction(NetworkHistoryPage page) {
        this.page = page;
    }

    @Override
    public final void onEntrySelected(NetworkHistoryEntry entry, View view) {
        NetworkHistoryPage historyPage = page;
        Context context = historyPage.requireContext();
        // The layout is inflated without a parent, so it gets no layout params until setView
        // attaches it to the dialog.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_network_backup, null);
        EditText descriptionField = dialogView.findViewById(R.id.edit_backup_description);
        UiUtils.styleEditText(Casa.instance, descriptionField);
        // The OK listener gets the same EditText instance, so it reads what the user typed at the
        // moment OK is pressed.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.networkHistory_createBackup, null, R.string.networkHistory_createBackupInfo, null, R.string.btn_ok, new CreateBackupClickListener(historyPage, descriptionField), R.string.btn_cancel, NoOpListener.INSTANCE);
        builder.setView(dialogView);
        UiUtils.showDialog(Casa.instance, "createBackup", builder, true);
    }
}
