package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's purchase flow parameters: the product to buy.
 */
public class f
{
    final l details;

    private f(l details)
    {
        this.details = details;
    }

    public static a_2 e()
    {
        return new a_2();
    }

    public static class a_2
    {
        private l details;

        public a_2 a(l details)
        {
            this.details = details;
            return this;
        }

        public f a()
        {
            return new f(details);
        }
    }
}
