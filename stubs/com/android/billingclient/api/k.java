package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's purchases listener: the outcome of a launched purchase.
 */
public interface k
{
    void onPurchasesUpdated(g billingResult, List<j> purchases);
}
