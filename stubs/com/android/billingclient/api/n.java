package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's product details listener.
 */
public interface n
{
    void onSkuDetailsResponse(g billingResult, List<l> details);
}
