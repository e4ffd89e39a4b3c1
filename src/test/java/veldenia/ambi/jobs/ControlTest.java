package veldenia.ambi.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Test
    public void mainPageTabs() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.demo);
            d.idleFor(2000);
            System.out.println("SCREEN1\n" + d.screen());
        }
    }
}
