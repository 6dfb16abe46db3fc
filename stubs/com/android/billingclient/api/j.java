package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase: its JSON, state (1 purchased, 2 pending), signature and
 * product id.
 */
public class j
{
    private final String json;
    private final JSONObject parsed;
    private final String signature;
    final String type;

    /**
     * Bad JSON throws an unchecked IllegalArgumentException here, where Play Billing's purchase
     * constructor declares JSONException.
     */
    j(String json, String signature, String type)
    {
        this.json = json;
        this.signature = signature;
        this.type = type;
        parsed = l.parse(json);
    }

    public String a()
    {
        return json;
    }

    public int b()
    {
        return parsed.optInt("purchaseState");
    }

    public String d()
    {
        return signature;
    }

    public String e()
    {
        return parsed.optString("productId");
    }

    String token()
    {
        return parsed.optString("purchaseToken");
    }

    /**
     * The answer to a query of owned purchases.
     */
    public static class a_2
    {
        private final g result;
        private final List<j> purchases;

        a_2(g result, List<j> purchases)
        {
            this.result = result;
            this.purchases = purchases;
        }

        public g a()
        {
            return result;
        }

        public List<j> b()
        {
            return purchases;
        }
    }
}
