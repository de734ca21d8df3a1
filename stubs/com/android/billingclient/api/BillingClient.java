package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing client 1.x, which is not served: it connects with OK and answers
 * unpaid. No purchase is owned and a purchase flow ends without one, unless a test's own call to
 * own() makes a product owned.
 */
public class BillingClient {
        public @interface BillingResponse {
                int OK = 0;
                int USER_CANCELED = 1;
        }

        public @interface SkuType {
                String INAPP = "inapp";
        }

        private final SharedPreferences owned;
        private final PurchasesUpdatedListener listener;

        private BillingClient(Context context, PurchasesUpdatedListener listener) {
                this.owned = context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
                this.listener = listener;
        }

        /**
         * For tests only: makes the product owned.
         */
        public static void own(Context context, String sku) {
                context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE).edit().putBoolean(sku, true).apply();
        }

        public static Builder newBuilder(Context context) {
                return new Builder(context);
        }

        /**
         * Like the real client, reports the set up later on the main thread.
         */
        public void startConnection(final BillingClientStateListener stateListener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                                stateListener.onBillingSetupFinished(BillingResponse.OK);
                        }
                });
        }

        /**
         * The type is ignored and every owned product is listed, whatever its type.
         */
        public Purchase.PurchasesResult queryPurchases(String skuType) {
                return new Purchase.PurchasesResult(BillingResponse.OK, ownedPurchases());
        }

        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
                // The listener is called before this returns and no purchase screen appears, while
                // the real client answers later, after the user's choice; a product not owned
                // always ends as USER_CANCELED with a null list.
                if (owned.getBoolean(params.getSku(), false))
                        listener.onPurchasesUpdated(BillingResponse.OK, ownedPurchases());
                else
                        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                return BillingResponse.OK;
        }

        private List<Purchase> ownedPurchases() {
                List<Purchase> purchases = new ArrayList<>();
                for (String sku : owned.getAll().keySet())
                        purchases.add(new Purchase(sku));
                return purchases;
        }

        public static class Builder {
                private final Context context;
                private PurchasesUpdatedListener listener;

                private Builder(Context context) {
                        this.context = context;
                }

                public Builder setListener(PurchasesUpdatedListener listener) {
                        this.listener = listener;
                        return this;
                }

                public BillingClient build() {
                        return new BillingClient(context, listener);
                }
        }
}
