/*
 * Dialog click handler that copies the trimmed typed name onto the pairing request's item label
 * and then starts Bluetooth pairing for that request.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK in the name dialog of a device about to be paired: the typed name goes with the request and
 * the pairing starts.
 */
public final class RenameUnitListener implements DialogInterface.OnClickListener {
    public final DevicePage.PairRequest request;
    public final EditText nameInput;

    public RenameUnitListener(DevicePage.PairRequest request, EditText nameInput) {
        this.request = request;
        this.nameInput = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no label the typed name is dropped, but pairing still starts.
        if (request.item.lampLabel != null) {
            request.item.lampLabel.setText(nameInput.getText().toString().trim());
        }
        // Runs after the label update in either case.
        request.pairWithBluetooth();
    }
}
