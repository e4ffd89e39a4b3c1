package veldenia.ambi.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.LampStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void nearbyDevices() {
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        BtLamp lamp = lamps.addLamp(1);
        try (AppDriver d = AppDriver.startAccepted()) {
            d.idleFor(3000);
            System.out.println("SCREEN0\n" + d.screen());
            d.tap(R.id.devices);
            d.await(() -> false, 3000);
            System.out.println("SCREEN1\n" + d.screen());
        } finally {
            lamps.close();
        }
    }
}
