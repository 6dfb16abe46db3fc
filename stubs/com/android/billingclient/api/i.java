package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's consume listener: the result and the consumed purchase token.
 */
public interface i
{
    void onConsumeResponse(g billingResult, String purchaseToken);
}
