/*
 * Reports to the web layer whether a car session is active, resolving each status call with a
 * single connected flag taken from the shared car state.
 */
package za.co.calvetra.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidAutoState")
public final class AndroidAutoStatePlugin extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        JSObject response = new JSObject();
        response.put("connected", GuardRouteAutoState.isCarSessionActive());
        call.resolve(response);
    }
}
