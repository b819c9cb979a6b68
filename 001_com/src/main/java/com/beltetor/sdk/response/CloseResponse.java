package com.beltetor.sdk.response;

/**
 * The user closed the reward page without a confirmed purchase.
 */
public class CloseResponse extends Response {
}
