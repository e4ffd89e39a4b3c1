/*
 * Handles the answer to a pair request. A decline dismisses the request. An acceptance on one
 * vendor variant opens a name dialog prefilled with the lamp label and hands the field to
 * RenameUnitListener; otherwise it pairs over Bluetooth straight away.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.bluetooth.device.ResultCallback;
import app.model.VariantConfig;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class UnitNameListener implements ResultCallback {
    public final DevicePage.PairRequest parent;

    public UnitNameListener(DevicePage.PairRequest pairRequest) {
        this.parent = pairRequest;
    }

    @Override
    public final void onResult(boolean accepted) {
        String str;
        if (!accepted) {
            this.parent.dismiss();
        } else if (Casa.instance.domain.isVendor(VariantConfig.Variant.SkyLux)) {
            if (this.parent.item.lampLabel != null) {
                str = this.parent.item.lampLabel.getText().toString();
            } else {
                str = "";
            }
            View inflate = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
            EditText editText = (EditText) inflate.findViewById(R.id.scene_name);
            UiUtils.styleEditText(Casa.instance, editText);
            // A missing or empty lamp label leaves the field blank rather than setting an empty
            // text.
            if (str != null && !str.isEmpty()) {
                editText.setText(str);
            }
            AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null, R.string.change_lamp_name, null, R.string.btn_ok, new RenameUnitListener(this.parent, editText), R.string.btn_cancel, null);
            builder.setView(inflate);
            UiUtils.showDialog(Casa.instance, "UnitName", builder, true);
        } else {
            this.parent.pairWithBluetooth();
        }
    }
}
