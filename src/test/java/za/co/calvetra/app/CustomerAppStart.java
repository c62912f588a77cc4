package za.co.calvetra.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The customer app's start example (za.co.calvetra.app), run from the README:
 * mvn -q test -Dtest=CustomerAppStart -Dfleet.skip=true
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerAppStart {
    @Test
    public void start() {
        AppStart.run();
    }
}
