/*
 * Handles a click on a server choice whose view tag holds its index into the cloud connector's
 * server URLs. It closes the settings page first, then acts only on an index within that list.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.ui.connect.cloud.CustomHostListener;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

public final class SceneNameClickListener implements View.OnClickListener {
    public final SettingsPage page;

    public SceneNameClickListener(SettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        BaseFragment base = this.page;
        UiUtils.closePage(Casa.instance, base.parentPage, base);
        // The tag must be an Integer, or the cast and unboxing throw.
        int index = (Integer) v.getTag();
        CloudConnector c = Casa.instance.cloudConnector;
        String[] servers = c.serverUrls;
        if (index >= 0) {
            if (index < servers.length) {
                // Index 2 opens a dialog for typing a host, prefilled with the current custom host
                // and handled by CustomHostListener; any other valid index selects that server and
                // restarts the activity.
                if (index == 2) {
                    View dialogView =
                            c.activity.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
                    EditText editText = (EditText) dialogView.findViewById(R.id.scene_name);
                    if (c.getCustomHost() != null) {
                        editText.setText(c.getCustomHost());
                    }
                    UiUtils.styleEditText(c.activity, editText);
                    AlertDialog.Builder dialog =
                            UiUtils.createDialogBuilder(c.activity, -1, null, -1, "Enter server", R.string.btn_ok, new CustomHostListener(c, editText), R.string.btn_cancel, null);
                    dialog.setView(dialogView);
                    UiUtils.showDialog(c.activity, "sceneName", dialog, true);
                } else {
                    c.setServer(index, null, true);
                    c.activity.startOver();
                }
            }
        }
    }
}
