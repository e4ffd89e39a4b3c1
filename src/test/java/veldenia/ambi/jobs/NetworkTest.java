package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /** The window of the dialog shown under this tag (waits for it). */
    static View dialog(AppDriver d, String tag) {
        d.await(() -> d.page(tag) instanceof DialogFragment && ((DialogFragment) d.page(tag)).getDialog() != null, 5000);
        Dialog dialog = ((DialogFragment) d.page(tag)).getDialog();
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getWindow().getDecorView();
    }

    static void tapIn(AppDriver d, View root, String text) {
        View v = d.findText(root, text);
        assertNotNull("no \"" + text + "\"", v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle();
    }

    @Test
    public void explore() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            d.tap(R.id.networks_add);
            tapIn(d, dialog(d, "SelectNetworkType"), "Regular firmware");
            d.type(R.id.network_page_name, "Office");
            d.tap(R.id.network_page_type_container);
            d.tapText("Open");
            d.idleFor(500);
            System.out.println("SCREEN2\n" + d.screen());
            d.type(R.id.network_page_email, "admin@example.com");
            d.type(R.id.network_page_managerpw, "secret1");
            d.tap(R.id.actionBarRight);
            d.await(() -> !CloudServer.networks().isEmpty(), 10000);
            d.idleFor(3000);
            System.out.println("SCREEN3\n" + d.screen());
            System.out.println("NETS " + CloudServer.networks());
        }
    }
}
