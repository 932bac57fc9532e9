/*
 * Starts the main page and checks that its bridge registers the four native plugins by name and
 * that the web view loads the web app's address.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ir.calvinor.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithTheFourPluginsAndLoadsThePage() {
        Page page = Page.start();
        for (String plugin : new String[] {"BazaarBilling", "NativePedometer", "NativeHealthConnect", "NativeBackgroundSync"}) {
            // The plugin name is passed as the assertion message, so a failure names the missing
            // plugin.
            assertNotNull(plugin, page.bridge().getPlugin(plugin));
        }
        assertEquals("https://webapp.example", page.url());
    }
}
