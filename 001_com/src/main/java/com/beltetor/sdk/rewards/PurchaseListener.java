/*
 * Callbacks reporting whether a product purchase succeeded or failed.
 */
package com.beltetor.sdk.rewards;

public interface PurchaseListener {
    void onPurchaseFailed(String productId, int productCost);
    
    void onPurchaseSucceeded(String productId, int productCost, String transactionId);
}
