/*
 * Wraps one BillingClient for in-app products: the constructor builds it with this object as its
 * purchase listener and connects at once, and an OK setup tells the BillingUpdatesListener and
 * then queries the owned purchases. Owned purchases reach the listener's onPurchasesUpdated by two
 * paths, the synchronous query and the client's callback after a purchase flow, so the listener
 * must accept a full list from either. mBillingClientResponseCode is the only state the callbacks
 * change; it is -1 until setup answers and again after a disconnect.
 */
package com.zendetia.cookegg;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects to the billing client, hands the owned in-app purchases to its listener and starts
 * purchase flows.
 */
public class BillingManager implements PurchasesUpdatedListener {
        private static final String TAG = "BillingManager";

        private final Activity mActivity;
        private final BillingUpdatesListener mBillingUpdatesListener;
        private final BillingClient mBillingClient;
        /**
         * Written only by the connection callbacks and read through getBillingClientResponseCode;
         * no query or purchase result ever changes it.
         */
        private int mBillingClientResponseCode = -1;

        /**
         * Told when the client is set up and whenever the owned purchases are known.
         */
        public interface BillingUpdatesListener {
                void onBillingClientSetupFinished();

                void onConsumeFinished(String token, @BillingResponse int result);

                void onPurchasesUpdated(List<Purchase> purchases);
        }

        public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
                mActivity = activity;
                mBillingUpdatesListener = updatesListener;
                // setListener(this) routes every purchase-flow result to onPurchasesUpdated(int,
                // List) of this class.
                mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();

                // Once set up, the purchases are queried, so an owner loses the banner at once.
                mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(@BillingResponse int billingResponseCode) {
                                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);
                                // Stored before the check, so a failed setup shows in
                                // getBillingClientResponseCode while the listener hears nothing.
                                mBillingClientResponseCode = billingResponseCode;
                                if (billingResponseCode == BillingResponse.OK) {
                                        mBillingUpdatesListener.onBillingClientSetupFinished();
                                        // Runs after onBillingClientSetupFinished, so the listener
                                        // sees setup finish before it gets the first purchase
                                        // list.
                                        queryPurchases();
                                }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                                // Back to the pre-setup value; queryPurchases and
                                // initiatePurchaseFlow do not check it themselves.
                                mBillingClientResponseCode = -1;
                        }
                });
        }

        public int getBillingClientResponseCode() {
                return mBillingClientResponseCode;
        }

        /**
         * Hands the owned in-app purchases to the listener.
         */
        public void queryPurchases() {
                // The result comes back synchronously, so the listener runs on the caller's
                // thread.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() == BillingResponse.OK)
                        mBillingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
                else
                        Log.d(TAG, "queryPurchases() got response code: " + result.getResponseCode());
        }

        /**
         * Only starts the flow; its outcome arrives later through onPurchasesUpdated(int, List).
         */
        public void initiatePurchaseFlow(String skuId, String billingType) {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
        }

        /**
         * The purchases that the client reports after a purchase flow.
         */
        @Override
        public void onPurchasesUpdated(@BillingResponse int resultCode, List<Purchase> purchases) {
                // A cancelled or failed flow, or an OK with a null list, is only logged, so the
                // listener keeps whatever list it last received.
                if (resultCode == BillingResponse.OK && purchases != null)
                        mBillingUpdatesListener.onPurchasesUpdated(purchases);
                else
                        Log.d(TAG, "onPurchasesUpdated() got response code: " + resultCode);
        }
}
