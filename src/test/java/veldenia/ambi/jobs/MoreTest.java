package veldenia.ambi.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Test
    public void explore() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.demo);
            d.idleFor(2000);
            System.out.println("SCREEN1\n" + d.screen());
        }
    }
}
