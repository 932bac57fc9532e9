/*
 * Exposes in-app billing to the web layer by binding to a store's AIDL billing service and
 * forwarding buy, purchase-list and consume requests to it. Each plugin method first checks the
 * WebView's page URL with trustedOrigin. It then gets the one allowed store package from
 * pickStore, which follows BuildConfig.STORE_PROVIDER, and runs its work through withService.
 * withService runs that work at once when the matching service is already bound, or queues it
 * until onServiceConnected. purchase saves the call and launches the store's buy screen, and
 * handleOnActivityResult later settles that saved call from the returned purchase JSON. The
 * service fields, boundStore and pendingConnects are shared by the connection callback and the
 * plugin methods.
 */
package ir.calvinor.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through the store that published this APK (Cafe Bazaar or Myket),
 * using the store's AIDL billing service.
 *
 * Contract:
 *   getStorefront() → { provider }
 *   purchase({ productId, provider? }) → { productId, orderId, purchaseToken, purchaseTime, developerPayload, provider }
 *   restore({ productId?, provider? }) → { purchases: [...] }
 *   consume({ purchaseToken, provider? }) → {}
 * A provider other than this build's store is rejected with STORE_MISMATCH.
 */
// requestCodes holds BUY_REQUEST_CODE, so the bridge hands the store's answer to handleOnActivityResult.
@CapacitorPlugin(name = "BazaarBilling", requestCodes = { 40211 })
public class BazaarBillingPlugin extends Plugin {

    private static final String TAG = "StoreBilling";

    // Billing API version sent as the first argument of every AIDL call below.
    private static final int API_VERSION = 3;
    private static final String BAZAAR_PKG = "com.farsitel.bazaar";
    private static final String MYKET_PKG = "ir.mservices.market";
    // withService uses BAZAAR_ACTION only for BAZAAR_PKG and MYKET_ACTION for any other package.
    private static final String BAZAAR_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    private static final String MYKET_ACTION = "ir.mservices.market.InAppBillingService.BIND";
    private static final String TYPE_INAPP = "inapp";
    // handleOnActivityResult ignores every result whose request code differs from this one.
    private static final int BUY_REQUEST_CODE = 40211;

    // Set in onServiceConnected and cleared in onServiceDisconnected. A non-null value is what
    // lets withService skip binding and run its work at once.
    private IInAppBillingService bazaarService;
    private IInAppBillingService myketService;
    /** Which provider is bound and ready: "bazaar", "myket" or null if none. */
    private String boundStore = null;
    // Work queued by withService while a bind is in progress. It is guarded by its own monitor
    // because it is filled by plugin methods and drained in onServiceConnected.
    private final ArrayList<Runnable> pendingConnects = new ArrayList<>();

    // One connection object serves both stores. The package name of the connected component
    // decides which field receives the binder.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String pkg = name.getPackageName();
            if (BAZAAR_PKG.equals(pkg)) {
                bazaarService = IInAppBillingService.Stub.asInterface(service);
                boundStore = "bazaar";
            } else if (MYKET_PKG.equals(pkg)) {
                myketService = IInAppBillingService.Stub.asInterface(service);
                boundStore = "myket";
            }
            // Queued work runs only after the service field has been assigned, so a Runnable for
            // the connected store finds its service non-null. The list is cleared so that no
            // Runnable runs twice.
            synchronized (pendingConnects) {
                for (Runnable r : pendingConnects) r.run();
                pendingConnects.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (BAZAAR_PKG.equals(name.getPackageName())) bazaarService = null;
            if (MYKET_PKG.equals(name.getPackageName())) myketService = null;
            boundStore = null;
        }
    };

    // Returns the package of this build's store, or null after rejecting the call when the caller
    // named another provider. An absent provider is accepted. Example: with STORE_PROVIDER
    // "bazaar", provider "myket" is rejected with STORE_MISMATCH, while provider "bazaar" or none
    // yields BAZAAR_PKG. Any STORE_PROVIDER other than "myket" maps to BAZAAR_PKG.
    private String pickStore(PluginCall call) {
        String requested = call.getString("provider");
        if (requested != null && !BuildConfig.STORE_PROVIDER.equals(requested)) {
            call.reject(
                "STORE_MISMATCH",
                "این نسخه فقط از فروشگاه منتشرکنندهٔ خودش پرداخت می‌کند"
            );
            return null;
        }
        return "myket".equals(BuildConfig.STORE_PROVIDER) ? MYKET_PKG : BAZAAR_PKG;
    }

    // Runs then when the service for trustedPackage is already bound; otherwise it binds and
    // queues then for onServiceConnected. As a result, then runs either on this thread or later in
    // the connection callback. onFail runs only when bindService returns false or throws
    // SecurityException.
    private void withService(String trustedPackage, Runnable then, Runnable onFail) {
        if (BAZAAR_PKG.equals(trustedPackage) && bazaarService != null) { then.run(); return; }
        if (MYKET_PKG.equals(trustedPackage) && myketService != null) { then.run(); return; }

        // Any package other than BAZAAR_PKG binds with MYKET_ACTION.
        String action = BAZAAR_PKG.equals(trustedPackage) ? BAZAAR_ACTION : MYKET_ACTION;
        Intent intent = new Intent(action).setPackage(trustedPackage);
        boolean bound = false;
        try {
            // Explicit same-store action/package keeps the request from leaking
            // to an unrelated billing service.
            bound = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bindService failed: " + e.getMessage());
        }
        if (!bound) {
            onFail.run();
            return;
        }
        // Queued only after bindService reported success; the connection callback runs and clears
        // the list.
        synchronized (pendingConnects) {
            pendingConnects.add(then);
        }
    }

    @Override
    public void handleOnDestroy() {
        try {
            // Unbinds only when a service field or boundStore shows that a binding was made. The
            // broad catch absorbs unbindService throwing for a connection that is not registered.
            if (bazaarService != null || myketService != null || boundStore != null) {
                getContext().unbindService(serviceConnection);
            }
        } catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    /**
     * provider is a package name here. Anything not equal to BAZAAR_PKG goes to myketService.
     * Every buy request carries the fixed developer payload "calvinor".
     */
    private Bundle getBuyIntentOf(String provider, String productId) throws RemoteException {
        Activity activity = getActivity();
        if (BAZAAR_PKG.equals(provider)) {
            // purchase reads RESPONSE_CODE and BUY_INTENT from the returned Bundle. The activity's
            // package name identifies the buying app to the store.
            return bazaarService.getBuyIntent(API_VERSION, activity.getPackageName(), productId, TYPE_INAPP, "calvinor");
        }
        return myketService.getBuyIntent(API_VERSION, activity.getPackageName(), productId, TYPE_INAPP, "calvinor");
    }

    private Bundle getPurchasesOf(String provider) throws RemoteException {
        Activity activity = getActivity();
        if (BAZAAR_PKG.equals(provider)) {
            // The null continuation token asks for the first page of owned in-app items, and
            // restore reads only INAPP_PURCHASE_DATA_LIST from the result.
            return bazaarService.getPurchases(API_VERSION, activity.getPackageName(), TYPE_INAPP, null);
        }
        return myketService.getPurchases(API_VERSION, activity.getPackageName(), TYPE_INAPP, null);
    }

    /**
     * Billing calls are only accepted from the production web app served over
     * HTTPS on the default port; any other page is rejected.
     */
    private boolean trustedOrigin(PluginCall call) {
        try {
            // The WebView answers only on the main thread, so the URL is read there while this
            // plugin thread waits. getUrl() can return null before a page loads. The resulting
            // exception is caught, and the call is rejected as UNTRUSTED_ORIGIN.
            FutureTask<String> url = new FutureTask<>(() -> getBridge().getWebView().getUrl());
            // url.get() blocks until the main thread has run the task and rethrows any exception
            // raised inside it.
            getBridge().executeOnMainThread(url);
            Uri parsed = Uri.parse(url.get());
            if ("https".equals(parsed.getScheme()) && "webapp.example".equals(parsed.getHost())
                    && (parsed.getPort() == -1 || parsed.getPort() == 443)) return true;
        } catch (Exception ignored) {}
        // Callers return as soon as this yields false, because the call is already rejected here.
        call.reject("UNTRUSTED_ORIGIN");
        return false;
    }

    /** Reports the store this build pays through. */
    @PluginMethod
    public void getStorefront(PluginCall call) {
        if (!trustedOrigin(call)) return;
        JSObject result = new JSObject();
        // Reports the build constant, not the service that is currently bound.
        result.put("provider", BuildConfig.STORE_PROVIDER);
        call.resolve(result);
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // productId, store and activity are all checked before binding, so no bind starts for a
        // call that will be rejected. On success the call is not resolved here; it is saved and
        // finished by handleOnActivityResult.
        if (!trustedOrigin(call)) return;
        String productId = call.getString("productId");
        if (productId == null || productId.isEmpty()) {
            call.reject("PRODUCT_ID_REQUIRED", "شناسهٔ محصول لازم است");
            return;
        }

        String trustedPackage = pickStore(call);
        if (storeMissing(call, trustedPackage)) return;
        // Maps the package back to the provider name returned to the web layer.
        String provider = BAZAAR_PKG.equals(trustedPackage) ? "bazaar" : "myket";

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("NO_ACTIVITY", "اکتیویتی آماده نیست");
            return;
        }

        withService(trustedPackage, () -> {
            try {
                Bundle buyIntentBundle = getBuyIntentOf(trustedPackage, productId);
                Object codeObj = buyIntentBundle.get("RESPONSE_CODE");
                // A missing RESPONSE_CODE counts as success. A non-zero code becomes part of the
                // error code, e.g. 7 gives BILLING_ERROR_7.
                if (codeObj != null && ((Number) codeObj).intValue() != 0) {
                    call.reject("BILLING_ERROR_" + codeObj, "خطای درگاه پرداخت: " + codeObj);
                    return;
                }
                PendingIntent pendingBuy = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingBuy == null) {
                    call.reject("NO_BUY_INTENT", "درگاه پرداخت پاسخ نداد");
                    return;
                }

                // The call must be saved before launch so that handleOnActivityResult can find it
                // through getSavedCall.
                saveCall(call);
                new Bundle().putString("store", provider);
                // Remember the store of this purchase so the result can report it.
                pendingStore = provider;
                // A null fill-in intent and zero flags launch the store's PendingIntent unchanged,
                // and the result returns with BUY_REQUEST_CODE.
                activity.startIntentSenderForResult(
                    pendingBuy.getIntentSender(),
                    BUY_REQUEST_CODE,
                    null,
                    0,
                    0,
                    0
                );
            } catch (RemoteException e) {
                // Other failures, such as a non-numeric RESPONSE_CODE failing the Number cast or
                // the intent sender failing to launch, map to PURCHASE_ERROR below.
                call.reject("REMOTE_ERROR", e.getMessage());
            } catch (Exception e) {
                call.reject("PURCHASE_ERROR", e.getMessage());
            }
        }, () -> {
            call.reject("SERVICE_UNAVAILABLE", "اتصال به سرویس پرداخت برقرار نشد");
        });
    }

    /** Provider of the purchase in flight, returned with its result. */
    private String pendingStore = "bazaar";

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BUY_REQUEST_CODE) return;
        PluginCall savedCall = getSavedCall();
        // Without a saved call nothing is waiting for this result, so it is dropped.
        if (savedCall == null) return;

        // A non-OK result and a missing data Intent are both reported as USER_CANCELLED.
        if (resultCode != Activity.RESULT_OK || data == null) {
            savedCall.reject("USER_CANCELLED", "پرداخت کامل نشد");
            return;
        }
        // A missing RESPONSE_CODE extra defaults to -1, which is rejected as BILLING_RESPONSE_-1.
        int code = data.getIntExtra("RESPONSE_CODE", -1);
        if (code != 0) {
            savedCall.reject("BILLING_RESPONSE_" + code, "خطای پرداخت: " + code);
            return;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (json == null) {
            savedCall.reject("NO_PURCHASE_DATA", "دادهٔ خرید دریافت نشد");
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            JSObject result = new JSObject();
            // Fields are read with fallbacks: productId falls back to sku, and purchaseToken to
            // token and then orderId, each ending at an empty string. Example:
            // {"sku":"gold","orderId":"A1"} yields productId gold and purchaseToken A1.
            result.put("productId", o.optString("productId", o.optString("sku", "")));
            result.put("orderId", o.optString("orderId", ""));
            result.put("purchaseToken", o.optString("purchaseToken", o.optString("token", o.optString("orderId", ""))));
            result.put("purchaseTime", o.optLong("purchaseTime", 0));
            result.put("developerPayload", o.optString("developerPayload", ""));
            // purchase sets pendingStore just before launch; until then it holds its initial value
            // "bazaar".
            result.put("provider", pendingStore);
            savedCall.resolve(result);
        } catch (JSONException e) {
            savedCall.reject("BAD_PURCHASE_DATA", e.getMessage());
        }
    }

    /**
     * بازیابی خریدهای همین فروشگاه.
     * اگر productId داده شود فقط همان مورد بازگردانده می‌شود؛ در غیر این صورت
     * تمام خریدهای برگشتی فروشگاه. هیچ خریدِ تازه‌ای ایجاد نمی‌شود.
     */
    @PluginMethod
    public void restore(PluginCall call) {
        if (!trustedOrigin(call)) return;
        // An absent or empty productId turns off the filter in the loop below.
        String requestedProduct = call.getString("productId");
            String trustedPackage = pickStore(call);
            if (storeMissing(call, trustedPackage)) return;
            String provider = BAZAAR_PKG.equals(trustedPackage) ? "bazaar" : "myket";

            withService(trustedPackage, () -> {
                try {
                    Bundle bundle = getPurchasesOf(trustedPackage);
                    Object codeObj = bundle.get("RESPONSE_CODE");
                    if (codeObj != null && ((Number) codeObj).intValue() != 0) {
                        call.reject("BILLING_ERROR_" + codeObj, "خطای دریافت خریدها: " + codeObj);
                        return;
                    }
                    // A null list resolves with an empty purchases array rather than an error.
                    ArrayList<String> list = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    JSArray purchases = new JSArray();
                    if (list != null) {
                        for (String json : list) {
                            try {
                                // A malformed JSON entry is skipped so that the remaining entries
                                // still resolve.
                                JSONObject o = new JSONObject(json);
                                String productId = o.optString("productId", o.optString("sku", ""));
                                // Example: a request for gold against stored items gold and silver
                                // returns only the gold entry.
                                if (requestedProduct != null && !requestedProduct.isEmpty()
                                        && !requestedProduct.equals(productId)) continue;
                                JSObject entry = new JSObject();
                                entry.put("productId", productId);
                                entry.put("orderId", o.optString("orderId", ""));
                                entry.put(
                                    "purchaseToken",
                                    o.optString("purchaseToken", o.optString("token", o.optString("orderId", "")))
                                );
                                entry.put("purchaseTime", o.optLong("purchaseTime", 0));
                                // provider comes from the package chosen for this call, not from
                                // pendingStore, and developerPayload is not copied here.
                                entry.put("provider", provider);
                                purchases.put(entry);
                            } catch (JSONException ignored) {}
                        }
                    }
                    JSObject result = new JSObject();
                    result.put("purchases", purchases);
                    call.resolve(result);
                } catch (RemoteException e) {
                    call.reject("REMOTE_ERROR", e.getMessage());
                }
            }, () -> {
                call.reject("SERVICE_UNAVAILABLE", "اتصال به سرویس پرداخت برقرار نشد");
            });
    }

    /** Consumes a purchase token on this build's store. */
    @PluginMethod
    public void consume(PluginCall call) {
        if (!trustedOrigin(call)) return;
        String purchaseToken = call.getString("purchaseToken");
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            call.reject("TOKEN_REQUIRED");
            return;
        }
        String trustedPackage = pickStore(call);
        if (storeMissing(call, trustedPackage)) return;
        withService(trustedPackage, () -> {
            try {
                int responseCode;
                if (BAZAAR_PKG.equals(trustedPackage)) {
                    // A null activity makes getPackageName throw, and the catch below reports that
                    // as CONSUME_FAILED like any other failure.
                    responseCode = bazaarService.consumePurchase(API_VERSION, getActivity().getPackageName(), purchaseToken);
                } else {
                    responseCode = myketService.consumePurchase(API_VERSION, getActivity().getPackageName(), purchaseToken);
                }
                // 0 = OK, 8 = item not owned (e.g. already consumed).
                if (responseCode == 0 || responseCode == 8) call.resolve();
                else call.reject("CONSUME_FAILED", "تکمیل رسید فروشگاه انجام نشد");
            } catch (Exception e) {
                call.reject("CONSUME_FAILED", "تکمیل رسید فروشگاه انجام نشد");
            }
        }, () -> call.reject("SERVICE_UNAVAILABLE"));
    }

    // A null package is the only signal. Callers stop without touching the call again, since it
    // already received STORE_MISMATCH.
    private boolean storeMissing(PluginCall call, String trustedPackage) {
        // pickStore itself rejects a foreign provider.
        return trustedPackage == null;
    }
}
