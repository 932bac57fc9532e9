// The start under Robolectric, which is Android here: starts MainActivity, prints the plugins
// its bridge registered and the page URL, then makes the page calls in the file named by the
// "calls" system property (one JSON a line: {"url": ...} to go to a page, or
// {"plugin": ..., "method": ..., "options": {...}}) and prints what comes back to the page.
// The store stand-in is installed as the device's store.
package ir.calvinor.stubs;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StoreBillingService.install(RuntimeEnvironment.getApplication());
        Page page = Page.start();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + ((Map<?, ?>) plugins.get(page.bridge())).keySet());
        System.out.println("page: " + page.url());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("url")) {
                page.goTo(step.getString("url"));
                System.out.println("page: " + page.url());
                continue;
            }
            JSONObject answer = page.call(step.getString("plugin"), step.getString("method"), step.optJSONObject("options"));
            System.out.println(step.getString("plugin") + "." + step.getString("method") + " -> "
                + (answer == null ? "(no answer yet)" : answer.has("error") ? "reject " + answer.get("error") : "resolve " + answer.opt("data")));
        }
    }
}
