// Host stand-in: Android's and the web page's part of a run under Robolectric. It starts
// MainActivity as Android does, and makes plugin calls as the page's JavaScript does: a message
// posted to the bridge's "androidBridge" interface, answered by a script evaluated in the page.
// A screen the app starts through an IntentSender (the store's buy screen) is run and its result
// handed back to the activity, as Android would.
package ir.calvinor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import ir.calvinor.app.MainActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class Page {
    public final MainActivity activity;
    private ShadowActivity.IntentSenderRequest handledSenderRequest;
    private int callbacks;

    private Page(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts MainActivity, which builds the Capacitor bridge and loads the page URL. */
    public static Page start() {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
        return page;
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    public String url() {
        return bridge().getWebView().getUrl();
    }

    public void goTo(String url) {
        bridge().getWebView().loadUrl(url);
        settle();
    }

    /**
     * Calls a plugin method as the page does and returns the message the page receives
     * ({@code success}, {@code data} or {@code error}), or null while no answer has come.
     */
    public JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        settle();
        runStartedSenderScreen();
        return answer(callbackId);
    }

    /** The page's answer to the call with this callback id, or null. */
    public JSONObject answer(String callbackId) throws JSONException {
        settle();
        ShadowHostWebView webView = Shadow.extract(bridge().getWebView());
        List<String> scripts = webView.scripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String script = scripts.get(i);
            int open = script.indexOf("fromNative(");
            if (open < 0) continue;
            JSONObject data = new JSONObject(script.substring(open + "fromNative(".length(), script.lastIndexOf(')')));
            if (callbackId.equals(data.optString("callbackId"))) return data;
        }
        return null;
    }

    /** The id of the last call made, to look up its answer later. */
    public String lastCallbackId() {
        return String.valueOf(callbacks);
    }

    private void runStartedSenderScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Only the latest request is run, and only once, whereas Android answers every screen
        // started for a result.
        if (request == null || request == handledSenderRequest) return;
        handledSenderRequest = request;
        request.send();
        settle();
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (screen == null) return;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(type, screen).setup().get();
            // The result is handed back right after the screen is set up, whether or not it has
            // finished, whereas Android hands it back only once that screen finishes.
            shadowOf(activity).callOnActivityResult(
                request.requestCode,
                shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent()
            );
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** Runs what the main and background loopers hold, as the device would meanwhile. */
    public static void settle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A background task may wait for the main thread, which keeps running meanwhile.
                while (!shadowOf(looper).isIdle()) shadowOf(Looper.getMainLooper()).idle();
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
