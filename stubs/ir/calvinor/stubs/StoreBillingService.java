// Stand-in for the store app that bills (Cafe Bazaar): the in-app billing service the installed
// store would serve, with its buy screen. It answers unpaid: it holds no purchase and its buy
// screen answers cancelled, unless a test's own call marks a product paid.
package ir.calvinor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.farsitel.bazaar";
    public static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";

    private static StoreBillingService installed;
    private final Application app;
    private final Set<String> paid = new HashSet<>();
    /** The purchases the store holds, by purchase token. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    private StoreBillingService(Application app) {
        this.app = app;
    }

    /** Installs the store on the device: its bind intent now binds to this service. */
    public static StoreBillingService install(Application app) {
        installed = new StoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(BIND_ACTION).setPackage(PACKAGE),
            new ComponentName(PACKAGE, PACKAGE + ".InAppBillingService"),
            installed
        );
        return installed;
    }

    /** A test's own call: the user pays for this product on the buy screen. */
    public void markPaid(String productId) {
        paid.add(productId);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (JSONObject purchase : purchases.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                bundle.putInt("RESPONSE_CODE", 7); // the product is owned and not consumed yet
                return bundle;
            }
        }
        Intent screen = new Intent(app, BuyScreen.class)
            .putExtra("packageName", packageName)
            .putExtra("sku", sku)
            .putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
            app, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        ArrayList<String> list = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) list.add(purchase.toString());
        // Only purchase data is listed, with no signature list, and the type and continuation
        // token are ignored, whereas the store's billing service also returns a signature for each
        // purchase.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? 0 : 8;
    }

    /** The store's buy screen: pays for a product marked paid, otherwise the user cancels. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            String sku = intent.getStringExtra("sku");
            if (!installed.paid.contains(sku)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            try {
                String token = UUID.randomUUID().toString();
                JSONObject purchase = new JSONObject()
                    .put("orderId", "order-" + (installed.purchases.size() + 1))
                    .put("packageName", intent.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", intent.getStringExtra("developerPayload"))
                    .put("purchaseToken", token);
                installed.purchases.put(token, purchase);
                // No INAPP_DATA_SIGNATURE comes back with the purchase, whereas the store's buy
                // screen returns a signature with the purchase data.
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
