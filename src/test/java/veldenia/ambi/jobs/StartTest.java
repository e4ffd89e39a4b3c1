/*
 * Checks the first start: the terms screen comes up before any home tiles, and it goes away only
 * after its toggle is switched on and Continue is tapped. After that the networks tile is visible
 * and the devices, demo and settings controls are present.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;

/** J1: the first start shows the terms; accepting them on the screen shows the home tiles. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTermsThenHomeTiles() {
        // The plain start leaves the terms unaccepted, unlike the accepted start the other tests
        // use, so the welcome screen shows.
        try (AppDriver d = AppDriver.start()) {
            assertNotNull(d.view(R.id.scanner_welcome));
            assertNull(d.view(R.id.networks));
            // Continue does nothing before the toggle is on: the terms stay in force.
            d.tap(R.id.scanner_welcome_continue);
            assertNotNull(d.view(R.id.scanner_welcome));
            d.tap(R.id.scanner_welcome_toggle).tap(R.id.scanner_welcome_continue);
            assertNull(d.view(R.id.scanner_welcome));
            // Once the terms are gone, the networks tile exists and is visible.
            assertEquals(View.VISIBLE, d.view(R.id.networks).getVisibility());
            assertNotNull(d.view(R.id.devices));
            assertNotNull(d.view(R.id.demo));
            assertNotNull(d.view(R.id.app_settings_button));
        }
    }
}
