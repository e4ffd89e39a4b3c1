package veldenia.ambi.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }
    @Test
    public void explore() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.demo);
            d.idleFor(2000);
            app.core.model.Unit n = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            System.out.println("NET " + n + " units=" + n.getUnits().size()+" photos="+n.photos);
            d.root().findViewById(6021).performClick(); d.idleFor(500);
            System.out.println("SCREEN1\n" + d.screen());
            d.root().findViewById(6011).performClick(); d.idleFor(500);
            System.out.println("SCREEN2\n" + d.screen());
        }
    }
}
