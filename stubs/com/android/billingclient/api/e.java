package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's connection listener.
 */
public interface e
{
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(g billingResult);
}
