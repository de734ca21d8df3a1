package com.android.billingclient.api;

/**
 * Stand-in for the billing client's purchase flow parameters (see BillingClient).
 */
public class BillingFlowParams {
        private String sku;

        public static Builder newBuilder() {
                return new Builder();
        }

        String getSku() {
                return sku;
        }

        public static class Builder {
                private final BillingFlowParams params = new BillingFlowParams();

                public Builder setSku(String sku) {
                        params.sku = sku;
                        return this;
                }

                /**
                 * The stand-in sells in-app products alone, so the type is not kept.
                 */
                public Builder setType(String type) {
                        return this;
                }

                public BillingFlowParams build() {
                        return params;
                }
        }
}
