// Host stand-in: Robolectric has no WebView provider, so WebView.getCurrentWebViewPackage() is
// null and Capacitor's Bridge cannot check the WebView version. This shadow reports an installed
// WebView package, keeps every script the native side evaluates in the page, in order, and, like
// the platform's WebView, refuses to report its URL to any thread but the main one.
package ir.calvinor.stubs;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // This gives a fixed package and version name on every device, whereas the platform
        // reports the WebView provider actually in use.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.6723.0";
        return info;
    }

    @Override
    @Implementation
    protected String getUrl() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
        }
        return super.getUrl();
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    /** The scripts evaluated in the page so far. */
    public List<String> scripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}
