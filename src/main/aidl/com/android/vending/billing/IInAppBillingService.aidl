package com.android.vending.billing;

import android.os.Bundle;

/**
 * The store's in-app billing service (API version 3), bound by BazaarBillingPlugin. The explicit
 * ids keep the transaction codes of the store's interface, whose methods 0 and 1 are not called.
 */
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
