package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's acknowledge listener.
 */
public interface b_2
{
    void onAcknowledgePurchaseResponse(g billingResult);
}
