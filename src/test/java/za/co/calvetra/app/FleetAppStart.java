package za.co.calvetra.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Fleet app's start example (za.co.calvetra.fleet), run from the README:
 * mvn -q test -Dtest=FleetAppStart -Dcustomer.skip=true
 */
@RunWith(RobolectricTestRunner.class)
public class FleetAppStart {
    @Test
    public void start() {
        AppStart.run();
    }
}
