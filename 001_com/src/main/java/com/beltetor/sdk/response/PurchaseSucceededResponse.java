package com.beltetor.sdk.response;

/**
 * The service confirmed the purchase on the reward page.
 */
public class PurchaseSucceededResponse extends Response {
}
