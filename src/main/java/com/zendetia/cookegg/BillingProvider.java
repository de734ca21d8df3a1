/*
 * Lets code that holds a provider reach its BillingManager and the ad-free answer.
 */
package com.zendetia.cookegg;

/**
 * Gives access to the billing manager and to what it found out about the ad-free purchase.
 */
public interface BillingProvider {
        BillingManager getBillingManager();

        boolean isAdfreePurchased();
}
