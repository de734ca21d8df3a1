package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing client's purchase listener (see BillingClient).
 */
public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
