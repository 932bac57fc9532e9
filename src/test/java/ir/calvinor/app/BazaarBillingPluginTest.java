/*
 * Drives the BazaarBilling plugin through a started Page, with a stub billing service installed in
 * the Robolectric application. Each test reads either the answer's data or the message of its
 * error object. The tests cover origin checks, the store screen for an unpaid purchase, a paid
 * purchase followed by restore and consume, argument and store errors, and a store service that
 * can't be bound.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ir.calvinor.stubs.Page;
import ir.calvinor.stubs.StoreBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BazaarBillingPluginTest {
    /**
     * Fields initialise in order, so the stub store is installed before the page below starts.
     */
    private StoreBillingService store = StoreBillingService.install(RuntimeEnvironment.getApplication());
    private final Page page = Page.start();

    private JSONObject call(String method, String options) throws Exception {
        return page.call("BazaarBilling", method, new JSONObject(options));
    }

    /**
     * An error answer carries an error object whose message holds the code string. A success
     * answer has no error object, so calling this on one throws.
     */
    private static String rejection(JSONObject answer) {
        return answer.optJSONObject("error").optString("message");
    }

    @Test
    public void storefrontAnswersOnlyTheWebApp() throws Exception {
        // A call from the web app's own page gets the storefront, with the plugin's provider
        // value.
        assertEquals("bazaar", call("getStorefront", "{}").getJSONObject("data").getString("provider"));
        // After navigating to another origin the same call is refused, so the origin is checked on
        // every call, not just once at start.
        page.goTo("https://sync.example");
        assertEquals("UNTRUSTED_ORIGIN", rejection(call("getStorefront", "{}")));
    }

    @Test
    public void unpaidPurchaseOpensTheStoreAndIsCancelled() throws Exception {
        // With nothing marked paid, the stub ends the flow as cancelled. The activity must still
        // have launched the store's IntentSender for a result with request code 40211.
        assertEquals("USER_CANCELLED", rejection(call("purchase", "{productId: 'premium'}")));
        assertEquals(40211, shadowOf(page.activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void paidPurchaseIsRestoredAndConsumed() throws Exception {
        // Marking the product paid lets the purchase complete and return the order fields checked
        // below.
        store.markPaid("premium");
        JSONObject bought = call("purchase", "{productId: 'premium', provider: 'bazaar'}").getJSONObject("data");
        assertEquals("premium", bought.getString("productId"));
        assertEquals("order-1", bought.getString("orderId"));
        assertEquals("calvinor", bought.getString("developerPayload"));
        assertEquals("bazaar", bought.getString("provider"));
        assertTrue(bought.getLong("purchaseTime") > 0);
        String token = bought.getString("purchaseToken");

        // restore lists the one owned purchase with the same token.
        JSONArray all = call("restore", "{}").getJSONObject("data").getJSONArray("purchases");
        assertEquals(1, all.length());
        assertEquals(token, all.getJSONObject(0).getString("purchaseToken"));
        // A productId filter that matches nothing yields an empty list, not an error.
        assertEquals(0, call("restore", "{productId: 'other'}").getJSONObject("data").getJSONArray("purchases").length());

        // After consume the purchase no longer appears in restore.
        assertTrue(call("consume", "{purchaseToken: '" + token + "'}").getBoolean("success"));
        assertEquals(0, call("restore", "{}").getJSONObject("data").getJSONArray("purchases").length());
    }

    @Test
    public void rejectsBadCallsAndStoreErrors() throws Exception {
        // A missing productId is refused before the store is contacted.
        assertEquals("PRODUCT_ID_REQUIRED", rejection(call("purchase", "{}")));
        // A provider value other than this plugin's own is refused.
        assertEquals("STORE_MISMATCH", rejection(call("purchase", "{productId: 'premium', provider: 'myket'}")));
        assertEquals("TOKEN_REQUIRED", rejection(call("consume", "{}")));
        store.markPaid("premium");
        assertTrue(call("purchase", "{productId: 'premium'}").getBoolean("success"));
        // Buying the same product again before it is consumed fails, and the answer carries
        // BILLING_ERROR_7.
        assertEquals("BILLING_ERROR_7", rejection(call("purchase", "{productId: 'premium'}")));
    }

    @Test
    public void withoutAStoreTheServiceIsUnavailable() throws Exception {
        // With the bind action unbindable, the plugin can't reach the billing service and answers
        // SERVICE_UNAVAILABLE instead of waiting.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StoreBillingService.BIND_ACTION);
        assertEquals("SERVICE_UNAVAILABLE", rejection(call("purchase", "{productId: 'premium'}")));
    }
}
