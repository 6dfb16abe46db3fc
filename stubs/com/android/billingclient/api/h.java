/*
 * Unlike Play Billing, a null token builds here without throwing.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's consume parameters: the purchase token.
 */
public class h
{
    final String purchaseToken;

    private h(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b()
    {
        return new a_2();
    }

    public static class a_2
    {
        private String purchaseToken;

        public a_2 a(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public h a()
        {
            return new h(purchaseToken);
        }
    }
}
