package za.co.calvetra.app;

import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;

import com.getcapacitor.Bridge;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.android.controller.ActivityController;

/**
 * The start examples' shared part: the host brings the app up as a device would (the launcher
 * starts MainActivity, the WebView loads the page, Android Auto starts a car session) and prints
 * what came up.
 */
final class AppStart {
    private AppStart() {}

    static void run() {
        ActivityController<MainActivity> phone = AppHost.launch();
        AppHost.pageLoaded(phone.get());
        Bridge bridge = phone.get().getBridge();
        Map<String, ?> plugins = new TreeMap<>(AppHost.<Map<String, ?>>get(bridge, "plugins"));
        System.out.println("App " + phone.get().getPackageName() + " started MainActivity with plugins " + plugins.keySet());

        CarHost car = CarHost.start();
        Template first = car.template();
        System.out.print("Car session started; its first screen is " + car.top().getClass().getSimpleName());
        if (first instanceof NavigationTemplate) {
            NavigationTemplate navigation = (NavigationTemplate) first;
            System.out.print(" with actions " + CarHost.titles(navigation.getActionStrip()));
            if (navigation.getMapActionStrip() != null) {
                System.out.print(" and " + navigation.getMapActionStrip().getActions().size() + " map icons");
            }
        }
        System.out.println();
        car.stop();
        phone.destroy();
    }
}
