package za.co.calvetra.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView as the tests' host: it reports its page as fully loaded and keeps every
 * script the app evaluates, which is how answers and window events reach the page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
    }
}
