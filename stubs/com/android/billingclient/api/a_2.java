/*
 * Unlike Play Billing, a null token builds here without throwing.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's acknowledge parameters: the purchase token.
 */
public class a_2
{
    final String purchaseToken;

    private a_2(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static a_3 b()
    {
        return new a_3();
    }

    public static class a_3
    {
        private String purchaseToken;

        public a_3 a(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a()
        {
            return new a_2(purchaseToken);
        }
    }
}
